package foodList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.insulin.calculator.Insulin_predictor;
import com.android.insulin.calculator.MyApplication;
import com.android.insulin.calculator.Screens;

import fooddb.FoodDbServer;
import insulin.calculator.R;

/**
 * The paid program's online food databases and dish pictures, fetched from the stand-in server
 * (stubs/fooddb) that the JVM's proxy settings put in place of the food database hosts.
 */
@RunWith(RobolectricTestRunner.class)
public class FoodDatabaseDownloadTest {

	private static final String[] PROXY = { "http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort" };
	private FoodDbServer server;
	private ActivityController<FoodListFragmentActivity> controller;
	private FoodListFragmentActivity foodList;
	private final SSLSocketFactory defaultTls = HttpsURLConnection.getDefaultSSLSocketFactory();

	@Before
	public void paidFoodListWithTheServer() throws Exception {
		server = new FoodDbServer(0, new File("stubs/fooddb"));
		String port = Integer.toString(server.start());
		for (int i = 0; i < PROXY.length; i++)
			System.setProperty(PROXY[i], i % 2 == 0 ? "127.0.0.1" : port);
		// The device trusts the stand-in's self-signed certificate, as a phone trusts a real server's CA.
		HttpsURLConnection.setDefaultSSLSocketFactory(server.tls.getSocketFactory());
		// The tasks run their background part at once on the main thread, so each step ends
		// before the next tap.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The paid state its package rule sets; the licence check still refuses on the main screen.
		((MyApplication) RuntimeEnvironment.getApplication()).FREE_VERSION = false;
		Insulin_predictor main = Screens.startMain().get();
		Screens.touch(main.findViewById(R.id.imageView1));
		controller = Robolectric.buildActivity(FoodListFragmentActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		foodList = controller.get();
	}

	@After
	public void stopServer() {
		server.stop();
		HttpsURLConnection.setDefaultSSLSocketFactory(defaultTls);
		for (String key : PROXY)
			System.clearProperty(key);
	}

	@Test
	public void downloadedDatabasesOfBothLineLayoutsJoinTheList() {
		List<String> shortLines = download(1); // UKnopics.zip: 289 bytes, in one packet
		assertEquals(Arrays.asList("Connecting…", "Decompressing…", "Dishes added: 0", "Dishes added: 1",
				"Dishes added: 2", "Dishes added: 3", "Download completed"), shortLines);
		List<String> longLines = download(0); // UKpics.zip: 5 KB with a picture, in several packets
		assertEquals(Arrays.asList("Downloading 100%", "Decompressing…", "Dishes added: 0", "Dishes added: 1",
				"Dishes added: 2", "Download completed"), longLines.subList(longLines.size() - 6, longLines.size()));
		assertEquals(24 + 3 + 2, list().getCount());

		// Short lines: carbohydrate c per 100 g gives c, 2c and 3c per portion; long lines give
		// c times the weight (or the volume when the weight is 0) over 100. Shown in KE (g / 10).
		assertEquals("Rye crispbread 6.6 13.2 19.8", search("crispbread"));
		assertEquals("Crème brûlée 2.25 4.5 6.75", search("brûlée"));
		assertEquals("Lasagne 1.98 3.3 4.62", search("Lasagne"));
		assertEquals("Apple juice 1.05 2.1 2.625", search("Apple juice"));
	}

	@Test
	public void missingOrBrokenDatabaseEndsInItsToastAndAddsNothing() {
		download(2); // sr26abbr.zip: not on the server
		assertEquals(foodList.getString(R.string.ErrorDownloadingData), ShadowToast.getTextOfLatestToast());
		// asked of the main host, then of the mirror, both over https
		assertEquals(Arrays.asList("GET /data/sr26abbr.zip", "GET /data/sr26abbr.zip"), server.requests);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		download(5); // spainBEDCA.zip: a web page, not a zip
		assertEquals(foodList.getString(R.string.ConnectionError), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(24, list().getCount());
	}

	@Test
	public void missingDishPictureIsFetchedOnceAndAbsentOnesAreRemembered() {
		search("Paella");
		ImageButton[] sizes = openFirstRow();
		// Small, medium and big each look in list.txt; only the medium picture is listed.
		assertEquals(Arrays.asList("GET /data/FoodPictures/list.txt", "GET /data/FoodPictures/list.txt",
				"GET /data/FoodPictures/paella_medium.png", "GET /data/FoodPictures/list.txt"), server.requests);
		assertEquals(24, sizes[1].getDrawable().getIntrinsicWidth()); // the downloaded 24 px picture
		assertEquals(64, sizes[0].getDrawable().getIntrinsicWidth()); // the 64 px placeholder
		assertEquals(64, sizes[2].getDrawable().getIntrinsicWidth());

		Screens.touch(sizes[0].getRootView().findViewById(R.id.cancelButton));
		sizes = openFirstRow();
		assertEquals(4, server.requests.size());
		assertEquals(24, sizes[1].getDrawable().getIntrinsicWidth());
		assertEquals(64, sizes[0].getDrawable().getIntrinsicWidth());
	}

	@Test
	public void cancellingTheDownloadDialogReleasesTheWakeLock() {
		// the import waits to run, so the dialog is cancelled while it is under way
		List<Runnable> waiting = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(waiting::add);
		download(1);
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		ShadowDialog.getLatestDialog().cancel(); // Back
		ShadowLooper.idleMainLooper();
		waiting.forEach(Runnable::run);
		ShadowLooper.idleMainLooper();
		assertEquals(foodList.getString(R.string.cancelled), ShadowToast.getTextOfLatestToast());
		assertFalse(lock.isHeld());
	}

	@Test
	public void closingThePortionDialogDuringPictureDownloadsReleasesTheirWakeLocks() {
		search("Paella");
		// each picture download waits to run; its wake lock is the latest when it is handed over
		List<PowerManager.WakeLock> locks = new ArrayList<PowerManager.WakeLock>();
		ShadowPausedAsyncTask.overrideExecutor(task -> locks.add(ShadowPowerManager.getLatestWakeLock()));
		ImageButton[] sizes = openFirstRow();
		assertEquals(3, locks.size());
		Screens.touch(sizes[0].getRootView().findViewById(R.id.cancelButton));
		ShadowLooper.idleMainLooper();
		for (PowerManager.WakeLock lock : locks)
			assertFalse(lock.isHeld());
	}

	private ListView list() {
		return (ListView) foodList.findViewById(R.id.foodList);
	}

	/** Chooses the database at this position in the download dialog, taps download; the progress texts. */
	private List<String> download(int position) {
		shadowOf(foodList).clickMenuItem(R.id.download_database);
		ShadowLooper.idleMainLooper();
		Dialog choice = ShadowDialog.getLatestDialog();
		shadowOf((ListView) choice.findViewById(R.id.listDatabase)).performItemClick(position);
		final List<String> texts = new ArrayList<String>();
		foodList.mStatusText.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				texts.add(s.toString());
			}
		});
		Screens.touch(choice.findViewById(R.id.download));
		return texts;
	}

	/** Submits a search as the search box does; the first row's name and carbs per portion. */
	private String search(String query) {
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
		ShadowLooper.idleMainLooper();
		View row = list().getChildAt(0);
		String text = "";
		for (int id : new int[] { R.id.RealDishName, R.id.DishKE, R.id.DishKE_M, R.id.DishKE_B })
			text += " " + ((TextView) row.findViewById(id)).getText();
		return text.trim();
	}

	/** Taps the first row; the portion dialog's small, medium and big pictures. */
	private ImageButton[] openFirstRow() {
		list().performItemClick(list().getChildAt(0), 0, list().getItemIdAtPosition(0));
		ShadowLooper.idleMainLooper();
		View dialog = ((DialogFragment) foodList.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
		assertTrue(dialog.isShown());
		return new ImageButton[] { (ImageButton) dialog.findViewById(R.id.smallDish),
				(ImageButton) dialog.findViewById(R.id.mediumDish), (ImageButton) dialog.findViewById(R.id.bigDish) };
	}
}
