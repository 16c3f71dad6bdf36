/*
 * Drives the medium-portion button of the size dialog. On touch down it highlights only this
 * button, stores its drawable in dishDrawable and schedules the long-press runnable. On touch up
 * it cancels that runnable, hides the zoom view and loads the medium portion's carb, weight and
 * volume values into the dialog. It then checks the current amount against the total limits and
 * recomputes.
 */
package foodList;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import insulin.calculator.R;

class MediumDishTouchListener implements View.OnTouchListener{
	final FoodListFragmentActivity.selectSizeDialogFragment dialog;
	
	private final Handler mLongPressHandler;
    private final Runnable mDoLongPress;
	
	MediumDishTouchListener(FoodListFragmentActivity.selectSizeDialogFragment dialog, Handler handler, Runnable runnable){
		this.dialog=dialog;
		mLongPressHandler=handler;
		mDoLongPress=runnable;
	}
	@Override
    public boolean onTouch(View v, MotionEvent event) {
    	if (event.getAction() == MotionEvent.ACTION_DOWN){
    		this.dialog.dishDrawable=this.dialog.mediumDish.getDrawable();//for zooming
    		// The runnable fires after longPressTimeout unless ACTION_UP removes it first, so only
    		// a held press shows the zoom.
    		mLongPressHandler.postDelayed(mDoLongPress, FoodListFragmentActivity.longPressTimeout);//for zooming when long click
    		this.dialog.smallDish.setBackgroundColor(dialog.getResources().getColor(R.color.Butt_deselected));
    		this.dialog.mediumDish.setBackgroundColor(dialog.getResources().getColor(R.color.Butt_selected));
    		this.dialog.bigDish.setBackgroundColor(dialog.getResources().getColor(R.color.Butt_deselected));
    	}
    	else if (event.getAction() == MotionEvent.ACTION_UP){
    		mLongPressHandler.removeCallbacks(mDoLongPress);
    		this.dialog.imageZoom.setImageDrawable(null);
    		this.dialog.imageZoom.setVisibility(View.GONE);
    		// Selection happens on release, so a press that zoomed still picks the medium portion
    		// when lifted.
    		okButtononClick(v);
    		this.dialog.mediumDish.setBackgroundColor(dialog.getResources().getColor(R.color.Butt_deselected));
    		this.dialog.mediumDish.setBackgroundColor(dialog.getResources().getColor(R.color.Butt_selected));
    	}
    	// Consuming every event keeps the view's own click handling from running.
    	return true;
    }
	 
	 public void okButtononClick(View v){
		this.dialog.dishSelected=this.dialog.getResources().getString(R.string.dishMedium);
		this.dialog.carbView.setText(this.dialog.carbValue_m);
		this.dialog.weightView.setText(this.dialog.weightValue_m);
		this.dialog.volumeView.setText(this.dialog.volumeValue_m);
		//check the amount against the limits for the new size
		int amount=Integer.valueOf(this.dialog.ammountSelector.getText().toString());
		Double tmp1=Double.valueOf(this.dialog.carbView.getText().toString());
		Double tmp2=Double.valueOf(this.dialog.weightView.getText().toString());
		// Totals are truncated to int: a carb value of 20.6 at amount 2 gives 41.
		int totalCarb=(int) (tmp1.doubleValue()*amount);
		int totalWeight=(int) (tmp2.doubleValue()*amount);
		// When either total exceeds its cap, the amount resets to 1 rather than to the largest
		// amount that fits; for example, a weight of 300 at amount 400 gives 120000, over 99999.
		if (totalCarb<=9999/this.dialog.localUnits_factor && totalWeight<=99999){}
		else{
			this.dialog.ammountSelector.setText(Integer.toString(1));
			Toast toast = Toast.makeText( this.dialog.getActivity(),this.dialog.getActivity().getResources().getString(R.string.valueExceed), Toast.LENGTH_SHORT);
		    toast.show();
		}
		// Always recomputes, whether or not the amount was reset.
		this.dialog.refreshCalcs();
		}
	 
	};
