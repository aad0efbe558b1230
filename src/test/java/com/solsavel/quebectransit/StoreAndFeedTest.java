package com.solsavel.quebectransit;

import static com.solsavel.quebectransit.Screens.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoreAndFeedTest {
	/**
	 * JUnit builds a new test instance for each test method, so each test gets its own helper and
	 * gv.
	 */
	private final QuebecTransitDbUtilities db = new QuebecTransitDbUtilities(app());
	private final QuebecTransitGlobalVariables gv = new QuebecTransitGlobalVariables();

	/* Column 0 of every row, then the cursor closed */
	private static List<String> column(Cursor cursor, int index) {
		List<String> values = new ArrayList<>();
		// A new cursor starts before its first row, so moveToNext reads every row, including the
		// first one.
		while (cursor.moveToNext()) {
			values.add(cursor.getString(index));
		}
		cursor.close();
		return values;
	}

	private int count(Cursor cursor) {
		// The count queries return a single row holding the number in column 0, and moveToFirst
		// moves onto that row.
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}

	@Test
	public void storeRules() {
		for (String name : new String[] {"Home", "Work", "Home of Mom", "Gym"}) {
			db.insertFavoriteLocation(name, 46.8f, -71.2f);
		}
		db.insertProximityAlertRow("Place Laurier");
		db.insertProximityAlertRow("Gare du Palais");
		// The four favorites get ids 1 to 4 in the order they were inserted, so deleting 2 removes
		// "Work" and leaves 1, 3 and 4.
		db.deleteFavoriteLocation(2);
		db.open();
		assertEquals(Arrays.asList("1", "3", "4"), column(db.getFavoriteLocation(0), 0));
		// With argument 0 all three rows come back; with argument 1 the assertion expects the
		// first row ("Home") to be skipped.
		assertEquals(Arrays.asList("Home of Mom", "Gym"), column(db.getFavoriteLocation(1), 1));
		// The name search is expected to match prefixes and ignore case: "HOME" matches Home and
		// Home of Mom but not Gym. The empty string matches all three rows.
		assertEquals(Arrays.asList("Home", "Home of Mom"), column(db.getFavoriteLocationByName("HOME", 0), 1));
		assertEquals(Arrays.asList("Home of Mom"), column(db.getFavoriteLocationByName("Home", 1), 1));
		assertEquals(3, column(db.getFavoriteLocationByName("", 0), 1).size());
		// The count by name is expected to need an exact match: "Home" counts 1 but "Hom" counts
		// 0, unlike the prefix search.
		assertEquals(1, count(db.getCountFavoriteLocationByName("Home")));
		assertEquals(0, count(db.getCountFavoriteLocationByName("Hom")));
		// Two alerts were inserted, so the largest id is 2; after alert 2 is deleted it becomes 1.
		assertEquals(2, count(db.getmaxidProximityAlert()));
		db.close();
		db.deleteProximityAlert(2);
		db.open();
		assertEquals(1, count(db.getmaxidProximityAlert()));
		db.close();
	}

	@Test
	public void feedRules() throws Exception {
		Screens.startFeed();
		QuebecTransitFeedUtilities feed = new QuebecTransitFeedUtilities(db, gv);
		// The route list is loaded twice so the next assertion can show that a repeated load adds
		// no second copy of each route.
		feed.RoutesWrapper(null);
		feed.RoutesWrapper(null);
		db.open();
		assertEquals(Arrays.asList("800", "801", "11"), column(db.getroutesData(0, null), 1));
		// "laurier" in lower case finds the title "Place Laurier". Column 0 is expected to hold
		// the tag and title joined by a space.
		assertEquals(Arrays.asList("801 Charlesbourg / Place Laurier"), column(db.getroutesData(0, "laurier"), 0));
		db.close();

		feed.MessagesRoutesWrapper("800");
		assertEquals(Arrays.asList("Place Laurier", "Universite Laval"), gv.messagestopslist);
		// Route 801 has no messages, so this call must clear the text, count and stop list that
		// the call for 800 left on gv.
		feed.MessagesRoutesWrapper("801");
		assertEquals("", gv.MessageText);
		assertEquals(0, gv.MessagesStopsListCount);
		assertTrue(gv.messagestopslist.isEmpty());

		// The terse load stores the stops and each direction's stop list but no path, so the path
		// has 0 points until the full RouteConfigWrapper runs.
		feed.RouteConfigWrapperTerse("11");
		db.open();
		assertEquals(4, column(db.getRouteStops("11"), 0).size());
		assertEquals(Arrays.asList("Cegep Limoilou", "Jardin Saint-Roch", "Place D'Youville"), column(db.getDirectionStops("11", "11_S", "o"), 1));
		assertEquals(0, column(db.getRoutePath("11"), 1).size());
		db.close();
		feed.RouteConfigWrapper("11");
		db.open();
		assertEquals(Arrays.asList("46.8122", "46.814", "46.82", "46.8262", "46.8316"), column(db.getRoutePath("11"), 1));
		db.close();
		try {
			feed.RouteConfigWrapper("99");
			fail("an unknown route is the feed's error");
		} catch (Exception expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("99"));
		}

		feed.RoutesScheduleWrapper("11", null, null, null);
		db.open();
		assertEquals(Arrays.asList("Vers Place D'Youville", "Vers Vieux-Limoilou"), column(db.getroutesscheduleDirection("11"), 0));
		assertEquals(2, count(db.getroutesscheduleDirectionCount("11")));
		assertEquals(Arrays.asList("Fin de semaine", "Semaine"), column(db.getroutesscheduleServiceClass("11"), 0));
		assertEquals(2, count(db.getroutesscheduleServiceClassCount("11")));
		assertEquals(1, count(db.getroutesscheduleClassCount("11")));
		int all = column(db.getSchedule("11", null, null, null), 2).size();
		int one = column(db.getSchedule("11", "Vers Vieux-Limoilou", "Semaine", null), 2).size();
		db.close();
		// The schedule keeps one row for each stop of each trip: 48 trips × 4 stops × 2 directions
		// × 2 service classes = 768 rows, and one direction with one class gives 48 × 4 = 192.
		assertEquals(48 * 4 * 2 * 2, all);
		assertEquals(48 * 4, one);
		// Loading again with filters must leave the total unchanged, which means it neither
		// duplicates rows nor drops the ones already stored.
		feed.RoutesScheduleWrapper("11", "Vers Vieux-Limoilou", "Semaine", "2026-Automne");
		db.open();
		assertEquals(all, column(db.getSchedule("11", null, null, null), 2).size());
		db.close();

		String html = feed.Preparehtmlschedule("11 Place D'Youville / Vieux-Limoilou", "11", "Vers Place D'Youville", "Fin de semaine", "2026-Automne");
		// Apostrophes are expected to come out as &#39;. The header row lists the four stops in
		// the direction's order, and the first trips of the weekend class start just after
		// midnight.
		assertTrue(html, html.contains("<h3>Route Name : 11 Place D&#39;Youville / Vieux-Limoilou</h3><p>Direction : Vers Place D&#39;Youville<br>"));
		assertTrue(html, html.contains("<tr><th>Cegep Limoilou</th><th>3e Avenue / 8e Rue</th><th>Jardin Saint-Roch</th><th>Place D&#39;Youville</th></tr>"
				+ "<tr><td>00:10:00</td><td>00:13:00</td><td>00:20:00</td><td>00:26:00</td></tr><tr><td>00:40:00</td>"));
	}
}
