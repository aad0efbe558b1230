/*
 * Robolectric tests of the main screen. They cover the message board filled from the feed, the
 * rate dialog, saving the current location through a disclaimer dialog and a simulated location
 * fix, and the menu fragment shown on every screen. Every screen is destroyed after each test.
 */
package com.solsavel.quebectransit;

import static com.solsavel.quebectransit.Screens.app;
import static com.solsavel.quebectransit.Screens.click;
import static com.solsavel.quebectransit.Screens.idle;
import static com.solsavel.quebectransit.Screens.next;
import static com.solsavel.quebectransit.Screens.start;
import static com.solsavel.quebectransit.Screens.text;
import static com.solsavel.quebectransit.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@After
	public void tearDown() {
		Screens.destroyAll();
	}

	private static QuebecTransitMainActivity main() {
		return start(QuebecTransitMainActivity.class, new Intent(app(), QuebecTransitMainActivity.class));
	}

	@Test
	public void messageBoardShowsTheFirstRoutesBulletin() throws Exception {
		Screens.startFeed();
		QuebecTransitMainActivity main = main();
		TextView board = main.findViewById(R.id.textViewfiller2);
		// The board is filled asynchronously, so the test polls until it has text rather than
		// asserting at once.
		waitFor("the first bulletin", () -> board.getText().length() > 0);
		// The expected layout is the route name, a blank line, the message text, then "Affected
		// Stops : " followed by one stop per line.
		assertEquals("Route Name : 800 Pointe-de-Sainte-Foy / Beauport\n\n"
				+ "Detour: boulevard Laurier is closed between Place Laurier and Universite Laval.\n\n"
				+ "Affected Stops : \n\nPlace Laurier\nUniversite Laval\n", board.getText().toString());
	}

	@Test
	public void rateDialogYesOpensTheStorePage() {
		click(main().findViewById(R.id.rateimageView));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Rate App", shadowOf(dialog).getTitle().toString());
		// The positive button starts an ACTION_VIEW intent carrying the app's listing address.
		click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		Intent store = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.solsavel.quebectransit&hl=en", store.getDataString());
	}

	/* One fix after the disclaimer's OK */
	private static void fix(QuebecTransitMainActivity main, double latitude, double longitude) {
		// Taps save-location, accepts the disclaimer, pushes a GPS location stamped with the
		// current time, and idles so that the location listener runs.
		click(main.findViewById(R.id.savecurrentlocationView));
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		idle();
	}

	@Test
	public void savesTheCurrentLocationUnderANewName() {
		// Permissions are granted first so that the screen may request location updates.
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		QuebecTransitMainActivity main = main();
		// A fix at 0, 0 is rejected with a toast, and no screen is started.
		fix(main, 0, 0);
		assertEquals("Could not acquire geo location.Position cannot be saved.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app()).getNextStartedActivity());

		// Real coordinates open the save screen.
		fix(main, 46.8122, -71.2154);
		QuebecTransitSaveFavoriteLocationActivity save = next(QuebecTransitSaveFavoriteLocationActivity.class);
		TextView name = save.findViewById(R.id.FavNameedittext);
		click(save.findViewById(R.id.favsavebutton));
		assertEquals("Please enter a name for the favorite location", ShadowToast.getTextOfLatestToast());
		name.setText("Home");
		click(save.findViewById(R.id.favsavebutton));
		// A successful save is reported in a dialog, not a toast. A second save under the same
		// name is refused as a duplicate.
		assertEquals("Favorite Location saved successfully.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		click(save.findViewById(R.id.favsavebutton));
		assertEquals("Stopname already exists.Please enter a new name", ShadowToast.getTextOfLatestToast());

		QuebecTransitDbUtilities db = new QuebecTransitDbUtilities(app());
		db.open();
		// Column 1 is the name and column 2 the latitude. The 1e-4 tolerance covers storing
		// 46.8122 as a float.
		Cursor saved = db.getFavoriteLocation(0);
		assertEquals(1, saved.getCount());
		saved.moveToFirst();
		assertEquals("Home", saved.getString(1));
		assertEquals(46.8122, saved.getFloat(2), 1e-4);
		saved.close();
		db.close();

		// With no Latitude or Longitude extras, both read as 0.0, and the save is refused with
		// that message.
		Intent zero = new Intent(app(), QuebecTransitSaveFavoriteLocationActivity.class);
		QuebecTransitSaveFavoriteLocationActivity nowhere = start(QuebecTransitSaveFavoriteLocationActivity.class, zero);
		((TextView) nowhere.findViewById(R.id.FavNameedittext)).setText("Nowhere");
		click(nowhere.findViewById(R.id.favsavebutton));
		assertEquals("Not a valid location.Cannot save with latitude: 0.0 and longitude: 0.0", ShadowToast.getTextOfLatestToast());

		// With no location provider on, saving says so instead of asking for a fix.
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
		// Captured before the tap, so that the final assert proves no new disclaimer opened.
		AlertDialog disclaimer = ShadowAlertDialog.getLatestAlertDialog();
		click(main().findViewById(R.id.savecurrentlocationView));
		assertEquals("No services active to acquire geo location", ShadowToast.getTextOfLatestToast());
		assertEquals(disclaimer, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void menuIconTogglesTheMenuOnEveryScreenAndItsEntriesOpenTheirScreens() {
		// Makes startActivity fail for any activity not declared in the manifest.
		shadowOf(app()).checkActivities(true);
		Class<?>[] screens = {QuebecTransitMainActivity.class, QuebecTransitSaveFavoriteLocationActivity.class,
			QuebecTransitScheduleWebViewActivity.class, QuebecTransitRouteDetailSelectionActivity.class,
			QuebecTransitRealTimeRouteSelectionActivity.class, QuebecTransitManageFavoriteLocationsActivity.class,
			QuebecTransitSelectAlertLocationActivity.class, QuebecTransitProximityAlertActivity.class};
		for (Class<?> screen : screens) {
			@SuppressWarnings("unchecked")
			Activity activity = start((Class<Activity>) screen, new Intent(app(), screen).putExtra("RouteTag", "800"));
			// Menu item 0 toggles the fragment tagged MENU_FRAGMENT. The idle lets the fragment
			// transaction commit before the check.
			shadowOf(activity).clickMenuItem(0);
			idle();
			Fragment menu = activity.getFragmentManager().findFragmentByTag("MENU_FRAGMENT");
			assertTrue(screen.getSimpleName(), menu != null && menu.isVisible());
			shadowOf(activity).clickMenuItem(0);
			idle();
			assertNull(screen.getSimpleName(), activity.getFragmentManager().findFragmentByTag("MENU_FRAGMENT"));
		}

		QuebecTransitMainActivity main = main();
		shadowOf(main).clickMenuItem(0);
		idle();
		Fragment menu = main.getFragmentManager().findFragmentByTag("MENU_FRAGMENT");
		assertEquals("Manage Favorites", text(menu.getView(), R.id.managefavoritelocationtextView));
		// The Manage Favorites entry opens its screen and finishes the main screen.
		click(menu.getView().findViewById(R.id.managefavoritelocationtextView));
		assertNotNull(next(QuebecTransitManageFavoriteLocationsActivity.class));
		assertTrue(main.isFinishing());

		// A route list that finishes loading after its screen was left opens nothing.
		List<Runnable> loads = new ArrayList<>();
		// Queues each AsyncTask's background work in loads instead of running it, so the screen
		// can be destroyed first.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		QuebecTransitMainActivity left = main();
		shadowOf(left).clickMenuItem(0);
		idle();
		left.getFragmentManager().findFragmentByTag("MENU_FRAGMENT").getView().findViewById(R.id.routescheduletextView).performClick();
		Screens.destroy(left);
		// Runs the queued work after the screen is destroyed. The idle then delivers
		// onPostExecute, which must start nothing.
		loads.forEach(Runnable::run);
		idle();
		assertNull(shadowOf(app()).getNextStartedActivity());
	}
}
