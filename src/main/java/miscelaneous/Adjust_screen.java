/*
 * Resizes the views of a dialog and of a list row by factors taken from the current display size,
 * measured against a 360 by 640 dp reference. get_scale reads the display size and density and
 * fills the shared scales array with five values: x factor, y factor, text factor, and the density
 * twice. Adjust_dialog and Adjust_row_layout look up child views by id, multiply their layout
 * heights and widths by those factors, and rescale each text size by converting the current pixel
 * size back through the density. Both methods multiply the views' current values, so each view
 * must be adjusted only once after inflation.
 */
package miscelaneous;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import insulin.calculator.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Adjust_screen {

	Context context;
	/**
	 * Reused by every get_scale call, which overwrites it and returns this same array rather than
	 * a copy; index 0 is the x factor, 1 the y factor, 2 the text factor, 3 and 4 the density.
	 */
	double[] scales;
	Display display;
	/**
	 * These five fields are only filled by Adjust_dialog; Adjust_row_layout uses locals of the
	 * same names and leaves them untouched.
	 */
	double scaley_land = 0;
	double scalex_land = 0;
	double scale_text = 0;
	double density_x;
	double density_y;

	/**
	 * Nothing is computed here; context supplies the density and font scale, and display supplies
	 * the pixel size when get_scale runs.
	 */
	public Adjust_screen(Context context, Display display) {
		this.context = context;
		scales = new double[5];
		this.display = display;
	 
	}

	/**
	 * The dialog is always scaled with portrait factors, whatever the device's actual orientation,
	 * and every id looked up here must exist in the dialog's layout or the casts and later calls
	 * fail.
	 */
	public void Adjust_dialog(Dialog dialog) {
		
		TextView dialog_item_1 = (TextView) dialog
				.findViewById(R.id.TextViewC09);
		TextView dialog_item_2 = (TextView) dialog
				.findViewById(R.id.TextViewC12);
		TextView dialog_item_3 = (TextView) dialog
				.findViewById(R.id.TextViewC15);

		TextView dialog_item_6 = (TextView) dialog
				.findViewById(R.id.TextViewC10);
		TextView dialog_item_7 = (TextView) dialog
				.findViewById(R.id.TextViewC11);

		TextView dialog_item_8 = (TextView) dialog
				.findViewById(R.id.TextViewC13);
		TextView dialog_item_9 = (TextView) dialog
				.findViewById(R.id.TextViewC14);

		TextView dialog_item_10 = (TextView) dialog
				.findViewById(R.id.TextViewC16);
		TextView dialog_item_11 = (TextView) dialog
				.findViewById(R.id.TextViewC17);
		
		View dialog_item_4 =  dialog.findViewById(R.id.ImageViewC05);
		View dialog_item_5 =  dialog.findViewById(R.id.ImageViewC06);
	
		
		float textsize ;
		
		// Each get_scale call refills the same shared array with the same values.
		scalex_land = get_scale(Configuration.ORIENTATION_PORTRAIT)[0];
		scaley_land = get_scale(Configuration.ORIENTATION_PORTRAIT)[1];
		scale_text = get_scale(Configuration.ORIENTATION_PORTRAIT)[2];
		density_x = get_scale(Configuration.ORIENTATION_PORTRAIT)[3];
		density_y = get_scale(Configuration.ORIENTATION_PORTRAIT)[4];
		
		
		
		//	FIRST COLUMN
		ViewGroup.LayoutParams params = dialog_item_1.getLayoutParams();
		params.height = (int) (params.height * scaley_land);
		params.width =(int) (params.width * scalex_land);
		dialog_item_1.setLayoutParams(params);
		// we now update the textsize. assuming density_x = density_y
		textsize = (float) scale_text
				* (dialog_item_1.getTextSize() / (float) density_x);
		dialog_item_1.setTextSize(textsize);
			
		params = dialog_item_2.getLayoutParams();
		
		params.height = (int) (params.height * scaley_land);
		params.width = (int) (params.width * scalex_land);
		dialog_item_2.setLayoutParams(params);
		textsize = (float) scale_text
				* (dialog_item_2.getTextSize() / (float) density_x);
		dialog_item_2.setTextSize(textsize);
		
		params = dialog_item_3.getLayoutParams();
		
		params.height = (int) (params.height * scaley_land);
		params.width = (int) (params.width * scalex_land);
		dialog_item_3.setLayoutParams(params);
		textsize = (float) scale_text
				* (dialog_item_3.getTextSize() / (float) density_x);
		dialog_item_3.setTextSize(textsize);
		
		//SECOND COLUMN
		params = dialog_item_6.getLayoutParams();
		textsize = (float) scale_text
				* (dialog_item_6.getTextSize() / (float) density_x);
		dialog_item_6.setTextSize(textsize);
		
		
		params = dialog_item_7.getLayoutParams();
		
		params.height = (int) (params.height * scaley_land);
		params.width = (int) (params.width * scalex_land);
		dialog_item_7.setLayoutParams(params);
		textsize = (float) scale_text
				* (dialog_item_7.getTextSize() / (float) density_x);
		dialog_item_7.setTextSize(textsize);
		
		
		//THIRD COLUMN
		params = dialog_item_8.getLayoutParams();
		textsize = (float) scale_text
				* (dialog_item_8.getTextSize() / (float) density_x);
		dialog_item_8.setTextSize(textsize);
		
		
		params = dialog_item_9.getLayoutParams();
		
		params.height = (int) (params.height * scaley_land);
		params.width = (int) (params.width * scalex_land);
		dialog_item_9.setLayoutParams(params);
		textsize = (float) scale_text  * (dialog_item_9
				.getTextSize()/ (float) density_x);
		dialog_item_9.setTextSize(textsize);
		
		
		//FOURTH COLUMN
		params = dialog_item_10.getLayoutParams();
		textsize = (float) scale_text
				* (dialog_item_10.getTextSize()
				/ (float)density_x);
		dialog_item_10.setTextSize(textsize);
		
		
		params = dialog_item_11.getLayoutParams();
		
		
		params.height = (int) (params.height * scaley_land);
		params.width = (int) (params.width * scalex_land);
		
		dialog_item_11.setLayoutParams(params);
		
		textsize = (float) scale_text
				* (dialog_item_11.getTextSize() / (float) density_x);
		dialog_item_11.setTextSize(textsize);



		// Both image views have no text, so only their box is scaled.
		params = dialog_item_4.getLayoutParams();
		params.height = (int) (params.height * scaley_land);
		params.width = (int) (params.width * scalex_land);
		dialog_item_4.setLayoutParams(params);
		
		
		params = dialog_item_5.getLayoutParams();
		params.height = (int) (params.height * scaley_land);
		params.width = (int) (params.width * scalex_land);
		dialog_item_5.setLayoutParams(params);

		
	}
	
	
	/**
	 * orientation selects both the factors from get_scale and whether the extra landscape-only
	 * views are looked up; passing landscape for a layout that lacks those ids fails at the first
	 * of them.
	 */
	public void Adjust_row_layout(View myView, int orientation) {
		
		
		TextView time = (TextView) myView.findViewById(R.id.TextView01);
		TextView date = (TextView) myView.findViewById(R.id.textView1);
		TextView mgdl = (TextView) myView.findViewById(R.id.textView2);
		TextView glucose = (TextView) myView.findViewById(R.id.TextView02);
		
		TextView event = (TextView) myView.findViewById(R.id.TextView08);
		TextView event2 = (TextView) myView.findViewById(R.id.TextView03);
		TextView CHO = (TextView) myView.findViewById(R.id.TextView04);
		TextView CHO_text = (TextView) myView.findViewById(R.id.TextView05);
		ImageView fork = (ImageView) myView.findViewById(R.id.imageView3);
		
		TextView Us = (TextView) myView.findViewById(R.id.TextView07);
		TextView insulin = (TextView) myView.findViewById(R.id.TextView06);
		ImageView drop = (ImageView) myView.findViewById(R.id.imageView2);
		ImageView heart = (ImageView) myView.findViewById(R.id.imageView1);
		ImageView insulin_symbol = (ImageView) myView.findViewById(R.id.imageView5);
		
		View bar1 = myView.findViewById(R.id.imageView4);
		View bar2 = myView.findViewById(R.id.ImageView01);
		View bar3 = myView.findViewById(R.id.ImageView02);
		View bar4 = myView.findViewById(R.id.ImageView03);
		
		
		// Locals shadow the fields of the same names, so the fields keep whatever Adjust_dialog
		// last stored.
		double scalex_land = get_scale(orientation)[0];
		double scaley_land = get_scale(orientation)[1];
		double scale_text= get_scale(orientation)[2];
		double density_x = get_scale(orientation)[3];
		double density_y = get_scale(orientation)[4];
		
		
		ViewGroup.LayoutParams params = time.getLayoutParams();
		params.height = (int) (params.height * scaley_land);
		params.width = (int) (params.width * scalex_land);
		time.setLayoutParams(params);
		float textsize = (float) scale_text
				* (time.getTextSize() / (float) density_x);
		time.setTextSize(textsize);
		
		params = date.getLayoutParams();
		params.height = (int) (params.height * scaley_land);
		params.width = (int) (params.width * scalex_land);
		date.setLayoutParams(params);
		textsize = (float) scale_text
				* (date.getTextSize() / (float) density_x);
		date.setTextSize(textsize);
		
		params = mgdl.getLayoutParams();
		params.height = (int) (params.height * scaley_land);
		params.width = (int) (params.width * scalex_land);
		mgdl.setLayoutParams(params);
		textsize = (float) scale_text
				* (mgdl.getTextSize() / (float) density_x);
		mgdl.setTextSize(textsize);
		
		params = glucose.getLayoutParams();
		params.height = (int) (params.height * scaley_land);
		params.width = (int) (params.width * scalex_land);
		glucose.setLayoutParams(params);
		textsize = (float) scale_text
				* (glucose.getTextSize() / (float) density_x);
		glucose.setTextSize(textsize);
		
		params = event.getLayoutParams();
		params.height = (int) (params.height * scaley_land);
		params.width = (int) (params.width * scalex_land);
		event.setLayoutParams(params);
		textsize = (float) scale_text
				* (event.getTextSize() / (float) density_x);
		event.setTextSize(textsize);
		
		params = event2.getLayoutParams();
		params.height = (int) (params.height * scaley_land);
		params.width = (int) (params.width * scalex_land);
		event2.setLayoutParams(params);
		textsize = (float) scale_text
				* (event2.getTextSize() / (float) density_x);
		event2.setTextSize(textsize);
		
		params = CHO.getLayoutParams();
		params.height = (int) (params.height * scaley_land);
		params.width = (int) (params.width * scalex_land);
		CHO.setLayoutParams(params);
		textsize = (float) scale_text
				* (CHO.getTextSize() / (float) density_x);
		CHO.setTextSize(textsize);
		
		params = CHO_text.getLayoutParams();
		params.height = (int) (params.height * scaley_land);
		params.width = (int) (params.width * scalex_land);
		CHO_text.setLayoutParams(params);
		textsize = (float) scale_text
				* (CHO_text.getTextSize() / (float) density_x);
		CHO_text.setTextSize(textsize);
		
		// Image views get their box scaled but have no text size to change.
		params = fork.getLayoutParams();
		params.height = (int) (params.height * scaley_land);
		params.width = (int) (params.width * scalex_land);
		fork.setLayoutParams(params);
		
		params = Us.getLayoutParams();
		params.height = (int) (params.height * scaley_land);
		params.width = (int) (params.width * scalex_land);
		Us.setLayoutParams(params);
		textsize = (float) scale_text
				* (Us.getTextSize() / (float) density_x);
		Us.setTextSize(textsize);
		
		params = insulin.getLayoutParams();
		params.height = (int) (params.height * scaley_land);
		params.width = (int) (params.width * scalex_land);
		insulin.setLayoutParams(params);
		textsize = (float) scale_text
				* (insulin.getTextSize() / (float) density_x);
		insulin.setTextSize(textsize);
		
		params = drop.getLayoutParams();
		params.height = (int) (params.height * scaley_land);
		params.width = (int) (params.width * scalex_land);
		drop.setLayoutParams(params);
		
		params = heart.getLayoutParams();
		params.height = (int) (params.height * scaley_land);
		params.width = (int) (params.width * scalex_land);
		heart.setLayoutParams(params);
		
		params = insulin_symbol.getLayoutParams();
		params.height = (int) (params.height * scaley_land);
		params.width = (int) (params.width * scalex_land);
		insulin_symbol.setLayoutParams(params); 
		
		// The bars are scaled in height only, so their widths stay as set in the layout.
		params = bar1.getLayoutParams();
		params.height = (int) (params.height * scaley_land);
		bar1.setLayoutParams(params); 
		
		params = bar2.getLayoutParams();
		params.height = (int) (params.height * scaley_land);
		bar2.setLayoutParams(params);
		
		params = bar3.getLayoutParams();
		params.height = (int) (params.height * scaley_land);
		bar3.setLayoutParams(params);
		
		params = bar4.getLayoutParams();
		params.height = (int) (params.height * scaley_land);
		bar4.setLayoutParams(params);
		
		// Only the landscape row carries these extra bars and value columns, so they are looked up
		// and scaled only in this branch.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			View bar5 = myView.findViewById(R.id.ImageView04);
			View bar6 = myView.findViewById(R.id.ImageView05);
			View bar7 = myView.findViewById(R.id.ImageView06);
			TextView IPC = (TextView) myView.findViewById(R.id.TextView09);
			TextView IPCV = (TextView) myView.findViewById(R.id.TextView10);
			TextView Us2 = (TextView) myView.findViewById(R.id.TextView11);
			TextView IC = (TextView) myView.findViewById(R.id.TextView12);
			TextView ICV = (TextView) myView.findViewById(R.id.TextView13);
			TextView Us3 = (TextView) myView.findViewById(R.id.TextView14);
			TextView IPE = (TextView) myView.findViewById(R.id.TextView15);
			TextView IPEV = (TextView) myView.findViewById(R.id.TextView16);
			TextView Us4  = (TextView) myView.findViewById(R.id.TextView17);

			params = bar5.getLayoutParams();
			params.height = (int) (params.height * scaley_land);
			bar5.setLayoutParams(params);
			
			params = bar6.getLayoutParams();
			params.height = (int) (params.height * scaley_land);
			bar6.setLayoutParams(params);
			
			params = bar7.getLayoutParams();
			params.height = (int) (params.height * scaley_land);
			bar7.setLayoutParams(params);
			
			params = IPC.getLayoutParams();
			params.height = (int) (params.height * scaley_land);
			params.width = (int) (params.width * scalex_land);
			IPC.setLayoutParams(params);
			
			// The cast requires IPC's parent to give it margin-capable layout params, which holds
			// for common parents such as LinearLayout and RelativeLayout. Left and right margins
			// follow the x factor, so horizontal spacing keeps its proportion to the widths.
			ViewGroup.MarginLayoutParams mlp;
			mlp = (ViewGroup.MarginLayoutParams) IPC.getLayoutParams();
			mlp.leftMargin = (int) (mlp.leftMargin * scalex_land);
			mlp.rightMargin = (int) (mlp.rightMargin * scalex_land);
			IPC.setLayoutParams(mlp);

			textsize = (float) scale_text
					* (IPC.getTextSize() / (float) density_x);
			
			IPC.setTextSize(textsize);
			
			
			params = IPCV.getLayoutParams();
			params.height = (int) (params.height * scaley_land);
			params.width = (int) (params.width * scalex_land);
			IPCV.setLayoutParams(params);
			textsize = (float) scale_text
					* (IPCV.getTextSize() / (float) density_x);
			IPCV.setTextSize(textsize);

			
			params = Us2.getLayoutParams();
			params.height = (int) (params.height * scaley_land);
			params.width = (int) (params.width * scalex_land);
			Us2.setLayoutParams(params);
			textsize = (float) scale_text
					* (Us2.getTextSize() / (float) density_x);
			Us2.setTextSize(textsize);

			
			params = IC.getLayoutParams();
			params.height = (int) (params.height * scaley_land);
			params.width = (int) (params.width * scalex_land);
			IC.setLayoutParams(params);
			
			mlp = (ViewGroup.MarginLayoutParams) IC.getLayoutParams();
			mlp.leftMargin = (int) (mlp.leftMargin * scalex_land);
			mlp.rightMargin = (int) (mlp.rightMargin * scalex_land);
			IC.setLayoutParams(mlp);
			
			
			textsize = (float) scale_text
					* (IC.getTextSize() / (float) density_x);
			IC.setTextSize(textsize);
			
			params = ICV.getLayoutParams();
			params.height = (int) (params.height * scaley_land);
			params.width = (int) (params.width * scalex_land);
			
			ICV.setLayoutParams(params);
			textsize = (float) scale_text
					* (ICV.getTextSize() / (float) density_x);
			ICV.setTextSize(textsize);
			
			params = Us3.getLayoutParams();
			params.height = (int) (params.height * scaley_land);
			params.width = (int) (params.width * scalex_land);
			Us3.setLayoutParams(params);
			textsize = (float) scale_text
					* (Us3.getTextSize() / (float) density_x);
			Us3.setTextSize(textsize);
			
			params = IPE.getLayoutParams();
			params.height = (int) (params.height * scaley_land);
			params.width = (int) (params.width * scalex_land);
			
			// For IPE the margins are scaled before its layout params are set back, and then
			// params is set a second time.
			mlp = (ViewGroup.MarginLayoutParams) IPE.getLayoutParams();
			mlp.leftMargin = (int) (mlp.leftMargin * scalex_land);
			mlp.rightMargin = (int) (mlp.rightMargin * scalex_land);
			IPE.setLayoutParams(mlp);
			
			
			IPE.setLayoutParams(params);
			textsize = (float) scale_text
					* (IPE.getTextSize() / (float) density_x);
			IPE.setTextSize(textsize);
			
			params = IPEV.getLayoutParams();
			params.height = (int) (params.height * scaley_land);
			params.width = (int) (params.width * scalex_land);
			IPEV.setLayoutParams(params);
			textsize = (float) scale_text
					* (IPEV.getTextSize() / (float) density_x);
			IPEV.setTextSize(textsize);
			
			
			params = Us4.getLayoutParams();
			params.height = (int) (params.height * scaley_land);
			params.width = (int) (params.width * scalex_land);
			Us4.setLayoutParams(params);
			textsize = (float) scale_text
					* (Us4.getTextSize() / (float) density_x);
			Us4.setTextSize(textsize);
			
		}
		

	}
	
	/**
	 * 160 times the density factor gives the dpi, e.g. density 3 gives 480. A 1080 by 1920 px
	 * screen is then 2.25 by 4 inches, and the square root of 5.0625 plus 16 is about 4.59 inches.
	 */
	public double getDisplaySizeInches() {

		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		double density = 160f * dm.density;

		double x = Math.pow(dm.widthPixels / density, 2);

		double y = Math.pow(dm.heightPixels / density, 2);

		double screenInches = Math.sqrt(x + y);

		Log.d("inches", Double.toString(screenInches));

		return screenInches;

	}

	/**
	 * The result is the shared scales array, so a reference kept from an earlier call changes when
	 * this runs again.
	 */
	public double[] get_scale(int orientation) {

		Point size = new Point();
		 // On failure getDisplaySize returns a negative point, and the factors below then come out
		 // negative.
		 size = getDisplaySize(display);

		int width_px = size.x;
		int height_px = size.y;
		
		Log.d("x1",Double.toString(width_px));
		Log.d("y2",Double.toString(height_px));

		// Both axes use the same density value, so density_x and density_y are always equal here.
		double density_x =  context.getResources().getDisplayMetrics().density;
		double density_y =  context.getResources().getDisplayMetrics().density;

		// Pixels over density give the size in dp, divided by the 360 by 640 reference. A 1080 by
		// 1920 px screen at density 3 is 360 by 640 dp, so both factors are 1; at 1440 by 2560 px
		// and density 3.5 the x factor is about 411.4 / 360 = 1.143.
		double scalex = width_px / density_x / 360.0;
		double scaley = height_px / density_y / 640.0;

		double scale_x = scalex;
		double scale_y = scaley;

		double scala_text;
		// The text factor follows the larger of the two axis factors, shrunk by 4 percent, so the
		// 360 by 640 dp example gives 1 times 0.96 = 0.96.
		if (scale_x >= scale_y) {
			double delta = 0.04;
			scala_text = scale_x * (1 - delta);

		} else {
			double delta = 0.04;
			scala_text = scale_y * (1 - delta);
		}

		double scaley_land;
		double scalex_land;
		// Both layout factors come from the x factor alone, so views keep their aspect ratio. Any
		// value other than portrait takes the other branch and cuts all three factors by 25
		// percent, so the example gives 0.75 for layout and 0.72 for text.
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			scaley_land = scale_x;
			scalex_land = scale_x;

		} else {
			double delta2 = 0.25;
			scaley_land = scale_x * (1 - delta2);
			scalex_land = scale_x * (1 - delta2);
			scala_text = scala_text * (1 - delta2);
		}
		
		float system_scale = context.getResources().getConfiguration().fontScale;
		
		Log.d("scale ", Float.toString(system_scale));

		scales[0] = scalex_land;
		scales[1] = scaley_land;
		// Dividing by the system font scale cancels the font scale already inside getTextSize, so
		// setTextSize in sp applies it just once. With font scale 1.15, 0.96 becomes about 0.835.
		scales[2] = scala_text/ system_scale ;
		scales[3] = density_x;
		scales[4] = density_y;
		
		

		return (scales);

	}
	
	/**
	 * Pixel width and height of the given display, taken from the reflective lookup below.
	 */
	static Point getDisplaySize(final Display display) {

        return getDisplaySizeLT11(display);

    }
	
	/**
	 * Display's getWidth and getHeight are found and called through reflection; each exception
	 * type returns its own negative point, from (-1, -1) to (-4, -4), so the failing step can be
	 * told from the result.
	 */
	static Point getDisplaySizeLT11(Display d) {
	    try {
	        Method getWidth = Display.class.getMethod("getWidth");
	        Method getHeight = Display.class.getMethod("getHeight");
	        return new Point(((Integer) getWidth.invoke(d)).intValue(),
	                            ((Integer) getHeight.invoke(d)).intValue());
	    } catch (NoSuchMethodException e) // None of these exceptions should ever occur.
	    {
	        return new Point(-1, -1);
	    } catch (IllegalArgumentException e) {
	        return new Point(-2, -2);
	    } catch (IllegalAccessException e) {
	        return new Point(-3, -3);
	    } catch (InvocationTargetException e) {
	        return new Point(-4, -4);
	    }
	}
}
