/*
 * Stand-in for the transit agency's XML feed (publicXMLFeed), not the agency's server: a small
 * HTTP server on 127.0.0.1 that answers the commands routeList, routeConfig (terse: no paths),
 * messages, schedule, predictions and vehicleLocations in the feed's format, computing every
 * answer from one data file (feed-data.xml beside this file), the request and the clock.
 * By hand: java stubs/feed/FeedStandIn.java [port] [data file]; tests call startOnce().
 */
package feed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

public class FeedStandIn {
	public static final int PORT = 8765;
	public static final String DATA = "stubs/feed/feed-data.xml";
	private static final ZoneId ZONE = ZoneId.of("America/Toronto");
	private static HttpServer running;
	private final Element agency;

	public FeedStandIn(String dataFile) throws Exception {
		agency = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dataFile)).getDocumentElement();
	}

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : PORT, args.length > 1 ? args[1] : DATA);
		System.out.println("Feed stand-in on http://127.0.0.1:" + (args.length > 0 ? args[0] : PORT) + "/service/publicXMLFeed");
	}

	/* Starts the stand-in on its port once; one already listening there is kept */
	public static synchronized void startOnce() throws Exception {
		if (running == null) {
			try {
				running = start(PORT, DATA);
			} catch (BindException alreadyRunning) {
				running = null;
			}
		}
	}

	private static HttpServer start(int port, String dataFile) throws Exception {
		FeedStandIn feed = new FeedStandIn(dataFile);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/service/publicXMLFeed", feed::handle);
		server.start();
		return server;
	}

	private void handle(HttpExchange exchange) throws java.io.IOException {
		byte[] body;
		try {
			body = answer(exchange.getRequestURI().getRawQuery(), ZonedDateTime.now(ZONE)).getBytes(StandardCharsets.UTF_8);
		} catch (RuntimeException e) {
			body = error(String.valueOf(e.getMessage())).getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/* The feed's answer to a query string at the given time */
	public String answer(String query, ZonedDateTime now) {
		List<String> routes = new ArrayList<>();
		String command = "", stop = null;
		boolean terse = false;
		for (String pair : (query == null ? "" : query).split("&")) {
			String[] kv = pair.split("=", 2);
			String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
			// The agency parameter a and the vehicleLocations parameter t fall into the default
			// case and are ignored here, whereas the public feed needs an agency and uses t to
			// return only newer vehicle reports.
			switch (kv[0]) {
				case "command": command = value; break;
				case "r": routes.add(value); break;
				case "s": stop = value; break;
				case "terse": terse = true; break;
				default: break;
			}
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<body copyright=\"Stand-in data\">\n");
		if (command.equals("routeList")) {
			for (Element route : children(agency, "route")) {
				xml.append("<route tag=\"").append(esc(route.getAttribute("tag"))).append("\" title=\"").append(esc(route.getAttribute("title"))).append("\"/>\n");
			}
			return xml + "</body>\n";
		}
		if (routes.isEmpty()) {
			return error(command.isEmpty() ? "No command specified." : "Command \"" + command + "\" needs a route (r).");
		}
		for (String tag : routes) {
			if (route(tag) == null) {
				return error("Could not get route for route tag \"" + tag + "\".");
			}
		}
		Element route = route(routes.get(0));
		switch (command) {
			case "routeConfig": routeConfig(xml, route, terse); break;
			case "messages": for (String tag : routes) messages(xml, route(tag)); break;
			case "schedule": schedule(xml, route); break;
			case "predictions":
				if (stop == null || stopElement(route, stop) == null) {
					return error("Stop \"" + stop + "\" is not on route \"" + route.getAttribute("tag") + "\".");
				}
				predictions(xml, route, stop, now);
				break;
			case "vehicleLocations": vehicles(xml, route, now); break;
			default: return error("Command \"" + command + "\" is not known.");
		}
		return xml + "</body>\n";
	}

	private void routeConfig(StringBuilder xml, Element route, boolean terse) {
		xml.append("<route tag=\"").append(esc(route.getAttribute("tag"))).append("\" title=\"").append(esc(route.getAttribute("title"))).append("\">\n");
		for (Element s : children(route, "stop")) {
			xml.append("<stop tag=\"").append(esc(s.getAttribute("tag"))).append("\" title=\"").append(esc(s.getAttribute("title")))
					.append("\" lat=\"").append(s.getAttribute("lat")).append("\" lon=\"").append(s.getAttribute("lon")).append("\"/>\n");
		}
		for (Element d : children(route, "direction")) {
			xml.append("<direction tag=\"").append(esc(d.getAttribute("tag"))).append("\" title=\"").append(esc(d.getAttribute("title")))
					.append("\" useForUI=\"true\">\n");
			for (String s : d.getAttribute("stops").trim().split("\\s+")) {
				xml.append("<stop tag=\"").append(esc(s)).append("\"/>\n");
			}
			xml.append("</direction>\n");
		}
		if (!terse) {
			xml.append("<path>\n");
			for (String point : children(route, "path").get(0).getAttribute("points").trim().split("\\s+")) {
				String[] latlon = point.split(",");
				xml.append("<point lat=\"").append(latlon[0]).append("\" lon=\"").append(latlon[1]).append("\"/>\n");
			}
			xml.append("</path>\n");
		}
		xml.append("</route>\n");
	}

	private void messages(StringBuilder xml, Element route) {
		String tag = esc(route.getAttribute("tag"));
		xml.append("<route tag=\"").append(tag).append("\">\n");
		for (Element m : children(route, "message")) {
			// Every message gets the fixed priority Normal here, whereas the public feed gives
			// each message its own priority.
			xml.append("<message id=\"").append(esc(m.getAttribute("id"))).append("\" priority=\"Normal\">\n<routeConfiguredForMessage tag=\"")
					.append(tag).append("\">\n");
			for (String s : m.getAttribute("stops").trim().split("\\s+")) {
				if (!s.isEmpty()) {
					xml.append("<stop tag=\"").append(esc(s)).append("\" title=\"").append(esc(stopElement(route, s).getAttribute("title"))).append("\"/>\n");
				}
			}
			xml.append("</routeConfiguredForMessage>\n<text>").append(esc(m.getTextContent().trim())).append("</text>\n</message>\n");
		}
		xml.append("</route>\n");
	}

	/* One block a direction and service class: the stops as the header, a row a trip */
	private void schedule(StringBuilder xml, Element route) {
		for (Element d : children(route, "direction")) {
			String[] stops = d.getAttribute("stops").trim().split("\\s+");
			int[] minutes = minutes(d);
			for (Element service : children(route, "service")) {
				xml.append("<route tag=\"").append(esc(route.getAttribute("tag"))).append("\" title=\"").append(esc(route.getAttribute("title")))
						.append("\" scheduleClass=\"").append(esc(route.getAttribute("scheduleClass"))).append("\" serviceClass=\"")
						.append(esc(service.getAttribute("class"))).append("\" direction=\"").append(esc(d.getAttribute("title"))).append("\">\n<header>\n");
				for (String s : stops) {
					xml.append("<stop tag=\"").append(esc(s)).append("\">").append(esc(stopElement(route, s).getAttribute("title"))).append("</stop>\n");
				}
				xml.append("</header>\n");
				int block = 1;
				for (int start : starts(service)) {
					xml.append("<tr blockID=\"").append(block++).append("\">\n");
					for (int i = 0; i < stops.length; i++) {
						int at = start + minutes[i];
						xml.append("<stop tag=\"").append(esc(stops[i])).append("\" epochTime=\"").append(at * 60000L).append("\">")
								.append(String.format("%02d:%02d:00", at / 60 % 24, at % 60)).append("</stop>\n");
					}
					xml.append("</tr>\n");
				}
				xml.append("</route>\n");
			}
		}
	}

	/* The next three arrivals at the stop in each direction that serves it */
	private void predictions(StringBuilder xml, Element route, String stop, ZonedDateTime now) {
		xml.append("<predictions agencyTitle=\"").append(esc(agency.getAttribute("title"))).append("\" routeTitle=\"")
				.append(esc(route.getAttribute("title"))).append("\" routeTag=\"").append(esc(route.getAttribute("tag")))
				.append("\" stopTitle=\"").append(esc(stopElement(route, stop).getAttribute("title"))).append("\" stopTag=\"").append(esc(stop)).append("\">\n");
		long nowMillis = now.toInstant().toEpochMilli();
		for (Element d : children(route, "direction")) {
			int index = List.of(d.getAttribute("stops").trim().split("\\s+")).indexOf(stop);
			if (index < 0) {
				continue;
			}
			List<Long> arrivals = new ArrayList<>();
			for (int day = -1; day <= 1; day++) {
				for (long start : tripStarts(route, now.toLocalDate().plusDays(day))) {
					long at = start + minutes(d)[index] * 60000L;
					if (at >= nowMillis) {
						arrivals.add(at);
					}
				}
			}
			arrivals.sort(null);
			xml.append("<direction title=\"").append(esc(d.getAttribute("title"))).append("\">\n");
			for (long at : arrivals.subList(0, Math.min(3, arrivals.size()))) {
				long seconds = (at - nowMillis) / 1000;
				xml.append("<prediction epochTime=\"").append(at).append("\" seconds=\"").append(seconds).append("\" minutes=\"").append(seconds / 60)
						.append("\" isDeparture=\"false\" dirTag=\"").append(esc(d.getAttribute("tag"))).append("\"/>\n");
			}
			xml.append("</direction>\n");
		}
		xml.append("</predictions>\n");
	}

	/* A vehicle for each trip running now, placed between the stops it is between */
	private void vehicles(StringBuilder xml, Element route, ZonedDateTime now) {
		long nowMillis = now.toInstant().toEpochMilli();
		for (Element d : children(route, "direction")) {
			int[] minutes = minutes(d);
			String[] stops = d.getAttribute("stops").trim().split("\\s+");
			for (int day = -1; day <= 0; day++) {
				for (long start : tripStarts(route, now.toLocalDate().plusDays(day))) {
					double elapsed = (nowMillis - start) / 60000.0;
					if (elapsed < 0 || elapsed >= minutes[minutes.length - 1]) {
						continue;
					}
					int i = 0;
					while (minutes[i + 1] <= elapsed) {
						i++;
					}
					double part = (elapsed - minutes[i]) / (minutes[i + 1] - minutes[i]);
					Element from = stopElement(route, stops[i]), to = stopElement(route, stops[i + 1]);
					String id = d.getAttribute("tag") + "-" + ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(start), ZONE).toLocalTime().toString().replace(":", "");
					// secsSinceReport is always 0 and heading always -1 here, because positions
					// are computed from the timetable and the clock rather than from vehicle
					// reports as the public feed's are.
					xml.append("<vehicle id=\"").append(esc(id)).append("\" routeTag=\"").append(esc(route.getAttribute("tag")))
							.append("\" dirTag=\"").append(esc(d.getAttribute("tag"))).append("\" lat=\"").append(between(from, to, "lat", part))
							.append("\" lon=\"").append(between(from, to, "lon", part)).append("\" secsSinceReport=\"0\" predictable=\"true\" heading=\"-1\"/>\n");
				}
			}
		}
		xml.append("<lastTime time=\"").append(nowMillis).append("\"/>\n");
	}

	/* Start times (epoch milliseconds) of the trips of the route's service on that date */
	private List<Long> tripStarts(Element route, LocalDate date) {
		List<Long> starts = new ArrayList<>();
		long midnight = date.atStartOfDay(ZONE).toInstant().toEpochMilli();
		for (Element service : children(route, "service")) {
			if (List.of(service.getAttribute("days").split("\\s+")).contains(date.getDayOfWeek().name())) {
				for (int start : starts(service)) {
					starts.add(midnight + start * 60000L);
				}
			}
		}
		return starts;
	}

	/* Minutes after midnight of each trip of a service */
	private static List<Integer> starts(Element service) {
		List<Integer> starts = new ArrayList<>();
		int last = clock(service.getAttribute("last")), headway = Integer.parseInt(service.getAttribute("headway"));
		for (int start = clock(service.getAttribute("first")); start <= last; start += headway) {
			starts.add(start);
		}
		return starts;
	}

	private static int clock(String hhmm) {
		String[] parts = hhmm.split(":");
		return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
	}

	private static int[] minutes(Element direction) {
		return java.util.Arrays.stream(direction.getAttribute("minutes").trim().split("\\s+")).mapToInt(Integer::parseInt).toArray();
	}

	private static String between(Element from, Element to, String axis, double part) {
		double a = Double.parseDouble(from.getAttribute(axis)), b = Double.parseDouble(to.getAttribute(axis));
		return String.format(java.util.Locale.ROOT, "%.6f", a + (b - a) * part);
	}

	private Element route(String tag) {
		for (Element route : children(agency, "route")) {
			if (route.getAttribute("tag").equals(tag)) {
				return route;
			}
		}
		return null;
	}

	private static Element stopElement(Element route, String tag) {
		for (Element s : children(route, "stop")) {
			if (s.getAttribute("tag").equals(tag)) {
				return s;
			}
		}
		return null;
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> found = new ArrayList<>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i) instanceof Element && nodes.item(i).getNodeName().equals(name)) {
				found.add((Element) nodes.item(i));
			}
		}
		return found;
	}

	private static String error(String text) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<body>\n<Error shouldRetry=\"false\">" + esc(text) + "</Error>\n</body>\n";
	}

	private static String esc(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
}
