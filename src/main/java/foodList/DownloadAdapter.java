/*
 * Adapts a single-choice list of food databases, pairing each name in mData with an icon picked
 * from a resource array of database types at the same index. The active list holds one checked
 * flag per row. onClick makes one row the only active one, reinit clears every flag, and getView
 * reads the flags whenever rows are rebuilt.
 */
package foodList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import insulin.calculator.R;

import java.util.ArrayList;

public class DownloadAdapter extends BaseAdapter{
	Context context;
	private String[] mData;
	/**
	 * Same length as mData, all false at start.
	 */
	ArrayList<Boolean> active;
	
	int id;
	/**
	 * Read by row position, so it needs at least as many entries as objects.
	 */
	String[] type;

	public DownloadAdapter(Context context, int textViewResourceId) {}
	
	public DownloadAdapter(Context context, int textViewResourceId, String[] objects){
		type=context.getResources().getStringArray(R.array.TypeFoodDatabases);
		
		this.id=textViewResourceId;
		this.context=context;
		this.mData=objects;
		active=new ArrayList<Boolean>();
		for (int i=0; i<objects.length; i++){
			active.add(false);
		}
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(id, parent, false);
		}
		
		ImageView tt = (ImageView) v.findViewById(R.id.imageView1);

		// "PicOffline" and "PicOnline" get their own icons; any other type text gets the
		// no-picture icon.
		if (type[position].contentEquals("PicOffline")){tt.setImageResource(R.drawable.picture);}
		else if(type[position].contentEquals("PicOnline")){tt.setImageResource(R.drawable.picture_online);}
		else{tt.setImageResource(R.drawable.no_picture);}
		
		CheckedTextView text = (CheckedTextView) v.findViewById(R.id.text1);
		if (text != null) {
			text.setText(mData[position]);
			}
		text.setChecked(active.get(position));
		
		return v;
	}
	
	public void onClick(View arg0, int mPosition){
		CheckedTextView text = (CheckedTextView) arg0.findViewById(R.id.text1);
		text.setChecked(true);
		for (int i=0; i<mData.length; i++){
			active.set(i, false);
		}
		active.set(mPosition, true);
	}
	
	/**
	 * Only unchecks the shown view; the row's flag stays set, so a rebuilt row reads active and
	 * shows it checked again.
	 */
	public void deselect(View arg0, int mPosition){
		CheckedTextView text = (CheckedTextView) arg0.findViewById(R.id.text1);
		text.setChecked(false);
	}
	
	public void reinit(){
		for (int i=0; i<mData.length; i++){active.set(i, false);}
	}
	
	@Override
	public int getCount() {
		return mData.length;
	}

	@Override
	public Object getItem(int arg0) {
		return mData[arg0];
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}
	
	
}
