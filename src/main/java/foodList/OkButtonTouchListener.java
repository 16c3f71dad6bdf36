/*
 * Handles the dialog's OK button. On touch down it shows the pressed colour. On release it
 * restores the colour, stores the chosen dish in the hosting activity's food list, refreshes that
 * activity and closes the dialog.
 */
package foodList;

import android.view.MotionEvent;
import android.view.View;

import insulin.calculator.R;

class OkButtonTouchListener implements View.OnTouchListener{
	final FoodListFragmentActivity.selectSizeDialogFragment dialog;
	
	OkButtonTouchListener(FoodListFragmentActivity.selectSizeDialogFragment dialog){
		this.dialog=dialog;
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
    	if (event.getAction() == MotionEvent.ACTION_DOWN){
    		this.dialog.okButton.setBackgroundColor(dialog.getResources().getColor(R.color.selected));
    	}
        else if (event.getAction() == MotionEvent.ACTION_UP){
        	this.dialog.okButton.setBackgroundColor(dialog.getResources().getColor(R.color.deselected));
          	okButtononClick(v);
        }
		return true;
	}
      
      public void okButtononClick(View v){
    	  // The dialog must be attached to a FoodListFragmentActivity, or this cast throws.
    	  FoodListFragmentActivity myParentAct=(FoodListFragmentActivity) this.dialog.getActivity();
    	  // Totals and amount are passed as the text currently shown in the dialog's views, read
    	  // before dismiss.
    	  myParentAct.myFoodList.insertFood(this.dialog.realDishName,this.dialog.dishSelected, this.dialog.totalCarbView.getText().toString(), this.dialog.ammountSelector.getText().toString(), this.dialog.totalWeightView.getText().toString(), this.dialog.localUnitsString);
    	  myParentAct.refreshViews();
    	  this.dialog.dismiss();
      }
    
   };
