/*
 * Starts the feed and the main screen, waits until the message board shows text, and prints the
 * text of textViewfiller1 followed by the board's text. It asserts nothing. Screens are destroyed
 * at the end of the method because the class has no After hook.
 */
package com.solsavel.quebectransit;

import static com.solsavel.quebectransit.Screens.app;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/* The README's example: does the host's part, starting the app's launcher screen under
 * Robolectric against the feed stand-in, and prints what its message board shows.
 * Run it with: mvn test -Dtest=MessageBoardExample */
@RunWith(RobolectricTestRunner.class)
public class MessageBoardExample {
	@Test
	public void printTheMessageBoard() throws Exception {
		Screens.startFeed();
		QuebecTransitMainActivity main = Screens.start(QuebecTransitMainActivity.class, new Intent(app(), QuebecTransitMainActivity.class));
		TextView board = main.findViewById(R.id.textViewfiller2);
		Screens.waitFor("the first bulletin", () -> board.getText().length() > 0);
		System.out.println(Screens.text(main, R.id.textViewfiller1) + "\n" + board.getText());
		Screens.destroyAll();
	}
}
