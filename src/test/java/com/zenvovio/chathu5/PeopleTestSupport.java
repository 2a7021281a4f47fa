/*
 * Helpers for the tests of private chats, user menus and profiles. The app user logs in once and
 * the chat activity is cached in a static. Other users connect to the ChatServer from server() as
 * sessions and subscribe to a room's user list until the app can find their id. Most helpers poll
 * with waitFor until a tab, list row or received frame appears, and every tap is followed by
 * runFor(300) so the app's reaction has run before the next step.
 */
package com.zenvovio.chathu5;

import static com.zenvovio.chathu5.ChatTestSupport.logIn;
import static com.zenvovio.chathu5.ChatTestSupport.menuButton;
import static com.zenvovio.chathu5.ChatTestSupport.runFor;
import static com.zenvovio.chathu5.ChatTestSupport.server;
import static com.zenvovio.chathu5.ChatTestSupport.waitFor;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvovio.chathu5.chat.ChatScreen;
import com.zenvovio.chathu5.chat.UserSearch;
import com.zenvovio.chathu5.items.customviews.ChatListView;
import com.zenvovio.chathu5.mybuttons.MyButtonOptionsRed;
import com.zenvovio.chathu5.mybuttons.MyButtonPublicPrivate;

import chathu.server.ChatServer;

import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * Helpers of the tests of private chats, the user menu and profiles: the app user Teszt logs in
 * once per test class (the app keeps its state in statics); other users are driven through the
 * stand-in.
 */
public class PeopleTestSupport {

	/**
	 * Null until the first tesztLoggedIn call; after that, every caller in the JVM gets the same
	 * activity.
	 */
	private static ChathuStartActivity start;

	/** Teszt, logged in once per JVM (each test class runs in a JVM of its own). */
	public static ChathuStartActivity tesztLoggedIn() throws Exception {
		if (start == null) start = logIn("Teszt", "titok");
		return start;
	}

	/** Another user on the chat, in the given room, and known to the app. */
	public static ChatServer.Session onChatIn(final String nick, int roomId) throws Exception {
		ChatServer.Session session = server().connect(nick);
		// After subscribing to the room's users, the wait ends once UserSearch.findIdByName stops
		// returning -1 for the nick.
		session.command("sub rooms/" + roomId + "/users");
		waitFor(nick + " known to the app", new Callable<Boolean>() {
			public Boolean call() {
				return UserSearch.findIdByName(nick) != -1;
			}
		});
		return session;
	}

	/** Taps the tab (room or private) whose label holds the text, as the user does to bring it on screen. */
	public static MyButtonPublicPrivate showTab(String labelPart) throws Exception {
		MyButtonPublicPrivate tab = tabOf(labelPart);
		tab.performClick();
		runFor(300);
		return tab;
	}

	/** The label of the row of the list (on screen) whose text ends with the text. */
	public static TextView row(final ListView listView, final String text) throws Exception {
		// A one-element array lets the anonymous Callable hand its result out. The loop keeps the
		// last shown matching row, so with several matches the lowest on screen wins.
		final TextView[] found = new TextView[1];
		waitFor("a row " + text, new Callable<Boolean>() {
			public Boolean call() {
				for (int i = 0; i < listView.getChildCount(); i++) {
					// Rows without an R.id.label view, or with a hidden one, are skipped.
					TextView label = (TextView) listView.getChildAt(i).findViewById(R.id.label);
					if (label != null && label.isShown() && label.getText().toString().endsWith(text)) found[0] = label;
				}
				return found[0] != null;
			}
		});
		return found[0];
	}

	/** Long-presses a nick or chat line: the app opens its user menu from the context menu. */
	public static void longPress(View view) throws Exception {
		view.performLongClick();
		runFor(300);
	}

	/** Taps the button of the open user menu with the caption. */
	public static void tap(String caption) throws Exception {
		tap(ChatScreen.menuLayer, caption);
	}

	/** Taps the button with the caption on the open menu layer. */
	public static void tap(ViewGroup layer, String caption) throws Exception {
		MyButtonOptionsRed button = menuButton(layer, caption);
		assertNotNull("menu item " + caption, button);
		button.performClick();
		runFor(300);
	}

	/** Waits until the session was sent a frame that starts with the tokens. */
	public static String[] waitForFrame(final ChatServer.Session session, final String... tokens) throws Exception {
		// Holds the last matching frame seen. A match needs the frame to start with all the
		// tokens: { "a", "b" } matches { "a", "b", "c" } but not { "a" }.
		final String[][] found = new String[1][];
		waitFor(session.nick() + " to get " + Arrays.toString(tokens), new Callable<Boolean>() {
			public Boolean call() {
				for (String[] frame : session.received()) {
					if (frame.length >= tokens.length && Arrays.asList(frame).subList(0, tokens.length).equals(Arrays.asList(tokens))) found[0] = frame;
				}
				return found[0] != null;
			}
		});
		return found[0];
	}

	public static String sid(String nick) {
		// The app's numeric id of the nick as text, or "-1" when the app does not know the nick.
		return String.valueOf(UserSearch.findIdByName(nick));
	}

	/** Whether a line of the chat ends with the text (a private line ends in a space). */
	public static boolean says(ChatListView chat, String text) {
		// Trimming drops the trailing space of private lines before comparing. A null chat yields
		// false.
		for (int i = 0; chat != null && i < chat.getAdapter().getCount(); i++)
			if (chat.getAdapter().getItemText(i).trim().endsWith(text)) return true;
		return false;
	}

	/**
	 * Polls until ChatScreen.findRoomButton finds a tab whose label holds labelPart, then looks it
	 * up once more to return it.
	 */
	public static MyButtonPublicPrivate tabOf(final String labelPart) throws Exception {
		waitFor("the tab " + labelPart, new Callable<Boolean>() {
			public Boolean call() {
				return ChatScreen.findRoomButton(labelPart) != null;
			}
		});
		return (MyButtonPublicPrivate) ChatScreen.findRoomButton(labelPart);
	}

	/** Opens a private with a user of room 5 from the user menu; returns its id. */
	public static String privateWith(String nick) throws Exception {
		// Room 5 is brought on screen first so its user list has rows to long-press.
		showTab("/5/");
		longPress(row(ChathuService.connection.findUserRoom("/5/").listView, nick));
		tap("Priv\u00e1t \u00edr\u00e1sa");
		// The returned id is element 2 of the tab label split on "/", so the label must have at
		// least three such fields.
		return tabOf(nick + "/../").getLabel().split("/")[2];
	}
}
