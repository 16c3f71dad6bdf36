/*
 * Receives search intents both at creation and through onNewIntent, and brackets its visible
 * lifetime with a BugSense session that is skipped on test devices. handleIntent acts only on
 * ACTION_SEARCH, where it reads the query extra.
 */
package foodList;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.android.insulin.calculator.MyApplication;
import com.bugsense.trace.BugSenseHandler;

public class SearchResultsActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Session start here and in onStart, and the close in onStop, all check the same
		// isTestDevice flag, so they stay paired.
		if (!((MyApplication)this.getApplication()).isTestDevice){
			BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
		}
		
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		handleIntent(intent);
	}
	
	@Override
	protected void onStart() {
		if (!((MyApplication)this.getApplication()).isTestDevice){
			BugSenseHandler.startSession(this);
		}
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		Log.d("onstop:","fin");
		if (!((MyApplication)this.getApplication()).isTestDevice){
			BugSenseHandler.closeSession(this);
		}
		super.onStop();
	}

	private void handleIntent(Intent intent) {
		Log.d("search prev"," ");
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
		    intent.getStringExtra(SearchManager.QUERY);
		    Log.d("search"," ");
		      
		  }
	}
}
