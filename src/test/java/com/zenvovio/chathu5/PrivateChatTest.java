/*
 * Drives the private-chat flows of the logged-in chat screen against the in-process ChatServer.
 * Each test logs Teszt in, brings a partner session onto the chat, opens or receives a private,
 * then checks both the frames that session receives and what the screen shows. Frames are matched
 * field by field with waitForFrame. The private's id comes from privateWith, a tab label or an
 * iadd frame, and builds both the private/<id> channel and the /<id>/ key of its ChatListView. The
 * tests rely on static screen state such as ChatScreen.inputField and ChathuService.connection.
 */
package com.zenvovio.chathu5;

import static com.zenvovio.chathu5.ChatTestSupport.runFor;
import static com.zenvovio.chathu5.ChatTestSupport.server;
import static com.zenvovio.chathu5.ChatTestSupport.tap;
import static com.zenvovio.chathu5.ChatTestSupport.waitFor;
import static com.zenvovio.chathu5.ChatTestSupport.waitForToast;
import static com.zenvovio.chathu5.PeopleTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvovio.chathu5.chat.ChatScreen;
import com.zenvovio.chathu5.chat.ChatSocketClient;
import com.zenvovio.chathu5.chat.UserSearch;
import com.zenvovio.chathu5.items.customviews.ChatListView;
import com.zenvovio.chathu5.mybuttons.MyButtonPublicPrivate;

