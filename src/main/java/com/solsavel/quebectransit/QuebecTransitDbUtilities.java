/*
 * Wraps one SQLite database opened through a SQLiteOpenHelper. Reads return raw Cursors on the
 * field db, so a caller calls open(), reads and closes its cursors, then calls close(). Writes go
 * through Insert, Delete and ReplaceRows, which each open the helper and close it in a finally
 * block, so a caller should finish its reads before it writes. ReplaceRows is how the feed
 * utilities swap a route's stored rows for fresh feed rows. ScheduleKeys is shared with them, so
 * the schedule rows that are read and the ones that are replaced are chosen by the same clause.
 */
package com.solsavel.quebectransit;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/* SQLite store of the app: favorite locations, proximity alerts, and what the feed gives (routes,
 * route configurations, schedules). Reads need open() first and close() after; every write opens
 * and closes by itself. */
public class QuebecTransitDbUtilities {

	private static final String DATABASE_NAME = "quebectransit.db";
	private static final int DATABASE_VERSION = 1;
	/**
	 * Each entry is a table name, one space, then its column list. onCreate puts CREATE TABLE in
	 * front of it, and onUpgrade keeps only the text before the first space, so "routes (_id ..."
	 * gives DROP TABLE IF EXISTS routes.
	 */
	private static final String[] TABLES = {
		"favoritelocations (_id INTEGER PRIMARY KEY, name TEXT, latitude REAL, longitude REAL)",
		"proximityalerts (_id INTEGER PRIMARY KEY, stopname TEXT)",
		"routes (_id INTEGER PRIMARY KEY, name TEXT, tag TEXT)",
		"stops (_id INTEGER PRIMARY KEY, routetag TEXT, tag TEXT, title TEXT, latitude REAL, longitude REAL)",
		"directionstops (_id INTEGER PRIMARY KEY, routetag TEXT, dirtag TEXT, dirtitle TEXT, stoptag TEXT)",
		"pathpoints (_id INTEGER PRIMARY KEY, routetag TEXT, latitude REAL, longitude REAL)",
		"schedules (_id INTEGER PRIMARY KEY, routetag TEXT, direction TEXT, serviceclass TEXT, scheduleclass TEXT, trip INTEGER, stoptitle TEXT, time TEXT)"};

	/* The Context is also where the feed utilities read their settings */
	final Context context;
	private final DatabaseHelper DBHelper;
	private SQLiteDatabase db;

	public QuebecTransitDbUtilities(Context ctx) {
		this.context = ctx;
		DBHelper = new DatabaseHelper(ctx);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			for (String table : TABLES) {
				db.execSQL("CREATE TABLE " + table);
			}
		}

		/**
		 * Any version change drops all seven tables and recreates them empty, favorites and alerts
		 * included, so every row must be fetched or entered again.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			for (String table : TABLES) {
				db.execSQL("DROP TABLE IF EXISTS " + table.substring(0, table.indexOf(' ')));
			}
			onCreate(db);
		}
	}

	public QuebecTransitDbUtilities open() {
		db = DBHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Closing the helper also closes db, but the field keeps the closed reference, so every read
	 * after this needs another open().
	 */
	public void close() {
		DBHelper.close();
	}

	/* Routes after the given id, in id order: 0 name, 1 tag, 2 id; a null or empty query takes all */
	public Cursor getroutesData(int afterId, String nameQuery) {
		// Passing the last id of one page returns only the rows after it, and 0 starts from the
		// top. LIKE wraps the query in %, so any name containing it matches, with ASCII case
		// ignored. A row whose name is NULL never matches.
		return db.rawQuery("SELECT name, tag, _id FROM routes WHERE _id > ? AND name LIKE ? ORDER BY _id",
				new String[] {Integer.toString(afterId), Like(nameQuery)});
	}

