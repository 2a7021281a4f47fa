/*
 * Robolectric tests of the chat screen's left menu and log view. Each test opens the chat screen
 * with openChatScreen, works an entry by touch events, tap or performClick, and advances the
 * looper with idle. It then checks the intent started, whether the activity is finishing, or
 * whether the own process was killed. The last test delivers a landscape configuration change and
 * checks that the same activity instance stays and that the log panel's right margin is set for
 * landscape. ChatScreen.slidingMenu and ChatScreen.upperLeftPanel are statics read after the
 * activity is up.
 */
package com.zenvovio.chathu5;

import static com.zenvovio.chathu5.ChatTestSupport.idle;
import static com.zenvovio.chathu5.ChatTestSupport.openChatScreen;
import static com.zenvovio.chathu5.ChatTestSupport.openFromLeftMenu;
import static com.zenvovio.chathu5.ChatTestSupport.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Process;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.zenvovio.chathu5.chat.ChatScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class LeftMenuTest {

	/**
	 * Depth-first search of the view tree that returns the first AdView found, or null when there
	 * is none under view.
	 */
	private static AdView findAd(View view) {
		if (view instanceof AdView) return (AdView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				AdView ad = findAd(((ViewGroup) view).getChildAt(i));
				if (ad != null) return ad;
			}
		return null;
	}

	@Test
	public void informationScreenShowsVersionBuildAndChangesAndOkClosesIt() {
		ChathuStartActivity start = openChatScreen().get();
		AdView banner = findAd(start.getWindow().getDecorView());
		// The first test dereferences the search result here, so the decor view must hold an
		// AdView; the banner is expected to have no children yet.
		assertEquals(0, banner.getChildCount());

		// a drag on the entry that the menu's scroll view takes over (it cancels the touch) keeps the next tap
		View entry = start.findViewById(R.id.buttonSideMenuInfo);
		// Events at 0, 30 and 40 ms move y from 1 to 40, so they form a vertical drag that ends in
		// a cancel. idle(400) lets whatever the cancelled press queued run out before the real
		// menu tap.
		entry.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		entry.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_MOVE, 1, 40, 0));
		entry.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_CANCEL, 1, 40, 0));
		idle(400);
		ChathuInformationsActivity info = openFromLeftMenu(start, R.id.buttonSideMenuInfo, ChathuInformationsActivity.class);
		idle(100);
		String help = ((TextView) info.findViewById(R.id.TextViewHelp)).getText().toString();
		// The help text is passed as the assertion message, so a failure prints it. It must start
		// with the version line and contain the change-list entry.
		assertTrue(help, help.startsWith("Verzi\u00f3: 1.0 (1) (2015.05.25)"));
		assertTrue(help, help.contains("- teljesen uj GUI feluletek, animaciok"));
		// Showing the information screen starts no further activity.
		assertNull(shadowOf(info).getNextStartedActivity());
		info.findViewById(R.id.ButtonOk).performClick();
		assertTrue(info.isFinishing());
	}

	@Test
	public void mailToTheDeveloperOpensAnEmailChooser() {
		ChathuStartActivity start = openChatScreen().get();
		// The menu is opened before the tap so the mail entry can be reached; after the chooser
		// starts, the menu is expected to be closed again.
		ChatScreen.slidingMenu.toggle();
		tap(start.findViewById(R.id.buttonSideMenuMailMe));
		idle(400);
		Intent chooser = shadowOf(start).getNextStartedActivity();
		// The started intent is a chooser that wraps, in EXTRA_INTENT, an ACTION_SEND of type
		// message/rfc822 with exactly one recipient in EXTRA_EMAIL.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertArrayEquals(new String[] { "feedback@mail.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertFalse(ChatScreen.slidingMenu.isMenuShowing());
	}

	@Test
	public void leftMenuExitClosesTheApp() {
		ChathuStartActivity start = openChatScreen().get();
		ChatScreen.slidingMenu.toggle();
		tap(start.findViewById(R.id.buttonSideMenuExit));
		// The checks run only after 2600 ms of looper time, and the log view's exit button test
		// waits 2000 ms. Both the activity's finish and the kill of Process.myPid() must have
		// happened by then.
		idle(2600);
		assertTrue(start.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void logViewExitButtonClosesTheApp() {
		ChathuStartActivity start = openChatScreen().get();
		start.findViewById(R.id.ButtonExitProgram).performClick();
		idle(2000);
		assertTrue(start.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void rotatingReLaysTheChatScreenOutWithoutRestartingIt() {
		ActivityController<ChathuStartActivity> controller = openChatScreen();
		ChathuStartActivity start = controller.get();
		// "+land" adds the landscape qualifier to the current ones. configurationChange then hands
		// the new configuration to the running activity, and assertSame proves it was not
		// recreated.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		idle(400);
		assertSame(start, controller.get());
		assertFalse(start.isFinishing());
		assertEquals(Configuration.ORIENTATION_LANDSCAPE, start.getResources().getConfiguration().orientation);
		// the log view keeps 45 + 67 dp free on the right in landscape (67 dp in portrait)
		int free = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 112, start.getResources().getDisplayMetrics());
		// 45 + 67 = 112 dp is converted with the display density: at density 1.0 that is 112 px,
		// and at 2.0 it is 224 px.
		assertEquals(free, ((LinearLayout.LayoutParams) ChatScreen.upperLeftPanel.getLayoutParams()).rightMargin);
	}
}
