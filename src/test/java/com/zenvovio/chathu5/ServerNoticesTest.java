package com.zenvovio.chathu5;

import static com.zenvovio.chathu5.ChatTestSupport.alert;
import static com.zenvovio.chathu5.ChatTestSupport.logIn;
import static com.zenvovio.chathu5.ChatTestSupport.server;
import static com.zenvovio.chathu5.ChatTestSupport.shows;
import static com.zenvovio.chathu5.ChatTestSupport.waitFor;
import static com.zenvovio.chathu5.ChatTestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.zenvovio.chathu5.chat.ChatScreen;
import com.zenvovio.chathu5.items.customviews.ChatListView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerNoticesTest {

	@Test
	public void invitationIsAnsweredFromItsDialogAndModerationNoticesShow() throws Exception {
		logIn("Teszt", "titok");
		server().connect("Anna");

		server().invite("Teszt", "Anna", "Titkos");
		AlertDialog invitation = alert("Konferenciaszoba megh\u00edv\u00e1s!");
		assertEquals("Anna megh\u00edvott a k\u00f6vetkez\u0151 konferenciaszob\u00e1ba: Titkos! Elfogadod?", shadowOf(invitation).getMessage().toString());
		invitation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the conference room", new Callable<Boolean>() {
			public Boolean call() {
				return shows(ChatScreen.consoleChat, "Konferenciaszoba hozz\u00e1adva: Titkos");
			}
		});

		server().invite("Teszt", "Anna", "Masik");
		alert("Konferenciaszoba megh\u00edv\u00e1s!").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor("the refusal", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return server().commands().contains("Teszt: m messages 4 2 0 1");
			}
		});
		assertTrue(server().commands().contains("Teszt: m messages 3 1 0 1"));

		server().send("Teszt", "m", "control", "-1", "AFigyelmeztet\u00e9s!", "Ne k\u00e1romkodj :] [2/3]");
		assertEquals("Ne k\u00e1romkodj :] [2/3]", shadowOf(alert("Moder\u00e1tori figyelmeztet\u00e9s!")).getMessage().toString());
		// its line in the log, a ']' before the first '[', is drawn
		ChatListView log = ChatScreen.consoleChat;
		View row = log.getAdapter().getView(log.getAdapter().getCount() - 1, null, log.getListView());
		assertTrue(((TextView) row.findViewById(R.id.label)).getText().toString().endsWith("FIGYELMEZTET\u00c9S: Ne k\u00e1romkodj :] [2/3]"));
		server().send("Teszt", "m", "control", "-1", "Abansilententerroom");
		waitForToast("Nem tudsz ebben a szob\u00e1ban besz\u00e9lni!");
	}
}
