/*
 * Tests the disclaimer raised by the login screen. When it is accepted and a login follows, a
 * fresh login screen raises no alert and is prefilled with the nick and password. When it is
 * declined, the activity finishes and the stored acceptance value is not set.
 */
package com.zenvovio.chathu5;

import static com.zenvovio.chathu5.ChatTestSupport.idle;
import static com.zenvovio.chathu5.ChatTestSupport.openLogin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.zenvovio.chathu5.util.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DisclaimerTest {

	@Test
	public void acceptedOnceItIsNotShownAgainAndTheNickAndPasswordAreFilledIn() {
		ChathuLoginActivity login = openLogin();
		AlertDialog disclaimer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(disclaimer.isShowing());
		disclaimer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the button's handling run before the fields are filled.
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) login.findViewById(R.id.EditTextUser)).setText("Teszt");
		((EditText) login.findViewById(R.id.EditTextPass)).setText("titok");
		login.findViewById(R.id.ButtonLogin).performClick();
		idle(400);

		// The reset clears the recorded alert, so a null below proves that the second screen
		// raised none.
		ShadowAlertDialog.reset();
		ChathuLoginActivity again = openLogin();
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Teszt", ((EditText) again.findViewById(R.id.EditTextUser)).getText().toString());
		assertEquals("titok", ((EditText) again.findViewById(R.id.EditTextPass)).getText().toString());
	}

	@Test
	public void declinedItClosesTheApp() {
		ChathuLoginActivity login = openLogin();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(login.isFinishing());
		// Passes whether the key was never written or holds any value other than the accepted one.
		assertFalse(Prefs.getString2("figyelem", "").equals("elfogadva"));
	}
}
