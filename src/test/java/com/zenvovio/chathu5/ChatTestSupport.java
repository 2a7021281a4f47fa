/*
 * Test helpers that start the chat server once per JVM, drive the app's screens through
 * Robolectric and poll for results. waitFor and runFor move the main looper 25 ms at a time and
 * sleep the same 25 ms in real time. This lets both the app's posted work and its own threads and
 * sockets make progress. The login helpers go from typing the credentials to a started chat
 * screen, and logInKeeping also waits for the app's static login flags. The other helpers find
 * views by text or caption, tap through touch events, read toasts and dialogs from Robolectric
 * shadows, and switch the active network.
 */
package com.zenvovio.chathu5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.zenvovio.chathu5.chat.ChatRoomManager;
import com.zenvovio.chathu5.chat.ChatScreen;
import com.zenvovio.chathu5.items.ChatMessage;
import com.zenvovio.chathu5.items.customviews.ChatListView;
import com.zenvovio.chathu5.mybuttons.MyButtonOptionsRed;

import chathu.server.ChatServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app's screens against the chat.hu stand-in, started in this JVM on port 80 (chat.hu is
 * 127.0.0.1 through stubs/hosts) and a free socket port that the app reads from chathu.socket.port.
 * Every test class runs in a JVM of its own (surefire reuseForks=false): the app keeps its state in
 * statics. Touches and looks at the screens the way a user does.
 */
public class ChatTestSupport {

	/**
	 * Shared by every test in the JVM; started on first use and never stopped.
	 */
	private static ChatServer server;

	public static ChatServer server() throws Exception {
		if (server == null) {
			// Port 80 serves HTTP; with 0 for the socket port the server chooses, and the port it
			// reports is then published to the app as a system property.
			server = ChatServer.start(80, 0);
			System.setProperty("chathu.socket.port", String.valueOf(server.socketPort()));
		}
		return server;
	}

