/*
 * Robolectric test of what the chat screen does when a link in a room line is tapped.
 * tapLinkOfLine has another member send each link into room 5, clicks its span and feeds the
 * resulting view intent back to the chat screen. A picture link on the chat server opens a
 * full-screen, zoomable overlay whose long-press menu copies the link or saves the file. YouTube
 * links open the in-app player panel. Other links, including a .png that is not a picture, go out
 * to the browser. The controller and the session are statics the test sets before the helper is
 * first used.
 */
package com.zenvovio.chathu5;

import static com.zenvovio.chathu5.ChatTestSupport.clickMenu;
import static com.zenvovio.chathu5.ChatTestSupport.logInKeeping;
import static com.zenvovio.chathu5.ChatTestSupport.openLogin;
import static com.zenvovio.chathu5.ChatTestSupport.server;
import static com.zenvovio.chathu5.ChatTestSupport.waitFor;
import static com.zenvovio.chathu5.PeopleTestSupport.tabOf;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.youtube.player.YouTubePlayerView;
import com.zenvovio.chathu5.chat.ChatScreen;
import com.zenvovio.chathu5.items.customviews.ChatListView;
import com.zenvovio.chathu5.items.customviews.TouchImageView;
import com.zenvovio.chathu5.items.dialogs.YouTubePanel;

