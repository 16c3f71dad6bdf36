/*
 * Raises the amount by ten under the same caps as the single step: at most 999 items, a carb total
 * within 9999 divided by localUnits_factor, and a weight total within 99999.
 */
package foodList;

import android.view.View;

class IncreaseTenClickListener implements View.OnClickListener{
	final FoodListFragmentActivity.selectSizeDialogFragment dialog;
	
	IncreaseTenClickListener(FoodListFragmentActivity.selectSizeDialogFragment dialog){
		this.dialog=dialog;
	}
	@Override
	public void onClick(View v) {
		int amount=Integer.valueOf(this.dialog.ammountSelector.getText().toString());
		amount=amount+10;
		Double tmp1=Double.valueOf(this.dialog.carbView.getText().toString());
		Double tmp2=Double.valueOf(this.dialog.weightView.getText().toString());
		int totalCarb=(int) (tmp1.doubleValue()*amount);
		int totalWeight=(int) (tmp2.doubleValue()*amount);
		
		//absolute limits imposed!!!
		if (amount<=999 && totalCarb<=9999/this.dialog.localUnits_factor && totalWeight<=99999){
			this.dialog.ammountSelector.setText(Integer.toString(amount));
			this.dialog.refreshCalcs();
		}
	}
        
};
