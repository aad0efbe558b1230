/*
 * Provides Robolectric helpers that start activities through ActivityControllers and record them
 * in the static list started, which destroy and destroyAll empty again. waitFor and next let a
 * test follow work that runs on real background threads, by idling the main looper until a
 * condition holds or a deadline passes. The text, rows and page helpers read what a screen shows:
 * TextViews, the first text of each table row, and the HTML last loaded into the schedule WebView.
 * A test that starts screens has to call destroyAll at its end, because started is static and
 * keeps its controllers from one test to the next.
 */
package com.solsavel.quebectransit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/* Test helpers: driving the screens as the system does, and waiting for their background work */
final class Screens {
	/**
	 * Every controller from start is added here and only destroy or destroyAll removes it, so the
	 * list outlives a single test unless destroyAll is called.
	 */
	static final List<ActivityController<?>> started = new ArrayList<>();

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/* Idles the main looper until the condition holds; AsyncTask work runs on real threads */
	static void waitFor(String what, BooleanSupplier condition) {
		// The deadline uses the wall clock because the awaited work runs on real threads, which
		// idling the looper alone cannot move forward.
		long deadline = System.currentTimeMillis() + 20000;
		while (true) {
			// Idling runs results already posted to the main thread before the condition is
			// checked, so a condition that holds at the deadline still passes.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
			try {
				// The 50 ms pause gives the real threads time to run, and an interrupt becomes an
				// AssertionError that fails the test.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void click(View view) {
		view.performClick();
		// Idling runs whatever the click posted to the main looper before the test reads any view.
		idle();
	}

	static <T extends Activity> T start(Class<T> screen, Intent intent) {
		// setup() takes the screen through create, start and resume, as launching it does.
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		started.add(controller);
		return controller.get();
	}

	/* Waits for the next started screen, checks that the manifest resolves its intent to the given
	 * class, and starts it with that intent */
	static <T extends Activity> T next(Class<T> screen) {
		Intent[] intent = new Intent[1];
		// The one-element array lets the lambda keep the intent it took, and every call to
		// getNextStartedActivity removes one intent from the queue.
		waitFor(screen.getSimpleName(), () -> (intent[0] = shadowOf(app()).getNextStartedActivity()) != null);
		// An explicit intent names its class; an implicit one is resolved through the manifest, as
		// the system would resolve it.
		String target = intent[0].getComponent() != null ? intent[0].getComponent().getClassName()
				: app().getPackageManager().resolveActivity(intent[0], 0).activityInfo.name;
		assertEquals(screen.getName(), target);
		return start(screen, intent[0]);
	}

	/* Takes one started screen through pause, stop and destroy, as leaving it for good does */
	static void destroy(Activity screen) {
		for (ActivityController<?> controller : started) {
			if (controller.get() == screen) {
				controller.pause().stop().destroy();
				// Returning straight after the removal keeps the for-each loop from going past a
				// change to the list it is walking.
				started.remove(controller);
				return;
			}
		}
		// Reached for a screen that start never returned, or one that was already destroyed.
		throw new AssertionError("not started: " + screen);
	}

	/* Destroys every screen a test started, so that the main screen's worker thread stops */
	static void destroyAll() {
		for (ActivityController<?> controller : started) {
			controller.pause().stop().destroy();
		}
		// The list is cleared only after the loop, so the loop never walks a list that is
		// changing.
		started.clear();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/* The rows of a table, each as its first text */
	static List<String> rows(Activity screen, int table) {
		List<String> rows = new ArrayList<>();
		ViewGroup group = screen.findViewById(table);
		for (int i = 0; i < group.getChildCount(); i++) {
			rows.add(firstText(group.getChildAt(i)).trim());
		}
		return rows;
	}

	private static String firstText(View view) {
		// Button extends TextView, so without this check a button's label could be taken as the
		// row's text.
		if (view instanceof TextView && !(view instanceof Button)) {
			return ((TextView) view).getText().toString();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String text = firstText(((ViewGroup) view).getChildAt(i));
				if (text != null) {
					return text;
				}
			}
		}
		return null;
	}

	static String page(Activity screen) {
		WebView web = screen.findViewById(R.id.ScheduleWebView);
		assertNotNull(web);
		// Only the most recent loadDataWithBaseURL call is visible here, so earlier pages that
		// were loaded are not seen.
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	static void startFeed() throws Exception {
		feed.FeedStandIn.startOnce();
	}

	private Screens() {
	}
}
