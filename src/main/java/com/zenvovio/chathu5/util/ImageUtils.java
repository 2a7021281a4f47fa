/*
 * Decodes reduced, upright bitmaps: calculateInSampleSize picks a power-of-two decode factor from
 * bounds, decodeThumbnail applies it to the thumbnail embedded in a file's EXIF data, and
 * rotateByExif turns the result by the file's orientation tag.
 */
package com.zenvovio.chathu5.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

public class ImageUtils {
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			// Calculate ratios of height and width to requested height and
			// width
			final int heightRatio = height / 2;
			final int widthRatio = width / 2;

			// Choose the smallest ratio as inSampleSize value, this will
			// guarantee
			// a final image with both dimensions larger than or equal to the
			// requested height and width.
			while (heightRatio / inSampleSize > reqHeight
					&& widthRatio / inSampleSize > reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	public static Bitmap decodeThumbnail(String file, int size) {
		Bitmap result = null;
		try {
			ExifInterface exif = new ExifInterface(file);
			byte[] data = exif.getThumbnail();
			// Null is returned when the file has no embedded thumbnail or reading it throws an
			// IOException.
			if (data != null) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first pass reads only the thumbnail's bounds so the sample size is known
				// before the real decode.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(data, 0, data.length, options);

				options.inSampleSize = calculateInSampleSize(options, size,
						size);
				options.inJustDecodeBounds = false;
				result = BitmapFactory.decodeByteArray(data, 0, data.length,
						options);
				
				result=rotateByExif(file, result);
			}
		} catch (IOException ignored) {
		}
		return result;
	}

	public static Bitmap rotateByExif(String filePath, Bitmap bitmap) {
		int rotation = 0;
		ExifInterface ei;
		try {
			ei = new ExifInterface(filePath);
			
			int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
				ExifInterface.ORIENTATION_NORMAL);

		// Only the three plain rotations are handled; any other orientation value, mirrored ones
		// included, leaves the bitmap as it is.
		switch (orientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			rotation = 90;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			rotation = 180;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			rotation = 270;
			break;
		}
		
		
		
		if (rotation != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(rotation);
			// With 90 or 270 the new bitmap's width and height are swapped, and filter=true
			// smooths the turned pixels.
			return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, true);
		}
		
		} catch (IOException e) {
			e.printStackTrace();
			// On an IOException the caller gets null, not the unrotated bitmap.
			return null;
		}
		return bitmap;
	}
}
