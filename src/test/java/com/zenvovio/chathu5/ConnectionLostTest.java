/*
 * Checks the background service and reconnection. After login the foreground notification text is
 * read, then the server drops the user. The test expects an alert, a console line, an Offline
 * notification and the user's removal from room 7. Once the old worker thread has ended, the
 * alert's positive button must log in again, switch the notification to Online and rejoin rooms 7
 * and 8. notified builds the polling condition, keyed on the service's notification id, that both
 * status waits share.
 */
package com.zenvovio.chathu5;

import static com.zenvovio.chathu5.ChatTestSupport.alert;
import static com.zenvovio.chathu5.ChatTestSupport.logInKeeping;
import static com.zenvovio.chathu5.ChatTestSupport.openLogin;
import static com.zenvovio.chathu5.ChatTestSupport.server;
import static com.zenvovio.chathu5.ChatTestSupport.shows;
import static com.zenvovio.chathu5.ChatTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;

import com.zenvovio.chathu5.chat.ChatScreen;
import com.zenvovio.chathu5.util.Prefs;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ConnectionLostTest {

	static String text(Notification notification) {
		// Joins title and text with a slash, so expected values are written as title/text.
		return notification.extras.getCharSequence(Notification.EXTRA_TITLE) + "/" + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	static Callable<Boolean> notified(final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
				// Looks up the single id the service posts under, so each update replaces the one
				// read here. The notification is null until the first post.
				Notification notification = shadowOf(manager).getNotification(ChathuService.notificationId);
				return notification != null && text(notification).equals(text);
			}
		};
	}

	@Test
	public void theServiceNotifiesAndALostConnectionIsShownAndItsDialogLogsInAgainIntoTheSameRooms() throws Exception {
		ChathuLoginActivity login = openLogin();
		// The saved room list is set before login; the test expects those rooms as ids 7 and 8,
		// both after the first login and after the rejoin.
		Prefs.putString("rooms", "debre, vend");
		logInKeeping(login, "Teszt", "titok");
		// the system starts the foreground service the chat screen asks for
		ChathuService service = Robolectric.buildService(ChathuService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1).get();
		assertEquals("Chat5/A chat a h\u00e1tt\u00e9rben is fut.", text(shadowOf(service).getLastForegroundNotification()));
		waitFor("the rooms", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return server().roomMembers(7).contains("Teszt") && server().roomMembers(8).contains("Teszt");
			}
		});

		// Captured before the drop, so the later wait is on the lost connection's thread and not
		// on a new one.
		final Thread lost = ChathuService.workerThread;
		server().drop("Teszt");
		alert("Megszakadt a kapcsolat!");
		assertTrue(shows(ChatScreen.consoleChat, "Megszakadt a kapcsolat (404)!!"));
		waitFor("Offline", notified("Chat5/Offline"));
		assertTrue(server().roomMembers(7).isEmpty());

		// a user answers later, when the lost connection's thread has closed the socket's writer
		waitFor("the lost connection to close", new Callable<Boolean>() {
			public Boolean call() {
				return !lost.isAlive();
			}
		});
		// The positive button of the connection-lost alert starts the new login.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("Online", notified("Chat5/Online"));
		// Both server membership and the /7/ and /8/ room buttons must come back.
		waitFor("the same rooms again", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return server().roomMembers(7).contains("Teszt") && server().roomMembers(8).contains("Teszt")
						&& ChatScreen.findRoomButton("/7/") != null && ChatScreen.findRoomButton("/8/") != null;
			}
		});
	}
}
