/*
 * Finds image files under external storage whose pixel size lies in a fixed range, up to a
 * caller-given count. findImages builds one name-suffix filter per extension from a string-array
 * resource and walks the storage root through listFilesRecursive and collectFiles with unlimited
 * depth. It then reads only each file's bounds to check its size. The root path sits in a static
 * field that each call overwrites.
 */
package com.zenvovio.chathu5.util;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.zenvovio.chathu5.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

public class ImageFinder {

	private static String storageRoot;

	public static List<String> findImages(Context context, int limit) {
		storageRoot = Environment.getExternalStorageDirectory().toString();
		List<String> result = new ArrayList<String>();
		String[] exts = context.getResources().getStringArray(R.array.images);
		FilenameFilter[] filenameFilters = new FilenameFilter[exts.length];
		int i = 0;
		for (final String ext : exts) {
			filenameFilters[i] = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.endsWith("." + ext);
				}
			};
			i++;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the bounds are decoded, not the pixels, so one options object serves every file and
		// its out fields are overwritten on each decode.
		options.inJustDecodeBounds = true;

		ImageFinder imgfinder = new ImageFinder();

		int found = 0;
		for (File file : imgfinder.listFilesRecursive(
				new File(storageRoot), filenameFilters, -1)) {
			BitmapFactory.decodeFile(file.getAbsolutePath(), options);
			int width = options.outWidth;
			int height = options.outHeight;
			if (width > 600 && height > 600 && width < 40000 && height < 20000) {
				found++;
				// found is counted before the add, so with limit 3 the fourth match returns the
				// three already kept, and limit 0 returns an empty list at the first match.
				if (found > limit)
					return result;
				result.add(file.getAbsolutePath());
			}
		}

		return result;
	}

	public File[] listFilesRecursive(File root, FilenameFilter[] filter, int depth) {

		Collection<File> files = collectFiles(root, filter, depth);

		return files.toArray(new File[files.size()]);
	}

	public Collection<File> collectFiles(File root, FilenameFilter[] filter, int depth) {

		Vector<File> files = new Vector<File>();

		File[] entries = root.listFiles();

		if (entries != null) {
			for (File entry : entries) {
				for (FilenameFilter f : filter) {
					// An entry is added once for every filter that accepts it, so it can appear
					// more than once.
					if (filter == null || f.accept(root, entry.getName())) {
						files.add(entry);
					}
				}
				// A negative depth means unlimited recursion
				if (depth <= -1 || depth > 0 && entry.isDirectory()) {
					depth--;
					files.addAll(collectFiles(entry, filter, depth));
					depth++;
				}
			}
			return files;
		} else {
			return files;
		}

	}

}
