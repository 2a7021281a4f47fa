/*
 * Tests the back key on the chat screen. With the search layer, a photo link menu and the side
 * menu open, each back closes one layer in turn: side menu, then menu layer, then search layer. A
 * further back shows a press-again text without finishing. A second back within the interval
 * finishes the activity, kills the process and sends the server the unsubscribe commands and the
 * output thread's end.
 */
package com.zenvovio.chathu5;

import static com.zenvovio.chathu5.ChatTestSupport.find;
import static com.zenvovio.chathu5.ChatTestSupport.idle;
import static com.zenvovio.chathu5.ChatTestSupport.logIn;
import static com.zenvovio.chathu5.ChatTestSupport.server;
import static com.zenvovio.chathu5.ChatTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Process;
import android.view.KeyEvent;
import android.view.View;

import com.zenvovio.chathu5.chat.ChatOptionsMenu;
import com.zenvovio.chathu5.chat.ChatScreen;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExitTest {

	static final String AGAIN = "Nyomd le m\u00e9g egyszer a kil\u00e9p\u00e9shez!";

	/** Back as the system hands it to the chat screen (in touch mode no button holds the focus). */
	private static void back(ChathuStartActivity start) {
		// Calls onKeyDown directly with a single down event, then idles 100 ms so the handling can
		// run.
		start.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle(100);
	}

	@Test
	public void backClosesTheOpenLayersInTurnThenTwiceWithin3sLogsOutAndClosesTheApp() throws Exception {
		ChathuStartActivity start = logIn("Teszt", "titok");
		// Opens the side menu to reach its search button, which shows the search layer.
		ChatScreen.slidingMenu.toggle();
		tap(start.findViewById(R.id.buttonSideMenuSearch));
		idle(600);
		ChatOptionsMenu.showPhotoLinkMenu(start, "http://chat.hu/kep.jpg");
		// Reopens the side menu, so that three layers are open at once.
		ChatScreen.slidingMenu.toggle();
		View search = start.findViewById(R.id.myLayer);
		assertEquals(View.VISIBLE, search.getVisibility());
		back(start);
		assertFalse(ChatScreen.slidingMenu.isMenuShowing());
		assertEquals(View.VISIBLE, ChatScreen.menuLayer.getVisibility());
		back(start);
		assertEquals(View.GONE, ChatScreen.menuLayer.getVisibility());
		assertEquals(View.VISIBLE, search.getVisibility());
		back(start);
		// After a second of running, the search layer ends up INVISIBLE rather than GONE.
		idle(1000);
		assertEquals(View.INVISIBLE, search.getVisibility());

		back(start);
		assertNotNull(find(start.getWindow().getDecorView(), AGAIN));
		assertFalse(start.isFinishing());
		back(start);
		// Both presses fall well within 3 s; the 1600 ms idle lets the exit steps complete.
		idle(1600);
		assertTrue(start.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		List<String> commands = server().commands();
		// containsAll ignores order and extra commands; the list's text is the failure message.
		assertTrue(commands.toString(), commands.containsAll(Arrays.asList("Teszt: unsub private", "Teszt: unsub rooms", "Teszt: unsub users",
				"Teszt: unsub userinfo", "Teszt: unsub messages", "Teszt: OUTPUTTHREADDEATH")));
	}
}
