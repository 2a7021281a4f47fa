/*
 * Downloads a picture from a URL on a new background thread and writes its bytes into a folder
 * under external storage. The result is shown to the user with a green or red delayed custom
 * toast. downloadImage is the fixed-folder entry point and downloadImageToFolder does the work.
 * Callers get nothing back but the toast.
 */
package com.zenvovio.chathu5.util;

import android.content.Context;
import android.os.Environment;

import com.zenvovio.chathu5.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ImageDownloader {

	public static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Saves a user's photo in chathu/photos, beside the camera's.
	 */
	public static void downloadImage(Context context, String url) {
		downloadImageToFolder(context, url, "chathu/photos");
	}

	/**
	 * Downloads the picture on its own thread and saves it under its own name in folder (relative
	 * to external storage, made when missing), then toasts the result.
	 */
	public static void downloadImageToFolder(final Context context, final String url, final String folder) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					URL link = new URL(url);
					URLConnection connection = link.openConnection();
					connection.connect();
					InputStream inputStream = connection.getInputStream();
					// The whole body is read into memory before any file is made, so a failed
					// download creates no file.
					byte[] data = CommonUtils.readBytes(inputStream);
					inputStream.close();

					File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + folder);
					if (!dir.isDirectory())
						dir.mkdirs();
					String path = link.getPath();
					// The file name is the last segment of the URL's path, with no query part; a
					// path /img/1002/99.png saves as 99.png. A file of the same name in the folder
					// is overwritten.
					File file = new File(dir, path.substring(path.lastIndexOf('/') + 1));
					FileOutputStream outputStream = new FileOutputStream(file);
					outputStream.write(data);
					outputStream.close();

					CommonUtils.showDelayedToast(context, "A kép elmentve: " + file.getPath(), R.layout.mytoastgreen);
				} catch (Exception ex) {
					Logger.logAll("downloadImageToFolder", ex.toString());
					CommonUtils.showDelayedToast(context, "Nem sikerült elmenteni a képet!", R.layout.mytoastred);
				}
			}
		}).start();
	}
}
