package com.zenvovio.chathu5;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvovio.chathu5.chat.ChatRoomManager;
import com.zenvovio.chathu5.chat.ChatScreen;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Touches and looks at the app's screens the way a user does (tests of issue 12). */
public class ScreenSupport {

	/** Lets the main looper run the given time on its clock. */
	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Logs in through the login screen as ChatTestSupport.logIn does, waits for the end of login and
	 * keeps the chat screen's controller (to pause, resume or rotate it).
	 */
	public static ActivityController<ChathuStartActivity> logInKeeping(ChathuLoginActivity login, String nick, String password) throws Exception {
		ChatTestSupport.server();
		ActivityController<ChathuStartActivity> controller = pressLogin(login, nick, password);
		ChatTestSupport.waitFor("login", new Callable<Boolean>() {
			public Boolean call() {
				return ChatRoomManager.loggedIn && ChatScreen.loginRequested && ChatRoomManager.roomListLoaded;
			}
		});
		return controller;
	}

	/** The chat screen as the login button opens it, with no login behind it (no server is asked). */
	public static ActivityController<ChathuStartActivity> openChatScreen() {
		return pressLogin(ChatTestSupport.openLogin(), "Teszt", "titok");
	}

	private static ActivityController<ChathuStartActivity> pressLogin(ChathuLoginActivity login, String nick, String password) {
		((EditText) login.findViewById(R.id.EditTextUser)).setText(nick);
		((EditText) login.findViewById(R.id.EditTextPass)).setText(password);
		login.findViewById(R.id.ButtonLogin).performClick();
		idle(400);
		return Robolectric.buildActivity(ChathuStartActivity.class, shadowOf(login).getNextStartedActivity()).setup();
	}

	/** A finger down and up on the view (the side menu's ripple buttons act on the touch, not on performClick). */
	public static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
		MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0);
		view.dispatchTouchEvent(down);
		view.dispatchTouchEvent(up);
		down.recycle();
		up.recycle();
	}

	/** Taps a left-menu entry of the chat screen and returns the activity it started. */
	public static <T extends Activity> T openFromLeftMenu(Activity start, int entry, Class<T> screen) {
		tap(start.findViewById(entry));
		idle(600);
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	/** Whether a TextView under the view shows exactly the text. */
	public static boolean showsText(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (showsText(((ViewGroup) view).getChildAt(i), text)) return true;
		return false;
	}
}
