package com.zenvovio.chathu5;

import static com.zenvovio.chathu5.ChatTestSupport.logIn;
import static com.zenvovio.chathu5.ChatTestSupport.openLogin;
import static com.zenvovio.chathu5.ChatTestSupport.server;
import static com.zenvovio.chathu5.ChatTestSupport.waitFor;
import static com.zenvovio.chathu5.PeopleTestSupport.tabOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.zenvovio.chathu5.chat.ChatConfig;
import com.zenvovio.chathu5.chat.ChatScreen;
import com.zenvovio.chathu5.chat.UserSearch;
import com.zenvovio.chathu5.mybuttons.MyButtonPublicPrivate;
import com.zenvovio.chathu5.util.Prefs;

import chathu.server.ChatServer;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RoomsTest {

	private static ChatServer.Session anna;

	@Before
	public void logInOnce() throws Exception {
		if (anna != null) return;
		anna = server().connect("Anna");
		anna.command("sub rooms/7/users");
		ChathuLoginActivity login = openLogin();
		// anyone may open a private with Teszt
		Prefs.putInt("disturb", 1);
		logIn(login, "Teszt", "titok");
		waitFor("the saved rooms", new Callable<Boolean>() {
			public Boolean call() {
				return ChatScreen.findRoomButton("/5/") != null && ChatScreen.findRoomButton("/6/") != null;
			}
		});
	}

	/** The title beside the subtitle in the top bar. */
	private static TextView titleText() {
		return (TextView) ((ViewGroup) ChatScreen.subtitleText.getParent()).getChildAt(1);
	}

	@Test
	public void theRoomListOpensOnTheRightAndATappedRoomBecomesTheCurrentTab() throws Exception {
		ChatScreen.roomsButton.performClick();
		assertTrue(ChatScreen.slidingMenu.getSecondaryMenu().isShown());
		ListAdapter rooms = ChatScreen.roomsListView.getAdapter();
		assertEquals(4, rooms.getCount());
		int debrecen = -1;
		for (int i = 0; i < rooms.getCount(); i++) {
			String shown = ((TextView) rooms.getView(i, null, ChatScreen.roomsListView).findViewById(R.id.label)).getText().toString();
			if (shown.equals("Debrecen")) debrecen = i;
		}
		View row = rooms.getView(debrecen, null, ChatScreen.roomsListView);
		ChatScreen.roomsListView.performItemClick(row, debrecen, rooms.getItemId(debrecen));
		assertFalse(ChatScreen.slidingMenu.getSecondaryMenu().isShown());

		waitFor("the Debrecen tab, current", new Callable<Boolean>() {
			public Boolean call() {
				return ChatScreen.findRoomButton("/7/") != null && ChatScreen.selectedRoomButton == ChatScreen.findRoomButton("/7/")
						&& ChatScreen.subtitleText.getText().toString().trim().equals("2/1");
			}
		});
		MyButtonPublicPrivate tab = (MyButtonPublicPrivate) ChatScreen.findRoomButton("/7/");
		assertEquals("Debrecen", tab.getCaptionText());
		assertTrue(tab.selected);
		assertEquals("debrecen/7/0/Debrecen", ChatScreen.headText.getText().toString());
		assertEquals("Debrecen szoba", titleText().getText().toString());
		assertTrue(server().roomMembers(7).contains("Teszt"));
	}

	@Test
	public void tabsSwitchBetweenTheLogRoomsAndPrivatesAndCountWhatCameWhileAway() throws Exception {
		// rooms count their lines on the tab only in debug mode
		ChatConfig.debugMode = true;
		anna.command("sub rooms/5/users");
		ChatScreen.findRoomButton("/6/").performClick();
		anna.command("m private -1 " + UserSearch.findIdByName("Teszt"));
		final MyButtonPublicPrivate privateTab = tabOf("Anna/");
		final MyButtonPublicPrivate budapest = (MyButtonPublicPrivate) ChatScreen.findRoomButton("/5/");
		String channel = privateTab.getLabel().split("/")[2];
		anna.command("m private/" + channel + " szia");
		anna.command("m private/" + channel + " itt vagy?");
		anna.command("m rooms/5/chat hah\u00f3");
		anna.command("m rooms/5/chat van itt valaki?");
		waitFor("two lines on each tab", new Callable<Boolean>() {
			public Boolean call() {
				return privateTab.getPrivateCount() == 2 && budapest.getLineCount() == 2;
			}
		});
		assertEquals(0, ((MyButtonPublicPrivate) ChatScreen.findRoomButton("/6/")).getLineCount());

		privateTab.performClick();
		waitFor("the private on screen", new Callable<Boolean>() {
			public Boolean call() {
				return ChathuService.connection.findChatRoom("Anna/").isVisible();
			}
		});
		assertEquals(0, privateTab.getPrivateCount());
		assertSame(privateTab, ChatScreen.selectedRoomButton);
		assertEquals("Anna priv\u00e1tja", titleText().getText().toString());
		assertEquals(privateTab.getLabel(), ChatScreen.headText.getText().toString());
		assertFalse(ChathuService.connection.findChatRoom("/6/").isVisible());

		budapest.performClick();
		waitFor("Budapest on screen", new Callable<Boolean>() {
			public Boolean call() {
				return ChathuService.connection.findChatRoom("/5/").isVisible();
			}
		});
		assertEquals(0, budapest.getLineCount());
		assertEquals("Budapest szoba", titleText().getText().toString());
		assertFalse(ChathuService.connection.findChatRoom("Anna/").isVisible());

		ChatScreen.logToggleButton.performClick();
		assertEquals("Napl\u00f3", titleText().getText().toString());
		assertTrue(ChatScreen.consoleChat.isVisible());
		assertFalse(ChathuService.connection.findChatRoom("/5/").isVisible());
		assertTrue(ChatScreen.logToggleButton.selected);
		assertNull(ChatScreen.selectedRoomButton);
	}
}
