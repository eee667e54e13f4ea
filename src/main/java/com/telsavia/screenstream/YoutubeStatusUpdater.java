/*
 * Lets the user edit a YouTube live broadcast's title and sends it on a background thread. The
 * dialog reuses the status layout, disables the game field and prepares a YoutubeStatusUpdater
 * carrying a message (what 23, arg1 2, obj the session). On OK, a non-empty title that differs
 * from the stored one is saved into BroadcastInfo and the thread is started; an unchanged title
 * sends the message at once, and an empty field sends nothing. run() PUTs the broadcast and then
 * sends the message, with arg2 1 on failure.
 */
package com.telsavia.screenstream;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.telsavia.streamcore.HttpClient;
import com.telsavia.streamcore.Logger;
import com.telsavia.streamcore.Logger.BroadcastInfo;
import com.telsavia.streamcore.Logger.StreamSession;

import java.net.SocketTimeoutException;

public class YoutubeStatusUpdater extends Thread {
	Message message;
	Handler handler;
	Context context;
	
	/**
	 * The worker thread posts these Runnables through handler, so each Toast is made on the
	 * handler's thread and not on the worker.
	 */
	private final Runnable networkErrorToast = new Runnable() {
		@Override
		public void run() {
			Toast.makeText(context, R.string.e_network, Toast.LENGTH_SHORT).show();
		}
	};
	
	private final Runnable timeoutToast = new Runnable() {
		@Override
		public void run() {
			Toast.makeText(context, R.string.e_yt_timeout, Toast.LENGTH_SHORT).show();
		}
	};
	
	static void showYoutubeStatusDialog(final Context context, final Handler handler,
			final ProgressDialog progress, StreamSession session) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		final View vw = LayoutInflater.from(context).inflate(R.layout.dialog_game_status, null);
		final EditText game = (EditText) vw.findViewById(R.id.channel_game);
		// The game field cannot be edited on this path; it only shows a notice, since just the
		// title is sent.
		if(game != null) {
			game.setEnabled(false);
			game.setText(R.string.e_yt_no_support);
		}
		
		final BroadcastInfo info = (BroadcastInfo) session.details;
		final EditText status = (EditText) vw.findViewById(R.id.channel_status);
		// A title is prefilled only if one exists; otherwise the field keeps its layout default.
		if(status != null && info != null && !TextUtils.isEmpty(info.title)) {
			status.setText(info.title);
		}
		
		final YoutubeStatusUpdater updater = new YoutubeStatusUpdater();
		updater.message = Message.obtain();
		updater.message.what = 23;
		// arg1 2 tells the handler the YouTube path produced this what 23 message, where the
		// Twitch updater uses 1.
		updater.message.arg1 = 2;
		updater.message.arg2 = 0;
		updater.message.obj = session;
		updater.handler = handler;
		updater.context = context;
		
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {
				try {
					// With an empty field neither branch runs: no thread starts and no message is
					// sent.
					if(status != null && !TextUtils.isEmpty(status.getText())) {
						String st = status.getText().toString();
						if(!TextUtils.isEmpty(st) && !st.equals(info.title)) {
							info.title = st;
							
							updater.start();
							// A failure to show the progress dialog is only logged; the thread is
							// already running and will still send the message.
							try { progress.show(); } catch(Exception ex) {
								Logger.logException(ex);
							}
						} else {
							handler.sendMessage(updater.message);
						}
					}
				} catch(Exception ex) {
					handler.sendMessage(updater.message);
				}
			}
		});
		
		builder.setView(vw);
		try {
			builder.show();
		} catch(Exception ex) {
			Logger.logException(ex);
			handler.sendMessage(updater.message);
		}
	}
	
	private void updateYoutubeBroadcast(StreamSession session) {
		final BroadcastInfo info = (BroadcastInfo) session.details;
		Logger.info("Status: "+info.title);
		boolean err = false;
		final byte[] resp = new byte[8192];
		final String url = "https://www.googleapis.com/youtube/v3/liveBroadcasts?part=id,snippet";
		
		StringBuilder sb = new StringBuilder();
		try {
			sb.append("{\"id\":\"");
			// The id and scheduledStartTime are appended as stored, while the title gets the same
			// backslash-then-quote escaping as the Twitch body.
			sb.append(info.id);
			sb.append("\",\"snippet\":{\"title\":\"");
			sb.append(info.title.replace("\\", "\\\\").replace("\"", "\\\""));
			sb.append("\",\"scheduledStartTime\":\"");
			sb.append(info.scheduledStartTime);
			sb.append("\"}}");
			
			int r = HttpClient.sendRequest(session.authorization, "PUT", sb.toString(), url, resp, 2);
			if(r > 0) {
				Logger.info("yt channel update resp len "+r);
			} else {
				err = true;
			}
		} catch(SocketTimeoutException ex) {
			err = true;
			handler.post(timeoutToast);
			Logger.error("YT timeout:");
			Logger.error(ex.toString());
		} catch(Exception ex) {
			err = true;
			handler.post(networkErrorToast);
			Logger.error("YT Channel Update Error:");
			Logger.error(ex.toString());
		}
		
		if(err) {
			// Unlike the Twitch path, success records no analytics; only failure changes the
			// message, setting arg2 to 1.
			message.arg2 = 1;
		}
	}
	
	@Override
	public void run() {
		// The message carries its own session, so run() needs no other state than the fields set
		// before start().
		StreamSession session = (StreamSession) message.obj;
		updateYoutubeBroadcast(session);
		handler.sendMessage(message);
	}
}
