/*
 * Tests the share reminder while the com.facebook.katana package is installed. The first login
 * must record a cancelled share's time and outcome 0. After that, showShareReminder is called
 * directly with the stored times moved back. Sharer.nextResult is the probe: it stays set when no
 * share was asked and is consumed to null when one was.
 */
package com.zenvovio.chathu5;

import static com.zenvovio.chathu5.ChatTestSupport.idle;
import static com.zenvovio.chathu5.ChatTestSupport.logInKeeping;
import static com.zenvovio.chathu5.ChatTestSupport.openLogin;
import static com.zenvovio.chathu5.ChatTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.facebook.share.Sharer;
import com.zenvovio.chathu5.util.Prefs;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FacebookReminderTest {

	/**
	 * One hour in milliseconds, used to move the stored times back.
	 */
	private static final long HOUR = 60 * 60 * 1000;

	@Test
	public void withTheFacebookAppTheReminderRecordsTheOutcomeAndWaitsItsInterval() throws Exception {
		PackageInfo facebook = new PackageInfo();
		facebook.packageName = "com.facebook.katana";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(facebook);
		ChathuLoginActivity login = openLogin();
		// Taken before login so the recorded time can be bounded from below.
		long start = System.currentTimeMillis();
		logInKeeping(login, "Teszt", "titok");
		// the stand-in's share ends as cancelled: asked again after 2 hours
		waitFor("the cancelled share", new Callable<Boolean>() {
			public Boolean call() {
				return Prefs.getLong2("lasttimeNotSharedOnFB", 0) > 0;
			}
		});
		assertTrue(Prefs.getLong2("lasttimeNotSharedOnFB", 0) >= start);
		assertEquals(0, Prefs.getInt2("bSharedOnFBLast", -1));

		// the next logins (auth_ok) ask again only once the interval has passed
		Sharer.nextResult = new Sharer.Result("1");
		// The cancel was just recorded and is under two hours old, so no share is asked and the
		// result stays set.
		ChathuStartActivity.showShareReminder();
		idle(100);
		assertNotNull(Sharer.nextResult);
		// 2 hours and 1 second back passes the interval, so the share is asked, the result
		// consumed and outcome 1 recorded.
		Prefs.putLong("lasttimeNotSharedOnFB", System.currentTimeMillis() - 2 * HOUR - 1000);
		ChathuStartActivity.showShareReminder();
		idle(100);
		assertNull(Sharer.nextResult);
		assertEquals(1, Prefs.getInt2("bSharedOnFBLast", -1));
		// after a share: a day
		Sharer.nextResult = new Sharer.Result("2");
		// A share 23 hours back is under a day, so nothing is asked.
		Prefs.putLong("lasttimeSharedOnFB", System.currentTimeMillis() - 23 * HOUR);
		ChathuStartActivity.showShareReminder();
		idle(100);
		assertNotNull(Sharer.nextResult);

		// With the package removed, nothing is asked even 25 hours after a share.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.facebook.katana");
		Prefs.putLong("lasttimeSharedOnFB", System.currentTimeMillis() - 25 * HOUR);
		ChathuStartActivity.showShareReminder();
		idle(100);
		assertNotNull(Sharer.nextResult);
	}
}
