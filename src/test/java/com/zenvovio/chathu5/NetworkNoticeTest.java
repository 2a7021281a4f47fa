/*
 * Checks that the console log reports network changes after login, each change as a new last line
 * in its own colour. ChatTestSupport.network switches the connection. The test waits for each
 * text, then reads the newest console line and compares its text colour.
 */
package com.zenvovio.chathu5;

import static com.zenvovio.chathu5.ChatTestSupport.logIn;
import static com.zenvovio.chathu5.ChatTestSupport.network;
import static com.zenvovio.chathu5.ChatTestSupport.shows;
import static com.zenvovio.chathu5.ChatTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.net.NetworkInfo;

import com.zenvovio.chathu5.chat.ChatScreen;
import com.zenvovio.chathu5.items.ChatMessage;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkNoticeTest {

	/**
	 * The newest line is at index getCount() - 1, so the console must hold at least one line when
	 * this is called.
	 */
	private static ChatMessage lastLogLine() {
		return ChatScreen.consoleChat.getAdapter().getMessageAt(ChatScreen.consoleChat.getAdapter().getCount() - 1);
	}

	@Test
	public void theLogShowsTheNetworkComingBackInGreenAndGoingInRed() throws Exception {
		logIn("Teszt", "titok");

		// The NetworkInfo returned by network(null) is handed back to network to bring the
		// connection back, which must produce the green line.
		NetworkInfo wifi = network(null);
		network(wifi);
		waitFor("the green line", new Callable<Boolean>() {
			public Boolean call() {
				return shows(ChatScreen.consoleChat, "Van Net-kapcsolat.");
			}
		});
		// Both colours are full-alpha ARGB values; the red one below marks the lost connection.
		assertEquals(0xFF00EE00, lastLogLine().getTextColor());

		// logged in, the network going shows too
		network(null);
		waitFor("the red line", new Callable<Boolean>() {
			public Boolean call() {
				return shows(ChatScreen.consoleChat, "Nincs Net-kapcsolat.");
			}
		});
		assertEquals(0xFFFF0658, lastLogLine().getTextColor());
	}
}
