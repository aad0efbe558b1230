/*
 * Robolectric tests for favorite locations. Each test writes favorites straight into the database,
 * then drives the manage, alert-selection, proximity-alert and map screens, checking the rows
 * shown, the toasts and the database counts. ShadowProximityAlerts records every PendingIntent
 * given to addProximityAlert, so tests can count and fire alerts. Before each test, location
 * permissions are granted and the recorded list is cleared, and after each test every screen is
 * destroyed.
 */
package com.solsavel.quebectransit;

import static com.solsavel.quebectransit.Screens.app;
import static com.solsavel.quebectransit.Screens.click;
import static com.solsavel.quebectransit.Screens.next;
import static com.solsavel.quebectransit.Screens.rows;
import static com.solsavel.quebectransit.Screens.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Config annotation installs ShadowProximityAlerts for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FavoritesTest.ShadowProximityAlerts.class)
public class FavoritesTest {
	private final QuebecTransitDbUtilities db = new QuebecTransitDbUtilities(app());

	/* Robolectric's location manager drops proximity alerts; this one keeps those registered */
	@Implements(LocationManager.class)
	public static class ShadowProximityAlerts extends ShadowLocationManager {
		/**
		 * Static, because Robolectric creates the shadow instances itself. It is cleared in
		 * grantLocation so that alerts from one test do not carry into the next.
		 */
		static final List<PendingIntent> alerts = new ArrayList<>();

		@Implementation
		protected void addProximityAlert(double latitude, double longitude, float radius, long expiration, PendingIntent intent) {
			alerts.add(intent);
		}

		@Implementation
		protected void removeProximityAlert(PendingIntent intent) {
			// Removes by equality, which lets the firing test check that only the fired alert left
			// the list.
			alerts.remove(intent);
		}
	}

	@Before
	public void grantLocation() {
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		ShadowProximityAlerts.alerts.clear();
	}

	@After
	public void tearDown() {
		Screens.destroyAll();
	}

	/**
	 * Offsets each favorite by 0.01 degrees so that every saved place is distinct. For example, i
	 * = 0 gives 46.81, -71.21 and i = 2 gives 46.83, -71.23, using float division by 100f.
	 */
	private void save(String... names) {
		for (int i = 0; i < names.length; i++) {
			db.insertFavoriteLocation(names[i], 46.81f + i / 100f, -71.21f - i / 100f);
		}
	}

	/**
	 * For "alerts" it returns the first column of the first row of getmaxidProximityAlert, or 0
	 * when there are no rows. For any other name it returns the number of rows from
	 * getFavoriteLocation(0).
	 */
	private int count(String table) {
		db.open();
		Cursor rows = table.equals("alerts") ? db.getmaxidProximityAlert() : db.getFavoriteLocation(0);
		int count = table.equals("alerts") ? (rows.moveToFirst() ? rows.getInt(0) : 0) : rows.getCount();
		rows.close();
		db.close();
		return count;
	}

	/**
	 * A null query gives the unfiltered list.
	 */
	private static <T extends Activity> T screen(Class<T> screen, String query) {
		return start(screen, new Intent(app(), screen).putExtra("BrowseFavQuery", query));
	}

	/**
	 * Returns the checkbox of the row at the given index in the favorites table.
	 */
	private static CheckBox check(Activity screen, int row) {
		return ((ViewGroup) screen.findViewById(R.id.favlocdettablelayout)).getChildAt(row).findViewById(R.id.getfavloc);
	}

