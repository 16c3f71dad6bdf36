/*
 * Screen shown in place of an ad. It reads an ad error code from the launching intent and sets the
 * title to either an ad-error or a no-internet message. Tapping the placeholder view opens the
 * app's store listing and then closes this screen.
 */
package com.android.insulin.calculator;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;

import insulin.calculator.R;

public class DummyAdd extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dummyadd);
	
		final TextView title =(TextView)findViewById(R.id.TitleAdd);
		final TextView dummy =(TextView)findViewById(R.id.dummyview);
		
		//get the information intent
	    Bundle extras = getIntent().getExtras(); 
		// Without extras the title keeps its layout text. A missing ERROR_CODE reads as -1, which
		// matches none of the three codes, so it shows the no-internet message.
		if (extras!=null){
			//an internal error, an invalid request or no fill shows the ad error, any other the missing internet
			if (extras.getInt("ERROR_CODE", -1)==AdRequest.ERROR_CODE_INTERNAL_ERROR ||extras.getInt("ERROR_CODE", -1)==AdRequest.ERROR_CODE_INVALID_REQUEST ||extras.getInt("ERROR_CODE", -1)==AdRequest.ERROR_CODE_NO_FILL){
				title.setText(getString(R.string.error_ad));
			} 
			else {
				title.setText(getString(R.string.no_internet));
			}
		}
		
		dummy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Log.d("no ad ", " ");
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://market.android.com/details?id=" + getPackageName()));
				startActivity(intent);		
				// Leaves this screen, so returning from the store lands on the previous activity
				// rather than on this placeholder.
				onBackPressed();				
			}
		});
		    	

	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_MENU) {
	       //drop menu
	    	return true;
	    }
	
	    return super.onKeyDown(keyCode, event);
	}// onKeyDown
	
	public void onBackPressed() {

		super.onBackPressed();
	
	
}
}
