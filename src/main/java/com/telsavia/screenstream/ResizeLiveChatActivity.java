/*
 * Full-screen editor for the size of the live chat box. It shows a sample box filled with repeated
 * placeholder lines and a red dot at the box's lower-right corner, which the user drags to resize
 * the box. chatParams and dotParams are shared by the setup methods and the dot's touch listener.
 * The listener rewrites both, re-lays out the box and the dot, and refreshes the size label.
 * onPause stores the size through PrefsHelper and finishes, so leaving the screen both saves and
 * closes it.
 */
package com.telsavia.screenstream;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telsavia.streamcore.PrefsHelper;
import com.telsavia.streamcore.overlay.RoundedFrameLayout;

import java.util.Locale;

public class ResizeLiveChatActivity extends BaseActivity {

	/**
	 * First holds the root's MATCH_PARENT params, then the box's pixel size from setupChatView
	 * onward. Its width and height are the values saved in onPause.
	 */
	FrameLayout.LayoutParams chatParams;
	FrameLayout.LayoutParams dotParams;
	FrameLayout rootLayout;
	TextView sizeText;
	ImageView dotView;
	View chatView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		rootLayout = new FrameLayout(this);
		rootLayout.setBackgroundColor(Color.WHITE);
		chatParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

		setContentView(rootLayout, chatParams);
		
		sizeText = new TextView(this);
		FrameLayout.LayoutParams small = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		small.gravity = Gravity.BOTTOM | Gravity.START;
		rootLayout.addView(sizeText, small);

		// The order matters: setupDotView places the dot from chatParams' size, so setupChatView
		// must have set that size first.
		setupChatView();
		setupDotView();
		updateSizeText();
	}
	

	
	void setupChatView(){

		// wh[0] is used as the stored width and wh[1] as the stored height.
		int[] wh = PrefsHelper.getLcPosition(this, 0L);

		LinearLayout myView = new LinearLayout(this);
		myView.setId(R.id.live_chat_view);
		myView.setClipToPadding(false);
		myView.setPadding(8,8,8,8);
		myView.setOrientation(LinearLayout.VERTICAL);
		myView.setGravity(Gravity.START|Gravity.TOP);
		myView.setBackgroundResource(R.color.chat_container_color_60);

		StringBuilder txt = new StringBuilder();
		txt.append(getText(R.string.live_chat));
		txt.append(":"); txt.append(" "); txt.append(getText(R.string.app_name));

		for(int i=0; i<10; i++){
			TextView textView1 = new TextView(this);
			textView1.setTextSize(14);
			textView1.setTextColor(Color.WHITE);
			textView1.setText(txt.toString());
			myView.addView(textView1);
		}

		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(metrics);

		// A side below 128 means no usable stored size, so a default applies. For example, on a
		// 1080x1920 screen the default is 720x960.
		if(wh[0]<128||wh[1]<128){
			wh[0] = metrics.widthPixels * 2/3;
			wh[1] = metrics.heightPixels / 2;
		}else{
			// Otherwise each side is capped 96 px short of the screen. For example, a stored width
			// of 1050 on a 1080 px wide screen becomes 984.
			if(wh[0] > metrics.widthPixels-96) wh[0] = metrics.widthPixels-96;
			if(wh[1] > metrics.heightPixels-96) wh[1] = metrics.heightPixels-96;
		}

		chatParams = new FrameLayout.LayoutParams(wh[0], wh[1]);
		chatParams.gravity = Gravity.START|Gravity.TOP;

		RoundedFrameLayout chatFrame = new RoundedFrameLayout(this);
		chatFrame.addView(myView, chatParams);
		
		// The frame wraps its content, so it takes the box's size. Later drags apply chatParams to
		// this frame directly through updateViewLayout.
		rootLayout.addView(chatFrame, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		chatView = chatFrame;
	}


	@SuppressLint("ClickableViewAccessibility")
	void setupDotView() {
		dotView = new ImageView(this);
		dotView.setOnTouchListener(dotTouchListener);
		dotView.setImageResource(R.drawable.circle_red);
		dotView.setMaxHeight(64);
		dotView.setMaxWidth(64);

		dotParams = new FrameLayout.LayoutParams(64, 64);
		dotParams.gravity = Gravity.START|Gravity.TOP;
		// Puts the 64x64 dot's top-left corner 8 px inside the box's bottom-right corner, so most
		// of the dot lies outside the box.
		dotParams.leftMargin = chatParams.width-8;
		dotParams.topMargin = chatParams.height-8;
		rootLayout.addView(dotView, dotParams);

		TextView tvi = new TextView(this);
		tvi.setText(R.string.hint_red_dot);

		FrameLayout.LayoutParams fallp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		fallp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		rootLayout.addView(tvi, fallp);

	}


	View.OnTouchListener dotTouchListener = new View.OnTouchListener() {

		// The raw touch point and the dot margins at ACTION_DOWN. Each move is measured from these
		// values.
		int  start_margin_left = 0, start_margin_top = 0;
		float start_event_x = 0, start_event_y = 0;

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean ret = false;
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:

					start_event_x = event.getRawX();
					start_event_y = event.getRawY();
					start_margin_left = dotParams.leftMargin;
					start_margin_top = dotParams.topMargin;

					ret = true;
					break;

				case MotionEvent.ACTION_MOVE: {

					int move_distance_x = (int)(event.getRawX()-start_event_x);
					int move_distance_y = (int)(event.getRawY()-start_event_y);

					// A move under 32 px on both axes counts as not yet a drag and returns false.
					// For example, 20,10 is ignored, while 40,0 resizes.
					if(Math.abs(move_distance_x) < 32 && Math.abs(move_distance_y) < 32) return false;

					int moved_margin_left = start_margin_left + move_distance_x;
					int moved_margin_top = start_margin_top + move_distance_y;


					// Each axis changes only while its new value is over 240 px. For example, a
					// dot starting at 712 and dragged 480 px left gives 232, so the width keeps
					// its last value.
					if(moved_margin_left > 240){
						chatParams.width = moved_margin_left;
						dotParams.leftMargin = chatParams.width - 8;
					}

					if(moved_margin_top > 240){
						chatParams.height = moved_margin_top;
						dotParams.topMargin = chatParams.height - 8;
					}

					rootLayout.updateViewLayout(chatView, chatParams);
					rootLayout.updateViewLayout(dotView, dotParams);
					// Keeps the label in step with every applied move.
					updateSizeText();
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
		// Saves the current width and height. The activity then finishes, so it never stays paused
		// in the back stack.
		PrefsHelper.setLcPosition(this, chatParams.width, chatParams.height);

		if(!ResizeLiveChatActivity.this.isFinishing()){
			ResizeLiveChatActivity.this.finish();
		}

	}

	
	void updateSizeText(){
		// Shows the size as width x height in pixels, with digits formatted for the default
		// locale.
		sizeText.setText( String.format(Locale.getDefault(), "%d x %d", chatParams.width, chatParams.height) );
	}
	
	
}
