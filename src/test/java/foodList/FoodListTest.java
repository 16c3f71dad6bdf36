/*
 * Robolectric tests that drive the food list as a user would: they open it from the main screen's
 * meals button, tap rows, menu items and dialog buttons, then check shown texts, icons, pixels and
 * the result returned to the main screen. The main field keeps one main activity across open()
 * calls within a test, while controller is replaced on each open and receives the search intents.
 * Rows are read by building them through the list adapter without a recycled view, so every
 * position can be checked whether or not it is on screen. Most action helpers idle the main looper
 * afterwards, so posted work has run before the asserts.
 */
package foodList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.ActionMenuView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.insulin.calculator.Insulin_predictor;
import com.android.insulin.calculator.Screens;

import insulin.calculator.R;

@RunWith(RobolectricTestRunner.class)
public class FoodListTest {

	/**
	 * Six category headers, each followed by its three dishes: 24 rows in the unfiltered order.
	 */
	static final List<String> ALL = Arrays.asList("Starchy foods", "White bread", "White rice, boiled", "Pasta, boiled",
			"Fruits", "Apple", "Banana", "Orange", "Vegetables", "Potato, boiled", "Carrot", "Green peas, boiled",
			"Main meals", "Pizza margherita", "Paella", "Lentil stew", "Desserts", "Vanilla ice cream", "Plain yogurt",
			"Caramel custard", "Drinks", "Orange juice", "Cola", "Whole milk");
	/**
	 * Index in ALL: 0 is the first header, 1 to 3 its dishes, 4 the Fruits header, 5 the apple.
	 */
	static final int APPLE = 5; // 14.4/21.6/28.8 g of carbohydrate, 120/180/240 g

	/**
	 * Started lazily by open(), so every food list in one test is opened from the same main
	 * screen, and results can be handed back to it.
	 */
	ActivityController<Insulin_predictor> main;
	/**
	 * The food list last opened by open(); search() delivers its intents here.
	 */
	ActivityController<FoodListFragmentActivity> controller;

	@Test
	public void browseShowsEveryRowWithNamePictureCarbohydrateAndStar() throws Exception {
		FoodListFragmentActivity list = open();

		assertEquals(ALL, names(list));
		View header = row(list, 0), bread = row(list, 1), apple = row(list, APPLE);
		// KE is grams over 10: the apple's 14.4 g small portion shows as 1.44.
		assertEquals("0.98 / 1.96 / 2.94 KE", carbs(bread));
		assertEquals("1.44 / 2.16 / 2.88 KE", carbs(apple));
		assertEquals("120 240", text(apple, R.id.DishweightS) + " " + text(apple, R.id.DishweightB));
		// No dish is a favourite yet, so the row shows the empty star.
		assertEquals(R.drawable.ic_action_not_important, icon((ImageView) apple.findViewById(R.id.favIcon)));
		// the header gets the category picture, a dish without pictures the placeholder, the apple its own
		assertEquals(0xff4682b4, pixel(header));
		assertEquals(0xffa0a0a0, pixel(bread));
		assertEquals(0xffc81e1e, pixel(apple));
	}

	@Test
	public void drawingTheRowsAgainLeavesNoPictureFileOpen() {
		FoodListFragmentActivity list = open();
		// The first pass sets the baseline, so only handles left open by drawing the same rows
		// again fail the test.
		names(list);
		// Android's record of handles not closed (what StrictMode reports as leaked)
		int open = ShadowCloseGuard.getErrors().size();
		names(list);
		assertEquals(open, ShadowCloseGuard.getErrors().size());
	}

	@Test
	public void leavingTheListAgainLeavesNoDatabaseConnectionOpen() {
		open().onBackPressed(); // the first visit makes the food database
		// Taken after the first visit has created the database, so the second visit must add no
		// unclosed connection.
		int connections = connections();
		open().onBackPressed();
		assertEquals(connections, connections());
	}

	@Test
	public void carbohydrateIsShownInTheChosenUnitAndReturnedInGrams() throws Exception {
		// Each pair is a unit preference value and the apple's expected row text; BE divides grams
		// by 12 and CC by 15, e.g. 14.4 / 12 = 1.2 and 14.4 / 15 = 0.96.
		String[][] units = { { "KE", "1.44 / 2.16 / 2.88 KE" }, { "grams", "14.4 / 21.6 / 28.8 g" },
				{ "BE", "1.2 / 1.8 / 2.4 BE" }, { "CC", "0.96 / 1.44 / 1.92 CC" } };
		for (String[] unit : units) {
			// commit writes synchronously, so the food list built next reads the chosen unit.
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putString("Units_list_options", unit[0]).commit();
			FoodListFragmentActivity list = open();
			assertEquals(unit[1], carbs(row(list, APPLE)));
			// Only the BE pass checks the result: the medium apple's 1.8 BE must come back as 21.6
			// g, that is 1.8 times 12.
			if (unit[0].equals("BE")) {
				addDish(list, APPLE, R.id.mediumDish, 0); // 1.8 BE
				list.onBackPressed();
				assertEquals(21.6, shadowOf(list).getResultIntent().getDoubleExtra("TOTAL_CARB", 0), 1e-9);
			}
		}
	}

