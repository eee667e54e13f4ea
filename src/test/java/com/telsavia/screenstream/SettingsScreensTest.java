package com.telsavia.screenstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.telsavia.streamcore.PrefsHelper;
import com.telsavia.streamcore.overlay.ImageOverlay;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

	private SettingsActivity openSettings(int section, long level) {
		Intent intent = new Intent(context, SettingsActivity.class).putExtra(":", section)
				.putExtra("com.telsavia.screenstream.CTRL", level);
		return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
	}

	/** Taps the row of a preference the way the list does. */
	private static void tap(SettingsActivity activity, String key) {
		ListView list = activity.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == activity.findPreference(key))
				list.performItemClick(null, i, 0);
	}

	@Test
	public void webSectionShowsWebOverlaysAndStoresWhatTheOverlayReads() {
		SettingsActivity activity = openSettings(2, 0L);
		assertNull(activity.findPreference("vsize"));
		((EditTextPreference) activity.findPreference("wvurl2")).setText("http://127.0.0.1/page");
		tap(activity, "wven2");

		assertTrue(prefs.getBoolean("wven2", false));
		assertEquals("http://127.0.0.1/page", prefs.getString("wvurl2", null));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void proOptionWhileUnpaidFinishesWithResult8() {
		SettingsActivity activity = openSettings(2, 0L);
		tap(activity, "wven3");

		assertTrue(activity.isFinishing());
		assertEquals(8, shadowOf(activity).getResultCode());
		assertFalse(prefs.getBoolean("wven3", false));
	}

	@Test
	public void alertRowStartsTheCustomizerForItsMode() {
		SettingsActivity activity = openSettings(1, 0L);
		tap(activity, "alert_3");

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.telsavia.screenstream.TextAlertCustomizer", started.getComponent().getClassName());
		assertEquals(3, started.getIntExtra("com.telsavia.screenstream.mode", -1));
	}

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
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void imagePositionPreviewShowsTheStreamImageAndDrags() throws Exception {
		Bitmap image = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.RED);
		image.setPixels(new int[100 * 100], 0, 100, 100, 0, 100, 100); // right half black
		File file = new File(context.getCacheDir(), "overlay.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			image.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		prefs.edit().putBoolean("cien1", true).putString("ci1", Uri.fromFile(file).toString())
				.putString("c1loc", "1").putString("ci1sz", "2").commit(); // top left, 70%
		ImageOverlay stream = new ImageOverlay(context, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
		stream.updateImage(context, context.getSystemService(WindowManager.class), PrefsHelper.getC1Settings(context));
		SetPositionActivity activity = Robolectric.setupActivity(SetPositionActivity.class);

		Bitmap shown = ((BitmapDrawable) activity.imageView.getDrawable()).getBitmap();
		assertTrue(shown.sameAs(((BitmapDrawable) ((ImageView) stream.getView()).getDrawable()).getBitmap()));
		activity.imageView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		activity.imageView.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_MOVE, 110, 60, 0));
		assertEquals(100, activity.params.leftMargin);
		assertEquals(50, activity.params.topMargin);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void imagePositionPreviewClosesOnContentThatIsNoImage() throws Exception {
		File file = new File(context.getCacheDir(), "notes.txt");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write("not an image".getBytes());
		}
		prefs.edit().putBoolean("cien1", true).putString("ci1", Uri.fromFile(file).toString()).commit();
		SetPositionActivity activity = Robolectric.setupActivity(SetPositionActivity.class);

		assertTrue(activity.isFinishing());
	}

	@Test
	public void textAlertCustomizerKeepsReadAccessToThePickedImage() {
		Intent intent = new Intent(context, TextAlertCustomizer.class).putExtra("com.telsavia.screenstream.mode", 3);
		TextAlertCustomizer activity = Robolectric.buildActivity(TextAlertCustomizer.class, intent).setup().get();
		Uri image = Uri.parse("content://com.example.documents/document/image%3A7");
		activity.onActivityResult(0, Activity.RESULT_OK, new Intent().setData(image));

		assertEquals(image, context.getContentResolver().getPersistedUriPermissions().get(0).getUri());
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

	@Test
	public void faveServerAddedAndPickedIsReturnedUnderOk() {
		FaveServers activity = Robolectric.setupActivity(FaveServers.class);
		activity.urlField.setText("rtmp://127.0.0.1/live");
		((ViewGroup) activity.urlField.getParent()).getChildAt(1).performClick();
		activity.getListView().performItemClick(null, 1, 0);

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("rtmp://127.0.0.1/live", shadowOf(activity).getResultIntent().getStringExtra("OK"));
		assertEquals("rtmp://127.0.0.1/live", prefs.getString("fave_servers", ""));
	}

	@Test
	public void appLauncherListsAnInstalledAppAndATapStartsIt() {
		ComponentName game = new ComponentName("org.example.game", "org.example.game.Main");
		PackageInfo pkg = new PackageInfo();
		pkg.packageName = game.getPackageName();
		ShadowPackageManager pm = shadowOf(context.getPackageManager());
		pm.installPackage(pkg);
		pm.addActivityIfNotPresent(game);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(game, launcher);

		AppLauncherActivity activity = Robolectric.setupActivity(AppLauncherActivity.class);
		ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < list.getCount(); i++)
			if (((ResolveInfo) list.getItemAtPosition(i)).activityInfo.name.equals(game.getClassName()))
				list.performItemClick(null, i, 0);

		assertEquals(game, shadowOf(activity).getNextStartedActivity().getComponent());
	}
}
