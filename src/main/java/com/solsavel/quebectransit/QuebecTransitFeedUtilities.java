/*
 * Each public wrapper sends one command to the feed through Fetch and walks the XML answer with
 * Children. It then either stores rows through the store's ReplaceRows, fills the shared
 * QuebecTransitGlobalVariables, or returns lists to the caller. The Prepare methods read back what
 * was stored, between the store's open() and close(), and turn it into HTML; Preparehtmlmap draws
 * label, latitude, longitude rows as an SVG. Fetch does network I/O, so the wrappers belong off
 * the main thread. The store must be built with a Context, because the constructor reads the feed
 * address from it.
 */
package com.solsavel.quebectransit;

import android.database.Cursor;
import android.text.TextUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/* Client of the transit agency's XML feed (publicXMLFeed): stores what it answers in the store
 * and builds the pages that the schedule and map screens show. The feed's address is the
 * feed_url setting. */
public class QuebecTransitFeedUtilities {

	private final QuebecTransitDbUtilities dbnew;
	private final QuebecTransitGlobalVariables gvref;
	private final String FeedUrl;

	public QuebecTransitFeedUtilities(QuebecTransitDbUtilities dbnew, QuebecTransitGlobalVariables gvref) {
		this.dbnew = dbnew;
		this.gvref = gvref;
		this.FeedUrl = dbnew.context.getString(R.string.feed_url);
	}

	/* Stores the agency's route list in place of the old one; routeList takes no route, so the
	 * argument is not used */
	public void RoutesWrapper(String routeTag) throws Exception {
		List<Object[]> rows = new ArrayList<Object[]>();
		for (Element route : Children(Fetch("routeList"), "route")) {
			rows.add(new Object[] {route.getAttribute("title"), route.getAttribute("tag")});
		}
		dbnew.ReplaceRows("routes", null, null, new String[] {"name", "tag"}, rows);
	}

	/* Sets the message text of the route and the titles of the stops its messages name */
	public void MessagesRoutesWrapper(String routeTag) throws Exception {
		// The state is cleared first, so a failed fetch leaves an empty text and list behind
		// rather than the previous route's.
		gvref.MessageText = "";
		gvref.messagestopslist = new ArrayList<String>();
		gvref.MessagesStopsListCount = 0;
		NodeList messages = Fetch("messages&r=" + Encode(routeTag)).getElementsByTagName("message");
		for (int i = 0; i < messages.getLength(); i++) {
			Element message = (Element) messages.item(i);
			// getElementsByTagName finds text and stop elements at any depth under a message,
			// unlike Children, which looks only at direct children.
			NodeList texts = message.getElementsByTagName("text");
			if (texts.getLength() > 0) {
				// Texts are joined by newlines, with none before the first, so two messages "A"
				// and "B" give "A\nB".
				gvref.MessageText += (gvref.MessageText.equals("") ? "" : "\n") + texts.item(0).getTextContent().trim();
			}
			NodeList messagestops = message.getElementsByTagName("stop");
			for (int j = 0; j < messagestops.getLength(); j++) {
				gvref.messagestopslist.add(((Element) messagestops.item(j)).getAttribute("title"));
			}
		}
		gvref.MessagesStopsListCount = gvref.messagestopslist.size();
	}

	/* Stores the route's stops and directions */
	public void RouteConfigWrapperTerse(String routeTag) throws Exception {
		RouteConfig(routeTag, true);
	}

	/* Stores the route's stops, directions and path */
	public void RouteConfigWrapper(String routeTag) throws Exception {
		RouteConfig(routeTag, false);
	}