	@Test
	public void categoryFilterShowsOnlyTheChosenCategory() {
		FoodListFragmentActivity list = open();
		String[][] categories = { { "White bread", "White rice, boiled", "Pasta, boiled" }, { "Apple", "Banana", "Orange" },
				{ "Potato, boiled", "Carrot", "Green peas, boiled" }, { "Pizza margherita", "Paella", "Lentil stew" },
				{ "Vanilla ice cream", "Plain yogurt", "Caramel custard" }, { "Orange juice", "Cola", "Whole milk" } };
		// Navigation item 0 shows everything and items 1 to 6 the categories in the order of ALL;
		// a filtered list holds no header rows.
		for (int i = 1; i <= 6; i++) {
			list.getSupportActionBar().setSelectedNavigationItem(i);
			ShadowLooper.idleMainLooper();
			assertEquals(Arrays.asList(categories[i - 1]), names(list));
		}
		list.getSupportActionBar().setSelectedNavigationItem(0);
		ShadowLooper.idleMainLooper();
		assertEquals(ALL, names(list));
	}

	@Test
	public void searchFindsDishesByEnglishNameAndClosingItRestoresTheList() {
		FoodListFragmentActivity list = open();
		menu(list, R.id.search_Box);

		// Upper case still matches, and only the rice dish contains the word; the Spanish name of
		// the apple finds nothing in the default locale.
		search("RICE");
		assertEquals(Arrays.asList("White rice, boiled"), names(list));
		assertEquals(R.drawable.ic_action_search_active, icon(list.searchItem));
		search("manzana");
		assertEquals(0, list(list).getCount());

		// Collapsing the search view clears the filter and resets the search icon.
		list.searchItem.collapseActionView();
		ShadowLooper.idleMainLooper();
		assertEquals(ALL, names(list));
		assertEquals(R.drawable.ic_action_search, icon(list.searchItem));
	}

	@Test
	@Config(qualifiers = "es")
	public void searchUnderSpanishMatchesSpanishNamesAndBackRestoresTheList() {
		FoodListFragmentActivity list = open();
		assertEquals("Manzana", text(row(list, APPLE), R.id.RealDishName));
		menu(list, R.id.search_Box);

		search("naranja");
		// Orange and orange juice are both found through their Spanish names.
		assertEquals(Arrays.asList("Naranja", "Zumo de naranja"), names(list));
		search("apple");
		assertEquals(0, list(list).getCount());

		// With a search applied, Back only clears it: the activity keeps running and all 24 rows
		// return.
		list.onBackPressed();
		assertFalse(list.isFinishing());
		assertEquals(24, list(list).getCount());
	}

	@Test
	public void longPressTogglesFavouriteAndTheStarShowsOnlyFavourites() {
		FoodListFragmentActivity list = open();
		assertEquals(R.drawable.ic_action_not_important, icon(list.menuFavItem));

		// The first favourite also switches the toolbar star from empty to filled, while the list
		// stays unfiltered.
		longPress(list, APPLE);
		assertEquals(list.getString(R.string.addedFavorites), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_action_important_selected, icon((ImageView) row(list, APPLE).findViewById(R.id.favIcon)));
		assertEquals(R.drawable.ic_action_important, icon(list.menuFavItem));
		assertEquals(ALL, names(list));

		menu(list, R.id.action_Favorites);
		assertEquals(Arrays.asList("Apple"), names(list));
		assertEquals(R.drawable.ic_action_important_selected, icon(list.menuFavItem));
		menu(list, R.id.action_Favorites);
		assertEquals(ALL, names(list));

		longPress(list, APPLE);
		assertEquals(list.getString(R.string.removedFavorites), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_action_not_important, icon((ImageView) row(list, APPLE).findViewById(R.id.favIcon)));
		// With no favourites left, turning the filter on shows the whole list again and the star
		// returns to its empty icon.
		menu(list, R.id.action_Favorites);
		assertEquals(ALL, names(list));
		assertEquals(R.drawable.ic_action_not_important, icon(list.menuFavItem));
	}