	@Test
	public void manageFavoritesPagesSearchesAndDeletes() {
		// Seven favorites, so the first page shows five and load-more adds the remaining two,
		// giving 5 + 2 = 7 rows.
		save("Home", "Work", "Gym", "Home of Mom", "Library", "Market", "Park");
		QuebecTransitManageFavoriteLocationsActivity manage = screen(QuebecTransitManageFavoriteLocationsActivity.class, null);
		assertEquals(Arrays.asList("Home", "Work", "Gym", "Home of Mom", "Library"), rows(manage, R.id.favlocdettablelayout));
		click(manage.findViewById(R.id.loadmorefavbutton));
		assertEquals(7, rows(manage, R.id.favlocdettablelayout).size());

		((TextView) manage.findViewById(R.id.searchfavloceditText)).setText("home");
		click(manage.findViewById(R.id.searchimageView));
		QuebecTransitManageFavoriteLocationsActivity found = next(QuebecTransitManageFavoriteLocationsActivity.class);
		assertEquals(Arrays.asList("Home", "Home of Mom"), rows(found, R.id.favlocdettablelayout));

		// Deletes row 1, "Home of Mom". The screen reopens with the same query and shows only
		// "Home", leaving 7 - 1 = 6 favorites.
		click(((ViewGroup) found.findViewById(R.id.favlocdettablelayout)).getChildAt(1).findViewById(R.id.favlocdelete));
		assertEquals(Arrays.asList("Home"), rows(next(QuebecTransitManageFavoriteLocationsActivity.class), R.id.favlocdettablelayout));
		assertEquals(6, count("favorites"));

		QuebecTransitManageFavoriteLocationsActivity all = screen(QuebecTransitManageFavoriteLocationsActivity.class, null);
		// Select-all checks only the five loaded rows: Home, Work, Gym, Library and Market.
		// Deleting them leaves Park, so 6 - 5 = 1.
		click(all.findViewById(R.id.favlocselectallcheckBox));
		click(all.findViewById(R.id.deleteselectbutton));
		assertEquals(Arrays.asList("Park"), rows(next(QuebecTransitManageFavoriteLocationsActivity.class), R.id.favlocdettablelayout));
		assertEquals(1, count("favorites"));
	}

	@Test
	public void proximityAlertIsSetForExactlyOnePickedFavorite() {
		// Two favorites fill less than a page, so the screen closes its cursor as soon as the list
		// is loaded.
		save("Home", "Work");
		QuebecTransitSelectAlertLocationActivity select = screen(QuebecTransitSelectAlertLocationActivity.class, null);
		// A short page and an empty "Load more" close their cursors.
		assertTrue(ReflectionHelpers.<Cursor>getField(select, "curfavloc").isClosed());
		click(select.findViewById(R.id.loadmorefavbutton));
		assertEquals("No Favorite Locations to load", ShadowToast.getTextOfLatestToast());
		assertTrue(ReflectionHelpers.<Cursor>getField(select, "curfavloc").isClosed());
		// On this screen the delete button's id carries the "Set Alert" label.
		Button setAlert = select.findViewById(R.id.deleteselectbutton);
		assertEquals("Set Alert", setAlert.getText().toString());
		// Tapping with no row checked, and then with two rows checked, is refused with a toast
		// each time. After row 0 is unchecked, only Work remains selected.
		click(setAlert);
		assertEquals("Please select a favorite location to set proximity alert", ShadowToast.getTextOfLatestToast());
		check(select, 0).setChecked(true);
		check(select, 1).setChecked(true);
		click(setAlert);
		assertEquals("Please select one favorite location", ShadowToast.getTextOfLatestToast());
		check(select, 0).setChecked(false);
		click(setAlert);

		QuebecTransitProximityAlertActivity alert = next(QuebecTransitProximityAlertActivity.class);
		TextView radius = alert.findViewById(R.id.paradiusedittext);
		click(alert.findViewById(R.id.pasavebutton));
		assertEquals("Please enter a radius", ShadowToast.getTextOfLatestToast());
		// A radius that is not a number fails, and no alert row is saved.
		radius.setText("near");
		click(alert.findViewById(R.id.pasavebutton));
		assertEquals("Failed to set proximity alert", ShadowToast.getTextOfLatestToast());
		assertEquals(0, count("alerts"));
		radius.setText("150");
		click(alert.findViewById(R.id.pasavebutton));
		// The success message names Work, the one row left checked. Saving writes one database row
		// and registers exactly one intent.
		assertEquals("Proximity Alert successfully set for Stop : Work", ShadowToast.getTextOfLatestToast());
		assertEquals(1, count("alerts"));
		assertEquals(1, ShadowProximityAlerts.alerts.size());
		// Leaving the screen stops the location updates that saving asked for.
		LocationManager lm = (LocationManager) alert.getSystemService(Context.LOCATION_SERVICE);
		Screens.destroy(alert);
		assertTrue(shadowOf(lm).getRequestLocationUpdateListeners().isEmpty());
	}

