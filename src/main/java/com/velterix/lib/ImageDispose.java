/*
 * Shrinks image files and writes bitmaps to files. ZoomBitmapFromFile reads only the bounds of the
 * source first, decodes it already sampled down, and scales the result to the exact target size.
 * It then hands that bitmap to SaveBitmap, which picks the format from the file name. Both methods
 * report failure as false rather than throwing.
 */
package com.velterix.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageDispose {

	/**
	 * Writes src into dst with its pixel area z times smaller, so each side is divided by the
	 * square root of z. For example, 4000x3000 with z 4 gives 2000x1500. The source is decoded
	 * already sampled down by the largest power of two that is not past that root.
	 */
	public static boolean ZoomBitmapFromFile(File src, File dst, float z) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(src.getPath(), opts);
		float k = (float) Math.sqrt(z);
		int w = (int) (opts.outWidth / k);
		int h = (int) (opts.outHeight / k);

		opts.inJustDecodeBounds = false;
		opts.inSampleSize = 1;
		// The loop keeps doubling while the next power of two is still within k. For example, z 4
		// gives k 2 and a sample size of 2, and z 9 gives k 3 and still 2; any z below 4 keeps 1.
		while (opts.inSampleSize * 2 <= k)
			opts.inSampleSize *= 2;
		Bitmap bm = BitmapFactory.decodeFile(src.getPath(), opts);
		if (bm == null)
			return false;
		// w and h come from the full-size bounds, so the sample size only saves memory and never
		// changes the final size.
		Bitmap bmZoom = Bitmap.createScaledBitmap(bm, w, h, true);
		// createScaledBitmap returns the source itself when the size already matches; recycling it
		// then would destroy the bitmap about to be saved.
		if (bmZoom != bm)
			bm.recycle();
		boolean ret = SaveBitmap(bmZoom, dst);
		bmZoom.recycle();
		return ret;
	}

	/**
	 * Writes the bitmap into file in the format its name ends with: JPEG for .jpg and .jpeg, PNG
	 * for anything else (Android cannot write .gif or .bmp).
	 */
	public static boolean SaveBitmap(Bitmap bm, File file) {
		boolean success = false;
		String name = file.getName().toLowerCase();
		Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
		if (name.endsWith(".jpg") || name.endsWith(".jpeg"))
			format = Bitmap.CompressFormat.JPEG;

		BufferedOutputStream bosOutFile = null;
		try {
			bosOutFile = new BufferedOutputStream(new FileOutputStream(file));
			// Quality 90 matters only for JPEG; PNG output is lossless and ignores it.
			success = bm.compress(format, 90, bosOutFile);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The stream is closed in finally, so the file is released even when compress throws.
			// A failed close is only logged and does not change the result.
			if (bosOutFile != null) {
				try {
					bosOutFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return success;
	}
}
