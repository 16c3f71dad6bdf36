/*
 * Lowers the dialog's amount by one and recomputes; at 0 the press does nothing, so the amount
 * never goes below zero.
 */
package foodList;

import android.view.View;

class DecreaseAmountClickListener implements View.OnClickListener{
	final FoodListFragmentActivity.selectSizeDialogFragment dialog;
	
	DecreaseAmountClickListener(FoodListFragmentActivity.selectSizeDialogFragment dialog){
		this.dialog=dialog;
	}
	@Override
	public void onClick(View v) {
		// The selector text must parse as an integer.
		int amount=Integer.valueOf(this.dialog.ammountSelector.getText().toString());
		if (amount>=1){
			amount=amount-1;
			this.dialog.ammountSelector.setText(Integer.toString(amount));
			this.dialog.refreshCalcs();
		}
	}
        
};