	private void RouteConfig(String routeTag, boolean terse) throws Exception {
		// Only the first route element of the answer is used. With terse, the feed is asked for
		// the shorter form and the stored path is left as it was.
		Element route = Children(Fetch("routeConfig&r=" + Encode(routeTag) + (terse ? "&terse" : "")), "route").get(0);
		String[] where = {routeTag};
		List<Object[]> stops = new ArrayList<Object[]>();
		// stops gets each stop's title and position once per route. directionstops only records
		// which stop tags each direction lists, in order, and getDirectionStops joins the two back
		// together.
		for (Element stop : Children(route, "stop")) {
			stops.add(new Object[] {routeTag, stop.getAttribute("tag"), stop.getAttribute("title"), stop.getAttribute("lat"), stop.getAttribute("lon")});
		}
		List<Object[]> directionstops = new ArrayList<Object[]>();
		for (Element direction : Children(route, "direction")) {
			for (Element stop : Children(direction, "stop")) {
				directionstops.add(new Object[] {routeTag, direction.getAttribute("tag"), direction.getAttribute("title"), stop.getAttribute("tag")});
			}
		}
		// Each table is replaced in its own transaction and only for this route's rows, so other
		// routes' stops stay stored.
		dbnew.ReplaceRows("stops", "routetag = ?", where, new String[] {"routetag", "tag", "title", "latitude", "longitude"}, stops);
		dbnew.ReplaceRows("directionstops", "routetag = ?", where, new String[] {"routetag", "dirtag", "dirtitle", "stoptag"}, directionstops);
		if (!terse) {
			List<Object[]> points = new ArrayList<Object[]>();
			for (Element path : Children(route, "path")) {
				for (Element point : Children(path, "point")) {
					points.add(new Object[] {routeTag, point.getAttribute("lat"), point.getAttribute("lon")});
				}
			}
			dbnew.ReplaceRows("pathpoints", "routetag = ?", where, new String[] {"routetag", "latitude", "longitude"}, points);
		}
	}

	/* Stores the route's timetable blocks whose keys match, a null key taking every value, in
	 * place of the stored rows of those keys */
	public void RoutesScheduleWrapper(String routeTag, String direction, String serviceClass, String scheduleClass) throws Exception {
		List<Object[]> rows = new ArrayList<Object[]>();
		// Trip numbers count every tr of the matched blocks in one run, so two blocks of 3 rows
		// give trips 0 to 5, and no number repeats within the rows being replaced.
		int trip = 0;
		for (Element block : Children(Fetch("schedule&r=" + Encode(routeTag)), "route")) {
			String[] keys = {block.getAttribute("direction"), block.getAttribute("serviceClass"), block.getAttribute("scheduleClass")};
			if ((direction != null && !direction.equals(keys[0])) || (serviceClass != null && !serviceClass.equals(keys[1]))
					|| (scheduleClass != null && !scheduleClass.equals(keys[2]))) {
				continue;
			}
			// A block's header lists the stop titles by column, and the n-th stop time of a tr is
			// paired with the n-th header title. Pairing ends at whichever of the two lists is
			// shorter. A block with no header element throws at get(0).
			List<Element> header = Children(Children(block, "header").get(0), "stop");
			for (Element tr : Children(block, "tr")) {
				List<Element> times = Children(tr, "stop");
				for (int i = 0; i < times.size() && i < header.size(); i++) {
					rows.add(new Object[] {routeTag, keys[0], keys[1], keys[2], trip, header.get(i).getTextContent().trim(), times.get(i).getTextContent().trim()});
				}
				trip++;
			}
		}
		List<String> args = new ArrayList<String>();
		// The delete clause is built from the same keys as the filter above, so only rows of the
		// kind fetched are replaced. With direction null, every direction of the route is deleted
		// and stored again.
		String where = QuebecTransitDbUtilities.ScheduleKeys(args, routeTag, direction, serviceClass, scheduleClass);
		dbnew.ReplaceRows("schedules", where, args.toArray(new String[0]),
				new String[] {"routetag", "direction", "serviceclass", "scheduleclass", "trip", "stoptitle", "time"}, rows);
	}

