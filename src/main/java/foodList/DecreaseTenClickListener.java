/*
 * Lowers the dialog's amount by ten and recomputes, but only from 10 or more; at 7, for example,
 * the press is ignored rather than clamped to 0.
 */
package foodList;

import android.view.View;

class DecreaseTenClickListener implements View.OnClickListener{
	final FoodListFragmentActivity.selectSizeDialogFragment dialog;
	
	DecreaseTenClickListener(FoodListFragmentActivity.selectSizeDialogFragment dialog){
		this.dialog=dialog;
	}
	@Override
	public void onClick(View v) {
		int amount=Integer.valueOf(this.dialog.ammountSelector.getText().toString());
		if (amount>=10){
			amount=amount-10;
			this.dialog.ammountSelector.setText(Integer.toString(amount));
			this.dialog.refreshCalcs();
		}
	}
        
};
