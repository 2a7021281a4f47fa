/*
 * Logs in with a free nick and an empty password, then expects the success line in the console and
 * the nick in the server's online list.
 */
package com.zenvovio.chathu5;

import static com.zenvovio.chathu5.ChatTestSupport.logIn;
import static com.zenvovio.chathu5.ChatTestSupport.server;
import static com.zenvovio.chathu5.ChatTestSupport.shows;
import static org.junit.Assert.assertTrue;

import com.zenvovio.chathu5.chat.ChatScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuestLoginTest {

	@Test
	public void freeNickLogsInAsGuestWithoutPassword() throws Exception {
		logIn("Vendeg42", "");
		assertTrue(shows(ChatScreen.consoleChat, "Sikeres bel\u00e9p\u00e9s: Vendeg42!"));
		assertTrue(server().online().contains("Vendeg42"));
	}
}