	/* The stored timetable of those keys as an HTML page: a heading, the stop titles as the
	 * table's header and a row per trip */
	public String Preparehtmlschedule(String routeName, String routeTag, String direction, String serviceClass, String scheduleClass) {
		String html = "<html><body><h3>Route Name : " + Html(routeName) + "</h3><p>Direction : " + Html(direction)
				+ "<br>Service Class : " + Html(serviceClass) + "<br>Schedule Class : " + Html(scheduleClass) + "</p>";
		StringBuilder header = new StringBuilder("<tr>");
		StringBuilder trips = new StringBuilder();
		dbnew.open();
		try {
			Cursor rows = dbnew.getSchedule(routeTag, direction, serviceClass, scheduleClass);
			// first holds the trip of the first row, and that trip's stop titles become the
			// header. trip holds the trip of the table row now open, or -1 before any row.
			// Example: rows (0,A,8:00), (0,B,8:10), (1,A,9:00) give header A, B, then a row 8:00
			// 8:10 and a row 9:00.
			int first = -1, trip = -1;
			while (rows.moveToNext()) {
				if (first == -1) {
					first = rows.getInt(0);
				}
				if (rows.getInt(0) == first) {
					header.append("<th>").append(Html(rows.getString(1))).append("</th>");
				}
				if (rows.getInt(0) != trip) {
					trips.append(trip == -1 ? "<tr>" : "</tr><tr>");
					trip = rows.getInt(0);
				}
				trips.append("<td>").append(Html(rows.getString(2))).append("</td>");
			}
			rows.close();
			// The last row is closed only when one was opened, so an empty result gives a table
			// with just an empty header row.
			return html + "<table border=\"1\">" + header + "</tr>" + trips + (trip == -1 ? "" : "</tr>") + "</table></body></html>";
		} finally {
			dbnew.close();
		}
	}

	/* The next arrivals at a stop: one line a direction with its minutes, none when the feed has
	 * no prediction */
	public ArrayList<String> PredictionsWrapper(String routeTag, String stopTag) throws Exception {
		ArrayList<String> lines = new ArrayList<String>();
		// Each predictions element holds direction children that carry prediction minutes.
		// Predictions 3 and 12 under a direction titled "Nord" give the line "Nord : 3, 12 min",
		// and directions without predictions are left out.
		for (Element predictions : Children(Fetch("predictions&r=" + Encode(routeTag) + "&s=" + Encode(stopTag)), "predictions")) {
			for (Element direction : Children(predictions, "direction")) {
				List<String> minutes = new ArrayList<String>();
				for (Element prediction : Children(direction, "prediction")) {
					minutes.add(prediction.getAttribute("minutes"));
				}
				if (!minutes.isEmpty()) {
					lines.add(direction.getAttribute("title") + " : " + TextUtils.join(", ", minutes) + " min");
				}
			}
		}
		return lines;
	}

	/* The route's vehicles now: 0 id, 1 latitude, 2 longitude */
	public ArrayList<String[]> VehicleLocationsWrapper(String routeTag) throws Exception {
		ArrayList<String[]> vehicles = new ArrayList<String[]>();
		for (Element vehicle : Children(Fetch("vehicleLocations&r=" + Encode(routeTag) + "&t=0"), "vehicle")) {
			vehicles.add(new String[] {vehicle.getAttribute("id"), vehicle.getAttribute("lat"), vehicle.getAttribute("lon")});
		}
		return vehicles;
	}

	/* The stored path of a route with the given marks, or with its stored stops when marks is null */
	public String Preparehtmlroutemap(String routeTag, ArrayList<String[]> marks) {
		dbnew.open();
		try {
			// The path is read for both kinds of map, so the route line is drawn under either the
			// stops or the vehicles.
			ArrayList<String[]> path = Rows(dbnew.getRoutePath(routeTag));
			return marks == null ? Preparehtmlmap("Route " + routeTag, path, Rows(dbnew.getRouteStops(routeTag)), "#1565C0")
					: Preparehtmlmap("Vehicles of route " + routeTag, path, marks, "#C62828");
		} finally {
			dbnew.close();
		}
	}

