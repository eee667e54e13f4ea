/*
 * Builds and shows the app's AlertDialogs: an about box, a rating prompt, a two-step upgrade flow
 * and a capture-mode picker. The about box's neutral button opens upgrade step 1, whose positive
 * button reopens showProDialog at step 2 to list three payment options. Picking an option sends a
 * message with what 11 to the caller's Handler. Rating actions and the about box's positive button
 * go through openPlayStore, which logs a failure to start the store activity and does not throw
 * it.
 */
package com.telsavia.screenstream;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.telsavia.streamcore.Logger;
import com.telsavia.streamcore.PrefsHelper;

import java.util.Locale;

class Dialogs {
	/**
	 * Static, so every dialog shares it; it is read when a payment option is clicked, so the value
	 * set before that click is the one that reaches the handler.
	 */
	static int unlockSource = 2;
	
	static void showAboutDialog(final Context context, final Handler handler, boolean pro) {
		String name = "";
		try {
			// Any failure of the version lookup leaves name empty, and the about text is still
			// formatted with it.
			name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch(Exception ignore) {}
		
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		if(pro) {
			b.setNeutralButton(R.string.opt_unlock_pro, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface di, int which) {
					showProDialog(context, handler, 1);
				}
			});
		}
		
		// The version name is passed as the only argument to the localized about_text format.
		b.setMessage(String.format(Locale.getDefault(), context.getString(R.string.about_text), name))
			.setTitle(R.string.app_name)
			.setIcon(R.mipmap.ic_launcher)
			.setPositiveButton(R.string.rate_app, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					openPlayStore(context, 0);
				}
			})
			.setCancelable(true);
		AlertDialog d = b.create();
		// The button views are looked up after show(), once the dialog has built them, so their
		// text colours can be set.
		d.show();
		d.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(-14176672);
		// The neutral button exists only when pro is true, matching the setNeutralButton call
		// above.
		if(pro) d.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(-1618884);
	}
	
	static void showRatePrompt(final Context context, int msgid) {
		new AlertDialog.Builder(context).setMessage(msgid)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Yes stores 0 as the prompt time and No stores the current time in milliseconds,
				// both through PrefsHelper.
				PrefsHelper.setRatePromptTime(context, 0);
				openPlayStore(context, 0);
			}
		}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				PrefsHelper.setRatePromptTime(context, System.currentTimeMillis());
			}
		}).setCancelable(true).show();
	}
	
	static AlertDialog showProDialog(final Context context, final Handler handler, final int msg_id) {
		ListView lw = null;
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		
		b.setTitle(R.string.opt_unlock_pro).setIcon(R.drawable.ic_like_ht)
		.setNeutralButton(R.string.close, null);
		
		// Step 1 shows the feature text with a button leading onward; any other msg_id shows the
		// payment list instead.
		if(msg_id == 1) {
			b.setMessage(R.string.pro_features);
			b.setPositiveButton(R.string.opt_unlock_pro, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// From step 1 this passes 2, so the new dialog takes the list branch.
					showProDialog(context, handler, msg_id + 1);
				}
			});
			
		} else {
			String[] strings;
			strings = new String[] {"Candy Bar - 6 month", "Coffee Mocha - 12 month", "Sandwich - Unlimited"};
			
			ArrayAdapter<String> aa = new ArrayAdapter<String>(context,
			android.R.layout.simple_list_item_1, android.R.id.text1, strings);
			lw = new ListView(context);
			lw.setAdapter(aa);
			
			b.setView(lw);
			// The title and icon set above are replaced here: setIcon(0) removes the icon for the
			// list step.
			b.setTitle(R.string.pro_pay_opts).setIcon(0);
		}
		
		AlertDialog dlg = b.setCancelable(true).create();
		// lw is non-null only in the list branch, and the listener is added after create(). A
		// click leaves the dialog open; the positions 0..2 become arg1 1..3, so "Sandwich -
		// Unlimited" sends 3.
		if(lw != null ) lw.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Message msg = Message.obtain();
				msg.what = 11;
				msg.arg2 = unlockSource;
				msg.arg1 = position + 1;
				handler.sendMessage(msg);
			}
		});
		
		dlg.show();
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(-1618884);
		dlg.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(Color.BLACK);
		return dlg;
	}
	
	static AlertDialog showModePickerDialog(Context context, StreamServiceConnector connector, View.OnClickListener listener) {
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		View vw = LayoutInflater.from(context).inflate(R.layout.pick_mode_card, null);
		
		View screenOption = vw.findViewById(R.id.mode_sel_screen);
		View cameraOption = vw.findViewById(R.id.mode_sel_camera);
		// The current mode is highlighted only while the connector is connected: the screen card
		// if isDefaultMode() is true, otherwise the camera card.
		if(connector.isConnected()) {
			(connector.isDefaultMode() ? screenOption : cameraOption).setBackgroundColor(-13330213);
		}
		
		// Both cards share one listener, which receives the clicked view.
		screenOption.setOnClickListener(listener);
		cameraOption.setOnClickListener(listener);
		
		b.setTitle(R.string.mode)
			.setIcon(R.drawable.ic_input_blue)
			.setView(vw)
			.setNegativeButton(R.string.cancel, null);
		
		AlertDialog dlg = b.create();
		dlg.show();
		return dlg;
	}
	
	static void openPlayStore(Context context, int requestCode) {
		try {
			// If startActivity fails, for example because no installed app handles the market
			// scheme, the exception is logged and the caller continues.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.telsavia.screenstream")));
		} catch(Exception ex) {
			Logger.logException(ex);
		}
	}
}