	/** Keeps the main looper going, its clock in step with the real one, until the condition holds. */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// The limit is 20 s of real time. Each round idles the looper 25 ms, checks, then sleeps
		// 25 ms, so the condition is checked at most about 400 times.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			idle(25);
			if (condition.call()) return;
			Thread.sleep(25);
		}
		// fail throws an AssertionError naming what was awaited.
		fail("timed out waiting for " + what);
	}

	/** Lets the main looper and the worker threads run for a while. */
	public static void runFor(long millis) throws Exception {
		// Always runs the full span, whatever happens; each 25 ms sleep is matched by 25 ms of
		// looper time, so delayed messages fall due at about the same pace.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			idle(25);
			Thread.sleep(25);
		}
	}

	/** Lets the main looper run the given time on its clock. */
	public static void idle(long millis) {
		// idleFor moves the looper's clock forward and runs every message that falls due by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	public static ChathuLoginActivity openLogin() {
		// setup takes the login activity through create, start, post-create, resume and visible.
		return Robolectric.buildActivity(ChathuLoginActivity.class).setup().get();
	}

	/** The chat screen as the login button opens it, with no login behind it (no server is asked). */
	public static ActivityController<ChathuStartActivity> openChatScreen() {
		return pressLogin(openLogin(), "Teszt", "titok");
	}

	/** Types the nick and password into the login screen, presses the login button and starts the chat screen it opens. */
	public static ActivityController<ChathuStartActivity> pressLogin(ChathuLoginActivity login, String nick, String password) {
		((EditText) login.findViewById(R.id.EditTextUser)).setText(nick);
		((EditText) login.findViewById(R.id.EditTextPass)).setText(password);
		login.findViewById(R.id.ButtonLogin).performClick();
		// The looper runs 400 ms before the next started intent is read; if nothing was started by
		// then, started cannot read the intent.
		idle(400);
		return started(shadowOf(login).getNextStartedActivity(), ChathuStartActivity.class);
	}

	/** Types the nick and password into the login screen and presses the login button. */
	public static ChathuStartActivity logIn(ChathuLoginActivity login, String nick, String password) throws Exception {
		// Makes sure the server is up before the app tries to connect.
		server();
		return pressLogin(login, nick, password).get();
	}

	/**
	 * Logs in through the login screen, waits until the login has ended ("sub users") and keeps the
	 * chat screen's controller (to pause, resume or rotate it).
	 */
	public static ActivityController<ChathuStartActivity> logInKeeping(ChathuLoginActivity login, String nick, String password) throws Exception {
		server();
		ActivityController<ChathuStartActivity> chat = pressLogin(login, nick, password);
		waitFor("login", new Callable<Boolean>() {
			public Boolean call() {
				// All three app flags must be set; they are statics, so they stay set for the rest
				// of the JVM.
				return ChatRoomManager.loggedIn && ChatScreen.roomsAutoJoined && ChatRoomManager.roomListLoaded;
			}
		});
		return chat;
	}

	/** Logs in through the login screen and waits until the login has ended ("sub users"). */
	public static ChathuStartActivity logIn(String nick, String password) throws Exception {
		return logInKeeping(openLogin(), nick, password).get();
	}

	/** Checks that the intent opens the screen and starts the screen with it, as the system does. */
	public static <T extends Activity> ActivityController<T> started(Intent next, Class<T> screen) {
		// The intent must name its component, and that component must be the expected screen.
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup();
	}

	/** Taps a left-menu entry of the chat screen and returns the activity it started. */
	public static <T extends Activity> T openFromLeftMenu(Activity start, int entry, Class<T> screen) {
		tap(start.findViewById(entry));
		// 600 ms of looper time runs before the next started intent is read.
		idle(600);
		return started(shadowOf(start).getNextStartedActivity(), screen).get();
	}

	/** A finger down and up on the view (the side menu's ripple buttons act on the touch, not on performClick). */
	public static void tap(View view) {
		// The tap lands at 1,1, just inside the view's top-left corner.
		tap(view, 1, 1);
	}

	/** A finger's tap at x, y in the view. */
	public static void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
		// The up comes 50 ms after the down, at the same point.
		MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
		view.dispatchTouchEvent(down);
		view.dispatchTouchEvent(up);
		// Both events are recycled once dispatched.
		down.recycle();
		up.recycle();
	}

	/** A finger's tap through the activity's window at the view's place on screen, once the screen is drawn (a view of no size is missed). */
	public static void press(Activity activity, View view) {
		// Runs the looper first so layout has given the view its place and size.
		idle(400);
		int[] place = new int[2];
		view.getLocationInWindow(place);
		// Aims at the view's centre in window coordinates; a 200x80 view at 10,500 is tapped at
		// 110,540.
		tap(activity.getWindow().getDecorView(), place[0] + view.getWidth() / 2f, place[1] + view.getHeight() / 2f);
	}

	/** The menu button with this caption (blanks around it aside) on the layer, or null. */
	public static MyButtonOptionsRed menuButton(ViewGroup layer, String caption) {
		for (int i = 0; i < layer.getChildCount(); i++) {
			View child = layer.getChildAt(i);
			// Captions are compared after trimming, so blanks around them don't matter; only
			// direct children of the layer are checked.
			if (child instanceof MyButtonOptionsRed && ((MyButtonOptionsRed) child).getCaptionText().trim().equals(caption)) return (MyButtonOptionsRed) child;
		}
		return null;
	}

	/** Clicks the menu button with this caption once the layer shows it. */
	public static void clickMenu(final ViewGroup layer, final String caption) throws Exception {
		waitFor("the menu button " + caption, new Callable<Boolean>() {
			public Boolean call() {
				// The layer, the button and the button itself must all be VISIBLE.
				return layer.getVisibility() == View.VISIBLE && menuButton(layer, caption) != null && menuButton(layer, caption).getVisibility() == View.VISIBLE;
			}
		});
		menuButton(layer, caption).performClick();
	}

	/** The text view under root whose text is this, or null. */
	public static TextView find(View root, String text) {
		// Searches depth-first with children in order; the first exact match wins, with no
		// trimming.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView found = find(((ViewGroup) root).getChildAt(i), text);
				if (found != null) return found;
			}
		return null;
	}

	/** Whether a line of the list ends with the text (lines start with the time). */
	public static boolean shows(ChatListView list, String text) {
		// A list not yet made counts as not showing; matching is by suffix because each line
		// starts with its time.
		if (list == null) return false;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItemText(i).endsWith(text)) return true;
		return false;
	}

	/** The names in a list of users (none without a list), in the order shown. */
	public static List<String> labels(ListAdapter adapter) {
		List<String> names = new ArrayList<String>();
		// A null adapter gives an empty list; every item must be a ChatMessage for the cast to
		// hold.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			names.add(((ChatMessage) adapter.getItem(i)).getLabel());
		return names;
	}

	/** Waits for a toast (the app's own layout toasts) with the text. */
	public static void waitForToast(final String text) throws Exception {
		waitFor("the toast " + text, new Callable<Boolean>() {
			public Boolean call() {
				// Matches custom toasts by the text of their toasttext view.
				return ShadowToast.showedCustomToast(text, R.id.toasttext);
			}
		});
	}

	/** Waits for a showing alert with the title and returns it. */
	public static AlertDialog alert(final String title) throws Exception {
		waitFor(title, new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
				// Only the latest alert is checked, so an older alert with this title does not
				// count.
				return alert != null && alert.isShowing() && title.equals(shadowOf(alert).getTitle().toString());
			}
		});
		// Read again after the wait, when the latest alert is the matching one.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Whether a progress dialog shows. */
	public static boolean progressShown() {
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof ProgressDialog && dialog.isShowing()) return true;
		return false;
	}

	/** Sets the active network (null: none), broadcasts the change to the app's receiver and gives the one before. */
	public static NetworkInfo network(NetworkInfo active) {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo before = connectivity.getActiveNetworkInfo();
		// The shadow's active network is swapped first; the connectivity broadcast then tells the
		// app's receivers to look again.
		shadowOf(connectivity).setActiveNetworkInfo(active);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Returning the previous network lets a caller put it back later, as AutoReconnectTest
		// does.
		return before;
	}
}
