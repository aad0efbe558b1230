/*
 * Robolectric tests that walk the route screens against the feed: real-time arrivals down to stop
 * predictions and a proximity alert, the route map, schedules down to the timetable, and vehicle
 * tracking. Expected figures come from asking FeedStandIn the same query directly and pulling
 * attributes out of its XML answer with a regex. The feed is started and activity checking is
 * switched on before each test.
 */
package com.solsavel.quebectransit;

import static com.solsavel.quebectransit.Screens.app;
import static com.solsavel.quebectransit.Screens.click;
import static com.solsavel.quebectransit.Screens.next;
import static com.solsavel.quebectransit.Screens.page;
import static com.solsavel.quebectransit.Screens.rows;
import static com.solsavel.quebectransit.Screens.start;
import static com.solsavel.quebectransit.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import feed.FeedStandIn;

import java.lang.reflect.Proxy;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class RoutesTest {
	/**
	 * The three routes, in the order the route lists show them.
	 */
	private static final List<String> ROUTES = Arrays.asList("800 Pointe-de-Sainte-Foy / Beauport", "801 Charlesbourg / Place Laurier",
			"11 Place D'Youville / Vieux-Limoilou");

	@Before
	public void startFeed() throws Exception {
		Screens.startFeed();
		shadowOf(app()).checkActivities(true);
	}

	@After
	public void tearDown() {
		Screens.destroyAll();
	}

	/**
	 * Calls onKeyDown directly, because the screens handle Back there.
	 */
	private static void back(android.app.Activity screen) {
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private static View row(android.app.Activity screen, int table, int index) {
		return ((ViewGroup) screen.findViewById(table)).getChildAt(index);
	}

	/* A menu entry of the main screen, which loads the route list first */
	private static void menuEntry(int entry) {
		QuebecTransitMainActivity main = start(QuebecTransitMainActivity.class, new Intent(app(), QuebecTransitMainActivity.class));
		shadowOf(main).clickMenuItem(0);
		Screens.idle();
		Fragment menu = main.getFragmentManager().findFragmentByTag("MENU_FRAGMENT");
		// The entry first loads the route list, then opens its screen.
		click(menu.getView().findViewById(entry));
	}

	/* Pairs of an attribute's values from a stand-in answer */
	private static List<String> values(String xml, String attribute) {
		List<String> values = new ArrayList<>();
		// The leading space keeps the attribute name from matching inside a longer name, and the
		// capture runs to the next quote. For example, ` minutes="4"` yields "4".
		Matcher m = Pattern.compile(" " + attribute + "=\"([^\"]*)\"").matcher(xml);
		while (m.find()) {
			values.add(m.group(1));
		}
		return values;
	}

	private static String standIn(String query) throws Exception {
		// The answer depends on the current time, so it is computed near the moment of the click.
		return new FeedStandIn(FeedStandIn.DATA).answer(query, ZonedDateTime.now(ZoneId.of("America/Toronto")));
	}

	@Test
	public void realTimeArrivalsFromRouteToStopPredictions() throws Exception {
		menuEntry(R.id.realtimearrivaltextView);
		QuebecTransitRealTimeRouteSelectionActivity routes = next(QuebecTransitRealTimeRouteSelectionActivity.class);
		assertEquals(ROUTES, rows(routes, R.id.realtimeroutedettablelayout));
		// The direction icon on row 0, route 800, opens that route's directions.
		click(row(routes, R.id.realtimeroutedettablelayout, 0).findViewById(R.id.realtimeroutedirectionrowimageView));

		QuebecTransitRealTimeDirectionActivity directions = next(QuebecTransitRealTimeDirectionActivity.class);
		assertEquals(Arrays.asList("Vers Beauport", "Vers Pointe-de-Sainte-Foy"), rows(directions, R.id.realtimeroutedettablelayout));
		click(row(directions, R.id.realtimeroutedettablelayout, 1));

		QuebecTransitLoadStopsActivity stops = next(QuebecTransitLoadStopsActivity.class);
		assertEquals(Arrays.asList("Terminus Beauport", "Gare du Palais", "Place D'Youville", "Universite Laval", "Place Laurier",
				"Terminus Pointe-de-Sainte-Foy"), rows(stops, R.id.realtimeroutedettablelayout));
		((android.widget.TextView) stops.findViewById(R.id.searchrouteeditText)).setText("Place");
		click(stops.findViewById(R.id.searchrouteimageView));
		stops = next(QuebecTransitLoadStopsActivity.class);
		assertEquals(Arrays.asList("Place D'Youville", "Place Laurier"), rows(stops, R.id.realtimeroutedettablelayout));

		// The six minute values must match the shown ones to within one, because the two answers
		// are computed moments apart and a minute boundary may fall between them. For example, 4
		// shown against 5 expected passes.
		List<String> expected = values(standIn("command=predictions&r=800&s=youville"), "minutes");
		click(row(stops, R.id.realtimeroutedettablelayout, 0).findViewById(R.id.stoparrivalsbutton));
		waitFor("the predictions", () -> ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog
				&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("min"));
		String shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// The pattern expects three arrivals for each of the two directions, giving six groups
		// that are compared in order with the expected list.
		Matcher minutes = Pattern.compile("Vers Beauport : (\\d+), (\\d+), (\\d+) min\nVers Pointe-de-Sainte-Foy : (\\d+), (\\d+), (\\d+) min").matcher(shown);
		assertTrue(shown, minutes.matches());
		for (int i = 0; i < 6; i++) {
			assertTrue(shown + " against " + expected, Math.abs(Integer.parseInt(minutes.group(i + 1)) - Integer.parseInt(expected.get(i))) <= 1);
		}

		// Row 1, Place Laurier, passes its name and coordinates to the alert screen.
		click(row(stops, R.id.realtimeroutedettablelayout, 1).findViewById(R.id.stopalertbutton));
		QuebecTransitProximityAlertActivity alert = next(QuebecTransitProximityAlertActivity.class);
		assertEquals("Place Laurier", alert.getIntent().getStringExtra("StopName"));
		assertEquals(46.7727f, alert.getIntent().getFloatExtra("Latitude", 0), 1e-4);
		// Back from the alert screen reopens the stop list with the same filter and the same
		// search text.
		back(alert);
		QuebecTransitLoadStopsActivity again = next(QuebecTransitLoadStopsActivity.class);
		assertEquals(Arrays.asList("Place D'Youville", "Place Laurier"), rows(again, R.id.realtimeroutedettablelayout));
		assertEquals("Place", Screens.text(again, R.id.searchrouteeditText));
	}

	@Test
	public void routeMapDrawsThePathAndStops() throws Exception {
		// Calls RoutesWrapper before the list screen is started directly, without the menu, so
		// that the list has routes to show.
		new QuebecTransitFeedUtilities(new QuebecTransitDbUtilities(app()), new QuebecTransitGlobalVariables()).RoutesWrapper(null);
		QuebecTransitRealTimeRouteSelectionActivity routes = start(QuebecTransitRealTimeRouteSelectionActivity.class, new Intent());
		// The map icon of row 2, route 11.
		click(row(routes, R.id.realtimeroutedettablelayout, 2).findViewById(R.id.realtimeroutemaprowimageView));
		String page = page(next(QuebecTransitRealTimeRouteMapActivity.class));
		assertTrue(page, page.contains("<polyline") && page.contains(">Jardin Saint-Roch</text>") && page.contains(">3e Avenue / 8e Rue</text>"));
		// A stop of route 800 is absent, so the map draws only the chosen route.
		assertFalse(page.contains(">Terminus Beauport</text>"));
	}

	@Test
	public void routeSchedulesFromMenuToTimetable() {
		menuEntry(R.id.routescheduletextView);
		QuebecTransitRouteSelectionActivity routes = next(QuebecTransitRouteSelectionActivity.class);
		assertEquals(ROUTES, rows(routes, R.id.realtimeroutedettablelayout));
		// Tapping the whole row runs the schedule load, then opens the detail screen.
		click(row(routes, R.id.realtimeroutedettablelayout, 0));

		QuebecTransitRouteDetailSelectionActivity detail = next(QuebecTransitRouteDetailSelectionActivity.class);
		Spinner directions = detail.findViewById(R.id.Routedirectionspinner);
		Spinner services = detail.findViewById(R.id.Routeserviceclassspinner);
		Spinner schedules = detail.findViewById(R.id.Routescheduleclassspinner);
		assertEquals(2, directions.getCount());
		assertEquals("Vers Pointe-de-Sainte-Foy", directions.getItemAtPosition(1));
		assertEquals(Arrays.asList("Dimanche", "Samedi", "Semaine"), Arrays.asList(services.getItemAtPosition(0), services.getItemAtPosition(1), services.getItemAtPosition(2)));
		assertEquals("2026-Automne", schedules.getItemAtPosition(0));
		// Selects the second direction. The idle lets the spinner's selection listener run before
		// the calendar is requested.
		directions.setSelection(1);
		Screens.idle();
		click(detail.findViewById(R.id.buttonroutedetailscalendar));

		QuebecTransitScheduleWebViewActivity schedule = next(QuebecTransitScheduleWebViewActivity.class);
		String html = schedule.getIntent().getStringExtra("HTMLCalendar");
		assertTrue(html, html.contains("Direction : Vers Pointe-de-Sainte-Foy<br>Service Class : Dimanche<br>Schedule Class : 2026-Automne"));
		assertTrue(html, html.contains("<tr><th>Terminus Beauport</th><th>Gare du Palais</th>"));
		assertTrue(html, html.contains("</tr><tr><td>00:15:00</td><td>00:28:00</td><td>00:32:00</td><td>00:47:00</td><td>00:52:00</td><td>00:59:00</td></tr><tr><td>00:45:00</td>"));
		// Back from the timetable reopens the detail screen with route tag "800".
		back(schedule);
		QuebecTransitRouteDetailSelectionActivity again = next(QuebecTransitRouteDetailSelectionActivity.class);
		assertEquals("800", again.getIntent().getStringExtra("RouteTag"));

		// Leaving the screen tells its lifecycle watchers it stopped, and pauses it once.
		List<String> events = new ArrayList<>();
		// A Proxy implements every lifecycle callback by recording the method's name. Returning
		// null is valid because all of these methods return void.
		again.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(Application.class.getClassLoader(),
				new Class<?>[] {Application.ActivityLifecycleCallbacks.class}, (proxy, method, args) -> {
					events.add(method.getName());
					return null;
				}));
		Screens.destroy(again);
		assertEquals(1, Collections.frequency(events, "onActivityPaused"));
		assertTrue(events.toString(), events.contains("onActivityStopped"));
	}

	@Test
	public void vehicleTrackingShowsTheRoutesVehicles() throws Exception {
		menuEntry(R.id.vehicletrackingtextView);
		QuebecTransitVehicleTrackActivity routes = next(QuebecTransitVehicleTrackActivity.class);
		// Collects vehicle ids before and after the click. retainAll keeps only the ids present in
		// both answers, and those must appear on the map built between them.
		List<String> before = values(standIn("command=vehicleLocations&r=800"), "id");
		click(row(routes, R.id.realtimeroutedettablelayout, 0));
		// ShowRoute swaps the layout of this same activity, so the test waits for the WebView
		// inside it.
		waitFor("the vehicles' map", () -> routes.findViewById(R.id.ScheduleWebView) != null);
		List<String> vehicles = values(standIn("command=vehicleLocations&r=800"), "id");
		vehicles.retainAll(before);
		assertFalse(vehicles.isEmpty());
		String page = page(routes);
		for (String vehicle : vehicles) {
			assertTrue(page, page.contains(">" + vehicle + "</text>"));
		}
		assertTrue(page.contains("<polyline"));
	}
}
