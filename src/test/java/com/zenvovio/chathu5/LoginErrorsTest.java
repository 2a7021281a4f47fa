/*
 * Tests of refused logins. Two tests log in through ChatTestSupport with a nick and password that
 * the chat server refuses, and compare the exact alert message. The third test removes the active
 * network before pressing the login button and checks that the login screen neither closes nor
 * starts anything. alertAfterLogin is the path the first two share: it logs in, polls until a
 * relevant alert shows, confirms the static ChatRoomManager.loggedIn stayed false, and returns
 * that alert's message.
 */
package com.zenvovio.chathu5;

import static com.zenvovio.chathu5.ChatTestSupport.logIn;
import static com.zenvovio.chathu5.ChatTestSupport.openLogin;
import static com.zenvovio.chathu5.ChatTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.zenvovio.chathu5.chat.ChatRoomManager;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginErrorsTest {

	private static String alertAfterLogin(String nick, String password) throws Exception {
		logIn(openLogin(), nick, password);
		waitFor("an alert", new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
				// An alert whose message starts with "Mindenki" does not end the wait. Only
				// another showing alert counts as the login's answer.
				return alert != null && alert.isShowing() && !shadowOf(alert).getMessage().toString().startsWith("Mindenki");
			}
		});
		// loggedIn is static app state, so a refused login must leave it false.
		assertFalse(ChatRoomManager.loggedIn);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void guestNickThatIsTakenIsRefused() throws Exception {
		// An empty password with this nick is answered with the message for a taken name.
		assertEquals("Hib\u00e1s felhaszn\u00e1l\u00f3n\u00e9v, a n\u00e9v foglalt!!", alertAfterLogin("Anna", ""));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		assertEquals("Hib\u00e1s felhaszn\u00e1l\u00f3n\u00e9v!", alertAfterLogin("Teszt", "rossz"));
	}

	@Test
	public void withoutNetworkTheLoginScreenStays() throws Exception {
		ChathuLoginActivity login = openLogin();
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With the active network info set to null, the connectivity manager reports no connection
		// before the button is pressed.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		((TextView) login.findViewById(R.id.EditTextUser)).setText("Teszt");
		login.findViewById(R.id.ButtonLogin).performClick();
		// runFor(500) lets the click's handling finish. The login screen must then have started
		// nothing, must not be finishing, and the latest alert must carry the no-network message.
		ChatTestSupport.runFor(500);
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
		assertEquals("Nincs NET el\u00e9r\u00e9s!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