	@Test
	public void portionDialogPicksSizeAndQuantityAndOkAddsTheDish() {
		FoodListFragmentActivity list = open();

		Dialog dialog = tapDish(list, APPLE);
		// The dialog opens on the medium portion with quantity 1: 2.16 KE, 180 g, no volume, total
		// 2.16 rounded to 2.2.
		assertEquals("2.16 KE 180 0 | 1 2.2 180.0", portion(dialog));
		Screens.touch(dialog.findViewById(R.id.smallDish));
		assertEquals("1.44 KE 120 0 | 1 1.4 120.0", portion(dialog));
		Screens.touch(dialog.findViewById(R.id.cancelButton));
		// Cancel adds nothing, so the chosen-dish count stays 0.
		assertEquals("0", Screens.text(list, R.id.DishCount));

		dialog = tapDish(list, APPLE);
		Screens.touch(dialog.findViewById(R.id.bigDish));
		click(dialog, R.id.ImageButton01);
		// The big portion twice: 2 times 2.88 = 5.76, shown as 5.8, and 2 times 240 g = 480.
		assertEquals("2.88 KE 240 0 | 2 5.8 480.0", portion(dialog));
		Screens.touch(dialog.findViewById(R.id.okButton));
		assertFalse(dialog.isShowing());
		assertEquals("1", Screens.text(list, R.id.DishCount));
		// A drawer row reads name, size, quantity, total and unit.
		assertEquals(Arrays.asList("Apple big 2 5.8 KE"), drawer(list));
	}

	@Test
	public void quantityStaysBetweenOneAndNinetyNine() {
		Dialog dialog = tapDish(open(), APPLE);
		StringBuilder seen = new StringBuilder();
		// Button and number of clicks: ImageButton03 adds 10, ImageButton01 adds 1, ImageButton02
		// takes 10 and imageButton1 takes 1, as the expected quantities show.
		for (int[] step : new int[][] { { R.id.ImageButton03, 10 }, { R.id.ImageButton01, 9 }, { R.id.ImageButton02, 10 },
				{ R.id.imageButton1, 10 } }) {
			for (int i = 0; i < step[1]; i++)
				click(dialog, step[0]);
			// Only the text after "| " is kept: quantity, total carbohydrate and total weight,
			// e.g. 91 times 2.16 = 196.56, shown 196.6.
			seen.append(portion(dialog).replaceAll(".*\\| ", "")).append("; ");
		}
		// +10 stops at 91 and +1 at 99; -10 stops at 9 and -1 at 1
		assertEquals("91 196.6 16380.0; 99 213.8 17820.0; 9 19.4 1620.0; 1 2.2 180.0; ", seen.toString());
	}

