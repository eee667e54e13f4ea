/*
 * Previews the stored image overlay at its configured size, opacity, gravity and margins on a
 * white screen, and lets the user drag it within the display. onCreate reads the C1 settings array
 * and decodes the image from the content URI in the ci1 preference. It then scales the image and
 * places it with params, whose left and top margins the touch listener changes during a drag. Any
 * load failure shows a toast and finishes, and onPause also finishes the activity.
 */
package com.telsavia.screenstream;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.telsavia.streamcore.Logger;
import com.telsavia.streamcore.PrefsHelper;

import java.io.IOException;
import java.io.InputStream;

public class SetPositionActivity extends BaseActivity {

	ImageView imageView;
	FrameLayout.LayoutParams params;
	FrameLayout rootLayout;
	DisplayMetrics displayMetrics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int[] cSettings = PrefsHelper.getC1Settings(this);
		// Without stored settings there is nothing to preview, so the screen closes at once.
		if (cSettings == null) {
			finish();
			return;
		}

		rootLayout = new FrameLayout(this);
		rootLayout.setBackgroundColor(Color.WHITE);
		params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		setContentView(rootLayout, params);

		imageView = new ImageView(this);

		BitmapFactory.Options options = new BitmapFactory.Options();
		// RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, and keeps no alpha
		// channel.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		// cSettings[2] picks the size. Values 4 to 6 shrink while decoding, with inSampleSize 2
		// halving each side and 4 quartering it. Values 1 to 3 scale after decoding, and any other
		// value keeps the full size.
		switch (cSettings[2]) {
			case 4:
				options.inSampleSize = 2;
				break;
			case 5:
			case 6:
				options.inSampleSize = 4;
				break;
		}

		Bitmap bitmap;

		try {
			Uri imgUri = Uri.parse(PrefsHelper.getStringPref(this, "ci1"));
			InputStream imgStream = getContentResolver().openInputStream(imgUri);
			bitmap = BitmapFactory.decodeStream(imgStream, null, options);
			imgStream.close();
			// Content that is no image decodes to null and closes the screen like a failed read.
			if (bitmap == null)
				throw new IOException("Cannot decode " + imgUri);
		} catch (Exception e) {
			Logger.logException(e);
			Toast.makeText(this, "Error loading image!", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		// cSettings[3] sets opacity through PrefsHelper.opacityFactor.
		imageView.setAlpha(PrefsHelper.opacityFactor(cSettings[3]));

		// After decoding, outWidth and outHeight hold the decoded size, subsampling included. For
		// example, a 1000x600 image with value 2 becomes 700x420.
		switch (cSettings[2]) {
			case 1: // 85%
				options.outWidth = options.outWidth * 85 / 100;
				options.outHeight = options.outHeight * 85 / 100;
				break;
			case 2: // 70%
				options.outWidth = options.outWidth * 70 / 100;
				options.outHeight = options.outHeight * 70 / 100;
				break;
			case 3: // 60%
				options.outWidth = options.outWidth * 60 / 100;
				options.outHeight = options.outHeight * 60 / 100;
				break;
		}

		// Scaled to the target size, as the stream's ImageOverlay does.
		if (bitmap.getWidth() != options.outWidth || bitmap.getHeight() != options.outHeight) {
			bitmap = Bitmap.createScaledBitmap(bitmap, options.outWidth, options.outHeight, false);
		}

		// params is replaced by the image's own size. The touch listener reads and changes this
		// object.
		params = new FrameLayout.LayoutParams(options.outWidth, options.outHeight);
		// cSettings[0] picks the gravity, and cSettings[4] and cSettings[5] give the horizontal
		// and vertical margins, each applied to both opposite sides.
		params.gravity = PrefsHelper.gravityFor(cSettings[0]);
		params.leftMargin = params.rightMargin = cSettings[4];
		params.topMargin = params.bottomMargin = cSettings[5];

		imageView.setImageBitmap(bitmap);
		imageView.setOnTouchListener(touchListener);
		rootLayout.addView(imageView, params);

		// Filled after the listener is set. That is still within onCreate, before any touch can
		// arrive.
		displayMetrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(displayMetrics);

	}

	View.OnTouchListener touchListener = new View.OnTouchListener() {

		int  start_margin_left, start_margin_top;
		float start_event_x, start_event_y;

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean ret = false;
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:

					start_event_x = event.getRawX();
					start_event_y = event.getRawY();
					start_margin_left = params.leftMargin;
					start_margin_top = params.topMargin;

					ret = true;
					break;

				case MotionEvent.ACTION_MOVE: {

					int move_distance_x = (int)(event.getRawX()-start_event_x);
					int move_distance_y = (int)(event.getRawY()-start_event_y);
					// Moves under 32 px on both axes are ignored, just as on the resize screen.
					if(Math.abs(move_distance_x) < 32 && Math.abs(move_distance_y) < 32) return false;

					int moved_margin_left = start_margin_left + move_distance_x;
					int moved_margin_top = start_margin_top + move_distance_y;

					// Keeps the image fully on screen. For example, a 300 px wide image on a 1080
					// px display dragged to margin 900 is held at 780.
					if(moved_margin_left < 0){
						moved_margin_left = 0;
					}else if(moved_margin_left + params.width > displayMetrics.widthPixels){
						moved_margin_left = displayMetrics.widthPixels - params.width;
					}

					if(moved_margin_top < 0){
						moved_margin_top = 0;
					}else if(moved_margin_top + params.height > displayMetrics.heightPixels){
						moved_margin_top = displayMetrics.heightPixels - params.height;
					}

					params.leftMargin = moved_margin_left;
					params.topMargin = moved_margin_top;

					rootLayout.updateViewLayout(imageView, params);
					ret = true;
				} break;

				case MotionEvent.ACTION_UP:
					ret = true;
					break;
			}
			return ret;
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		// The activity finishes whenever it is paused unless it is already finishing.
		if(!SetPositionActivity.this.isFinishing()){
			SetPositionActivity.this.finish();
		}

	}
	

}
