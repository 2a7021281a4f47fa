/*
 * Sends lines to public rooms from the chat screen, once with the Send button and once with Enter.
 * Each line's echo from ChatServer is checked in the room's list and in another session's received
 * frames. The helpers read rooms by their /<id>/ key, search a session's frames for an exact
 * match, count the commands the server logged under a prefix, and render a list row to read its
 * text.
 */
package com.zenvovio.chathu5;

import static com.zenvovio.chathu5.ChatTestSupport.logIn;
import static com.zenvovio.chathu5.ChatTestSupport.openLogin;
import static com.zenvovio.chathu5.ChatTestSupport.runFor;
import static com.zenvovio.chathu5.ChatTestSupport.server;
import static com.zenvovio.chathu5.ChatTestSupport.shows;
import static com.zenvovio.chathu5.ChatTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.zenvovio.chathu5.chat.ChatScreen;
import com.zenvovio.chathu5.chat.UserSearch;
import com.zenvovio.chathu5.items.customviews.ChatListView;
import com.zenvovio.chathu5.util.Prefs;

import chathu.server.ChatServer;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PublicChatTest {

	private static ChatListView room(int id) {
		return ChathuService.connection.findChatRoom("/" + id + "/");
	}

	/**
	 * Frames are compared whole with Arrays.equals, so every field, including the sender id, must
	 * match.
	 */
	private static boolean received(ChatServer.Session session, String... frame) {
		for (String[] each : session.received())
			if (Arrays.equals(each, frame)) return true;
		return false;
	}

	/**
	 * Counts every logged command that starts with the prefix, so a line that went out twice would
	 * count 2.
	 */
	private static int sent(String prefix) throws Exception {
		int count = 0;
		for (String command : server().commands())
			if (command.startsWith(prefix)) count++;
		return count;
	}

	/** The line as the list shows it: with the time in front, or without it when pref time is 0. */
	private static String shown(ChatListView list, int position) {
		// The row is rendered anew with no recycled view, so it reflects the prefs at the time of
		// the call.
		return ((TextView) list.getAdapter().getView(position, null, list.getListView()).findViewById(R.id.label)).getText().toString();
	}

	@Test
	public void theSendButtonAndEnterSendToTheCurrentRoomOnceAndTheLineComesBackToAll() throws Exception {
		final ChatServer.Session anna = server().connect("Anna");
		anna.command("sub rooms/5/users");
		anna.command("sub rooms/8/users");
		ChathuLoginActivity login = openLogin();
		// The saved rooms are set after the login screen opens and before logging in, so the chat
		// has both rooms once logged in.
		Prefs.putString("rooms", "budap, vend");
		logIn(login, "Teszt", "titok");
		waitFor("the saved rooms", new Callable<Boolean>() {
			public Boolean call() {
				return room(5) != null && room(8) != null && ChatScreen.findRoomButton("/8/") != null;
			}
		});
		final String sid = String.valueOf(UserSearch.findIdByName("Teszt"));

		ChatScreen.findRoomButton("/5/").performClick();
		ChatScreen.inputField.setText("szia mindenki");
		((ChathuStartActivity) ChatScreen.context).findViewById(R.id.ButtonSendText).performClick();
		// Sending clears the input at once, before the server's echo arrives.
		assertEquals("", ChatScreen.inputField.getText().toString());
		waitFor("the line from the server", new Callable<Boolean>() {
			public Boolean call() {
				return shows(room(5), "[Teszt] szia mindenki") && received(anna, "m", "rooms/5/chat", sid, "szia mindenki");
			}
		});

		int line = room(5).getAdapter().getCount() - 1;
		assertTrue(shown(room(5), line).matches("\\d\\d:\\d\\d \\[Teszt\\] szia mindenki"));
		assertEquals(View.GONE, room(5).getAdapter().getView(line, null, room(5).getListView()).findViewById(R.id.imgvip).getVisibility());
		Prefs.putInt("time", 0);
		// With time at 0, the same row loses its hh:mm prefix; trim allows for leftover spacing.
		assertEquals("[Teszt] szia mindenki", shown(room(5), line).trim());
		Prefs.putInt("time", 1);

		ChatScreen.findRoomButton("/8/").performClick();
		ChatScreen.inputField.setText("j\u00f3 reggelt");
		// Both the down and the up events of Enter are sent; the count below shows that only one
		// line goes out for the pair.
		ChatScreen.inputField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		ChatScreen.inputField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		waitFor("the line in Vend\u00e9gszoba", new Callable<Boolean>() {
			public Boolean call() {
				return shows(room(8), "[Teszt] j\u00f3 reggelt") && received(anna, "m", "rooms/8/chat", sid, "j\u00f3 reggelt");
			}
		});
		runFor(300);
		assertEquals(1, sent("Teszt: m rooms/8/chat"));
		// No line that is only Teszt's bracketed prefix is shown.
		assertFalse(shows(room(8), "[Teszt] "));
	}
}
