/*
 * Robolectric test that the app joins its rooms again by itself when the connection drops and the
 * network comes back, with the reconnect preference set to 1. It logs in and waits until the
 * server has the user in rooms 5 and 6. It then takes the network away and has the server drop the
 * user, restores the network and lets the app's retry timer run. Finally it checks that both rooms
 * were joined again and the custom toast was shown, with no progress dialog and no disconnect
 * alert.
 */
package com.zenvovio.chathu5;

import static com.zenvovio.chathu5.ChatTestSupport.logInKeeping;
import static com.zenvovio.chathu5.ChatTestSupport.network;
import static com.zenvovio.chathu5.ChatTestSupport.openLogin;
import static com.zenvovio.chathu5.ChatTestSupport.progressShown;
import static com.zenvovio.chathu5.ChatTestSupport.runFor;
import static com.zenvovio.chathu5.ChatTestSupport.server;
import static com.zenvovio.chathu5.ChatTestSupport.shows;
import static com.zenvovio.chathu5.ChatTestSupport.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.net.NetworkInfo;

import com.zenvovio.chathu5.chat.ChatScreen;
import com.zenvovio.chathu5.util.Prefs;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AutoReconnectTest {

	@Test
	public void withAutoReconnectOnItLogsInAgainByItselfOnceTheNetworkIsBackIntoTheSameRooms() throws Exception {
		ChathuLoginActivity login = openLogin();
		// The preference is written before the login, so it is already in place when the
		// connection drops.
		Prefs.putInt("reconnect", 1);
		logInKeeping(login, "Teszt", "titok");
		waitFor("the rooms", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return server().roomMembers(5).contains("Teszt") && server().roomMembers(6).contains("Teszt");
			}
		});
		// Keeps the active network so it can be handed back later; null leaves the device with
		// none.
		NetworkInfo wifi = network(null);
		server().drop("Teszt");
		waitFor("the red line", new Callable<Boolean>() {
			public Boolean call() {
				return shows(ChatScreen.consoleChat, "Megszakadt a kapcsolat (404)!!");
			}
		});
		assertFalse(server().roomMembers(5).contains("Teszt"));
		network(wifi);
		waitFor("the network notice", new Callable<Boolean>() {
			public Boolean call() {
				return shows(ChatScreen.consoleChat, "Van Net-kapcsolat.");
			}
		});
		// it tries every 30 s (real time)
		runFor(25000);
		waitFor("the same rooms again", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return server().roomMembers(5).contains("Teszt") && server().roomMembers(6).contains("Teszt");
			}
		});
		assertTrue(ShadowToast.showedCustomToast("automatikus \u00fajracsatlakoz\u00e1s", R.id.toasttext));
		assertFalse(progressShown());
		// getShownDialogs keeps every dialog shown during the test, so the disconnect alert must
		// never have appeared, not just be hidden now.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			assertFalse(dialog instanceof AlertDialog && "Megszakadt a kapcsolat!".equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle())));
	}
}