	@Test
	public void drawerListsTheChosenDishesAndALongPressRemovesOneAfterConfirming() {
		FoodListFragmentActivity list = open();
		// More is extra presses of +1, so the second call adds a big portion with quantity 2.
		addDish(list, APPLE, R.id.smallDish, 0);
		addDish(list, APPLE, R.id.bigDish, 1);
		// the arrow left of the title
		ArrayList<View> up = new ArrayList<View>();
		// The up arrow is found by its content description, which is the English text under the
		// default locale.
		list.getWindow().getDecorView().findViewsWithText(up, "Navigate up", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		assertEquals(View.VISIBLE, up.get(0).getVisibility());
		up.get(0).performClick();
		// the drawer slides in on the frames drawn meanwhile, which Robolectric does not draw
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		DrawerLayout drawerLayout = (DrawerLayout) list.findViewById(R.id.drawer_layout);
		// Called by hand to carry the drawer to where its slide ends, as the next drawn frame
		// would.
		drawerLayout.computeScroll();
		ShadowLooper.idleMainLooper();
		assertTrue(drawerLayout.isDrawerOpen(Gravity.LEFT));
		assertEquals(Arrays.asList("Apple small 1 1.4 KE", "Apple big 2 5.8 KE"), drawer(list));
		assertEquals("2", Screens.text(list, R.id.DishCount));
		// 1.44 for the small apple plus 5.76 for two big ones gives 7.2.
		assertEquals("7.2", Screens.text(list, R.id.totalValue));

		ListView drawer = (ListView) list.findViewById(R.id.selectedfoodList);
		// A short tap on a chosen dish only shows a hint; removal needs the long press below.
		drawer.performItemClick(drawer.getAdapter().getView(0, null, drawer), 0, 0);
		assertEquals(list.getString(R.string.longPress), ShadowToast.getTextOfLatestToast());
		// The long-click listener is called directly, then the confirmation's positive button
		// removes the row.
		drawer.getOnItemLongClickListener().onItemLongClick(drawer, drawer.getAdapter().getView(0, null, drawer), 0, 0);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		assertEquals(Arrays.asList("Apple big 2 5.8 KE"), drawer(list));
		assertEquals("1", Screens.text(list, R.id.DishCount));
		// Only the two big apples remain: 5.76 shown as 5.8.
		assertEquals("5.8", Screens.text(list, R.id.totalValue));
	}

	@Test
	public void backReturnsTheTotalInGramsToTheMainScreen() {
		FoodListFragmentActivity list = open();
		addDish(list, APPLE, R.id.bigDish, 1); // 5.76 KE shown as 5.8
		list.onBackPressed();
		assertTrue(list.isFinishing());

		// The grams come from the shown 5.8 KE times 10, so 58.0 rather than 57.6.
		assertEquals(58.0, shadowOf(list).getResultIntent().getDoubleExtra("TOTAL_CARB", 0), 1e-9);
		// Delivers the food list's result to the main screen, which shows the total under the meal
		// value.
		Screens.back(main, list);
		assertEquals("5.8", Screens.text(main.get(), R.id.textView2below));
		// 5.8 KE at 0.8 U/KE (00-07, 12-19) or 1 U/KE (07-12, 19-24), no glucose given
		Time now = new Time();
		now.setToNow();
		// Reads the clock as the main screen's rate choice does, so the test accepts either
		// rounding of the bolus.
		boolean low = now.hour < 7 || (now.hour >= 12 && now.hour < 19);
		assertEquals(low ? "5 (4.60)" : "6 (5.80)",
				Screens.text(main.get(), R.id.BolusValue) + " " + Screens.text(main.get(), R.id.BolusValueDecimal));
	}

	@Test
	public void freeBuildOffersThePaidVersionInsteadOfDownloading() {
		FoodListFragmentActivity list = open();
		menu(list, R.id.download_database);
		Dialog choose = ShadowDialog.getLatestDialog();
		ListView databases = (ListView) choose.findViewById(R.id.listDatabase);
		// The chooser offers 13 databases and keeps download disabled until one is picked.
		assertEquals(13, databases.getCount());
		TextView download = (TextView) choose.findViewById(R.id.download);
		assertFalse(download.isEnabled());
		databases.performItemClick(databases.getChildAt(2), 2, 2);
		assertTrue(download.isEnabled());

		Screens.touch(download);
		// The free build closes the chooser and asks instead whether to buy the paid version.
		assertFalse(choose.isShowing());
		AlertDialog buy = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(list.getString(R.string.proposeBuy), shadowOf(buy).getMessage().toString());
		buy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent market = shadowOf(list).getNextStartedActivity();
		assertEquals("http://market.android.com/details?id=insulin.calculatorpaid", market.getDataString());
	}

	// ---- helpers

	/** The meals button of the main screen, then the food list built from the intent it started. */
	FoodListFragmentActivity open() {
		if (main == null)
			main = Screens.startMain();
		Screens.touch(main.get().findViewById(R.id.imageView1));
		// for its result; the free build may also start its ad placeholder
		Intent intent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		// The meals button must have started the food list and not another screen.
		assertEquals(FoodListFragmentActivity.class.getName(), intent.getComponent().getClassName());
		controller = Robolectric.buildActivity(FoodListFragmentActivity.class, intent).setup();
		// Lets the list's posted loading finish before the test reads rows.
		ShadowLooper.idleMainLooper();
		return controller.get();
	}

	/** The database connections not closed, as Android's CloseGuard records them. */
	static int connections() {
		// Counts the CloseGuard records whose message names SQLiteConnection.close, that is
		// connections left without being closed.
		int count = 0;
		for (Throwable open : ShadowCloseGuard.getErrors())
			if (open.getMessage().contains("SQLiteConnection.close"))
				count++;
		return count;
	}

	/** The SEARCH intent the search view sends; the system hands it to the singleTop activity. */
	void search(String query) {
		// The component is set as the system would route it; newIntent hands the intent to the
		// running activity's onNewIntent.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query)
				.setComponent(controller.get().getComponentName()));
		ShadowLooper.idleMainLooper();
	}

