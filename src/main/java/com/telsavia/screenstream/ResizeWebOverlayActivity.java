/*
 * Previews a web overlay's page inside a plain full-screen activity and lets the user type a new
 * width and height for it. The overlay number comes from the intent extra keyed by a colon, with 1
 * when the extra is absent. Number 1 reads its URL, settings and size through the relay and Wv1
 * prefs, and other numbers through the per-number web view prefs. setupWebOverlay builds
 * sizeParams from the overlay's configured size, the size dialog writes checked values into
 * sizeParams, and onPause saves sizeParams and finishes.
 */
package com.telsavia.screenstream;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telsavia.streamcore.PrefsHelper;
import com.telsavia.streamcore.overlay.WebViewOverlay;

import java.util.Locale;

public class ResizeWebOverlayActivity extends BaseActivity {

	FrameLayout.LayoutParams sizeParams;
	FrameLayout rootLayout;
	FrameLayout webContainer;
	WebViewOverlay webOverlay;
	TextView sizeText;


	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		rootLayout = new FrameLayout(this);
		rootLayout.setBackgroundColor(Color.WHITE);
		setContentView(rootLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		sizeText = new TextView(this);
		FrameLayout.LayoutParams small = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		small.gravity = Gravity.BOTTOM | Gravity.START;
		rootLayout.addView(sizeText, small);

		// Selects which overlay to edit. The same key decides what onPause saves.
		int wvNum = getIntent().getIntExtra(":", 1);

		final String url = wvNum==1
				? PrefsHelper.getSlRelayUrl(this)
				: PrefsHelper.getWebViewUrl(this, wvNum);

		// With no URL the screen closes at once. Returning here leaves webOverlay null, and
		// onPause checks for that before saving.
		if(url==null){
			Toast.makeText(this, "Invalid URL", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		setupWebOverlay(wvNum);

		webOverlay.loadUrl(url);

		Button sizeButton = new Button(this);
		sizeButton.setText(R.string.opt_size);
		sizeButton.setOnClickListener(sizeClickListener);
		small = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		small.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		rootLayout.addView(sizeButton, small );

		updateSizeText();
	}



	void setupWebOverlay(int wvNum){

		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(metrics);

		// From Android 8 (API 26) overlay windows must use TYPE_APPLICATION_OVERLAY. Older
		// versions use TYPE_PHONE.
		int wtype = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
				WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;

		webOverlay = new WebViewOverlay(this, wtype,
				metrics.widthPixels, metrics.heightPixels);

		if(wvNum==1){
			webOverlay.applyConfig(null, PrefsHelper.getWv1Settings(this));
		}else{
			webOverlay.applyConfig(null, PrefsHelper.getWebViewSettings(this, wvNum));
		}

		// Read after applyConfig, so the preview container starts at the overlay's stored size.
		sizeParams = new FrameLayout.LayoutParams(webOverlay.getWidth(), webOverlay.getHeight());
		sizeParams.gravity = Gravity.START|Gravity.TOP;


		webContainer = new FrameLayout(this);
		webContainer.addView(webOverlay.getView());
		webContainer.setBackgroundColor(0x1F000000);

		rootLayout.addView(webContainer, sizeParams);

	}

	@Override protected void onPause() {
		super.onPause();

		// Saves only when the intent really carries the key, even though onCreate falls back to
		// overlay 1 without it.
		if(webOverlay!=null && getIntent().hasExtra(":")){
			int wvNum = getIntent().getIntExtra(":", 1);
			if(wvNum==1){
				PrefsHelper.setWv1Position(this, sizeParams.width, sizeParams.height);
			}else{
				PrefsHelper.setWebViewPosition(this, wvNum, sizeParams.width, sizeParams.height);
			}
		}


		// Closes the screen when it leaves the foreground.
		if(!isFinishing()) finish();
	}


	void updateSizeText(){
		sizeText.setText( String.format(Locale.getDefault(), "%d x %d", sizeParams.width, sizeParams.height) );
	}


	/**
	 * Builds a dialog with two number fields, filled in with the current width and height.
	 */
	void showSizeDialog(){
		LinearLayout dgLayout = new LinearLayout(this);
		dgLayout.setOrientation(LinearLayout.VERTICAL);
		dgLayout.setPadding(8,8,8,8);

		LinearLayout fieldBoxL = new LinearLayout(this);
		fieldBoxL.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams ll2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		TextView tvi = new TextView(this);
		tvi.setText(R.string.warn_size);
		dgLayout.addView(tvi, ll2);

		final EditText dw = new EditText(this);
		dw.setMaxLines(1);
		dw.setMaxWidth(196);
		// Number input keeps the keyboard to digits for Integer.parseInt below.
		dw.setInputType(InputType.TYPE_CLASS_NUMBER);
		dw.setText( String.format(Locale.getDefault(), "%d", sizeParams.width ));
		fieldBoxL.addView(dw, ll2);

		tvi = new TextView(this);
		tvi.setText("x");
		fieldBoxL.addView(tvi, ll2);

		final EditText dh = new EditText(this);
		dh.setMaxLines(1);
		dh.setMaxWidth(196);
		dh.setInputType(InputType.TYPE_CLASS_NUMBER);
		dh.setText( String.format(Locale.getDefault(), "%d", sizeParams.height ));
		fieldBoxL.addView(dh, ll2);

		dgLayout.addView(fieldBoxL);

		AlertDialog.Builder box = new AlertDialog.Builder(this);
		box.setView(dgLayout);

		box.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				int w, h;
				try {
					// An empty field, or digits beyond int range, makes parseInt throw, and the
					// dialog then closes with no change.
					w = Integer.parseInt(dw.getText().toString());
					h = Integer.parseInt(dh.getText().toString());
				}catch (Exception ex){
					return;
				}
				// Each side must lie from 240 to 4095. Too small is checked first, so 200x5000
				// shows the too-small message.
				if(w < 240 || h < 240){
					Toast.makeText(getApplicationContext(), R.string.e_size_small, Toast.LENGTH_SHORT).show();
					return;
				}else if(w >= 4096 || h >= 4096){
					Toast.makeText(getApplicationContext(), R.string.e_size_large, Toast.LENGTH_SHORT).show();
					return;
				}

				// Written only after both checks pass. onPause later saves this size.
				sizeParams.width = w;
				sizeParams.height = h;

				ResizeWebOverlayActivity.this.runOnUiThread(new Runnable() {
					@Override public void run() {
						// Applies the new size to the preview container and updates the label.
						rootLayout.updateViewLayout(webContainer, sizeParams);
						updateSizeText();
					}});

			}});

		box.show();

	}

	View.OnClickListener sizeClickListener = new View.OnClickListener() {
		@Override public void onClick(View v) {
			showSizeDialog();
		}
	};


}
