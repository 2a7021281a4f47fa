package com.zenvovio.chathu5;

import static com.zenvovio.chathu5.ChatTestSupport.menuButton;
import static com.zenvovio.chathu5.ChatTestSupport.runFor;
import static com.zenvovio.chathu5.ChatTestSupport.server;
import static com.zenvovio.chathu5.ChatTestSupport.waitFor;
import static com.zenvovio.chathu5.ChatTestSupport.waitForToast;
import static com.zenvovio.chathu5.PeopleTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvovio.chathu5.chat.ChatScreen;
import com.zenvovio.chathu5.chat.UserSearch;
import com.zenvovio.chathu5.items.customviews.ChatListView;

import chathu.server.ChatServer;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserMenuTest {

	private static ListView usersOfRoom5() throws Exception {
		showTab("/5/");
		return ChathuService.connection.findUserRoom("/5/").listView;
	}

	private static ChatListView room5() {
		return ChathuService.connection.findChatRoom("/5/");
	}

	@Test
	public void muteAndUnmuteFromTheUserList() throws Exception {
		tesztLoggedIn();
		ChatServer.Session anna = onChatIn("Anna", 5);
		longPress(row(usersOfRoom5(), "Anna"));
		tap("N\u00e9m\u00edt\u00e1s");
		waitForToast("N\u00e9m\u00edtva: Anna");
		assertTrue(server().accounts().get("teszt").ignores.contains(1002));
		assertEquals(Color.parseColor("#e39d14"), row(usersOfRoom5(), "Anna").getCurrentTextColor());
		anna.command("m rooms/5/chat ezt nem l\u00e1tod");
		runFor(1000);
		assertFalse(says(room5(), "[Anna] ezt nem l\u00e1tod"));
		assertNotNull("the room tabs stay", ChatScreen.findRoomButton("/5/"));
		assertNotNull("the room tabs stay", ChatScreen.findRoomButton("/6/"));

		longPress(row(usersOfRoom5(), "Anna"));
		tap("N\u00e9m\u00edt\u00e1s felold\u00e1sa");
		waitForToast("Lev\u00e9ve a n\u00e9m\u00edt\u00e1sr\u00f3l: Anna");
		assertFalse(server().accounts().get("teszt").ignores.contains(1002));
		assertTrue(row(usersOfRoom5(), "Anna").getCurrentTextColor() != Color.parseColor("#e39d14"));
		anna.command("m rooms/5/chat most m\u00e1r igen");
		waitFor("Anna's line", new Callable<Boolean>() {
			public Boolean call() {
				return says(room5(), "[Anna] most m\u00e1r igen");
			}
		});
	}

	@Test
	public void mutingFromAChatLineClosesThePrivateOfTheMutedUserOnly() throws Exception {
		tesztLoggedIn();
		ChatServer.Session bela = onChatIn("Bela", 5);
		String withId = privateWith("Bela");
		bela.command("m rooms/5/chat halih\u00f3");
		usersOfRoom5();
		longPress(row(room5().listView, "[Bela] halih\u00f3"));
		tap("N\u00e9m\u00edt\u00e1s");
		waitForToast("N\u00e9m\u00edtva: Bela");
		waitForFrame(bela, "m", "private/" + withId, "-1", "bye");
		runFor(1000);
		assertNull(ChatScreen.findRoomButton("Bela/../"));
		assertNotNull(ChatScreen.findRoomButton("/5/"));
		assertNotNull(ChatScreen.findRoomButton("/6/"));
	}

	@Test
	public void addAndRemoveAFriend() throws Exception {
		tesztLoggedIn();
		ChatServer.Session zsofi = onChatIn("Zsofi", 5);
		longPress(row(usersOfRoom5(), "Zsofi"));
		tap("Bar\u00e1tokhoz ad");
		waitForToast("Siker\u00fclt felvenni a bar\u00e1tlist\u00e1ra \u0151t: Zsofi");
		assertEquals(Color.GREEN, row(usersOfRoom5(), "Zsofi").getCurrentTextColor());
		zsofi.close();
		waitForToast("Kil\u00e9pett a chatr\u0151l Zsofi (bar\u00e1t)!");
		zsofi = onChatIn("Zsofi", 5);
		waitForToast("Bel\u00e9pett a chatre Zsofi (bar\u00e1t)!");

		longPress(row(usersOfRoom5(), "Zsofi"));
		tap("Bar\u00e1t t\u00f6rl\u00e9se");
		waitForToast("Lev\u00e9ve a bar\u00e1tlist\u00e1r\u00f3l: Zsofi");
		assertFalse(server().accounts().get("teszt").contacts.contains(1004));
		assertTrue(row(usersOfRoom5(), "Zsofi").getCurrentTextColor() != Color.GREEN);
	}

	@Test
	public void copyAChatLine() throws Exception {
		ChathuStartActivity start = tesztLoggedIn();
		ChatServer.Session dora = onChatIn("Dora", 5);
		dora.command("m rooms/5/chat ezt m\u00e1sold ki, k\u00e9rlek sz\u00e9pen");
		usersOfRoom5();
		TextView line = row(room5().listView, "[Dora] ezt m\u00e1sold ki, k\u00e9rlek sz\u00e9pen");
		String text = line.getText().toString();
		longPress(line);
		tap("M\u00e1sol - '" + text.substring(0, 20) + "...'");
		ClipboardManager clipboard = (ClipboardManager) start.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void theLineOfAUserWhoLeftOffersNoPrivateAndTheOwnNickOnlyTheProfile() throws Exception {
		tesztLoggedIn();
		ChatServer.Session kata = onChatIn("Kata", 5);
		kata.command("m rooms/5/chat viszl\u00e1t mindenkinek");
		kata.close();
		waitFor("Kata gone", new Callable<Boolean>() {
			public Boolean call() {
				return UserSearch.findIdByName("Kata") == -1;
			}
		});
		usersOfRoom5();
		TextView line = row(room5().listView, "[Kata] viszl\u00e1t mindenkinek");
		String text = line.getText().toString();
		longPress(line);
		assertNotNull(menuButton(ChatScreen.menuLayer, "M\u00e1sol - '" + text.substring(0, 20) + "...'"));
		assertNull(menuButton(ChatScreen.menuLayer, "Priv\u00e1t \u00edr\u00e1sa"));
		assertEquals(1, ChatScreen.menuLayer.getChildCount());

		longPress(row(usersOfRoom5(), "Teszt"));
		assertNotNull(menuButton(ChatScreen.menuLayer, "Adatlap megtekint\u00e9se"));
		assertEquals(1, ChatScreen.menuLayer.getChildCount());
	}
}