	/** A tap on an action bar or overflow item. */
	static void menu(Activity activity, int id) {
		// The item runs as if tapped; an activity with no ActionMenuView in its window makes
		// findMenu return null and this call throw.
		findMenu(activity.getWindow().getDecorView()).getMenu().performIdentifierAction(id, 0);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Depth-first search that returns the first ActionMenuView found, or null when the tree holds
	 * none.
	 */
	static ActionMenuView findMenu(View view) {
		if (view instanceof ActionMenuView)
			return (ActionMenuView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ActionMenuView found = findMenu(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	static ListView list(FoodListFragmentActivity activity) {
		return (ListView) activity.findViewById(R.id.foodList);
	}

	static View row(FoodListFragmentActivity activity, int position) {
		ListView list = list(activity);
		// A null convertView makes the adapter build and bind a fresh row on each call, even for
		// positions off screen.
		return list.getAdapter().getView(position, null, list);
	}

	static List<String> names(FoodListFragmentActivity activity) {
		List<String> names = new ArrayList<String>();
		// Reads every adapter position, so header rows are included when the list is unfiltered.
		for (int i = 0; i < list(activity).getCount(); i++)
			names.add(text(row(activity, i), R.id.RealDishName));
		return names;
	}

	static String carbs(View row) {
		// Small, medium and big carbohydrate, then the unit label, e.g. "1.44 / 2.16 / 2.88 KE".
		return text(row, R.id.DishKE) + " / " + text(row, R.id.DishKE_M) + " / " + text(row, R.id.DishKE_B) + " "
				+ text(row, R.id.TextView02);
	}

	static void longPress(FoodListFragmentActivity activity, int position) {
		ListView list = list(activity);
		// The long-click listener is called directly with the adapter's id for that position.
		list.getOnItemLongClickListener().onItemLongClick(list, row(activity, position), position, list.getAdapter().getItemId(position));
		ShadowLooper.idleMainLooper();
	}

	static Dialog tapDish(FoodListFragmentActivity activity, int position) {
		ListView list = list(activity);
		list.performItemClick(row(activity, position), position, list.getAdapter().getItemId(position));
		ShadowLooper.idleMainLooper();
		// The dialog fragment is looked up by the "dialog" tag after the tap; if the tap opened
		// none, this cast throws.
		return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
	}

	/**
	 * Quantity ends as 1 + more, since each extra press adds 1, up to the dialog's limit of 99.
	 */
	static void addDish(FoodListFragmentActivity activity, int position, int size, int more) {
		Dialog dialog = tapDish(activity, position);
		Screens.touch(dialog.findViewById(size));
		for (int i = 0; i < more; i++)
			click(dialog, R.id.ImageButton01);
		Screens.touch(dialog.findViewById(R.id.okButton));
	}

	/** The portion's carbohydrate, unit, weight and volume | quantity, total carbohydrate and weight. */
	static String portion(Dialog d) {
		// The apple's medium portion reads "2.16 KE 180 0 | 1 2.2 180.0".
		return text(d, R.id.KEvalue) + " " + text(d, R.id.TextView02) + " " + text(d, R.id.WeightValue) + " "
				+ text(d, R.id.VolumeValue) + " | " + text(d, R.id.ammountSelector) + " " + text(d, R.id.totalCarb) + " "
				+ text(d, R.id.totalWeight);
	}

	static List<String> drawer(FoodListFragmentActivity activity) {
		ListView drawer = (ListView) activity.findViewById(R.id.selectedfoodList);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < drawer.getCount(); i++) {
			// Each drawer row is built fresh from the adapter, like the food list rows.
			View r = drawer.getAdapter().getView(i, null, drawer);
			rows.add(text(r, R.id.lunchDishName) + " " + text(r, R.id.lunchDishSize) + " " + text(r, R.id.lunchDishQty) + " "
					+ text(r, R.id.lunchDishTotCarb) + " " + text(r, R.id.TextView01));
		}
		return rows;
	}

	static void click(Dialog dialog, int id) {
		// No looper idle follows, so only effects made inside the click handler are seen.
		dialog.findViewById(id).performClick();
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	static int icon(ImageView view) {
		// The drawable's source resource id, which lets icons be compared by resource.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	static int icon(android.view.MenuItem item) {
		return shadowOf(item.getIcon()).getCreatedFromResId();
	}

	/** The colour of the row's picture, once the image loader has set it. */
	static int pixel(View row) throws InterruptedException {
		ImageView image = (ImageView) row.findViewById(R.id.RowListFood_DishImage);
		// Polls up to 500 times with 10 ms sleeps, about 5 s, idling the looper each time so the
		// loader's posted result can be set; if no picture arrives, the drawable stays null and
		// reading it throws.
		for (int i = 0; i < 500 && image.getDrawable() == null; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		// Pixel (5, 5) lies inside the picture, so it shows the picture's own colour.
		return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(5, 5);
	}
}
