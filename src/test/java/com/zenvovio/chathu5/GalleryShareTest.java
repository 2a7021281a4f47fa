/*
 * Tests sharing a gallery picture into a private chat. A second server session opens a private
 * with the user. Three unusable picker results must each raise the same warning, and a picture
 * deleted before confirming must fail without a success message. An upside-down EXIF photo must be
 * shown turned by 180 degrees, uploaded byte for byte and linked into the private. Request code
 * 111 ties the results to the gallery picker.
 */
package com.zenvovio.chathu5;

import static com.zenvovio.chathu5.ChatTestSupport.find;
import static com.zenvovio.chathu5.ChatTestSupport.logInKeeping;
import static com.zenvovio.chathu5.ChatTestSupport.press;
import static com.zenvovio.chathu5.ChatTestSupport.server;
import static com.zenvovio.chathu5.ChatTestSupport.waitFor;
import static com.zenvovio.chathu5.PhotoTestSupport.openPhotoMenu;
import static com.zenvovio.chathu5.PhotoTestSupport.picked;
import static com.zenvovio.chathu5.PhotoTestSupport.warnings;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.View;

import com.zenvovio.chathu5.chat.ChatScreen;
import com.zenvovio.chathu5.util.Prefs;

import chathu.server.ChatServer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GalleryShareTest {

	private static final String WRONG = "Nem megfelel\u0151 k\u00e9p, k\u00e9rlek v\u00e1lassz m\u00e1st!";

	@Test
	public void aPictureFromTheDeviceGalleryIsShownUprightUploadedAndLinkedIntoThePrivateChat() throws Exception {
		// Connects before the login so that the session receives the user list frames searched
		// below.
		final ChatServer.Session anna = server().connect("Anna");
		ChathuLoginActivity login = ChatTestSupport.openLogin();
		Prefs.putInt("disturb", 1); // anyone may open a private
		ChathuStartActivity chat = logInKeeping(login, "Teszt", "titok").get();
		// Reads the user's id from the users frames: element 0 is iadd, 1 is users, 2 the id and
		// the last the nick. The id stays null if no frame matches.
		String tesztId = null;
		for (String[] frame : anna.received())
			if (frame[0].equals("iadd") && frame[1].equals("users") && frame[frame.length - 1].equals("Teszt")) tesztId = frame[2];
		anna.command("m private x " + tesztId);
		waitFor("the private with Anna", new Callable<Boolean>() {
			public Boolean call() {
				return ChatScreen.findRoomButton("Anna/") != null;
			}
		});
		ChatScreen.findRoomButton("Anna/").performClick();

		final View content = chat.findViewById(android.R.id.content);
		// A web address, a null path and a content uri for media id 0 must each be rejected with
		// one warning, and the drawer placeholder must stay invisible.
		shadowOf(chat).callOnActivityResult(111, Activity.RESULT_OK, picked("http://chat.hu/img/1002/1.jpg"));
		shadowOf(chat).callOnActivityResult(111, Activity.RESULT_OK, picked(null));
		shadowOf(chat).callOnActivityResult(111, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/0")));
		waitFor("three warnings", new Callable<Boolean>() {
			public Boolean call() {
				return warnings(content, WRONG) == 3;
			}
		});
		assertEquals(View.INVISIBLE, ChatScreen.drawerPlaceholder.getVisibility());

		// a picture deleted before IGEN: the upload fails, and no success is told
		File gone = PhotoTestSupport.store("DCIM/Camera/IMG_0000.jpg", PhotoTestSupport.compress(PhotoTestSupport.picture(80, 60, Color.RED), Bitmap.CompressFormat.JPEG));
		shadowOf(chat).callOnActivityResult(111, Activity.RESULT_OK, picked(gone.getPath()));
		// Deleted after the pick is handled but before IGEN, so choosing the picture succeeds and
		// only the upload fails.
		gone.delete();
		press(chat, find(ChatScreen.drawerPlaceholder, "IGEN"));
		PhotoTestSupport.uploadFailsUntold();

		// taken upside down, as its tag says
		File photo = PhotoTestSupport.store("DCIM/Camera/IMG_0001.jpg",
				PhotoTestSupport.compress(PhotoTestSupport.picture(800, 600, Color.BLUE), Bitmap.CompressFormat.JPEG));
		ExifInterface exif = new ExifInterface(photo.getPath());
		// Marks the stored JPEG as rotated 180 degrees through its EXIF orientation tag.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_180));
		exif.saveAttributes();

		openPhotoMenu(chat, "F\u00e9nyk\u00e9p megoszt\u00e1sa gal\u00e9ri\u00e1b\u00f3l");
		ShadowActivity.IntentForResult picker = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(111, picker.requestCode);
		// The started intent wraps the real request in EXTRA_INTENT, so the inner intent is
		// checked for GET_CONTENT on images.
		Intent wanted = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, wanted.getAction());
		assertEquals("image/*", wanted.getType());
		// receiveResult answers the very intent that was started, unlike the direct
		// callOnActivityResult calls above.
		shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK, picked(photo.getPath()));

		assertTrue(ChatScreen.bottomDrawer.isOpened());
		Bitmap shown = PhotoTestSupport.shownBitmap(ChatScreen.drawerPlaceholder);
		// the panel shows the picture turned by 180 degrees (the host's bitmaps keep the turn they were made with)
		Matrix turn = shadowOf(shown).getCreatedFromMatrix();
		assertNotNull(turn);
		float[] right = { 1, 0 };
		turn.mapVectors(right);
		assertEquals(-1f, right[0], 0.001f);
		press(chat, find(ChatScreen.drawerPlaceholder, "IGEN"));

		waitFor("the link line in the private", new Callable<Boolean>() {
			public Boolean call() {
				for (String[] frame : anna.received())
					if (frame[0].equals("m") && frame[1].startsWith("private/") && frame[3].contains("http://chat.hu/img/1001/")) return true;
				return false;
			}
		});
		// The first picture of the account's first album must equal the file's bytes, EXIF tag
		// included.
		assertArrayEquals(Files.readAllBytes(photo.toPath()),
				server().accounts().get("teszt").albums.get(0).pictures.get(0).bytes);
		// Still three warnings, so the valid photo raised none.
		assertEquals(3, warnings(content, WRONG));
	}
}
