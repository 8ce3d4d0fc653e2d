/*
 * Replaces SimpleAdapter's image binding for String values so that a file path shows as a
 * downsampled thumbnail. SimpleAdapter calls setViewImage with the bound String. The method checks
 * the path with Global.isImageFile, reads the bounds, and decodes a sampled bitmap. It falls back
 * to the attachment icon when the path is not an image or the decode yields null.
 */
package com.velterix.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

import net.velterix.NewsReader.R;

/**
 * SimpleAdapter for the attachment grid. An Integer image value is a drawable id (SimpleAdapter
 * shows it as it is); a String is a file path, shown as a small thumbnail when it names an image
 * and as the attachment icon otherwise.
 */
public class xSimpleAdapter extends SimpleAdapter {
	// 缩略图边长 (像素)
	private final static int THUMB_SIZE = 96;

	public xSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to) {
		super(context, data, resource, from, to);
	}

	@Override
	public void setViewImage(ImageView v, String value) {
		if (Global.isImageFile(value)) {
			// Only the bounds are read first. The picture is then decoded sampled down by the
			// largest power of two that keeps both sides at least THUMB_SIZE, e.g. 1500x1000
			// with 96 gives 8 (187x125).
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(value, opts);
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = 1;
			// A picture with either side under 192 stops at the first check and keeps sample size
			// 1, since halving it would drop that side under THUMB_SIZE.
			while (opts.outWidth / (opts.inSampleSize * 2) >= THUMB_SIZE
					&& opts.outHeight / (opts.inSampleSize * 2) >= THUMB_SIZE)
				opts.inSampleSize *= 2;
			Bitmap bm = BitmapFactory.decodeFile(value, opts);
			if (bm != null) {
				v.setImageBitmap(bm);
				return;
			}
		}
		// This is reached both for paths that are not images and for image files that could not be
		// decoded.
		v.setImageResource(R.drawable.ic_menu_attachment);
	}
}
