package com.telsavia.screenstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CustomizerScreensTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

	@Test
	public void resizeLiveChatSavesDraggedSizeOnPause() {
		ActivityController<ResizeLiveChatActivity> controller = Robolectric.buildActivity(ResizeLiveChatActivity.class).setup();
		ResizeLiveChatActivity activity = controller.get();
		int width = activity.chatParams.width;
		activity.dotView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		activity.dotView.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_MOVE, 110, 110, 0));
		controller.pause();

		assertEquals(width - 8 + 100, prefs.getInt("lcxx", 0)); // the dot sits 8 px inside the corner
		assertEquals(activity.chatParams.height, prefs.getInt("lcyy", 0));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void textAlertCustomizerSavesTheTitleTextItWasGiven() {
		Intent intent = new Intent(context, TextAlertCustomizer.class).putExtra("com.telsavia.screenstream.mode", 3);
		ActivityController<TextAlertCustomizer> controller = Robolectric.buildActivity(TextAlertCustomizer.class, intent).setup();
		controller.get().findViewById(R.id.b_title_text).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("{name} subscribed");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		controller.pause();

		assertEquals("{name} subscribed", prefs.getString("twsb_tt", ""));
	}
}