	/* Fires a registered alert, the way the system does */
	private static void fire(PendingIntent registered, boolean entering) throws Exception {
		// Sends the recorded PendingIntent with the entering flag set, then idles so that its
		// receiver runs before the caller asserts.
		registered.send(app(), 0, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, entering));
		Screens.idle();
	}

	@Test
	public void firedAlertNotifiesOnEnteringAndDeletesItsRow() throws Exception {
		// Starts the alert screen directly with a stop name and coordinates, skipping the
		// selection screen.
		QuebecTransitProximityAlertActivity alert = start(QuebecTransitProximityAlertActivity.class,
				new Intent(app(), QuebecTransitProximityAlertActivity.class).putExtra("StopName", "Place Laurier")
						.putExtra("Latitude", 46.7727f).putExtra("Longitude", -71.2897f));
		((TextView) alert.findViewById(R.id.paradiusedittext)).setText("200");
		// Saving twice registers two alerts and writes two rows.
		click(alert.findViewById(R.id.pasavebutton));
		click(alert.findViewById(R.id.pasavebutton));
		// A copy, because firing an alert removes it from the shared static list.
		List<PendingIntent> alerts = new ArrayList<>(ShadowProximityAlerts.alerts);
		assertEquals(2, alerts.size());
		NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);

		// An exit event (entering = false) posts no notification and keeps both rows.
		fire(alerts.get(1), false);
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		assertEquals(2, count("alerts"));

		// Only the fired alert is removed; the other one stays registered and live.
		fire(alerts.get(1), true);
		assertEquals(alerts.subList(0, 1), ShadowProximityAlerts.alerts);
		assertFalse(shadowOf(alerts.get(0)).isCanceled());
		Notification posted = shadowOf(notifications).getNotification(113002);
		assertNotNull(posted);
		// The message is read from EXTRA_BIG_TEXT, so the notification carries its text in the
		// big-text style.
		assertEquals("Proximity Alert. You are near Stop : Place Laurier", posted.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		assertEquals(1, count("alerts"));
	}

	@Test
	public void alertLocationSearchStaysOnTheAlertScreen() {
		// Only "Home of Mom" contains "mom".
		save("Home", "Work", "Home of Mom");
		QuebecTransitSelectAlertLocationActivity select = screen(QuebecTransitSelectAlertLocationActivity.class, null);
		((TextView) select.findViewById(R.id.searchfavloceditText)).setText("mom");
		click(select.findViewById(R.id.searchimageView));
		QuebecTransitSelectAlertLocationActivity found = next(QuebecTransitSelectAlertLocationActivity.class);
		assertEquals(Arrays.asList("Home of Mom"), rows(found, R.id.favlocdettablelayout));
		// The search result is still the alert-selection screen, with its "Set Alert" button.
		assertEquals("Set Alert", ((Button) found.findViewById(R.id.deleteselectbutton)).getText().toString());
	}

	@Test
	public void favoritesMapNamesEverySavedFavorite() {
		// With no favorites saved, the map page says "Nothing to show".
		assertTrue(Screens.page(start(QuebecTransitDisplayMapActivity.class, new Intent())).contains("Nothing to show"));
		save("Home", "Work");
		String page = Screens.page(start(QuebecTransitDisplayMapActivity.class, new Intent()));
		assertTrue(page, page.contains(">Home</text>") && page.contains(">Work</text>"));
		assertFalse(page.contains("Nothing to show"));
		// Showing the map starts no other activity.
		assertNull(shadowOf(app()).getNextStartedActivity());
	}
}
