package com.zenvovio.chathu5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.zenvovio.chathu5.chat.ChatRoomManager;
import com.zenvovio.chathu5.chat.ChatScreen;
import com.zenvovio.chathu5.items.customviews.ChatListView;

import chathu.server.ChatServer;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

/**
 * Runs the app's screens against the chat.hu stand-in, started in this JVM on port 80 (chat.hu is
 * 127.0.0.1 through stubs/hosts) and a free socket port that the app reads from chathu.socket.port.
 * Every test class runs in a JVM of its own (surefire reuseForks=false): the app keeps its state in
 * statics.
 */
public class ChatTestSupport {

	private static ChatServer server;

	public static ChatServer server() throws Exception {
		if (server == null) {
			server = ChatServer.start(80, 0);
			System.setProperty("chathu.socket.port", String.valueOf(server.socketPort()));
		}
		return server;
	}

	/** Keeps the main looper going, its clock in step with the real one, until the condition holds. */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
			if (condition.call()) return;
			Thread.sleep(25);
		}
		fail("timed out waiting for " + what);
	}

	/** Lets the main looper and the worker threads run for a while. */
	public static void runFor(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
			Thread.sleep(25);
		}
	}

	public static ChathuLoginActivity openLogin() {
		return Robolectric.buildActivity(ChathuLoginActivity.class).setup().get();
	}

	/** Types the nick and password into the login screen and presses the login button. */
	public static ChathuStartActivity logIn(ChathuLoginActivity login, String nick, String password) throws Exception {
		server();
		((EditText) login.findViewById(R.id.EditTextUser)).setText(nick);
		((EditText) login.findViewById(R.id.EditTextPass)).setText(password);
		login.findViewById(R.id.ButtonLogin).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(ChathuStartActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(ChathuStartActivity.class, next).setup().get();
	}

	/** Logs in through the login screen and waits until the login has ended ("sub users"). */
	public static ChathuStartActivity logIn(String nick, String password) throws Exception {
		ChathuStartActivity start = logIn(openLogin(), nick, password);
		waitFor("login", new Callable<Boolean>() {
			public Boolean call() {
				return ChatRoomManager.loggedIn && ChatScreen.loginRequested && ChatRoomManager.roomListLoaded;
			}
		});
		return start;
	}

	/** Whether a line of the list ends with the text (lines start with the time). */
	public static boolean shows(ChatListView list, String text) {
		if (list == null) return false;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItemText(i).endsWith(text)) return true;
		return false;
	}
}
