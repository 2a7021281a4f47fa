/*
 * Checks the right menu's user list for room 7: its order, filter and colours as set by prefs, and
 * the lines shown when someone enters, changes colour and leaves. The @Before logs Teszt in only
 * once per class, guarded by the static anna session, so both tests share the login, the server
 * sessions and the screen. Prefs that a test changes are put back for the next one. Rows are
 * rendered through the list adapter and read by their label and age views.
 */
package com.zenvovio.chathu5;

import static com.zenvovio.chathu5.ChatTestSupport.labels;
import static com.zenvovio.chathu5.ChatTestSupport.logIn;
import static com.zenvovio.chathu5.ChatTestSupport.openLogin;
import static com.zenvovio.chathu5.ChatTestSupport.server;
import static com.zenvovio.chathu5.ChatTestSupport.shows;
import static com.zenvovio.chathu5.ChatTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvovio.chathu5.chat.ChatScreen;
import com.zenvovio.chathu5.items.customviews.ChatListView;
import com.zenvovio.chathu5.util.Prefs;

import chathu.server.ChatServer;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Debrecen holds the guest Ubul, the muted Zsofi and the friend Bela before Teszt comes in. */
@RunWith(RobolectricTestRunner.class)
public class RoomUsersTest {

	/**
	 * Non-null once the shared login has run; the second test drives Anna's joining, colour change
	 * and leaving through it.
	 */
	private static ChatServer.Session anna;

	@Before
	public void logInOnce() throws Exception {
		if (anna != null) return;
		// The contact and the ignore are added to Teszt's account before login, so the first list
		// already carries them.
		server().accounts().get("teszt").contacts.add(1003);
		server().accounts().get("teszt").ignores.add(1004);
		server().connect("Ubul").command("sub rooms/7/users");
		server().connect("Zsofi").command("sub rooms/7/users");
		server().connect("Bela").command("sub rooms/7/users");
		anna = server().connect("Anna");
		ChathuLoginActivity login = openLogin();
		Prefs.putString("rooms", "debre");
		Prefs.putInt("sort", 0);
		logIn(login, "Teszt", "titok");
		// The four users are the three who joined room 7 plus Teszt; Anna is connected but stays
		// out until the second test.
		waitFor("the users of Debrecen", new Callable<Boolean>() {
			public Boolean call() {
				return users().size() == 4;
			}
		});
	}

	private static ChatListView debrecen() {
		return ChathuService.connection.findChatRoom("/7/");
	}

	/** The names in the right menu's user list, in the order shown. */
	private static List<String> users() {
		// Passes null while the right menu's list is not built, so the wait can poll before the
		// list exists.
		return labels(ChatScreen.sideUsersChat == null ? null : ChatScreen.sideUsersChat.getListView().getAdapter());
	}

	private static View row(String name) {
		ListAdapter adapter = ChatScreen.sideUsersChat.getListView().getAdapter();
		// The name must be in the list; an absent name gives index -1.
		return adapter.getView(users().indexOf(name), null, ChatScreen.sideUsersChat.getListView());
	}

	private static TextView label(String name) {
		return (TextView) row(name).findViewById(R.id.label);
	}

	private static TextView age(String name) {
		return (TextView) row(name).findViewById(R.id.age);
	}

	@Test
	public void theUserListIsSortedFilteredAndColouredByThePrefs() throws Exception {
		assertEquals("[Bela, Ubul, Teszt, Zsofi]", users().toString());
		assertEquals(Color.GREEN, label("Bela").getCurrentTextColor());
		assertEquals(Color.parseColor("#e39d14"), label("Zsofi").getCurrentTextColor());
		assertEquals(Color.parseColor("#00b4ff"), age("Teszt").getCurrentTextColor());
		assertEquals(Color.rgb(155, 155, 155), age("Ubul").getCurrentTextColor());
		assertEquals("30", age("Teszt").getText().toString());

		Prefs.putInt("sort", 1);
		// The new sort pref is seen only once the list is built again. Toggling the log view and
		// showing room 7 again leads to that, and the wait allows time for it.
		ChatScreen.logToggleButton.performClick();
		ChatScreen.findRoomButton("/7/").performClick();
		waitFor("the list in ABC order", new Callable<Boolean>() {
			public Boolean call() {
				return users().toString().equals("[Bela, Teszt, Ubul, Zsofi]");
			}
		});

		// saved by the options' OK: men only, by login time (the screen is built here: the chat screen outlives the test that logged in)
		ChathuOptionsAvtivity options = Robolectric.buildActivity(ChathuOptionsAvtivity.class).setup().get();
		((Spinner) options.findViewById(R.id.SpinnerShowInList)).setSelection(2);
		((Spinner) options.findViewById(R.id.SpinnerSort)).setSelection(0);
		options.findViewById(R.id.ButtonOk).performClick();
		// Filtered users stay in the list with their label hidden, so the order still holds all
		// four names.
		assertEquals("[Bela, Ubul, Teszt, Zsofi]", users().toString());
		assertEquals(View.VISIBLE, label("Teszt").getVisibility());
		assertEquals(View.GONE, label("Ubul").getVisibility());
		// The filter pref is put back because the next test uses the same login and list.
		Prefs.putInt("showinlist", 0);
	}

	@Test
	public void someoneComingLeavingAndChangingColourShows() throws Exception {
		anna.command("sub rooms/7/users");
		waitFor("Anna in", new Callable<Boolean>() {
			public Boolean call() {
				return users().contains("Anna") && shows(debrecen(), "**** Bel\u00e9pett a szob\u00e1ba [Anna]");
			}
		});
		// A newcomer's age is drawn in pure red.
		assertEquals(Color.rgb(255, 0, 0), age("Anna").getCurrentTextColor());

		anna.command("m userinfo statall 00ff00 A300110111011 -");
		anna.command("m rooms/7/chat z\u00f6ld vagyok");
		waitFor("Anna's line", new Callable<Boolean>() {
			public Boolean call() {
				return shows(debrecen(), "[Anna] z\u00f6ld vagyok");
			}
		});
		ChatListView chat = debrecen();
		// After Anna's userinfo command, her next line carries 00ff00 as its text colour.
		assertEquals(Color.parseColor("#00ff00"), chat.getAdapter().getMessageAt(chat.getAdapter().getCount() - 1).getTextColor());

		anna.command("unsub rooms/7/users");
		waitFor("Anna out", new Callable<Boolean>() {
			public Boolean call() {
				// Unlike the enter line, the expected leave line ends with a space.
				return !users().contains("Anna") && shows(debrecen(), "**** Kil\u00e9pett a szob\u00e1b\u00f3l [Anna] ");
			}
		});
	}
}