	/* A plain map page: an inline SVG that places the points by latitude and longitude inside
	 * their bounds, the path (label, latitude, longitude rows) as a line and each mark as a
	 * labelled dot of the given colour */
	public String Preparehtmlmap(String title, ArrayList<String[]> path, ArrayList<String[]> marks, String colour) {
		StringBuilder html = new StringBuilder("<html><body><h3>" + Html(title) + "</h3>");
		// Bounds are taken over path and marks together, so the line and the dots share one scale.
		// Every latitude and longitude must parse as a double.
		ArrayList<String[]> all = new ArrayList<String[]>(path);
		all.addAll(marks);
		if (all.isEmpty()) {
			return html + "<p>Nothing to show on this map.</p></body></html>";
		}
		// Minimums start at the highest possible coordinate and maximums at the lowest, so the
		// first point sets all four.
		double[] bounds = {90, -90, 180, -180};
		for (String[] point : all) {
			double lat = Double.parseDouble(point[1]), lon = Double.parseDouble(point[2]);
			bounds[0] = Math.min(bounds[0], lat);
			bounds[1] = Math.max(bounds[1], lat);
			bounds[2] = Math.min(bounds[2], lon);
			bounds[3] = Math.max(bounds[3], lon);
		}
		html.append("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"600\" height=\"600\" style=\"background:#F5F5F5\">");
		if (!path.isEmpty()) {
			html.append("<polyline fill=\"none\" stroke=\"#616161\" stroke-width=\"3\" points=\"");
			for (String[] point : path) {
				html.append(Place(point, bounds)).append(' ');
			}
			html.append("\"/>");
		}
		for (String[] mark : marks) {
			String[] xy = Place(mark, bounds).split(",");
			html.append("<circle cx=\"").append(xy[0]).append("\" cy=\"").append(xy[1]).append("\" r=\"6\" fill=\"").append(colour)
					.append("\"/><text x=\"").append(xy[0]).append("\" y=\"").append(xy[1]).append("\" dx=\"8\" font-size=\"13\">")
					.append(Html(mark[0])).append("</text>");
		}
		return html + "</svg></body></html>";
	}

	/* x,y of a point inside a 600 by 600 picture with a margin of 60, north up */
	private static String Place(String[] point, double[] bounds) {
		// Longitude maps left to right and latitude top down from the maximum, so north is up. The
		// 1e-6 floor keeps a zero span, as with a single point, from dividing by zero, and such
		// points land on the margin. Example: bounds lat 46.8 to 46.9 and lon -71.3 to -71.2 with
		// point (46.85, -71.25) give x 0.5, y 0.5 and "300,300".
		double x = (Double.parseDouble(point[2]) - bounds[2]) / Math.max(bounds[3] - bounds[2], 1e-6);
		double y = (bounds[1] - Double.parseDouble(point[1])) / Math.max(bounds[1] - bounds[0], 1e-6);
		return Math.round(60 + 480 * x) + "," + Math.round(60 + 480 * y);
	}

	private static ArrayList<String[]> Rows(Cursor cursor) {
		ArrayList<String[]> rows = new ArrayList<String[]>();
		while (cursor.moveToNext()) {
			rows.add(new String[] {cursor.getString(0), cursor.getString(1), cursor.getString(2)});
		}
		cursor.close();
		return rows;
	}

	/* The body element of the feed's answer to a command; the feed's Error element throws */
	private Element Fetch(String command) throws Exception {
		// The command and its parameters are appended after "&command=", so the feed_url setting
		// already carries a query string, and each wrapper joins its own parameters with &.
		// Timeouts are 15 s to connect and 30 s to read, and the connection is disconnected in
		// every case.
		HttpURLConnection connection = (HttpURLConnection) new URL(FeedUrl + "&command=" + command).openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);
		try {
			InputStream in = connection.getInputStream();
			Element body = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			in.close();
			// The feed reports failures as an Error child of the body, and its text becomes the
			// IOException message.
			List<Element> errors = Children(body, "Error");
			if (!errors.isEmpty()) {
				throw new IOException(errors.get(0).getTextContent().trim());
			}
			return body;
		} finally {
			connection.disconnect();
		}
	}

	private static String Html(String text) {
		// A null value, such as a null schedule key in the heading, shows as empty text.
		return text == null ? "" : TextUtils.htmlEncode(text);
	}

	private static List<Element> Children(Element parent, String name) {
		List<Element> children = new ArrayList<Element>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && node.getNodeName().equals(name)) {
				children.add((Element) node);
			}
		}
		return children;
	}

	private static String Encode(String value) throws IOException {
		return URLEncoder.encode(value, "UTF-8");
	}
}
