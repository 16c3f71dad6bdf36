/*
 * Makes the dialog's zoom view visible with the drawable in dishDrawable, which the dish touch
 * listeners set on press and clear on release.
 */
package foodList;

import android.view.View;

class ZoomRunnable implements Runnable{

		final FoodListFragmentActivity.selectSizeDialogFragment dialog;
		
		ZoomRunnable(FoodListFragmentActivity.selectSizeDialogFragment dialog){
			this.dialog=dialog;
		}
		@Override
	     public void run() {
			this.dialog.imageZoom.setVisibility(View.VISIBLE);
			this.dialog.imageZoom.setImageDrawable(this.dialog.dishDrawable);
	     }
}
