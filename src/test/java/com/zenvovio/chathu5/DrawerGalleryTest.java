/*
 * Exercises the bottom drawer gallery. Four files are stored: two camera photos, a small picture
 * and a text file. After login, with the log tab open, the grid must hold just the two camera
 * photos and a trailing tobbkep tile. tapTile uses the shared grid field to open the drawer
 * through its handle and click a tile by path. The test taps a deleted photo, then the tobbkep
 * tile that opens a menu, then a real photo that is uploaded but linked into no room, and finally
 * tobbkep again within the sharing interval.
 */
package com.zenvovio.chathu5;

import static com.zenvovio.chathu5.ChatTestSupport.clickMenu;
import static com.zenvovio.chathu5.ChatTestSupport.find;
import static com.zenvovio.chathu5.ChatTestSupport.logIn;
import static com.zenvovio.chathu5.ChatTestSupport.menuButton;
import static com.zenvovio.chathu5.ChatTestSupport.server;
import static com.zenvovio.chathu5.ChatTestSupport.tap;
import static com.zenvovio.chathu5.ChatTestSupport.waitFor;
import static com.zenvovio.chathu5.ChatTestSupport.waitForToast;
import static com.zenvovio.chathu5.PhotoTestSupport.photo;
import static com.zenvovio.chathu5.PhotoTestSupport.picture;
import static com.zenvovio.chathu5.PhotoTestSupport.store;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.zenvovio.chathu5.chat.ChatScreen;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DrawerGalleryTest {

	/**
	 * Set by the test before any tapTile call; getView receives it as the parent.
	 */
	private static GridView grid;

	/** Pulls the drawer up by a tap on its handle (when it is closed) and taps the tile of the path. */
	private static void tapTile(String path) throws Exception {
		// The handle is tapped only while the drawer is closed, at x 10 and two pixels below the
		// handle's top; 400 ms of running follows.
		if (!ChatScreen.bottomDrawer.isOpened()) {
			View handle = ChatScreen.bottomDrawer.findViewById(R.id.drawer_down_handle);
			tap(ChatScreen.bottomDrawer, 10, handle.getTop() + 2);
			ChatTestSupport.runFor(400);
		}
		// Scans the adapter for the path and clicks a view built fresh for that position, so the
		// tile's own click handling runs.
		for (int i = 0; i < ChatScreen.galleryAdapter.getCount(); i++)
			if (ChatScreen.galleryAdapter.getPath(i).equals(path)) {
				ChatScreen.galleryAdapter.getView(i, null, grid).performClick();
				return;
			}
		// Fails the test when no tile carries the path.
		throw new AssertionError("no tile " + path);
	}

	@Test
	public void theBottomDrawerShowsTheDevicePicturesSharesOneWhileTheLogShowsAndItsLastTileOpensTheCameraMenu() throws Exception {
		File big = store("DCIM/Camera/IMG_0002.jpg", photo(picture(1200, 900, Color.YELLOW)));
		File gone = store("DCIM/Camera/IMG_0003.jpg", photo(picture(900, 1200, Color.CYAN)));
		store("DCIM/small.jpg", photo(picture(400, 300, Color.RED)));
		store("Download/notes.txt", "jegyzet".getBytes("UTF-8"));
		ChathuStartActivity chat = logIn("Teszt", "titok");
		waitFor("the saved rooms", new Callable<Boolean>() {
			public Boolean call() {
				return ChatScreen.findRoomButton("/5/") != null && ChatScreen.findRoomButton("/6/") != null;
			}
		});
		// The log tab is shown so that the share below is uploaded without being linked into a
		// room.
		chat.findViewById(R.id.ButtonLog).performClick();
		grid = (GridView) ((ViewGroup) chat.findViewById(R.id.drawer_down_content)).getChildAt(0);
		waitFor("the grid", new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the last tile is tobbkep, which the test takes as the list being
				// filled.
				return ChatScreen.galleryAdapter.getCount() > 0 && ChatScreen.galleryAdapter.getPath(ChatScreen.galleryAdapter.getCount() - 1).equals("tobbkep");
			}
		});
		// Compared as sets so the order of the two photos does not matter; small.jpg and notes.txt
		// must be absent.
		assertEquals(new HashSet<String>(Arrays.asList(big.getPath(), gone.getPath(), "tobbkep")),
				new HashSet<String>(Arrays.asList(ChatScreen.galleryAdapter.getPath(0), ChatScreen.galleryAdapter.getPath(1), ChatScreen.galleryAdapter.getPath(2))));

		// The file is removed behind the adapter. Tapping its tile then drops it from the list,
		// taking the count from 3 to 2, and shows a toast.
		assertTrue(gone.delete());
		tapTile(gone.getPath());
		assertEquals(2, ChatScreen.galleryAdapter.getCount());
		waitForToast("Nincs ilyen fot\u00f3!");

		tapTile("tobbkep");
		// The tobbkep tile closes the drawer and shows the menu layer.
		assertFalse(ChatScreen.bottomDrawer.isOpened());
		clickMenu(ChatScreen.menuLayer, "Vissza");
		assertNotNull(menuButton(ChatScreen.menuLayer, "F\u00e9nyk\u00e9p k\u00e9sz\u00edt\u00e9se & megoszt\u00e1sa"));

		tapTile(big.getPath());
		// A photo tile keeps the drawer open with a confirmation in the placeholder, and IGEN
		// closes it.
		assertTrue(ChatScreen.bottomDrawer.isOpened());
		find(ChatScreen.drawerPlaceholder, "IGEN").performClick();
		assertFalse(ChatScreen.bottomDrawer.isOpened());
		// shared while the log shows: uploaded, and linked nowhere
		waitForToast("Sikeres felt\u00f6lt\u00e9s!");
		assertFalse(ShadowToast.showedCustomToast("Hiba a felt\u00f6lt\u00e9sn\u00e9l!", R.id.toasttext));
		// No server command may start a message to a room or to a private.
		for (String command : server().commands())
			assertFalse(command, command.startsWith("Teszt: m rooms/") || command.startsWith("Teszt: m private/"));
		// The account's first picture must hold exactly the file's bytes.
		assertArrayEquals(Files.readAllBytes(big.toPath()), server().accounts().get("teszt").albums.get(0).pictures.get(0).bytes);

		// Within the sharing interval tobbkep shows one warning, keeps the drawer open and leaves
		// the menu layer hidden.
		tapTile("tobbkep");
		final View content = chat.findViewById(android.R.id.content);
		waitFor("the warning", new Callable<Boolean>() {
			public Boolean call() {
				return PhotoTestSupport.warnings(content, "20 mpercenk\u00e9nt oszthatsz meg egy k\u00e9pet! M\u00e9g ") == 1;
			}
		});
		assertTrue(ChatScreen.bottomDrawer.isOpened());
		assertEquals(View.GONE, ChatScreen.menuLayer.getVisibility());
	}
}
