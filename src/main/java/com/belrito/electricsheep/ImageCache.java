/*
 * Caches bitmaps as JPEG files in a subdirectory of the given data directory, created on
 * construction. put writes a file only when none with content exists, get decodes the file or
 * returns null, and del removes it.
 */
package com.belrito.electricsheep;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File cache for images, stored as JPEG files in the index.cache directory.
 *
 */
public class ImageCache {
	private String baseDir;

	public ImageCache(String dir) {
		baseDir = dir + "/" + Const.INDEX_CACHE_DIR_NAME + "/";

		File f = new File(baseDir);
		if(!f.exists()) {
			f.mkdirs();
		}
	}

	public void put(String filename, Bitmap b) {
		File f = new File(baseDir, filename);
		// An existing non-empty file is kept, so put never replaces an image already cached, while
		// a zero-length file counts as absent and is rewritten.
		if(!f.exists() || f . length() == 0) {
			OutputStream os = null;
			try {
				os = new FileOutputStream(f);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			if(os != null) {
				// The image is saved as JPEG at quality 75.
				b.compress(Bitmap.CompressFormat.JPEG, 75, os);
				try {
					os.close();
				} catch (IOException ioe) {}
			}
		}
	}

	public Bitmap get(String filename) {
		File f = new File(baseDir, filename);
		// The result is null for a missing or empty file, and also when decodeStream cannot decode
		// it.
		if(!f.exists() || f.length() == 0) return null;

		InputStream is = null;
		Bitmap b = null;
		try {
			is = new FileInputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		if(is != null) {
			b = BitmapFactory.decodeStream(is);
			try {
				is.close();
			} catch (IOException ioe) {}
		}
		return b;
	}

	public void del(String filename) {
		File f = new File(baseDir, filename);
		f.delete();
	}
}
