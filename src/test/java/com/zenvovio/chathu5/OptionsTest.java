/*
 * Tests of the options screen. The first test seeds every setting through Prefs, logs in, and
 * opens the options from the left menu. It checks that the fields and toggles show the seeded
 * values, that leaving with back changes nothing stored, and that OK stores the changed values,
 * sends the disturb mode and a status line to the server, and turns on keep-screen-on once the
 * chat screen resumes. The second test reads Prefs with the login screen's context cleared, going
 * through ChatScreen.context instead.
 */
package com.zenvovio.chathu5;

import static com.zenvovio.chathu5.ChatTestSupport.find;
import static com.zenvovio.chathu5.ChatTestSupport.logInKeeping;
import static com.zenvovio.chathu5.ChatTestSupport.openFromLeftMenu;
import static com.zenvovio.chathu5.ChatTestSupport.openLogin;
import static com.zenvovio.chathu5.ChatTestSupport.runFor;
import static com.zenvovio.chathu5.ChatTestSupport.server;
import static com.zenvovio.chathu5.ChatTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.zenvovio.chathu5.chat.ChatScreen;
import com.zenvovio.chathu5.util.Prefs;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

	/**
	 * Copies all entries of the "chathusavedprefs" file into a new HashMap, so a snapshot taken
	 * before a change can be compared with equals to one taken after.
	 */
	private static Map<String, ?> savedPrefs() {
		return new HashMap<String, Object>(RuntimeEnvironment.getApplication().getSharedPreferences("chathusavedprefs", Context.MODE_PRIVATE).getAll());
	}

	private static boolean keepsScreenOn(Activity activity) {
		// Tests the FLAG_KEEP_SCREEN_ON bit in the window attributes' flags.
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	/** Types the texts, selects the positions of the show-in-list, sort, always-on and disturb spinners, sets the toggles. */
	private static void change(ChathuOptionsAvtivity options, String firstText, String rooms, int[] positions, boolean on) {
		((EditText) options.findViewById(R.id.EditTextFirst)).setText(firstText);
		((EditText) options.findViewById(R.id.EditTextRooms)).setText(rooms);
		// positions is read in this spinner order and needs at least four entries. For example, {
		// 4, 0, 0, 3 } selects show-in-list 4, sort 0, always-on 0 and disturb 3.
		int[] spinners = { R.id.SpinnerShowInList, R.id.SpinnerSort, R.id.SpinnerAlwaysOn, R.id.SpinnerDisturb };
		for (int i = 0; i < spinners.length; i++)
			((Spinner) options.findViewById(spinners[i])).setSelection(positions[i]);
		for (int id : new int[] { R.id.TogglePass, R.id.ToggleTime, R.id.ToggleReconnect, R.id.ToggleInOut })
			((ToggleButton) options.findViewById(id)).setChecked(on);
	}

	@Test
	public void settingsLoadFromPrefsAndOnlyOkSavesThem() throws Exception {
		ChathuLoginActivity login = openLogin();
		Prefs.putString("firstText", "hali");
		Prefs.putString("rooms", "debre, vend");
		Prefs.putInt("showinlist", 2);
		Prefs.putInt("sort", 1);
		Prefs.putInt("alwayson", 1);
		Prefs.putInt("disturb", 2);
		// The toggles are stored as ints, 0 for off and 1 for on, as the toggle checks below and
		// the later check for 1 show.
		Prefs.putInt("save_pass", 0);
		Prefs.putInt("time", 0);
		Prefs.putInt("reconnect", 1);
		Prefs.putInt("inout", 0);
		ActivityController<ChathuStartActivity> controller = logInKeeping(login, "Teszt", "titok");
		ChathuStartActivity start = controller.get();
		// With always-on seeded at 1 the chat screen does not keep the screen on. After OK stores
		// 0, the flag is expected to be set on resume.
		assertFalse(keepsScreenOn(start));

		ChathuOptionsAvtivity options = openFromLeftMenu(start, R.id.buttonSideMenuOptions, ChathuOptionsAvtivity.class);
		assertEquals("hali", ((EditText) options.findViewById(R.id.EditTextFirst)).getText().toString());
		assertEquals("debre, vend", ((EditText) options.findViewById(R.id.EditTextRooms)).getText().toString());
		assertEquals(2, ((Spinner) options.findViewById(R.id.SpinnerShowInList)).getSelectedItemPosition());
		assertEquals(1, ((Spinner) options.findViewById(R.id.SpinnerSort)).getSelectedItemPosition());
		assertEquals(1, ((Spinner) options.findViewById(R.id.SpinnerAlwaysOn)).getSelectedItemPosition());
		assertEquals(2, ((Spinner) options.findViewById(R.id.SpinnerDisturb)).getSelectedItemPosition());
		assertFalse(((ToggleButton) options.findViewById(R.id.TogglePass)).isChecked());
		assertFalse(((ToggleButton) options.findViewById(R.id.ToggleTime)).isChecked());
		assertTrue(((ToggleButton) options.findViewById(R.id.ToggleReconnect)).isChecked());
		assertFalse(((ToggleButton) options.findViewById(R.id.ToggleInOut)).isChecked());

		Map<String, ?> before = savedPrefs();
		change(options, "szevasz", "budap", new int[] { 4, 0, 0, 3 }, true);
		// Back must close the screen and leave the stored settings exactly as they were.
		options.onBackPressed();
		assertTrue(options.isFinishing());
		assertEquals(before, savedPrefs());

		// the options screen covers the chat screen, which resumes when it closes
		controller.pause();
		// Because the chat screen was paused, the final resume is where the new always-on setting
		// has to show.
		options = openFromLeftMenu(start, R.id.buttonSideMenuOptions, ChathuOptionsAvtivity.class);
		change(options, "szevasz", "budap", new int[] { 4, 0, 0, 3 }, true);
		// sent is the count of server commands before OK, so get(sent) below is the first command
		// sent after saving, which must be the status line.
		int sent = server().commands().size();
		options.findViewById(R.id.ButtonOk).performClick();
		runFor(300);
		assertTrue(options.isFinishing());
		// The confirmation text is searched for in the options window's own view tree.
		assertNotNull(find(options.getWindow().getDecorView(), "Be\u00e1ll\u00edt\u00e1sok elmentve!"));
		assertEquals("szevasz", Prefs.getString2("firstText", "szia"));
		assertEquals("budap", Prefs.getString2("rooms", ""));
		assertEquals(4, Prefs.getInt2("showinlist", -1));
		assertEquals(0, Prefs.getInt2("sort", -1));
		assertEquals(0, Prefs.getInt2("alwayson", -1));
		assertEquals(3, Prefs.getInt2("disturb", -1));
		// Each toggle was switched on, so each key must now hold 1.
		for (String key : new String[] { "save_pass", "time", "reconnect", "inout" })
			assertEquals(key, 1, Prefs.getInt2(key, -1));
		// Disturb position 3 must reach the server as a userinfo command carrying the value 3.
		waitFor("the disturb mode at the server", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return server().commands().contains("Teszt: m userinfo disturb 3");
			}
		});
		String colour = server().commands().get(sent);
		assertTrue(colour, colour.startsWith("Teszt: m userinfo statall fffbf4 A3"));

		controller.resume();
		assertTrue(keepsScreenOn(start));
	}

	/** The chat screen can be started without the login screen (a myhttp:// link, a notification after the process died). */
	@Test
	public void withoutTheLoginScreenSettingsAreReadThroughTheChatScreenWithTheirDefaults() {
		// With the login activity's context cleared, Prefs must use ChatScreen.context. A long
		// written straight into the same file is read back as 5, and the missing keys return the
		// defaults passed in.
		ChathuLoginActivity.context = null;
		ChatScreen.context = RuntimeEnvironment.getApplication();
		ChatScreen.context.getSharedPreferences("chathusavedprefs", Context.MODE_PRIVATE).edit().putLong("lasttimeSharedOnFB", 5).commit();
		assertEquals(5, Prefs.getLong2("lasttimeSharedOnFB", 0));
		assertEquals(1, Prefs.getInt2("inout", 1));
		assertEquals("szia", Prefs.getString2("firstText", "szia"));
	}
}
