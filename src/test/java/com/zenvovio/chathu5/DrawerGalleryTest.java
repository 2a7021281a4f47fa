package com.zenvovio.chathu5;

import static com.zenvovio.chathu5.ChatTestSupport.server;
import static com.zenvovio.chathu5.ChatTestSupport.waitFor;
import static com.zenvovio.chathu5.PhotoTestSupport.find;
import static com.zenvovio.chathu5.PhotoTestSupport.photo;
import static com.zenvovio.chathu5.PhotoTestSupport.picture;
import static com.zenvovio.chathu5.PhotoTestSupport.store;
import static com.zenvovio.chathu5.PhotoTestSupport.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.GridView;

import com.zenvovio.chathu5.chat.ChatScreen;

import chathu.server.ChatServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrawerGalleryTest {

	private static GridView grid;

	/** Pulls the drawer up by a tap on its handle (when it is closed) and taps the tile of the path. */
	private static void tapTile(String path) throws Exception {
		if (!ChatScreen.bottomDrawer.isOpened()) {
			View handle = ChatScreen.bottomDrawer.findViewById(R.id.drawer_down_handle);
			tap(ChatScreen.bottomDrawer, 10, handle.getTop() + 2);
			ChatTestSupport.runFor(400);
		}
		for (int i = 0; i < ChatScreen.galleryAdapter.getCount(); i++)
			if (ChatScreen.galleryAdapter.getPath(i).equals(path)) {
				ChatScreen.galleryAdapter.getView(i, null, grid).performClick();
				return;
			}
		throw new AssertionError("no tile " + path);
	}

	@Test
	public void aPictureOfTheDeviceIsSharedFromTheBottomDrawerAndTheLastTileOpensTheCameraMenu() throws Exception {
		File big = store("DCIM/Camera/IMG_0002.jpg", photo(picture(1200, 900, Color.YELLOW, Color.YELLOW)));
		File gone = store("DCIM/Camera/IMG_0003.jpg", photo(picture(900, 1200, Color.CYAN, Color.CYAN)));
		store("DCIM/small.jpg", photo(picture(400, 300, Color.RED, Color.RED)));
		store("Download/notes.txt", "jegyzet".getBytes("UTF-8"));
		final ChatServer.Session anna = server().connect("Anna");
		anna.command("sub rooms/5");
		ChathuStartActivity chat = PhotoTestSupport.logIn("Teszt", "titok").get();
		ChatScreen.findRoomButton("/5/").performClick();
		grid = (GridView) ((android.view.ViewGroup) chat.findViewById(R.id.drawer_down_content)).getChildAt(0);
		waitFor("the grid", new Callable<Boolean>() {
			public Boolean call() {
				return ChatScreen.galleryAdapter.getCount() > 0 && ChatScreen.galleryAdapter.getPath(ChatScreen.galleryAdapter.getCount() - 1).equals("tobbkep");
			}
		});
		assertEquals(new HashSet<String>(Arrays.asList(big.getPath(), gone.getPath(), "tobbkep")),
				new HashSet<String>(Arrays.asList(ChatScreen.galleryAdapter.getPath(0), ChatScreen.galleryAdapter.getPath(1), ChatScreen.galleryAdapter.getPath(2))));

		assertTrue(gone.delete());
		tapTile(gone.getPath());
		assertEquals(2, ChatScreen.galleryAdapter.getCount());
		ChatTestSupport.runFor(100);
		assertTrue(PhotoTestSupport.toasted("Nincs ilyen fot\u00f3!"));

		tapTile("tobbkep");
		assertFalse(ChatScreen.bottomDrawer.isOpened());
		PhotoTestSupport.clickMenu(ChatScreen.menuLayer, "Vissza");

		tapTile(big.getPath());
		assertTrue(ChatScreen.bottomDrawer.isOpened());
		find(ChatScreen.drawerPlaceholder, "IGEN").performClick();
		assertFalse(ChatScreen.bottomDrawer.isOpened());
		waitFor("the link line in the room", new Callable<Boolean>() {
			public Boolean call() {
				for (String[] frame : anna.received())
					if (frame.length > 3 && frame[1].equals("rooms/5/chat") && frame[3].contains("http://chat.hu/img/1001/")) return true;
				return false;
			}
		});
		assertArrayEquals(Files.readAllBytes(big.toPath()), server().accounts().get("teszt").albums.get(0).pictures.get(0).bytes);

		tapTile("tobbkep");
		ChatTestSupport.runFor(100);
		assertEquals(1, PhotoTestSupport.warnings(chat.findViewById(android.R.id.content), "20 mpercenk\u00e9nt oszthatsz meg egy k\u00e9pet! M\u00e9g "));
		assertTrue(ChatScreen.bottomDrawer.isOpened());
		assertEquals(View.GONE, ChatScreen.menuLayer.getVisibility());
	}
}
