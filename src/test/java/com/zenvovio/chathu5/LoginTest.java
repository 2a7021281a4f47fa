/*
 * Checks a successful login of a registered nick. The "rooms" preference is written before logging
 * in, and the test polls until buttons for rooms "/7/" and "/8/" exist. It then checks the console
 * greeting, the nick in the side menu, a room caption, the membership the server records per room
 * id, and that no progress indicator is left showing.
 */
package com.zenvovio.chathu5;

import static com.zenvovio.chathu5.ChatTestSupport.logIn;
import static com.zenvovio.chathu5.ChatTestSupport.openLogin;
import static com.zenvovio.chathu5.ChatTestSupport.progressShown;
import static com.zenvovio.chathu5.ChatTestSupport.shows;
import static com.zenvovio.chathu5.ChatTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zenvovio.chathu5.chat.ChatScreen;
import com.zenvovio.chathu5.mybuttons.MyButtonPublicPrivate;
import com.zenvovio.chathu5.util.Prefs;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Test
	public void registeredNickLogsInAndJoinsTheSavedRooms() throws Exception {
		ChathuLoginActivity login = openLogin();
		// The preference lists room names separated by a comma and a space. The test expects these
		// two names to become rooms 7 and 8, while room 5, not listed, stays without members.
		Prefs.putString("rooms", "debre, vend");
		logIn(login, "Teszt", "titok");
		waitFor("the saved rooms as buttons", new Callable<Boolean>() {
			public Boolean call() {
				// Both buttons must exist, because the joins may arrive one after the other.
				return ChatScreen.findRoomButton("/7/") != null && ChatScreen.findRoomButton("/8/") != null;
			}
		});
		assertTrue(shows(ChatScreen.consoleChat, "Sikeres bel\u00e9p\u00e9s: Teszt!"));
		assertEquals("Teszt", ChatScreen.sideMenuText.getText().toString());
		assertEquals("Debrecen", ((MyButtonPublicPrivate) ChatScreen.findRoomButton("/7/")).getCaptionText());
		assertNotNull(ChatTestSupport.server().roomMembers(7));
		// Teszt being a member of room 8 shows that the join reached the server, not only the
		// app's buttons.
		assertTrue(ChatTestSupport.server().roomMembers(8).contains("Teszt"));
		assertTrue(ChatTestSupport.server().roomMembers(5).isEmpty());
		assertFalse(progressShown());
	}
}
