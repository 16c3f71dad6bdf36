/*
 * Feeds the food category names from a string array resource to a spinner and styles each row by
 * its position. getView delegates to getDropDownView, so the closed spinner and the open list
 * share one row layout and colouring. Position 0 is bold black text on a transparent background,
 * positions 1 to 6 each get their own category colour, and any later position falls back to the
 * position-0 colours in normal weight.
 */
package foodList;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import insulin.calculator.R;

public class myCustomSpinnerAdapter extends BaseAdapter implements
		SpinnerAdapter {
	/**
	 * Screen density scale. It turns the fixed TEXT_WIDTH into pixels in getDropDownView.
	 */
	float density ;// For resolution independence
	int TEXT_WIDTH=125;//Text width - resolution independent
    Context mContext;
    String[] categories_array;
    boolean touch=false;

    public myCustomSpinnerAdapter(Context context) {
		mContext = context;
		categories_array=mContext.getResources().getStringArray(R.array.Categories_array);
		density = mContext.getResources().getDisplayMetrics().density;
    }

    public int getCount() {return categories_array.length;}
	public void setTouch(boolean _touch) {this.touch=_touch;}
    public Object getItem(int i) {return categories_array[i];}
    /**
     * The id is just the array index, so an item and its id are the same number.
     */
    public long getItemId(int i) {return i;}

    
    
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	// The closed spinner shows the same styled row as the dropdown entry for the selected
    	// position.
    	View v = getDropDownView(position, convertView, parent);
        return v;
        
    }
    
    @SuppressWarnings("deprecation")
	@Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) 
    {
        // A recycled row is reused and inflation happens only when none is given. Every branch
        // below resets the background, text colour and typeface, so no styling carries over from
        // the row's earlier position.
        View v = convertView; 
        if (v == null)
        {
            LayoutInflater inflater = 
  	              (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
            v = inflater.inflate(R.layout.my_simple_list_item_1, parent, false);
        }
        TextView tv = (TextView)v.findViewById(R.id.text1);
        tv.setText(categories_array[position]);
        // Scaled width in pixels. For example, density 2.0 gives 2.0 × 125 = 250 px, and 1.5 gives
        // 187.
        tv.setWidth((int)(density*TEXT_WIDTH));
        

        // The pressed state is read only while the row is being bound, so the selected colour
        // shows only if the row is pressed at that moment.
        switch (position) {
        case 0:
        		if(tv.isPressed()) tv.setBackgroundColor(mContext.getResources().getColor(R.color.selected));
        		else tv.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
        		tv.setTextColor(mContext.getResources().getColor(R.color.Black));
        		tv.setTypeface(null, Typeface.BOLD);
      		  break;
        case 1: //farinaceous products
        	if(tv.isPressed()) tv.setBackgroundColor(mContext.getResources().getColor(R.color.selected));
        	else tv.setBackgroundColor(mContext.getResources().getColor(R.color.Farin));
        	tv.setTextColor(mContext.getResources().getColor(R.color.White));
        	tv.setTypeface(null, Typeface.NORMAL);
      		  break;
        case 2: //fruits
        	if(tv.isPressed()) tv.setBackgroundColor(mContext.getResources().getColor(R.color.selected));
  		    else tv.setBackgroundColor(mContext.getResources().getColor(R.color.Fruits));
			tv.setTextColor(mContext.getResources().getColor(R.color.White));
			tv.setTypeface(null, Typeface.NORMAL);
      		  break;
        case 3: //vegetables
        	if(tv.isPressed()) tv.setBackgroundColor(mContext.getResources().getColor(R.color.selected));
  		    else tv.setBackgroundColor(mContext.getResources().getColor(R.color.Veget));
  		    
			tv.setTextColor(mContext.getResources().getColor(R.color.Black));
			tv.setTypeface(null, Typeface.NORMAL);
      		  break;
        case 4: // main meals
        	if(tv.isPressed()) tv.setBackgroundColor(mContext.getResources().getColor(R.color.selected));
        	else tv.setBackgroundColor(mContext.getResources().getColor(R.color.ManFood));
        	tv.setTextColor(mContext.getResources().getColor(R.color.White));
             tv.setTypeface(null, Typeface.NORMAL);
      		  break;
        case 5: //desserts
        	if(tv.isPressed()) tv.setBackgroundColor(mContext.getResources().getColor(R.color.selected));
  		    else tv.setBackgroundColor(mContext.getResources().getColor(R.color.Desserts));
  		    
  		    
        	tv.setTextColor(mContext.getResources().getColor(R.color.Black));
        	tv.setTypeface(null, Typeface.NORMAL);
      		  break;
        case 6: //drinks
        	if(tv.isPressed()) tv.setBackgroundColor(mContext.getResources().getColor(R.color.selected));
		    else tv.setBackgroundColor(mContext.getResources().getColor(R.color.Drinks));
		    
        	tv.setTextColor(mContext.getResources().getColor(R.color.White));
        	tv.setTypeface(null, Typeface.NORMAL);
      		  break;
        // Any category added to the array after position 6 gets this neutral style until it is
        // given its own case.
        default:
        	if(tv.isPressed()) tv.setBackgroundColor(mContext.getResources().getColor(R.color.selected));
		    else tv.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
        	tv.setTextColor(mContext.getResources().getColor(R.color.Black));
        	tv.setTypeface(null, Typeface.NORMAL);
      }
    	
        return v;
    
        }
}
