/*
 * Checks the user profile dialog and the picture pager opened from it, against pictures and
 * sessions set up on ChatServer. A profile is opened either by a long press in a room's user list
 * or by a private's user info button. profileOf waits until the static ChatScreen.userInfoDialog
 * shows that nick. openPictures starts ChathuUserPicturesActivity from the intent the chat screen
 * recorded and waits for its static pager. The picture menu is reached by a long press on the
 * first page.
 */
package com.zenvovio.chathu5;

import static com.zenvovio.chathu5.ChatTestSupport.progressShown;
import static com.zenvovio.chathu5.ChatTestSupport.server;
import static com.zenvovio.chathu5.ChatTestSupport.started;
import static com.zenvovio.chathu5.ChatTestSupport.waitFor;
import static com.zenvovio.chathu5.ChatTestSupport.waitForToast;
import static com.zenvovio.chathu5.PeopleTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvovio.chathu5.chat.ChatScreen;

import chathu.server.ChatServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/** The pictures are decoded for real, so that one that is not a picture fails as on a phone. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	/**
	 * Uses a real PNG from the app's drawables, read relative to the working directory, so native
	 * decoding succeeds on it.
	 */
	private static byte[] picture() throws Exception {
		return Files.readAllBytes(Paths.get("src/main/res/drawable/priv.png"));
	}

	/** Waits for the profile dialog of the nick. */
	private static Dialog profileOf(final String nick) throws Exception {
		waitFor("the profile of " + nick, new Callable<Boolean>() {
			public Boolean call() {
				Dialog dialog = ChatScreen.userInfoDialog;
				// The title must be the nick and no progress may show, so a dialog still showing
				// another user, or still loading, does not pass.
				return dialog.isShowing() && dialog.findViewById(R.id.TextViewTitle) != null
						&& ((TextView) dialog.findViewById(R.id.TextViewTitle)).getText().toString().equals(nick) && !progressShown();
			}
		});
		return ChatScreen.userInfoDialog;
	}

	/** Taps the picture count of the profile and waits until the pager shows the pictures. */
	private static ChathuUserPicturesActivity openPictures(Dialog profile) throws Exception {
		((LinearLayout) profile.findViewById(R.id.LLsmallPix)).getChildAt(0).performClick();
		// read from the chat screen's own instrumentation: the screen outlives the test that logged in
		Object instrumentation = Shadow.extract(ReflectionHelpers.getField(tesztLoggedIn(), "mInstrumentation"));
		Intent next = ReflectionHelpers.callInstanceMethod(instrumentation, "getNextStartedActivity");
		// The activity is built from the recorded intent, so it starts with the same intent the
		// profile sent.
		ChathuUserPicturesActivity pictures = started(next, ChathuUserPicturesActivity.class).get();
		waitFor("the pictures", new Callable<Boolean>() {
			public Boolean call() {
				return ChathuUserPicturesActivity.pager.getVisibility() == View.VISIBLE && !progressShown();
			}
		});
		return pictures;
	}

	private static void tapPictureMenu(String caption) throws Exception {
		// Only the first page's image is pressed, so the menu acts on whichever picture the pager
		// shows first.
		longPress(ChathuUserPicturesActivity.pager.getChildAt(0).findViewById(R.id.imgDisplay));
		tap(ChathuUserPicturesActivity.menuLayer, caption);
	}

	@Test
	public void theProfileShowsNickRoomsIntroAndPicturesThatCanBeCopiedAndSaved() throws Exception {
		ChathuStartActivity start = tesztLoggedIn();
		server().addPicture("Anna", "Nyaral\u00e1s", "image/png", picture());
		// addPicture returns the picture's path; the second call gives the newest one, and the
		// copy and save checks below expect the menu to act on it.
		String newest = server().addPicture("Anna", "Nyaral\u00e1s", "image/png", picture());
		ChatServer.Session anna = onChatIn("Anna", 5);
		// Anna also joins room 7, so the profile's room line lists two rooms.
		anna.command("sub rooms/7/users");
		showTab("/5/");
		longPress(row(ChathuService.connection.findUserRoom("/5/").listView, "Anna"));
		tap("Adatlap megtekint\u00e9se");
		Dialog profile = profileOf("Anna");
		String description = ((TextView) profile.findViewById(R.id.TextViewDescription)).getText().toString();
		assertTrue(description, description.contains("Szob\u00e1k, ahol tart\u00f3zkodik:"));
		assertTrue(description, description.contains("Budapest, Debrecen"));
		assertTrue(description, description.contains("Anna vagyok Budapestr\u0151l."));
		// The first child of the small-pictures row is the count label that openPictures taps.
		assertEquals("K\u00c9PEK SZ\u00c1MA: 2", ((TextView) ((LinearLayout) profile.findViewById(R.id.LLsmallPix)).getChildAt(0)).getText().toString());

		openPictures(profile);
		assertEquals(2, ChathuUserPicturesActivity.pager.getAdapter().getCount());
		tapPictureMenu("Link v\u00e1g\u00f3lapra m\u00e1sol");
		String clip = ((ClipboardManager) start.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
		assertTrue(clip, clip.matches("\\d{4} http://chat.hu" + newest));
		tapPictureMenu("F\u00e9nyk\u00e9p ment\u00e9se telefonra");
		// The saved file is named after the last segment of that path, found with a substring that
		// keeps the slash, under chathu/photos on external storage.
		File saved = new File(Environment.getExternalStorageDirectory(), "chathu/photos" + newest.substring(newest.lastIndexOf('/')));
		waitForToast("A k\u00e9p elmentve: " + saved.getPath());
		// Equal lengths show that the whole picture was written.
		assertEquals(picture().length, saved.length());
	}

	@Test
	public void theUserInfoButtonOfAPrivateOpensTheProfileAndAFailedPictureDoesNotHoldThePager() throws Exception {
		ChathuStartActivity start = tesztLoggedIn();
		server().addPicture("Bela", "Horg\u00e1szat", "image/png", picture());
		// The second picture is text declared as JPEG and fails to decode under native graphics;
		// openPictures must still see the pager shown with no progress.
		server().addPicture("Bela", "Horg\u00e1szat", "image/jpeg", "nem k\u00e9p".getBytes("UTF-8"));
		onChatIn("Bela", 5);
		privateWith("Bela");
		showTab("Bela/../");
		start.findViewById(R.id.ButtonUserInfo).performClick();
		openPictures(profileOf("Bela"));
	}

	@Test
	public void theBanButtonOfAProfileClosesThatUsersPrivateOnly() throws Exception {
		tesztLoggedIn();
		onChatIn("Zsofika", 5);
		// The two nicks share a prefix, so the test shows that the ban closes only the tab of the
		// exact nick.
		onChatIn("Zsofi", 5);
		privateWith("Zsofika");
		privateWith("Zsofi");
		showTab("/5/");
		longPress(row(ChathuService.connection.findUserRoom("/5/").listView, "Zsofi"));
		tap("Adatlap megtekint\u00e9se");
		// The ban button used here is the profile's own, not the private's.
		profileOf("Zsofi").findViewById(R.id.ButtonBan).performClick();
		waitFor("Zsofi's private closed", new Callable<Boolean>() {
			public Boolean call() {
				return ChatScreen.findRoomButton("Zsofi/../") == null;
			}
		});
		assertNotNull(ChatScreen.findRoomButton("Zsofika/../"));
	}
}
