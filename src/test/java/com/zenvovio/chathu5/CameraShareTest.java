/*
 * Robolectric test of taking a photo with the camera screen and sharing it into a chat room. It
 * registers a back camera, logs in and opens the camera entry of the photo menu. It runs
 * CameraActivity in landscape, creates the preview surface by hand, then fires the shutter and
 * autofocus and uploads the saved file. Back on the chat screen in portrait it confirms the share
 * and checks three things: another member of room 5 gets the link, the server holds the same bytes
 * in a hidden album, and a second camera share right away is refused with a warning.
 */
package com.zenvovio.chathu5;

import static com.zenvovio.chathu5.ChatTestSupport.find;
import static com.zenvovio.chathu5.ChatTestSupport.logInKeeping;
import static com.zenvovio.chathu5.ChatTestSupport.openLogin;
import static com.zenvovio.chathu5.ChatTestSupport.press;
import static com.zenvovio.chathu5.ChatTestSupport.server;
import static com.zenvovio.chathu5.ChatTestSupport.started;
import static com.zenvovio.chathu5.ChatTestSupport.waitFor;
import static com.zenvovio.chathu5.PeopleTestSupport.tabOf;
import static com.zenvovio.chathu5.PhotoTestSupport.openPhotoMenu;
import static com.zenvovio.chathu5.PhotoTestSupport.warnings;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.zenvovio.chathu5.camera.CameraActivity;
import com.zenvovio.chathu5.camera.CameraPreview;
import com.zenvovio.chathu5.chat.ChatScreen;

import chathu.server.ChatData;
import chathu.server.ChatServer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhotoTestSupport.PhotoCamera.class)
public class CameraShareTest {

	/**
	 * Caption of the photo menu entry that opens the camera screen.
	 */
	private static final String CAMERA = "F\u00e9nyk\u00e9p k\u00e9sz\u00edt\u00e9se & megoszt\u00e1sa";

	@Test
	public void aPhotoFromTheCameraIsUploadedAndLinkedIntoTheRoomAndASecondOneWithin20sIsRefused() throws Exception {
		// The photo is saved on external storage, so storage is reported as mounted first.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		// Camera 0 is a back camera with its sensor at 90 degrees; the rotation check below
		// depends on it.
		ShadowCamera.addCameraInfo(0, back);
		final ActivityController<ChathuStartActivity> chat = logInKeeping(openLogin(), "Teszt", "titok");
		// This session subscribes to room 5 so it receives the frame carrying the link.
		final ChatServer.Session anna = server().connect("Anna");
		anna.command("sub rooms/5");
		tabOf("/5/").performClick();

		openPhotoMenu(chat.get(), CAMERA);
		Intent intent = shadowOf(chat.get()).getNextStartedActivity();
		// The chat screen is paused and stopped, as it is while another screen is in front, and
		// restarted later.
		chat.pause().stop();
		RuntimeEnvironment.setQualifiers("+land");
		ActivityController<CameraActivity> camera = started(intent, CameraActivity.class);
		CameraPreview preview = (CameraPreview) ((ViewGroup) camera.get().findViewById(R.id.preview)).getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(preview)).getFakeSurfaceHolder();
		// The fake surface never reports itself, so each holder callback is told by hand that the
		// surface exists.
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		// held in landscape, the shot is upright as the sensor takes it
		assertEquals(0, preview.camera.getParameters().getInt("rotation"));
		camera.get().findViewById(R.id.buttonClick).performClick();
		// Kept in a final local so the anonymous callables can reach it.
		final Camera device = preview.camera;
		waitFor("the autofocus", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(device).hasRequestedAutoFocus();
			}
		});
		// The autofocus request is answered with success; after that the screen shows the upload
		// button.
		shadowOf(device).invokeAutoFocusCallback(true, device);
		final View cameraRoot = camera.get().findViewById(R.id.FLRoot);
		waitFor("the upload button", new Callable<Boolean>() {
			public Boolean call() {
				return find(cameraRoot, "Felt\u00f6lt") != null;
			}
		});
		File photo = new File(CameraActivity.photoPath);
		// The photo file must exist in a folder whose path ends in chathu/photos; its name is the
		// assertion message.
		assertTrue(photo.getName(), photo.isFile() && photo.getParentFile().getPath().endsWith("chathu/photos"));
		find(cameraRoot, "Felt\u00f6lt").performClick();
		// Uploading finishes the camera screen; it is then torn down and the chat screen brought
		// back in portrait.
		assertTrue(camera.get().isFinishing());
		camera.pause().stop().destroy();
		RuntimeEnvironment.setQualifiers("+port");
		chat.restart().resume();

		waitFor("the confirm panel", new Callable<Boolean>() {
			public Boolean call() {
				return ChatScreen.drawerPlaceholder.getVisibility() == View.VISIBLE;
			}
		});
		// The confirm panel lives in the bottom drawer, which must be open for the tap to land on
		// it.
		assertTrue(ChatScreen.bottomDrawer.isOpened());
		// press is used rather than performClick, so the tap goes through the window at the
		// button's place on screen.
		press(chat.get(), find(ChatScreen.drawerPlaceholder, "IGEN"));

		waitFor("the link line in the room", new Callable<Boolean>() {
			public Boolean call() {
				for (String[] frame : anna.received())
					if (frame.length > 3 && frame[1].equals("rooms/5/chat") && frame[3].contains("http://chat.hu/img/1001/")) return true;
				return false;
			}
		});
		ChatData.Album album = server().accounts().get("teszt").albums.get(0);
		assertEquals("AndroidGallery", album.name);
		// The first album of the account must hold exactly the bytes of the photo file saved on
		// the phone.
		assertArrayEquals(Files.readAllBytes(photo.toPath()), album.pictures.get(0).bytes);
		// The album is hidden some time after the upload, so this waits instead of asserting at
		// once.
		waitFor("the album hidden", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !server().accounts().get("teszt").albums.get(0).visible;
			}
		});

		// A second try right after the first falls within the 20 s limit, so only the warning
		// shows, exactly once, and no camera screen is started.
		openPhotoMenu(chat.get(), CAMERA);
		final View content = chat.get().findViewById(android.R.id.content);
		waitFor("the warning", new Callable<Boolean>() {
			public Boolean call() {
				return warnings(content, "20 mpercenk\u00e9nt l\u0151hetsz egyet a kamer\u00e1val!") == 1;
			}
		});
		assertNull(shadowOf(chat.get()).getNextStartedActivity());
	}
}
