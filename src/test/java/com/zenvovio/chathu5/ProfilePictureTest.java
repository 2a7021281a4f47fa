/*
 * Runs the profile picture flow of the side menu against ChatServer. Two picker results that
 * cannot be uploaded come first, then a real upload through the profile menu, deleting the avatar
 * and deleting the gallery album. Picker results arrive through onActivityResult with request code
 * 222. Each outcome is read from Teszt's account on the server and from the side menu's logo
 * bitmap, and each step is confirmed by a custom toast. PhotoUploader.busy is polled to follow the
 * upload and the delete.
 */
package com.zenvovio.chathu5;

import static com.zenvovio.chathu5.ChatTestSupport.clickMenu;
import static com.zenvovio.chathu5.ChatTestSupport.idle;
import static com.zenvovio.chathu5.ChatTestSupport.logIn;
import static com.zenvovio.chathu5.ChatTestSupport.menuButton;
import static com.zenvovio.chathu5.ChatTestSupport.server;
import static com.zenvovio.chathu5.ChatTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.zenvovio.chathu5.camera.PhotoUploader;
import com.zenvovio.chathu5.chat.ChatScreen;

import chathu.server.ChatData;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfilePictureTest {

	private static final String DELETE_AVATAR = "Profilk\u00e9p t\u00f6rl\u00e9se";
	/**
	 * Names the album that the test adds on the server, so this menu entry exists only because of
	 * addAlbum below.
	 */
	private static final String DELETE_ALBUM = "'AndroidGallery' album t\u00f6rl\u00e9se";

	/**
	 * Set by the test before openProfileMenu runs, which reads it.
	 */
	private static ChathuStartActivity chat;

	/** Taps the avatar in the left menu and waits for the profile menu. */
	private static void openProfileMenu() throws Exception {
		// The side menu is toggled open before the logo is tapped; the profile menu counts as open
		// once its Vissza entry exists.
		ChatScreen.slidingMenu.toggle();
		chat.findViewById(R.id.imageViewSideMenuIconLogo).performClick();
		waitFor("the profile menu", new Callable<Boolean>() {
			public Boolean call() {
				return menuButton(ChatScreen.leftMenuLayer, "Vissza") != null;
			}
		});
	}

	@Test
	public void theProfilePictureIsUploadedShownAndDeletedAndTheGalleryAlbumDeleted() throws Exception {
		server().addAlbum("Teszt", "AndroidGallery");
		chat = logIn("Teszt", "titok");
		final ChatData.Account teszt = server().accounts().get("teszt");
		File picture = PhotoTestSupport.store("Pictures/en.png", PhotoTestSupport.compress(PhotoTestSupport.picture(300, 300, Color.MAGENTA), Bitmap.CompressFormat.PNG));

		// a picture that is gone fails with no "Sikeres feltöltés!"; one the media store has no row for is refused
		shadowOf(chat).callOnActivityResult(222, Activity.RESULT_OK, PhotoTestSupport.picked(new File(picture.getParent(), "nincs.png").getPath()));
		PhotoTestSupport.uploadFailsUntold();
		// A content URI with no media store row must end in exactly one warning with that text on
		// the screen.
		shadowOf(chat).callOnActivityResult(222, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/0")));
		idle(100);
		assertEquals(1, PhotoTestSupport.warnings(chat.findViewById(android.R.id.content), "Nem megfelel\u0151 k\u00e9p"));

		openProfileMenu();
		// Before any upload there is no avatar, so no delete entry is offered.
		assertNull(menuButton(ChatScreen.leftMenuLayer, DELETE_AVATAR));
		clickMenu(ChatScreen.leftMenuLayer, "Profilk\u00e9p felt\u00f6lt\u00e9se");
		waitFor("the picker", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(chat).peekNextStartedActivityForResult() != null;
			}
		});
		ShadowActivity.IntentForResult picker = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(222, picker.requestCode);
		// The picker's result goes back to the intent that started it and carries the stored 300
		// by 300 magenta PNG.
		shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK, PhotoTestSupport.picked(picture.getPath()));
		waitFor("the new avatar", new Callable<Boolean>() {
			public Boolean call() {
				return PhotoUploader.busy;
			}
		});
		assertEquals("image/png", teszt.avatar.contentType);
		// The server keeps the file's bytes unchanged, along with its PNG content type.
		assertArrayEquals(Files.readAllBytes(picture.toPath()), teszt.avatar.bytes);
		Bitmap avatar = PhotoTestSupport.shownBitmap(chat.findViewById(R.id.imageViewSideMenuIconLogo));
		// The logo is sampled at 65,65 and compared with near() rather than by exact equality.
		assertTrue(PhotoTestSupport.near(avatar.getPixel(65, 65), Color.MAGENTA));
		assertTrue(ShadowToast.showedCustomToast("Sikeres felt\u00f6lt\u00e9s!", R.id.toasttext));

		openProfileMenu();
		clickMenu(ChatScreen.leftMenuLayer, DELETE_AVATAR);
		waitFor("the avatar deleted", new Callable<Boolean>() {
			public Boolean call() {
				return !PhotoUploader.busy;
			}
		});
		assertNull(teszt.avatar);
		avatar = PhotoTestSupport.shownBitmap(chat.findViewById(R.id.imageViewSideMenuIconLogo));
		// After the delete, the centre pixel must no longer be close to magenta, so the logo no
		// longer shows the upload.
		assertFalse(PhotoTestSupport.near(avatar.getPixel(avatar.getWidth() / 2, avatar.getHeight() / 2), Color.MAGENTA));
		assertTrue(ShadowToast.showedCustomToast("Sikeres t\u00f6rl\u00e9s!", R.id.toasttext));

		openProfileMenu();
		// The delete entry is gone again once the avatar has been deleted.
		assertNull(menuButton(ChatScreen.leftMenuLayer, DELETE_AVATAR));
		clickMenu(ChatScreen.leftMenuLayer, DELETE_ALBUM);
		waitFor("the album deleted", new Callable<Boolean>() {
			public Boolean call() {
				// Both must hold: the album is gone from the server account, and the success toast
				// has been shown.
				return teszt.albums.isEmpty() && ShadowToast.showedCustomToast("Sikeres album t\u00f6rl\u00e9s!", R.id.toasttext);
			}
		});
	}
}