	/* Favorites after the given id, in id order: 0 id, 1 name, 2 latitude, 3 longitude */
	public Cursor getFavoriteLocation(int afterId) {
		return getFavoriteLocationByName(null, afterId);
	}

	/* The same, only the favorites whose names contain the query */
	public Cursor getFavoriteLocationByName(String nameQuery, int afterId) {
		return db.rawQuery("SELECT _id, name, latitude, longitude FROM favoritelocations WHERE _id > ? AND name LIKE ? ORDER BY _id",
				new String[] {Integer.toString(afterId), Like(nameQuery)});
	}

	/* Number of favorites with exactly this name, in column 0 */
	public Cursor getCountFavoriteLocationByName(String name) {
		return db.rawQuery("SELECT COUNT(*) FROM favoritelocations WHERE name = ?", new String[] {name});
	}

	public void insertFavoriteLocation(String name, float latitude, float longitude) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("latitude", latitude);
		values.put("longitude", longitude);
		Insert("favoritelocations", values);
	}

	public void deleteFavoriteLocation(int id) {
		Delete("favoritelocations", id);
	}

	public void insertProximityAlertRow(String stopname) {
		ContentValues values = new ContentValues();
		values.put("stopname", stopname);
		Insert("proximityalerts", values);
	}

	/* Largest proximity alert id, in column 0 */
	public Cursor getmaxidProximityAlert() {
		// MAX over an empty table still gives one row, holding NULL.
		return db.rawQuery("SELECT MAX(_id) FROM proximityalerts", null);
	}

	public void deleteProximityAlert(int id) {
		Delete("proximityalerts", id);
	}

	/* The schedule's distinct directions, service classes and schedule classes of a route, in
	 * column 0, and their counts */
	public Cursor getroutesscheduleDirectionCount(String routeTag) {
		return CountDistinct("direction", routeTag);
	}

	public Cursor getroutesscheduleDirection(String routeTag) {
		return Distinct("direction", routeTag);
	}

	public Cursor getroutesscheduleServiceClassCount(String routeTag) {
		return CountDistinct("serviceclass", routeTag);
	}

	public Cursor getroutesscheduleServiceClass(String routeTag) {
		return Distinct("serviceclass", routeTag);
	}

	public Cursor getroutesscheduleClassCount(String routeTag) {
		return CountDistinct("scheduleclass", routeTag);
	}

	public Cursor getroutesscheduleClass(String routeTag) {
		return Distinct("scheduleclass", routeTag);
	}

	/* Schedule rows of a route whose keys match, a null key taking every value, in trip and stop
	 * order: 0 trip, 1 stop title, 2 time */
	public Cursor getSchedule(String routeTag, String direction, String serviceClass, String scheduleClass) {
		List<String> args = new ArrayList<String>();
		return db.rawQuery("SELECT trip, stoptitle, time FROM schedules WHERE "
				+ ScheduleKeys(args, routeTag, direction, serviceClass, scheduleClass) + " ORDER BY trip, _id",
				args.toArray(new String[0]));
	}

	/* Directions of a route in feed order: 0 tag, 1 title */
	public Cursor getRouteDirections(String routeTag) {
		// Gives one row per direction tag. ORDER BY MIN(_id) puts the directions in the order
		// their first stop was inserted, which ReplaceRows keeps as feed order.
		return db.rawQuery("SELECT dirtag, dirtitle FROM directionstops WHERE routetag = ? GROUP BY dirtag ORDER BY MIN(_id)",
				new String[] {routeTag});
	}

	/* Stops of a direction in order, whose titles contain the query: 0 tag, 1 title, 2 latitude,
	 * 3 longitude, 4 id */
	public Cursor getDirectionStops(String routeTag, String dirTag, String titleQuery) {
		// The join looks up each direction stop's title and position in stops by route and stop
		// tag. Ordering by d._id keeps the order the stops had inside the feed's direction
		// element.
		return db.rawQuery("SELECT s.tag, s.title, s.latitude, s.longitude, s._id FROM directionstops d JOIN stops s"
				+ " ON s.routetag = d.routetag AND s.tag = d.stoptag WHERE d.routetag = ? AND d.dirtag = ? AND s.title LIKE ? ORDER BY d._id",
				new String[] {routeTag, dirTag, Like(titleQuery)});
	}

	/* Map points of a route: its path, or its stops, as 0 label, 1 latitude, 2 longitude */
	public Cursor getRoutePath(String routeTag) {
		// The empty first column gives path rows the same label, latitude, longitude shape as stop
		// rows, so Rows and Preparehtmlmap read both alike.
		return db.rawQuery("SELECT '', latitude, longitude FROM pathpoints WHERE routetag = ? ORDER BY _id", new String[] {routeTag});
	}

	public Cursor getRouteStops(String routeTag) {
		return db.rawQuery("SELECT title, latitude, longitude FROM stops WHERE routetag = ? ORDER BY _id", new String[] {routeTag});
	}

	/* Replaces the rows of a table that match the where clause (all rows when it is null) with
	 * the given rows, in one transaction */
	void ReplaceRows(String table, String where, String[] whereArgs, String[] columns, List<Object[]> rows) {
		// The method opens the database here and closes it in finally, so the caller must not be
		// reading from it at the time. The delete and all the inserts share one transaction, so a
		// failure part way through leaves the old rows in place.
		open();
		try {
			db.beginTransaction();
			db.delete(table, where, whereArgs);
			for (Object[] row : rows) {
				ContentValues values = new ContentValues();
				for (int i = 0; i < columns.length; i++) {
					// Values are stored as text. The REAL and INTEGER column affinities turn
					// numeric text such as "46.81" or "3" back into numbers, so ORDER BY trip puts
					// 2 before 10.
					values.put(columns[i], row[i] == null ? null : row[i].toString());
				}
				db.insert(table, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			close();
		}
	}

	/* The where clause of a route's schedule keys, a null key taking every value; fills args */
	static String ScheduleKeys(List<String> args, String routeTag, String direction, String serviceClass, String scheduleClass) {
		String[] columns = {"routetag", "direction", "serviceclass", "scheduleclass"};
		String[] keys = {routeTag, direction, serviceClass, scheduleClass};
		// Starting from "1" lets every key append " AND col = ?", and when all keys are null the
		// clause matches every row. Example: route "800", direction null, service "wkd" and
		// schedule null give "1 AND routetag = ? AND serviceclass = ?" with args ["800", "wkd"],
		// in placeholder order.
		StringBuilder where = new StringBuilder("1");
		for (int i = 0; i < keys.length; i++) {
			if (keys[i] != null) {
				where.append(" AND ").append(columns[i]).append(" = ?");
				args.add(keys[i]);
			}
		}
		return where.toString();
	}

	/**
	 * column is put into the SQL text rather than bound, so it must be a column name of schedules.
	 */
	private Cursor Distinct(String column, String routeTag) {
		return db.rawQuery("SELECT DISTINCT " + column + " FROM schedules WHERE routetag = ? ORDER BY " + column, new String[] {routeTag});
	}

	private Cursor CountDistinct(String column, String routeTag) {
		return db.rawQuery("SELECT COUNT(DISTINCT " + column + ") FROM schedules WHERE routetag = ?", new String[] {routeTag});
	}

	private static String Like(String query) {
		// A null query becomes "%%", which matches every non-null value. A % or _ typed by the
		// user acts as a wildcard.
		return "%" + (query == null ? "" : query) + "%";
	}

	private void Insert(String table, ContentValues values) {
		open();
		try {
			db.insert(table, null, values);
		} finally {
			close();
		}
	}

	private void Delete(String table, int id) {
		open();
		try {
			db.delete(table, "_id = ?", new String[] {Integer.toString(id)});
		} finally {
			close();
		}
	}
}
