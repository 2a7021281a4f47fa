/*
 * Tests when the rating prompt appears at app start, driven by the rateOnPlayFirstTime preference
 * that fiveHoursPass shifts back. startApp resets the recorded dialogs, opens the login screen and
 * returns the shown AlertDialog with the prompt's title. Each call therefore sees only the dialogs
 * from that start.
 */
package com.zenvovio.chathu5;

import static com.zenvovio.chathu5.ChatTestSupport.idle;
import static com.zenvovio.chathu5.ChatTestSupport.openLogin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.zenvovio.chathu5.util.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RatePromptTest {

	/** Opens the login screen (the start of the app) and returns the rating prompt it shows, or null. */
	private static AlertDialog startApp() {
		ShadowDialog.reset();
		openLogin();
		idle(100);
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof AlertDialog && dialog.isShowing() && "K\u00e9rlek \u00e9rt\u00e9keld az appot!".equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle())))
				return (AlertDialog) dialog;
		return null;
	}

	/** As if the 5 hours since the first start, or since the last "later", had passed. */
	private static void fiveHoursPass() {
		// Moves the stored time back by 5×60×60×1000 ms plus one second, 18,001,000 ms in all, so
		// five hours have just passed; an unset value is read as 0.
		Prefs.putLong("rateOnPlayFirstTime", Prefs.getLong2("rateOnPlayFirstTime", 0) - 5 * 60 * 60 * 1000 - 1000);
	}

	@Test
	public void thePromptComesFiveHoursAfterTheFirstStartAndAfterEachLaterAtMostThreeTimes() {
		assertNull(startApp());
		// Three times, the prompt comes after five hours and later is pressed, and the next start
		// then shows none; a fourth five hours bring no prompt at all.
		for (int shown = 0; shown < 3; shown++) {
			fiveHoursPass();
			startApp().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			idle(100);
			assertNull(startApp());
		}
		fiveHoursPass();
		assertNull(startApp());
	}

	@Test
	public void sureOpensTheStoreAndThePromptDoesNotComeAgain() {
		ChathuLoginActivity login = openLogin();
		fiveHoursPass();
		startApp().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		Intent store = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.zenvovio.chathu5", store.getDataString());
		fiveHoursPass();
		assertNull(startApp());
	}

	@Test
	public void sureWithNoStoreAppOnTheDeviceAlsoEndsThePrompt() {
		openLogin();
		// checkActivities(true) makes starting an activity that has no handler fail, as on a
		// device without a store app; the prompt must still end.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		fiveHoursPass();
		startApp().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		fiveHoursPass();
		assertNull(startApp());
	}
}
