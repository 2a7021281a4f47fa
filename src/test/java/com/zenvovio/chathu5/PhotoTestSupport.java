/*
 * Shared support for the photo tests. PhotoCamera shadows Camera so a shot delivers a real JPEG
 * later on the main looper. MediaRows answers media-store queries with the path that picked
 * registered for each content URI. picture, compress, photo and store build images and write them
 * to external storage. shownBitmap, warnings and uploadFailsUntold read back what the app showed,
 * and openPhotoMenu drives the left menu to the photo menu.
 */
package com.zenvovio.chathu5;

import static com.zenvovio.chathu5.ChatTestSupport.clickMenu;
import static com.zenvovio.chathu5.ChatTestSupport.idle;
import static com.zenvovio.chathu5.ChatTestSupport.progressShown;
import static com.zenvovio.chathu5.ChatTestSupport.tap;
import static com.zenvovio.chathu5.ChatTestSupport.waitFor;
import static org.junit.Assert.assertFalse;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvovio.chathu5.chat.ChatScreen;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

/**
 * What the photo tests share: pictures on the device's storage, the device's camera and media
 * store, the photo menu, and reading the pictures and warnings the app shows.
 */
public class PhotoTestSupport {

	/**
	 * The device's camera: the host's camera shadow, except that a shot hands the picture callback a
	 * real JPEG (a 1200x900 green picture), later on the looper as a camera does.
	 */
	@Implements(Camera.class)
	public static class PhotoCamera extends ShadowCamera {
		/**
		 * Robolectric injects the shadowed Camera here so the callback receives the same instance
		 * the app holds.
		 */
		@RealObject
		private Camera camera;

