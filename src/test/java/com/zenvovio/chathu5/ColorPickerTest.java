/*
 * Drives the colour picker dialog under Robolectric. The first test picks a nick colour and a
 * theme colour on the options screen. It checks that they reach the preferences only after OK, and
 * that they then tint the upper-left panel, colour the user's own line in a room and land on the
 * server account. The second test draws the dialog into a native bitmap and checks that a touch
 * copies the pixel under it into the swatch. Both rely on the same geometry: the palette lies in
 * equal bands of size / count rows each, and the swatch sits at the centre.
 */
package com.zenvovio.chathu5;

import static com.zenvovio.chathu5.ChatTestSupport.idle;
import static com.zenvovio.chathu5.ChatTestSupport.logInKeeping;
import static com.zenvovio.chathu5.ChatTestSupport.openFromLeftMenu;
import static com.zenvovio.chathu5.ChatTestSupport.openLogin;
import static com.zenvovio.chathu5.ChatTestSupport.tap;
import static com.zenvovio.chathu5.ChatTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zenvovio.chathu5.chat.ChatConfig;
import com.zenvovio.chathu5.chat.ChatScreen;
import com.zenvovio.chathu5.items.ChatMessage;
import com.zenvovio.chathu5.items.customviews.ChatListView;
import com.zenvovio.chathu5.items.dialogs.ColorPickerDialog;
import com.zenvovio.chathu5.util.Prefs;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerTest {

	/**
	 * The picker view is the first child of the dialog's content frame; both pick and the second
	 * test touch and draw this view.
	 */
	private static View wheel(ColorPickerDialog dialog) {
		return ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Once the dialog is on the screen, touches the stripe of the colour (away from the swatch), then presses and releases the swatch. */
	private static void pick(ColorPickerDialog dialog, int index, int count) {
		View wheel = wheel(dialog);
		// The view is drawn once, into an ARGB bitmap of size + 50 by size, before any touch
		// arrives.
		wheel.draw(new Canvas(Bitmap.createBitmap(dialog.size + 50, dialog.size, Bitmap.Config.ARGB_8888)));
		// Integer division sets the band height. With size 400 and 40 colours each band is 10
		// rows, so index 20 is touched at x 50, y 205, the middle row of its band and well left of
		// the centre swatch.
		int stripe = dialog.size / count;
		tap(wheel, dialog.size / 8, index * stripe + stripe / 2);
		// The centre tap presses and releases the swatch, which confirms the choice; the caller
		// then checks that the dialog has closed.
		tap(wheel, dialog.size / 2, dialog.size / 2);
	}

	private static int swatch(View colorView) {
		// Reads the first gradient colour of the view's background, which the test treats as the
		// colour shown.
		return ((GradientDrawable) colorView.getBackground()).getColors()[0];
	}

	@Test
	public void pickedNickAndThemeColoursAreSavedByOkAndShow() throws Exception {
		ChathuStartActivity start = logInKeeping(openLogin(), "Teszt", "titok").get();
		// Palette entries are hex strings without a hash, so one is prepended before parsing.
		// Indexes 20 and 13 must match those passed to pick below.
		final int nick = Color.parseColor("#" + ChatConfig.palette[20]);
		int theme = Color.parseColor("#" + ChatConfig.darkPalette[13]);

		ChathuOptionsAvtivity options = openFromLeftMenu(start, R.id.buttonSideMenuOptions, ChathuOptionsAvtivity.class);
		View colorView = options.findViewById(R.id.imageViewColor);
		colorView.performClick();
		pick(options.colorDialog, 20, ChatConfig.palette.length);
		idle(100);
		assertFalse(options.colorDialog.isShowing());
		assertEquals(nick, swatch(colorView));
		View themeView = options.findViewById(R.id.imageViewThemeColor);
		themeView.performClick();
		pick(options.themeDialog, 13, ChatConfig.darkPalette.length);
		idle(100);
		assertEquals(theme, swatch(themeView));
		// Before OK nothing is stored yet, so the colour key still reads as its default of 0.
		assertEquals(0, Prefs.getInt2("color", 0));
		options.findViewById(R.id.ButtonOk).performClick();
		idle(100);

		assertEquals(nick, Prefs.getInt2("color", 0));
		assertEquals(theme, Prefs.getInt2("ThemeColor", 0));
		// After OK the theme colour is also the plain colour background of the static upper-left
		// panel.
		assertEquals(theme, ((ColorDrawable) ChatScreen.upperLeftPanel.getBackground()).getColor());

		// Opens room /5/ so that the typed line is sent there.
		ChatScreen.findRoomButton("/5/").performClick();
		((EditText) start.findViewById(R.id.EditTextSend)).setText("milyen szinu vagyok");
		start.findViewById(R.id.ButtonSendText).performClick();
		final ChatListView room = ChathuService.connection.findChatRoom("/5/");
		// The condition returns false while the echoed own line is missing. Once the line is
		// found, it returns whether the line has the nick colour, so a line in the wrong colour
		// never satisfies the wait.
		waitFor("the own line", new Callable<Boolean>() {
			public Boolean call() {
				for (ChatMessage line : room.getMessages())
					if (line.getText().endsWith("[Teszt] milyen szinu vagyok")) return line.getTextColor() == nick;
				return false;
			}
		});
		// The server's account record, keyed by the lower-case nick, must hold the same palette
		// hex, compared without regard to case.
		assertTrue(ChatTestSupport.server().accounts().get("teszt").colour.equalsIgnoreCase(ChatConfig.palette[20]));
	}

	/** The stripes are drawn where a touch picks them: the swatch takes the colour under the finger. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aTouchPicksTheColourDrawnUnderIt() throws Exception {
		ChathuLoginActivity login = openLogin();
		// The listener does nothing, because only the drawn pixels are checked.
		ColorPickerDialog dialog = new ColorPickerDialog(login, new ColorPickerDialog.OnColorSelectedListener() {
			public void onColorSelected(int color) {
			}
		}, Color.BLACK, ChatConfig.palette, 6, Color.BLACK, "V\u00e1lassz");
		dialog.show();
		View wheel = wheel(dialog);
		Bitmap drawn = Bitmap.createBitmap(dialog.size + 50, dialog.size, Bitmap.Config.ARGB_8888);
		wheel.draw(new Canvas(drawn));
		int stripe = dialog.size / ChatConfig.palette.length;
		int x = dialog.size / 8;
		// the last row of the stripe above the middle one
		int y = dialog.size / 2 / stripe * stripe - 1;
		int underFinger = drawn.getPixel(x, y);
		// The touch lands half a pixel below the sampled row, still inside the same band, so the
		// picker must choose exactly the colour read at y.
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y + 0.5f, 0));
		wheel.draw(new Canvas(drawn));
		// After a redraw the swatch is sampled at the centre x, size / 8 below the centre. Hex
		// strings make a failed comparison readable.
		assertEquals(Integer.toHexString(underFinger), Integer.toHexString(drawn.getPixel(dialog.size / 2, dialog.size / 2 + dialog.size / 8)));
	}
}
