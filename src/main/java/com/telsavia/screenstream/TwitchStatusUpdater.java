/*
 * Lets the user edit a Twitch channel's status and game, then sends the change on a background
 * thread. showGameStatusDialog fills two fields from the session's ChannelInfo and prepares a
 * TwitchStatusUpdater carrying a message (what 23, arg1 1, arg2 0, obj the session). If the text
 * changed, it writes the new values into ChannelInfo and starts the thread; otherwise, or if the
 * dialog cannot be shown, it sends the message at once. run() sends a JSON PUT and then delivers
 * the same message, with arg2 set to 1 on failure.
 */
package com.telsavia.screenstream;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.talmetec.client.AnalyticsEvent;
import com.talmetec.client.EventProperty;
import com.talmetec.client.EventType;
import com.talmetec.client.StreamAnalytics;
import com.telsavia.streamcore.HttpClient;
import com.telsavia.streamcore.Logger;
import com.telsavia.streamcore.Logger.ChannelInfo;
import com.telsavia.streamcore.Logger.StreamSession;

import java.util.ArrayList;
import java.util.List;

/**
 * A one-shot worker: message, handler, context and analytics must all be set before start(),
 * because run() reads the session from message.obj and answers through handler.
 */
public class TwitchStatusUpdater extends Thread {
	Message message;
	Handler handler;
	Context context;
	StreamAnalytics analytics;
	
	static void showGameStatusDialog(final Context context, final Handler handler, final StreamAnalytics analytics, final ProgressDialog progress, StreamSession session) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		final View vw = LayoutInflater.from(context).inflate(R.layout.dialog_game_status, null);
		final EditText status = (EditText) vw.findViewById(R.id.channel_status);
		final EditText game = (EditText) vw.findViewById(R.id.channel_game);
		
		// When loadAppList returns null, neither the placeholder nor the picker button is added.
		// Otherwise the inserted entry shifts each app up by one, so list indexes match the picker
		// positions used below.
		final List<ResolveInfo> list = AppLauncherActivity.loadAppList(context, new ArrayList<String>(8));
		// first entry stands for the "IRL" choice
		if(list != null) list.add(0, new ResolveInfo());
		
		final ChannelInfo info = (ChannelInfo) session.details;
		status.setText(info.status);
		game.setText(info.game);
		
		// The message is built before the dialog appears, so every exit gives the handler the same
		// what 23 / arg1 1 message: unchanged OK, failed show, or finished update.
		final TwitchStatusUpdater updater = new TwitchStatusUpdater();
		updater.message = Message.obtain();
		updater.message.what = 23;
		updater.message.arg1 = 1;
		updater.message.arg2 = 0;
		updater.message.obj = session;
		updater.handler = handler;
		updater.context = context;
		updater.analytics = analytics;
		
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {
				String st = status.getText().toString();
				String gm = game.getText().toString();
				// Unchanged text skips the network call. info keeps the values as typed; they are
				// escaped only for the JSON body.
				if(st.equals(info.status) && gm.equals(info.game)) {
					// Here arg2 stays 0, so the caller sees success without any network request
					// being made.
					handler.sendMessage(updater.message);
					
				} else {
					info.status = st;
					info.game = gm;
					// The new values are stored in info before start(), because
					// updateTwitchChannel reads them from session.details on the worker thread.
					updater.start();
					progress.show();
				}
			}
		});
		
		if(list != null) {
			builder.setNeutralButton(context.getString(R.string.pick_game),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface di, int which) {}
			});
		}
		
		builder.setView(vw);
		AlertDialog dlg = builder.create();
		
		try {
			dlg.show();
		} catch(Exception ex) {
			Logger.logException(ex);
			// If the dialog cannot be shown, the message is still sent so the caller is not left
			// waiting for a reply.
			handler.sendMessage(updater.message);
		}
		
		if(list != null) {
			// replaces the default neutral button handler so the dialog stays open
			dlg.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder b = new AlertDialog.Builder(context);
					b.setAdapter(new AppLauncherActivity.AppListAdapter(context, list),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Position 0 is the placeholder and fills in "IRL"; any other
								// position uses that app's label, and a null label leaves the
								// field unchanged.
								if(which == 0) {
									game.setText("IRL");
								} else {
									CharSequence label = list.get(which).loadLabel(context.getPackageManager());
									if(label != null) game.setText(label.toString());
								}
							}
						}
					);
					b.show();
				}
			});
		}
	}
	
	/**
	 * Builds a JSON body from the status and game, then PUTs it to the channel URL for info.id
	 * with the session's authorization. A positive return is taken as the response length and
	 * counts as success; zero, a negative value or any exception sets err.
	 */
	private void updateTwitchChannel(StreamSession session) {
		final ChannelInfo info = (ChannelInfo) session.details;
		Logger.info("Status: "+info.status+", Game: "+info.game);
		boolean err = false;
		final byte[] resp = new byte[8192];
		
		StringBuilder sb = new StringBuilder();
		final String url = "https://api.twitch.tv/kraken/channels/"+info.id;
		sb.append("{\"channel\":{\"status\":\"");
		// Backslashes are escaped before quotes so the quote's added backslash is not doubled;
		// a"b becomes a\"b, as the values are pasted straight into the JSON string.
		sb.append(info.status.replace("\\", "\\\\").replace("\"", "\\\""));
		sb.append("\",\"game\":\"");
		sb.append(info.game.replace("\\", "\\\\").replace("\"", "\\\""));
		sb.append("\"}}");
		
		try {
			int r = HttpClient.sendRequest(session.authorization, "PUT", sb.toString(), url, resp, 1);
			if(r > 0) {
				Logger.info("tw channel update resp len "+r);
			} else {
				err = true;
			}
		} catch(Exception ex) {
			err = true;
			Logger.error("TW Channel Update Error:");
			Logger.error(ex.toString());
		}
		
		if(err) {
			// arg2 1 marks failure for the handler, and run() sends the message right after this
			// returns.
			message.arg2 = 1;
		} else {
			// Analytics are recorded only after a successful request, with the new status and
			// game.
			analytics.track(new AnalyticsEvent(EventType.UPDATED_TWITCH_STATUS_AND_GAME)
				.addProperty(EventProperty.UPDATED_STATUS, info.status)
				.addProperty(EventProperty.UPDATED_GAME, info.game)
			);
		}
	}
	
	@Override
	public void run() {
		StreamSession session = (StreamSession) message.obj;
		updateTwitchChannel(session);
		handler.sendMessage(message);
	}
}