import chathu.server.ChatServer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatLinksTest {

	/**
	 * Both fields are set at the start of the test method and read by tapLinkOfLine.
	 */
	private static ActivityController<ChathuStartActivity> chat;
	private static ChatServer.Session anna;

	/**
	 * Anna says a line with the link in room 5; the line's link is tapped; the view intent it starts
	 * is handed back to the chat screen (its manifest entry takes myhttp links, singleTop) as Android
	 * does. Gives the intent.
	 */
	private static Intent tapLinkOfLine(final String link) throws Exception {
		anna.command("m rooms/5/chat n\u00e9zd " + link);
		// The room's list is taken from the app's live connection, not from the screen.
		final ChatListView room = ChathuService.connection.findChatRoom("/5/");
		waitFor("the line", new Callable<Boolean>() {
			public Boolean call() {
				return ChatTestSupport.shows(room, link);
			}
		});
		// The newest line is the last adapter row; its view is built straight from the adapter.
		int last = room.getAdapter().getCount() - 1;
		TextView line = (TextView) room.getAdapter().getView(last, null, room.getListView()).findViewById(R.id.label);
		URLSpan[] spans = ((Spanned) line.getText()).getSpans(0, line.getText().length(), URLSpan.class);
		// Exactly one link span is expected, so a line with two links would fail here.
		assertEquals(1, spans.length);
		spans[0].onClick(line);
		Intent intent = shadowOf(chat.get()).getNextStartedActivity();
		// The intent must resolve to the chat screen itself; only then is handing it back through
		// newIntent what the system would do.
		assertEquals(ChathuStartActivity.class.getName(),
				chat.get().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		chat.newIntent(intent);
		return intent;
	}

	@Test
	public void aPictureLinkOpensFullScreenAYouTubeLinkInThePanelAndOthersInTheBrowser() throws Exception {
		anna = server().connect("Anna");
		anna.command("sub rooms/5");
		chat = logInKeeping(openLogin(), "Teszt", "titok");
		tabOf("/5/").performClick();
		// A 640x480 blue JPEG is registered on the server as the other member's picture; the
		// returned path is joined to the server's host to form the link.
		byte[] jpeg = PhotoTestSupport.compress(PhotoTestSupport.picture(640, 480, Color.BLUE), Bitmap.CompressFormat.JPEG);
		final String picture = "http://chat.hu" + server().addPicture("Anna", "image/jpeg", jpeg);

		tapLinkOfLine(picture);
		waitFor("the picture full screen", new Callable<Boolean>() {
			public Boolean call() {
				return ChatScreen.imageOverlay != null && ChatScreen.imageOverlay.getVisibility() == View.VISIBLE;
			}
		});
		final ViewFlipper flipper = (ViewFlipper) ChatScreen.imageOverlay.getChildAt(0);
		// The overlay's flipper moves to child 1, the image view, once the picture has loaded.
		waitFor("the flip to the picture", new Callable<Boolean>() {
			public Boolean call() {
				return flipper.getDisplayedChild() == 1;
			}
		});
		TouchImageView image = (TouchImageView) flipper.getChildAt(1);
		// The pixel at the middle of the 640x480 picture, 320,240, must be close to blue.
		assertTrue(PhotoTestSupport.near(PhotoTestSupport.shownBitmap(image).getPixel(320, 240), Color.BLUE));
		// a double tap zooms in
		image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		// Two down/up pairs at the same point, with event times 0, 60, 150 and 200 ms, so the
		// second tap starts 90 ms after the first ends.
		image.dispatchTouchEvent(MotionEvent.obtain(0, 60, MotionEvent.ACTION_UP, 100, 100, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(150, 150, MotionEvent.ACTION_DOWN, 100, 100, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(150, 200, MotionEvent.ACTION_UP, 100, 100, 0));
		// Zooming in switches the image to matrix scaling.
		assertEquals(ImageView.ScaleType.MATRIX, image.getScaleType());

		image.performLongClick();
		clickMenu(ChatScreen.menuLayer, "Link v\u00e1g\u00f3lapra m\u00e1sol");
		ClipboardManager clipboard = (ClipboardManager) chat.get().getSystemService(Context.CLIPBOARD_SERVICE);
		// The copied text is four digits, a space and the link.
		assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().matches("\\d{4} " + picture));
		image.performLongClick();
		clickMenu(ChatScreen.menuLayer, "F\u00e9nyk\u00e9p ment\u00e9se telefonra");
		// The saved copy goes to chathu/photos_linkedin under the link's last path segment, not to
		// the camera's photos folder.
		final File saved = new File(Environment.getExternalStorageDirectory(), "chathu/photos_linkedin/" + picture.substring(picture.lastIndexOf('/') + 1));
		waitFor("the picture saved", new Callable<Boolean>() {
			public Boolean call() {
				return saved.isFile() && ShadowToast.showedCustomToast("A k\u00e9p elmentve: " + saved.getPath(), R.id.toasttext);
			}
		});
		// Byte-for-byte equality shows the server's JPEG was saved unchanged.
		assertArrayEquals(jpeg, Files.readAllBytes(saved.toPath()));
		ChatScreen.imageOverlay.performClick();
		// A click on the overlay hides it at once, without waiting.
		assertEquals(View.GONE, ChatScreen.imageOverlay.getVisibility());

		tapLinkOfLine("https://www.youtube.com/watch?v=dQw4w9WgXcQ&t=42");
		final YouTubePlayerView player = (YouTubePlayerView) ChatScreen.youtubeView.findViewById(R.id.youtube_view);
		waitFor("the YouTube panel with the video", new Callable<Boolean>() {
			public Boolean call() {
				// The player must have loaded the id from the v parameter, with the t parameter
				// left off.
				return ChatScreen.youtubeView.getVisibility() == View.VISIBLE && "dQw4w9WgXcQ".equals(player.loadedVideoId());
			}
		});
		ChatScreen.youtubeView.findViewById(R.id.youtube_layer_close).performClick();
		waitFor("the YouTube panel collapsed", new Callable<Boolean>() {
			public Boolean call() {
				return ChatScreen.youtubeView.getVisibility() == View.GONE;
			}
		});
		// once the player is released, a link with nothing after "v=" opens in a new one
		YouTubePanel.release();
		tapLinkOfLine("https://www.youtube.com/watch?v=");
		waitFor("the YouTube panel with no video", new Callable<Boolean>() {
			public Boolean call() {
				return ChatScreen.youtubeView.getVisibility() == View.VISIBLE && "".equals(player.loadedVideoId());
			}
		});

		tapLinkOfLine("http://chat.hu/user/1002");
		// A profile link is not handled in the app; it goes out as an ACTION_VIEW intent with the
		// same URI.
		Intent browser = shadowOf(chat.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://chat.hu/user/1002", browser.getDataString());
		// a .png link that is no picture goes to the browser too
		tapLinkOfLine("http://chat.hu/img/1002/99.png");
		assertEquals("http://chat.hu/img/1002/99.png", shadowOf(chat.get()).getNextStartedActivity().getDataString());
		// No further activity may have been started by any of the taps.
		assertNull(shadowOf(chat.get()).getNextStartedActivity());
	}
}
