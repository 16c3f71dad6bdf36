/*
 * Gives the dialog's cancel button pressed feedback by switching its background colour on touch
 * down and back on release, then closes the dialog on release without storing anything.
 */
package foodList;

import android.view.MotionEvent;
import android.view.View;

import insulin.calculator.R;

class CancelButtonTouchListener implements View.OnTouchListener{
	final FoodListFragmentActivity.selectSizeDialogFragment dialog;

	CancelButtonTouchListener(FoodListFragmentActivity.selectSizeDialogFragment dialog){
		this.dialog=dialog;
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
    	if (event.getAction() == MotionEvent.ACTION_DOWN){
    		this.dialog.cancelButton.setBackgroundColor(dialog.getResources().getColor(R.color.selected));
    	}
        else if (event.getAction() == MotionEvent.ACTION_UP){
        	this.dialog.cancelButton.setBackgroundColor(dialog.getResources().getColor(R.color.deselected));
          	cancelButtononClick(v);
        }
		// Consuming every event makes release the only way to dismiss through this button.
		return true;
	}
        
      public void cancelButtononClick(View v){
    	  this.dialog.dismiss();
      }
    
   };
