/*
 * Lets the user zoom and rotate an image file and save the result over it. onCreate decodes the
 * file once into bmSrc. Each button changes only the running totals mScale or mRotate and calls
 * Update_Image, which rebuilds bmShow from bmSrc with one matrix. Show_Image then puts bmShow on
 * screen and writes its size in the title. OK saves bmShow through ImageDispose.SaveBitmap, so the
 * output format follows the file's name, not its old content.
 */
package com.velterix.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velterix.lib.Global;
import com.velterix.lib.ImageDispose;

import java.io.File;

import net.velterix.NewsReader.R;

/**
 * 图片编辑: zooms and rotates the image file given in extra "mfile". OK writes the result back
 * to that file and returns RESULT_OK; the logo button leaves without saving.
 */
public class Activity_ImageZoom extends Activity {
	// 每次缩放的倍数
	private final static float ZOOM_STEP = 1.25f;
	// Zooming in stops at the area Activity_Post takes without scaling down.
	private final static int MAX_AREA = 1500 * 1500;
	// Zooming out stops before a side gets shorter than this.
	private final static int MIN_SIDE = 16;

	ImageView IV_Image;
	TextView TV_Title;
	/**
	 * mFile is both the source and the place the result is saved to.
	 */
	File mFile;
	/**
	 * bmSrc stays untouched for the screen's life. bmShow is either bmSrc itself or a copy made
	 * from it, and a copy is recycled when it is replaced.
	 */
	Bitmap bmSrc, bmShow;
	/**
	 * mScale and mRotate are totals applied to the original, and mRotate stays one of 0, 90, 180
	 * or 270.
	 */
	float mScale = 1;
	int mRotate = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(Global.Theme_ID);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_imagezoom);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_title);

		// 返回 (不保存)
		ImageButton IB_LogoImg = (ImageButton) findViewById(R.id.IB_LogoImg);
		IB_LogoImg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// 确定: 保存并返回
		ImageButton IB_OK = (ImageButton) findViewById(R.id.IB_Function);
		IB_OK.setBackgroundResource(R.drawable.bt_ok);
		IB_OK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// When saving fails no result is set, so the caller sees the default
				// RESULT_CANCELED, although the screen still closes.
				if (ImageDispose.SaveBitmap(bmShow, mFile))
					setResult(RESULT_OK);
				finish();
			}
		});

		TV_Title = (TextView) findViewById(R.id.TV_Title);
		IV_Image = (ImageView) findViewById(R.id.IV_Image);

		mFile = new File(getIntent().getStringExtra("mfile"));
		bmSrc = BitmapFactory.decodeFile(mFile.getPath());
		bmShow = bmSrc;
		Show_Image();

		findViewById(R.id.IB_ZoomIn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The check uses the current bmShow, so a rotation is already counted. Each step
				// multiplies the area by 1.5625: 1200x1000 may grow to 1500x1250 (1,875,000 of
				// 2,250,000), but the next step to about 1875x1562 is refused.
				if (bmShow.getWidth() * ZOOM_STEP * bmShow.getHeight() * ZOOM_STEP <= MAX_AREA) {
					mScale *= ZOOM_STEP;
					Update_Image();
				}
			}
		});
		findViewById(R.id.IB_ZoomOut).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// If the shortest side is 20, one step to 16 is allowed; from 16 the next step
				// would give 12.8 and is refused.
				if (Math.min(bmShow.getWidth(), bmShow.getHeight()) / ZOOM_STEP >= MIN_SIDE) {
					mScale /= ZOOM_STEP;
					Update_Image();
				}
			}
		});
		findViewById(R.id.IB_RotateLeft).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Adding 270 rather than subtracting 90 keeps the value non-negative, so 0 turns
				// into 270.
				mRotate = (mRotate + 270) % 360;
				Update_Image();
			}
		});
		findViewById(R.id.IB_RotateRight).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mRotate = (mRotate + 90) % 360;
				Update_Image();
			}
		});
	}

	// The shown image is always made from the decoded original, so steps do not add up losses.
	private void Update_Image() {
		Matrix m = new Matrix();
		m.postScale(mScale, mScale);
		// createBitmap moves the transformed picture into its own bounds, so rotating about the
		// origin needs no translation.
		m.postRotate(mRotate);
		Bitmap bmOld = bmShow;
		// With scale 1 and rotation 0 the matrix is the identity, and createBitmap can hand back
		// bmSrc itself.
		bmShow = Bitmap.createBitmap(bmSrc, 0, 0, bmSrc.getWidth(), bmSrc.getHeight(), m, true);
		Show_Image();
		// The old bitmap is recycled only after the new one is on screen, so the ImageView never
		// draws a recycled bitmap. It is never recycled when it is the original or the one just
		// made.
		if (bmOld != bmSrc && bmOld != bmShow)
			bmOld.recycle();
	}

	// 显示图片及其尺寸, e.g. "[800x600]"
	private void Show_Image() {
		IV_Image.setImageBitmap(bmShow);
		TV_Title.setText("[" + bmShow.getWidth() + "x" + bmShow.getHeight() + "]");
	}
}