		/**
		 * The shutter and raw callbacks are never called; only jpeg gets data.
		 */
		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, final Camera.PictureCallback jpeg) {
			// The JPEG is made when takePicture is called but delivered through a post to the main
			// looper, so onPictureTaken runs only after the looper advances and never inside
			// takePicture.
			final byte[] data = compress(picture(1200, 900, Color.GREEN), Bitmap.CompressFormat.JPEG);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					jpeg.onPictureTaken(data, camera);
				}
			});
		}
	}

	/** The device's media store: the row of each picked picture holds its file path (DATA), or null; other pictures have no row. */
	public static class MediaRows extends ContentProvider {
		/**
		 * A static map shared by all calls of picked and never cleared here. Its size numbers the
		 * next URI, and its emptiness decides whether the provider still needs registering.
		 */
		static final Map<Uri, String> paths = new HashMap<Uri, String>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// The cursor takes the caller's projection and gets at most one row holding the path
			// (possibly null). A URI that was never picked gives an empty cursor.
			MatrixCursor cursor = new MatrixCursor(projection);
			if (paths.containsKey(uri)) cursor.addRow(new Object[] { paths.get(uri) });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// Every URI reports image/jpeg, whatever it points at.
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Writes are not supported: insert returns null, and delete and update report 0 rows.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/** What the system picker hands back for a picture whose media row holds the path. */
	public static Intent picked(String path) {
		// The provider is registered under the media store's authority only when the map is still
		// empty.
		if (MediaRows.paths.isEmpty()) Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
		// URIs count up from the map size: the first call gets .../media/1, the second
		// .../media/2.
		Uri uri = Uri.parse("content://media/external/images/media/" + (MediaRows.paths.size() + 1));
		MediaRows.paths.put(uri, path);
		return new Intent().setData(uri);
	}

	/** A picture of one colour. */
	public static Bitmap picture(int width, int height, int colour) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		return bitmap;
	}

	public static byte[] compress(Bitmap bitmap, Bitmap.CompressFormat format) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Always quality 90. The bytes are collected in memory and returned.
		bitmap.compress(format, 90, out);
		return out.toByteArray();
	}

	/**
	 * A JPEG as cameras write it, with an Exif block holding a small thumbnail of the picture (Exif
	 * 2.2: a TIFF header, IFD0 with the orientation, IFD1 pointing at the thumbnail JPEG).
	 */
	public static byte[] photo(Bitmap picture) throws IOException {
		// The 160x120 thumbnail is scaled without filtering and stored as JPEG inside IFD1.
		byte[] thumbnail = compress(Bitmap.createScaledBitmap(picture, 160, 120, false), Bitmap.CompressFormat.JPEG);
		ByteArrayOutputStream tiff = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(tiff);
		// Big-endian TIFF header of 8 bytes: byte order "MM", the magic 42, and the offset of
		// IFD0.
		out.writeBytes("MM");
		out.writeShort(42);
		out.writeInt(8);
		out.writeShort(1); // IFD0 at 8
		out.writeShort(0x0112); // orientation: normal
		out.writeShort(3);
		out.writeInt(1);
		// A SHORT value sits left-justified in the 4-byte value field, so in big-endian 1 << 16
		// puts the 1 in the first two bytes; 6 << 16 below does the same for compression 6.
		out.writeInt(1 << 16);
		out.writeInt(26); // IFD1 at 26
		out.writeShort(3);
		out.writeShort(0x0103); // compression: JPEG
		out.writeShort(3);
		out.writeInt(1);
		out.writeInt(6 << 16);
		out.writeShort(0x0201); // the thumbnail's offset
		out.writeShort(4);
		out.writeInt(1);
		// The thumbnail offset is 68: IFD1 starts at 26 and takes 2 bytes of count, 3 × 12 bytes
		// of entries and 4 bytes of next offset, so 26 + 42 = 68, right where the thumbnail is
		// written.
		out.writeInt(68);
		out.writeShort(0x0202); // and length
		out.writeShort(4);
		out.writeInt(1);
		out.writeInt(thumbnail.length);
		// A next-IFD offset of 0 ends the chain after IFD1.
		out.writeInt(0);
		out.write(thumbnail);
		byte[] main = compress(picture, Bitmap.CompressFormat.JPEG);
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		out = new DataOutputStream(file);
		// The main JPEG's first two bytes (its start-of-image marker) are copied, then an APP1
		// segment is inserted, then the rest of the main JPEG.
		out.write(main, 0, 2);
		out.writeShort(0xFFE1);
		// The segment length counts its own 2 bytes, the 6 bytes of "Exif" plus two zero bytes,
		// and the TIFF block.
		out.writeShort(2 + 6 + tiff.size());
		out.writeBytes("Exif");
		out.writeShort(0);
		out.write(tiff.toByteArray());
		out.write(main, 2, main.length - 2);
		return file.toByteArray();
	}

	/** Writes the bytes to the path under the device's external storage and returns the file. */
	public static File store(String path, byte[] data) throws IOException {
		// The path is relative to external storage, and missing parent directories are created
		// before writing.
		File file = new File(Environment.getExternalStorageDirectory(), path);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		return file;
	}

	/** Whether the colour is near the expected one (JPEG shifts colours a little). */
	public static boolean near(int colour, int expected) {
		// Each of the red, green and blue channels may differ by at most 39.
		return Math.abs(Color.red(colour) - Color.red(expected)) < 40 && Math.abs(Color.green(colour) - Color.green(expected)) < 40
				&& Math.abs(Color.blue(colour) - Color.blue(expected)) < 40;
	}

	/** The picture of the first image view under root that shows one, or null. */
	public static Bitmap shownBitmap(View root) {
		// Depth-first search; the first ImageView whose drawable is a BitmapDrawable wins.
		if (root instanceof ImageView && ((ImageView) root).getDrawable() instanceof BitmapDrawable)
			return ((BitmapDrawable) ((ImageView) root).getDrawable()).getBitmap();
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				Bitmap found = shownBitmap(((ViewGroup) root).getChildAt(i));
				if (found != null) return found;
			}
		return null;
	}

	/** How many warning bars (CommonUtils.showWarningToast) whose text starts with this were put over the activity's content. */
	public static int warnings(View root, String text) {
		// A TextView with the R.id.toasttext id counts as 1 or 0 and ends the descent. Other views
		// add up the counts of their children.
		if (root instanceof TextView && root.getId() == R.id.toasttext) return ((TextView) root).getText().toString().startsWith(text) ? 1 : 0;
		int count = 0;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				count += warnings(((ViewGroup) root).getChildAt(i), text);
		return count;
	}

	/** Waits for an upload's error toast with its progress gone, and checks that no success was told. */
	public static void uploadFailsUntold() throws Exception {
		waitFor("the upload error", new Callable<Boolean>() {
			public Boolean call() {
				// The wait needs both the error toast and the progress indicator gone.
				return ShadowToast.showedCustomToast("Hiba a felt\u00f6lt\u00e9sn\u00e9l!", R.id.toasttext) && !progressShown();
			}
		});
		// The short idle gives a late success toast the chance to show before asserting that none
		// did.
		idle(100);
		assertFalse(ShadowToast.showedCustomToast("Sikeres felt\u00f6lt\u00e9s!", R.id.toasttext));
	}

	/** Opens the left menu, taps its photo button and clicks the entry of the photo menu it opens. */
	public static void openPhotoMenu(ChathuStartActivity chat, String entry) throws Exception {
		// Opens the sliding menu first, so the photo button is reachable before it is tapped.
		ChatScreen.slidingMenu.toggle();
		tap(chat.findViewById(R.id.buttonSideMenuTakePhoto));
		clickMenu(ChatScreen.menuLayer, entry);
	}
}
