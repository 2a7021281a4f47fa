/*
 * Robolectric test of the chat screen's Naplózás button. After another user's line reaches room 5,
 * saving with storage removed must give the red toast. Saving with storage mounted must give the
 * green toast naming the file. That file must lie in chathu/logs, be ISO-8859-2 encoded HTML and
 * hold the line in red, with the time, the nick in bold and the '<' escaped.
 */
package com.zenvovio.chathu5;

import static com.zenvovio.chathu5.ChatTestSupport.logIn;
import static com.zenvovio.chathu5.ChatTestSupport.server;
import static com.zenvovio.chathu5.ChatTestSupport.shows;
import static com.zenvovio.chathu5.ChatTestSupport.waitFor;
import static com.zenvovio.chathu5.PeopleTestSupport.tabOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvovio.chathu5.chat.ChatScreen;

import chathu.server.ChatServer;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatLogTest {

	/** Taps Naplózás and answers the confirm dialog with "igen". */
	private static void saveLog() {
		((ChathuStartActivity) ChatScreen.context).findViewById(R.id.ButtonNaplozas).performClick();
		// The confirm is a material-design dialog, so it is taken from the latest dialog rather
		// than read as an AlertDialog.
		com.gc.materialdesign.widgets.Dialog confirm = (com.gc.materialdesign.widgets.Dialog) ShadowDialog.getLatestDialog();
		assertTrue(confirm.isShowing());
		assertEquals("igen", confirm.getButtonAccept().getText().toString());
		confirm.getButtonAccept().performClick();
	}

	private static String toastText() {
		Toast toast = ShadowToast.getLatestToast();
		// Reads the text of the app's custom toast layout; null when no toast has been shown yet.
		return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toasttext)).getText().toString();
	}

	@Test
	public void naplozasSavesTheCurrentChatWithItsColoursUnderExternalStorage() throws Exception {
		ChatServer.Session anna = server().connect("Anna");
		// The other session only follows room 5's user list; the chat line is sent by its command
		// below.
		anna.command("sub rooms/5/users");
		logIn("Teszt", "titok");
		tabOf("/5/").performClick();
		anna.command("m rooms/5/chat <3 mindenkinek");
		waitFor("Anna's line", new Callable<Boolean>() {
			public Boolean call() {
				return shows(ChathuService.connection.findChatRoom("/5/"), "[Anna] <3 mindenkinek");
			}
		});

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		saveLog();
		waitFor("the red toast", new Callable<Boolean>() {
			public Boolean call() {
				return "Az SD k\u00e1rtya nem el\u00e9rhet\u0151, USB-n van?".equals(toastText());
			}
		});
		// The toast view's background must be exactly this opaque red.
		assertEquals(0xFFC62828, ((ColorDrawable) ShadowToast.getLatestToast().getView().getBackground()).getColor());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		saveLog();
		waitFor("the green toast", new Callable<Boolean>() {
			public Boolean call() {
				return toastText() != null && toastText().startsWith("A napl\u00f3z\u00e1s elk\u00e9sz\u00fclt, mentve: ");
			}
		});
		// The file path is whatever follows the fixed prefix of the toast text.
		File log = new File(toastText().substring("A napl\u00f3z\u00e1s elk\u00e9sz\u00fclt, mentve: ".length()));
		assertEquals(new File(Environment.getExternalStorageDirectory(), "chathu/logs"), log.getParentFile());
		String html = new String(Files.readAllBytes(log.toPath()), Charset.forName("ISO-8859-2"));
		// (?s) lets .* cross newlines, so the line may sit anywhere in the page; the time is two
		// digits, a colon and two digits.
		assertTrue(html, html.matches("(?s).*<font color='#FF0000'>\\d\\d:\\d\\d <b>\\[Anna\\]</b> &lt;3 mindenkinek<br>.*"));
	}
}