import chathu.server.ChatServer;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PrivateChatTest {

	/** Types the text into the input and presses Send. */
	private static void write(String text) throws Exception {
		// The text goes through the static input field, so Send acts on whichever screen
		// ChatScreen holds. The 300 ms run afterwards gives the send time to be processed before
		// the caller starts waiting for frames.
		ChatScreen.inputField.setText(text);
		tesztLoggedIn().findViewById(R.id.ButtonSendText).performClick();
		runFor(300);
	}

	@Test
	public void privateFromTheUserMenuOpensForBothAndTheFirstTextGoesIn() throws Exception {
		tesztLoggedIn();
		ChatServer.Session anna = onChatIn("Anna", 5);
		String withId = privateWith("Anna");
		// Opening a private gives the partner an iadd frame naming the private, its id and Teszt's
		// id, and then the text szia on the private/<id> channel.
		waitForFrame(anna, "iadd", "private", withId, "2", "u", sid("Teszt"));
		waitForFrame(anna, "m", "private/" + withId, sid("Teszt"), "szia");
	}

	@Test
	public void privateFromASearchResultOpensWithTheUserOfTheRowTapped() throws Exception {
		ChathuStartActivity start = tesztLoggedIn();
		ChatServer.Session bela = onChatIn("Bela", 7);
		tap(start.findViewById(R.id.buttonSideMenuSearch));
		runFor(700);
		((EditText) start.findViewById(R.id.editTextSearch)).setText("e");
		start.findViewById(R.id.buttonSearch).performClick();
		ListView results = (ListView) start.findViewById(R.id.listViewSearch);
		TextView belaRow = row(results, "Bela");
		// performItemClick needs the row's own view and its position, so the parent of Bela's
		// label is taken as the row and the list is asked for its position.
		View rowView = (View) belaRow.getParent();
		results.performItemClick(rowView, results.getPositionForView(rowView), 0);
		// The private's id is the third '/'-separated field of the label of the tab opened for
		// Bela.
		String withId = tabOf("Bela/../").getLabel().split("/")[2];
		waitForFrame(bela, "iadd", "private", withId, "2", "u", sid("Teszt"));
		waitForFrame(bela, "m", "private/" + withId, sid("Teszt"), "szia");
	}

	@Test
	public void linesInAPrivateShowOnBothSidesAndRaiseTheBadgeWhileOffScreen() throws Exception {
		tesztLoggedIn();
		ChatServer.Session dora = onChatIn("Dora", 5);
		final String withId = privateWith("Dora");
		final MyButtonPublicPrivate tab = tabOf("Dora/../");
		dora.command("m private/" + withId + " hell\u00f3 Teszt");
		// While the private's tab is not the one shown, a line from Dora counts on the tab's
		// badge; the wait passes once the count is exactly 1.
		waitFor("the badge", new Callable<Boolean>() {
			public Boolean call() {
				return tab.getPrivateCount() == 1;
			}
		});
		showTab("Dora/../");
		// Showing the tab reads the line, so the badge is already 0 with no waiting.
		assertEquals(0, tab.getPrivateCount());
		write("szia D\u00f3ra, mi \u00fajs\u00e1g?");
		waitForFrame(dora, "m", "private/" + withId, sid("Teszt"), "szia D\u00f3ra, mi \u00fajs\u00e1g?");
		// A line of spaces only is still sent unchanged, as its own frame.
		write("   ");
		waitForFrame(dora, "m", "private/" + withId, sid("Teszt"), "   ");
		// Chat lists are keyed by the id between slashes, so private id 42 would give the key
		// /42/.
		final ChatListView chat = ChathuService.connection.findChatRoom("/" + withId + "/");
		waitFor("both lines in the private", new Callable<Boolean>() {
			public Boolean call() {
				// Both the partner's line and Teszt's own line carry the sender's nick in
				// brackets.
				return says(chat, "[Dora] hell\u00f3 Teszt") && says(chat, "[Teszt] szia D\u00f3ra, mi \u00fajs\u00e1g?");
			}
		});
	}

	@Test
	public void aPrivateThePartnerEndedShowsItAndWritingReopensIt() throws Exception {
		tesztLoggedIn();
		ChatServer.Session emil = onChatIn("Emil", 5);
		final String withId = privateWith("Emil");
		final MyButtonPublicPrivate tab = tabOf("Emil/../");
		waitForFrame(emil, "m", "private/" + withId, sid("Teszt"), "szia");
		// Emil leaving the private channel ends it: the chat shows the end line, and the tab's
		// count becomes -1 for an ended private.
		emil.command("unsub private/" + withId);
		final ChatListView chat = ChathuService.connection.findChatRoom("/" + withId + "/");
		waitFor("the end of the private", new Callable<Boolean>() {
			public Boolean call() {
				return says(chat, "*** Befejezte a besz\u00e9lget\u00e9st [Emil]") && tab.getPrivateCount() == -1;
			}
		});
		showTab("Emil/../");
		// Emil's earlier frames, including the first iadd, are cleared so that the following waits
		// can only match frames sent after the private ended.
		emil.received().clear();
		// Writing into the ended private opens it again, which gives Emil a new iadd and then the
		// text.
		write("itt vagy m\u00e9g?");
		waitForFrame(emil, "iadd", "private", withId, "2", "u", sid("Teszt"));
		waitForFrame(emil, "m", "private/" + withId, sid("Teszt"), "itt vagy m\u00e9g?");
	}

	@Test
	public void writingToAPartnerWhoLeftWaitsAndReopensWhenTheyAreBack() throws Exception {
		tesztLoggedIn();
		ChatServer.Session ivan = onChatIn("Ivan", 5);
		privateWith("Ivan");
		showTab("Ivan/../");
		ivan.close();
		waitFor("Ivan gone", new Callable<Boolean>() {
			public Boolean call() {
				// findIdByName returns -1 once the user list no longer holds Ivan; writing before
				// that would still find him.
				return UserSearch.findIdByName("Ivan") == -1;
			}
		});
		write("vissza\u00e9rt\u00e9l?");
		// With the partner gone the text is not sent: a toast names Ivan, and the input keeps the
		// text so it can be sent again.
		waitForToast("Ivan m\u00e1r nincs a chaten!");
		assertEquals("vissza\u00e9rt\u00e9l?", ChatScreen.inputField.getText().toString());

		ivan = onChatIn("Ivan", 5);
		// The text is still in the input, so pressing Send after Ivan returns sends it. The
		// private reopens under a new id, read from field 2 of the iadd frame, after iadd and
		// private.
		tesztLoggedIn().findViewById(R.id.ButtonSendText).performClick();
		String newId = waitForFrame(ivan, "iadd", "private")[2];
		waitForFrame(ivan, "m", "private/" + newId, sid("Teszt"), "vissza\u00e9rt\u00e9l?");
	}

	@Test
	public void aPartnerInDoNotDisturbModeIsShownSo() throws Exception {
		tesztLoggedIn();
		ChatServer.Session feri = onChatIn("Feri", 5);
		// Feri sets do-not-disturb before the private opens, so the private's chat shows the
		// do-not-disturb line for him.
		feri.command("m userinfo disturb 0");
		final String withId = privateWith("Feri");
		final ChatListView chat = ChathuService.connection.findChatRoom("/" + withId + "/");
		waitFor("the do-not-disturb line", new Callable<Boolean>() {
			public Boolean call() {
				return says(chat, "*** Ne zavarj m\u00f3dban van [Feri]");
			}
		});
	}

	@Test
	public void theBanButtonOfAPrivateClosesItAndMutesThePartner() throws Exception {
		ChathuStartActivity start = tesztLoggedIn();
		ChatServer.Session gabi = onChatIn("Gabi", 5);
		String withId = privateWith("Gabi");
		showTab("Gabi/../");
		// The ban button acts on the private shown, which is why Gabi's tab is shown first.
		start.findViewById(R.id.ButtonBan).performClick();
		// Gabi gets a bye line on the private channel with -1 in the sender field.
		waitForFrame(gabi, "m", "private/" + withId, "-1", "bye");
		waitFor("the private closed and Gabi muted", new Callable<Boolean>() {
			public Boolean call() {
				// The ban both closes the tab and adds Gabi to the client's muted nicks.
				return ChatScreen.findRoomButton("Gabi/../") == null && ChatSocketClient.mutedNicks.contains("Gabi");
			}
		});
		// The ban also reaches the server: Teszt's account ignores Gabi's profile id.
		assertTrue(server().accounts().get("teszt").ignores.contains(server().accounts().get("gabi").profileId));
	}

	@Test
	public void aPrivateLineInTheBackgroundNotifiesAndTheNotificationOpensThePrivate() throws Exception {
		ChathuStartActivity start = tesztLoggedIn();
		ChatServer.Session hanna = onChatIn("Hanna", 5);
		String withId = privateWith("Hanna");
		// the service the chat screen started
		Robolectric.buildService(ChathuService.class).create();
		Instrumentation instrumentation = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
		// Pausing the chat screen puts the app in the background, the case this test covers, where
		// a private line raises a notification.
		instrumentation.callActivityOnPause(start);
		hanna.command("m private/" + withId + " hol vagy?");
		final ShadowNotificationManager notifications = shadowOf((NotificationManager) start.getSystemService(Context.NOTIFICATION_SERVICE));
		waitFor("the notification", new Callable<Boolean>() {
			public Boolean call() {
				Notification notification = notifications.getNotification(ChathuService.notificationId);
				// The notification is looked up by the service's single notification id, and its
				// title must be the partner's nick.
				return notification != null && "Hanna".equals(notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
			}
		});
		Notification notification = notifications.getNotification(ChathuService.notificationId);
		// The body is trimmed before the comparison, so surrounding whitespace is allowed.
		assertEquals("hol vagy?", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().trim());
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		// The tap is replayed by delivering the notification's saved content intent to the running
		// screen through onNewIntent and then resuming it.
		instrumentation.callActivityOnNewIntent(start, tap);
		instrumentation.callActivityOnResume(start);
		runFor(300);
		MyButtonPublicPrivate tab = tabOf("Hanna/../");
		// The intent must select Hanna's private, so the header text, the selected button, the
		// visible chat list and the cleared badge are all checked.
		assertEquals(tab.getLabel(), ChatScreen.headText.getText().toString());
		assertSame(tab, ChatScreen.selectedRoomButton);
		assertTrue(ChathuService.connection.findChatRoom("/" + withId + "/").isVisible());
		assertEquals(0, tab.getPrivateCount());
	}
}
