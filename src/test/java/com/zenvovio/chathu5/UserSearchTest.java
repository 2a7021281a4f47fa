package com.zenvovio.chathu5;

import static com.zenvovio.chathu5.ChatTestSupport.labels;
import static com.zenvovio.chathu5.ChatTestSupport.logIn;
import static com.zenvovio.chathu5.ChatTestSupport.server;
import static com.zenvovio.chathu5.ChatTestSupport.tap;
import static com.zenvovio.chathu5.ChatTestSupport.waitFor;
import static com.zenvovio.chathu5.PeopleTestSupport.tabOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.zenvovio.chathu5.chat.ChatConfig;
import com.zenvovio.chathu5.chat.ChatRoomManager;
import com.zenvovio.chathu5.chat.ChatScreen;
import com.zenvovio.chathu5.chat.UserSearch;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Online besides Teszt (30, man): Zsofi (35, secret), Bela (41, man), the guests Maja and Dani (20, secret), Anna (25, woman). */
@RunWith(RobolectricTestRunner.class)
public class UserSearchTest {

	private static ChathuStartActivity screen;

	@Before
	public void logInOnce() throws Exception {
		if (screen != null) return;
		server().connect("Zsofi");
		server().connect("Bela");
		server().connect("Maja");
		server().connect("Dani");
		server().connect("Anna");
		screen = logIn("Teszt", "titok");
	}

	/** Opens the search from the left menu and searches for the name among the ages and the sex given. */
	private static void search(String name, int ageFrom, int ageTo, String sex) throws Exception {
		ChatScreen.menuIcon.performClick();
		// the menu's buttons take a touch, not a click
		tap(ChatScreen.slidingMenu.getMenu().findViewById(R.id.buttonSideMenuSearch));
		waitFor("the search layer", new Callable<Boolean>() {
			public Boolean call() {
				return screen.findViewById(R.id.myLayer).getVisibility() == View.VISIBLE;
			}
		});
		((EditText) screen.findViewById(R.id.editTextSearch)).setText(name);
		ChatScreen.ageFromSpinner.setSelection(ageFrom);
		ChatScreen.ageToSpinner.setSelection(ageTo);
		ChatScreen.showInListSpinner.setSelection(Arrays.asList(ChatConfig.accessLevels).indexOf(sex));
		ShadowAlertDialog.reset();
		screen.findViewById(R.id.buttonSearch).performClick();
	}

	private static String alert() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		return alert == null ? null : shadowOf(alert).getMessage().toString();
	}

	@Test
	public void usersFoundByNameAgeAndSexOpenAPrivateWhenTapped() throws Exception {
		search("a", 20, 40, "titkos");
		waitFor("Dani and Maja", new Callable<Boolean>() {
			public Boolean call() {
				return labels(ChatScreen.searchList.getAdapter()).toString().equals("[Dani, Maja]");
			}
		});
		waitFor("the rows to take taps", new Callable<Boolean>() {
			public Boolean call() {
				return ChatScreen.searchList.getOnItemClickListener() != null;
			}
		});
		ChatScreen.searchList.performItemClick(null, 0, 0);
		tabOf("Dani/");
		assertTrue(server().commands().contains("Teszt: m private -1 " + UserSearch.findIdByName("Dani")));
	}

	@Test
	public void noMatchOrNoRoomListYetGiveAnAlert() throws Exception {
		search("xyz", 0, 99, "mindenki");
		waitFor("the alert", new Callable<Boolean>() {
			public Boolean call() {
				return "Nincs ilyen felhaszn\u00e1l\u00f3!".equals(alert());
			}
		});

		// as before the room list has come
		ChatRoomManager.roomListLoaded = false;
		search("", 0, 99, "mindenki");
		ChatRoomManager.roomListLoaded = true;
		assertEquals("M\u00e9g nem vagy bel\u00e9pve!", alert());
	}
}
