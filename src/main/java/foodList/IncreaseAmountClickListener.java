/*
 * Raises the dialog's amount by one only if the new amount stays at or under 999 and its carb and
 * weight totals stay within their caps; otherwise the press is ignored.
 */
package foodList;

import android.view.View;

class IncreaseAmountClickListener implements View.OnClickListener{
	final FoodListFragmentActivity.selectSizeDialogFragment dialog;
	
	IncreaseAmountClickListener(FoodListFragmentActivity.selectSizeDialogFragment dialog){
		this.dialog=dialog;
	}
	@Override
	public void onClick(View v) {
		int amount=Integer.valueOf(this.dialog.ammountSelector.getText().toString());
		amount++;
		Double tmp1=Double.valueOf(this.dialog.carbView.getText().toString());
		Double tmp2=Double.valueOf(this.dialog.weightView.getText().toString());
		// Totals are computed for the new amount and truncated to int: a carb value of 25 at
		// amount 400 gives 10000, over 9999 when localUnits_factor is 1.
		int totalCarb=(int) (tmp1.doubleValue()*amount);
		int totalWeight=(int) (tmp2.doubleValue()*amount);
		
		//absolute limits imposed!!!
		if (amount<=999 && totalCarb<=9999/this.dialog.localUnits_factor && totalWeight<=99999){
			this.dialog.ammountSelector.setText(Integer.toString(amount));
			this.dialog.refreshCalcs();
		}
	}
        
};
