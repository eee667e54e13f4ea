/*
 * Runs an OAuth sign-in for one of three streaming services, chosen by an integer extra read in
 * onCreate, and stores the resulting token in preferences. For Twitch, Streamlabs, or YouTube when
 * already flagged as signed in, a WebView loads the provider's authorize page and
 * LoginWebViewClient catches the redirect to localhost; otherwise YouTube uses the Google account
 * picker and onActivityResult. Either path starts a TokenFetchThread, which exchanges or verifies
 * the token off the main thread, fills the shared user fields and posts a Message to
 * resultHandler. The handler saves the token, sets analytics user properties and finishes with
 * RESULT_OK, or finishes with the cancelled result set at startup.
 */
package com.telsavia.screenstream;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.util.Base64;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talmetec.client.AnalyticsEvent;
import com.talmetec.client.EventType;
import com.talmetec.client.StreamAnalytics;
import com.talmetec.client.StreamPlatform;
import com.talmetec.client.UserProperty;
import com.telsavia.streamcore.HttpClient;
import com.telsavia.streamcore.PrefsHelper;
import com.telsavia.streamcore.Logger;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

	/**
	 * Sent both in the authorize URL and in the token exchange, so the two requests use the same
	 * value.
	 */
	static final String STREAMLABS_CLIENT_ID = "YOUR_STREAMLABS_CLIENT_ID";

	/**
	 * Shown by LoginWebViewClient during page loads; it stays null on the account-picker path,
	 * which onPause allows for.
	 */
	ProgressDialog progressDialog;
	WebView webView;
	/**
	 * Loaded from the "yfuk8" preference; for mode 2 it picks the WebView flow over the account
	 * picker, and in TokenFetchThread it selects verifyYoutubeToken over fetchGoogleToken.
	 */
	boolean isSignedIn = false;
	int mode; // 1 = Twitch, 2 = YouTube, 3 = Streamlabs
	/**
	 * The picked Google account, kept so a retry with request code 2 fetches a token for the same
	 * account.
	 */
	android.accounts.Account account = null;
	Context context;
	/**
	 * These fields are written on the TokenFetchThread before it sends its message, and read by
	 * resultHandler when that message arrives.
	 */
	String twitchUserId = null, youtubeUserId = null;
	/**
	 * followerCount holds Twitch followers or YouTube subscribers, whichever provider ran.
	 */
	String youtubeUsername = null, twitchUsername = null, followerCount = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any finish before resultHandler reaches its success path reports cancellation to the
		// caller; only that path replaces it with RESULT_OK.
		setResult(RESULT_CANCELED);
		Intent intent = getIntent();
		mode = intent.getIntExtra("com.telsavia.screenstream.mode",0);
		Logger.info("Login check.. mode="+mode);
		context=this;
		ActionBar ab = getSupportActionBar();
		ab.setDisplayOptions(
				ActionBar.DISPLAY_SHOW_HOME |
				ActionBar.DISPLAY_HOME_AS_UP |
				ActionBar.DISPLAY_SHOW_TITLE);
		ab.setDisplayHomeAsUpEnabled(true); 
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        isSignedIn = PrefsHelper.getBoolPref(this, "yfuk8");
        
		// Use native google sign-in system.
		if(mode == 2 && !isSignedIn) {
			// Starts as a value other than SUCCESS, so an exception from the availability check
			// counts as unavailable.
			int googleCheck = 8;
			try {
				googleCheck = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
			} catch (Exception ex) {/* */}
			
			if(googleCheck != ConnectionResult.SUCCESS) {
	        	Toast.makeText(context, R.string.iab_service_error, Toast.LENGTH_SHORT).show();
	        	finish();
	        	return;
	        } else {
				// Only accounts of type com.google are offered; the reply arrives in
				// onActivityResult with request code 1.
				Intent pickerIntent = AccountPicker.newChooseAccountIntent(null, null, 
					new String[]{"com.google"}, false, null, null, null, null);
				// An empty layout fills the screen while the picker is on top; no WebView or
				// progress dialog is made on this path.
				LinearLayout mainLayout = new LinearLayout(this);
		        mainLayout.setLayoutParams(layoutParams);
		        setContentView(mainLayout);
		        startActivityForResult(pickerIntent, 1);
		        return;
			}
		}
		
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(getString(R.string.working));
		progressDialog.setIndeterminate(true);
		
		webView = new WebView(this);
		webView.setWebViewClient(new LoginWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webView.getSettings().setUserAgentString("Ace Screen Stream");
        // Each provider redirects to a localhost address that LoginWebViewClient intercepts before
        // it loads; Twitch and Google return an access_token, Streamlabs returns a code that
        // TokenFetchThread exchanges.
        if(mode == 1)
        	webView.loadUrl("https://api.twitch.tv/kraken/oauth2/authorize?response_type=token&client_id=YOUR_TWITCH_CLIENT_ID"+
        		"&scope=channel_read+channel_editor&redirect_uri=http://localhost:4747");
        else if(mode == 2)
        	webView.loadUrl("https://accounts.google.com/o/oauth2/auth"+
        		"?response_type=token&client_id=YOUR_GOOGLE_CLIENT_ID&redirect_uri="+
        		"http%3A%2F%2Flocalhost:4747&scope=https://www.googleapis.com/auth/youtube "+
        		"https://www.googleapis.com/auth/userinfo.email");
        else if(mode == 3)
        	webView.loadUrl("https://www.streamlabs.com/api/v1.0/authorize?response_type=code"+
        			"&redirect_uri=http://localhost:9999&client_id="+STREAMLABS_CLIENT_ID+
        			"&scope=donations.read");
        else {
        	// An unknown mode, including the default 0 when the extra is absent, ends the activity
        	// with the cancelled result.
        	finish(); return;
        }
        setContentView(webView);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Dismissing here keeps the dialog's window from outliving the paused activity.
		if(progressDialog!=null) 
			progressDialog.dismiss();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The account-picker path never creates a WebView, so there is nothing to clean up.
		if(webView == null)
			return;
		try {
			// Cookies from the sign-in page are flushed before the WebView is destroyed; each step
			// is guarded separately so one failure does not skip the rest.
			CookieManager.getInstance().flush();
		} catch(Exception ex) { /* */}
		try {
			webView.removeAllViews();
		} catch (Exception ex) { /* */ }
		try {
			webView.destroy();
		} catch (Exception ex) { /* */ }
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
		case 1:
			if(resultCode == RESULT_OK) {
				account = new android.accounts.Account(
					data.getStringExtra(android.accounts.AccountManager.KEY_ACCOUNT_NAME), 
					data.getStringExtra(android.accounts.AccountManager.KEY_ACCOUNT_TYPE));
			} else {
				// Picker cancelled, so the activity ends with the cancelled result.
				finish(); return;
			}
			/* fall through */
		case 2:
			// Reached straight after a successful pick and again when the recovery activity for a
			// UserRecoverableAuthException returns; no token is set, so TokenFetchThread asks
			// GoogleAuthUtil for one, and a new Message is used because the earlier one was
			// already sent.
			if(resultCode == RESULT_OK && account!=null) {
				TokenFetchThread th = new TokenFetchThread();
				th.result = Message.obtain();
				th.start();
			}
			break;
		default:
			break;
		}
	}
	
	static void saveStreamlabsToken(Context context, String accessToken) {
		// Stored as Base64 without line breaks of the bytes after Logger.xorBytes with xorKeys[5],
		// under "vl2118"; resultHandler stores Twitch and YouTube tokens the same way with other
		// keys and preferences.
		byte[] tb = accessToken.getBytes();
		Logger.xorBytes(tb, 0, tb.length, Logger.xorKeys[5]);
		PrefsHelper.putStringPref(context, "vl2118", Base64.encodeToString(tb, Base64.NO_WRAP));
	}
	
	static String extractParam(String loc, String param, int startIndex) {
		int nameStart = loc.indexOf(param, startIndex);
		if(nameStart < 0) return null;
		int valueStart = nameStart + param.length()+1;
		int valueEnd = loc.indexOf("&", valueStart);
		return loc.substring(valueStart, (valueEnd < 0) ? loc.length() : valueEnd);
	}
	
	static void clearCookies(String domain) {
		try {
		    CookieManager cookieManager = CookieManager.getInstance();
		    // Each cookie name for the domain is rewritten with an empty value, so "a=1; b=2"
		    // leads to setCookie calls with "a=;" and "b=;"; any exception is logged, not thrown.
		    String cookiestring = cookieManager.getCookie(domain);
		    if (cookiestring != null && cookiestring.length() != 0) {
		    	for(String entry : cookiestring.split(";")) {
		    		String namepair[] = entry.split("=");
		    		cookieManager.setCookie(domain, namepair[0].trim()+"=;");
		    	}
			}
		} catch (Exception ex) {
			Logger.logException(ex);
		}
	}
	
	class LoginWebViewClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Only redirects to localhost are caught; returning false lets every other URL load in
			// the WebView.
			if (url.startsWith("http://localhost")) {
				view.stopLoading();
				// Preset as a failed login result; the fetch thread sets arg1 to 0 only on
				// success, and the redirect handlers send it unchanged on error.
				Message msg = Message.obtain();
				msg.what = 1;
				msg.arg1 = 1; // now this is an error
				if(mode == 1)
					handleTwitchRedirect(msg, url);
				else if(mode == 2)
					handleGoogleRedirect(msg, url);
				else if(mode == 3)
					handleStreamlabsRedirect(msg, url);
				return true;
			}
			return false;
		}
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError e) {
			// Message 4 makes resultHandler show a toast; cancel stops the page load while the
			// activity stays on screen.
			resultHandler.sendEmptyMessage(4);
			handler.cancel();
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Guarded because the dialog can be shown or dismissed while the activity is
			// finishing.
			try {
				progressDialog.show();
			} catch(Exception ex) { /* */ }
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url); 
			try {
				progressDialog.dismiss();
			} catch(Exception ex) { /* */ }    
		}
		
		void handleTwitchRedirect(final Message msg, String url) {
			String scope, resCode = null;
			// An empty or absent scope is treated as an error redirect, and its error value is
			// logged when present.
			scope = extractParam(url, "scope", 16);
			if(scope == null || scope.length() == 0) {
				resCode = extractParam(url, "error", 16);
				if(resCode != null && resCode.length()>0) {
					Logger.error("Error: "+resCode);
				} else {
					Logger.error("Error - url="+url);
				}
        		resultHandler.sendMessage(msg);
			} else if(!scope.contains("channel_read")) {
				// A grant without channel_read is rejected even when a token is present.
				Logger.error("Twitch channel_read permission missing!");
        		resultHandler.sendMessage(msg);
			} else {
				resCode = extractParam(url, "access_token", 16);
				if (resCode != null && resCode.length() != 0) {
					TokenFetchThread th = new TokenFetchThread();
					th.token = resCode;
					th.result = msg;
					th.start();
				} else {
					Logger.error("Error: Token not found:");
					Logger.error(url);
					resultHandler.sendMessage(msg);
				}
			}
		}
		
		void handleGoogleRedirect(final Message msg, String url) {
			// This path only runs with isSignedIn set, so the token is later checked by
			// verifyYoutubeToken rather than fetched again.
			String resCode = extractParam(url, "access_token", 16);
			if (resCode != null && resCode.length() != 0) {
				TokenFetchThread th = new TokenFetchThread();
				th.token = resCode;
				th.result = msg;
				th.start();
			} else {
				resCode = extractParam(url, "error", 16);
				if(resCode != null && resCode.length()>0) {
					Logger.error("Error: "+resCode);
				} else {
					Logger.error("Error - url="+url);
				}
				resultHandler.sendMessage(msg);
			}
		}
		
		void handleStreamlabsRedirect(final Message msg, String url) {
			// Only the authorization code is read here; fetchStreamlabsToken trades it for tokens,
			// and errors are not logged on this path.
			String resCode = extractParam(url, "code", 16);
			if (resCode != null && resCode.length() != 0) {
				TokenFetchThread th = new TokenFetchThread();
				th.token = resCode;
				th.result = msg;
				th.start();
			} else {
				resultHandler.sendMessage(msg);
			}
		}
	}
	
	// Exchanges the received token or code and fetches account details in the background
	class TokenFetchThread extends Thread {
		/**
		 * Access token from the redirect, or the Streamlabs code; null on the account-picker path
		 * until fetchGoogleToken sets it.
		 */
		String token;
		/**
		 * Sent to resultHandler when the work ends; its what and arg1 decide how the handler
		 * reacts.
		 */
		Message result;
		
		@Override
		public void run() {
			// Mode 2 with isSignedIn already holds a token from the WebView, so it is only
			// verified; otherwise the token comes from GoogleAuthUtil for the picked account.
			if(mode==2) {
				if(isSignedIn) {
					result.what = 1;
					result.arg1 = 1; // now this is an error
					verifyYoutubeToken();
		    		resultHandler.sendMessage(result);
				} else {
					fetchGoogleToken();
				}
			} else if(mode==3) {
				fetchStreamlabsToken();
			} else if(mode==1) {
				fetchTwitchChannel();
			}

		}
		
		void fetchStreamlabsToken() {
			// Form-encoded body; its redirect_uri matches the one in the authorize URL.
			String tokenParams = "grant_type=authorization_code"+
				"&client_id="+STREAMLABS_CLIENT_ID+
				"&client_secret="+Logger.decodeKeyThree()+
				"&code="+token+"&redirect_uri=http://localhost:9999";
			byte[] buf = new byte[4096];
			try {
				JSONObject jData = HttpClient.sendJsonRequest(null, "POST", tokenParams,
						"https://www.streamlabs.com/api/v1.0/token", buf, 0);
				if(jData==null) {
					Logger.error("Error fetching sl token");
					resultHandler.sendMessage(result);
					return;
				}
				// The refresh token becomes the login result that resultHandler stores; the access
				// token only serves the username lookup below.
				token = jData.optString("refresh_token");
				if(token.length() == 0) {
					Logger.error("Error sl token missing");
					resultHandler.sendMessage(result);
					return;
				}
				result.arg1 = 0; // all well
				result.obj = token;
				token = jData.optString("access_token");
				if(token.length() == 0) {
					Logger.error("WARN sl token missing");
					// The login still succeeds without the username lookup.
					resultHandler.sendMessage(result);
					return;
				}
				// The name is taken from the twitch object, else the youtube object, and saved to
				// "uv288"; if neither exists nothing is stored.
				jData = HttpClient.fetchJson(null, "https://www.streamlabs.com/api/v1.0/user?access_token="+token, buf, 0);
				if(jData!=null) {
					JSONObject jUser = jData.optJSONObject("twitch");
					if(jUser == null) 
						jUser = jData.optJSONObject("youtube");
					if(jUser != null) {
						PrefsHelper.putStringPref(context, "uv288", jUser.optString("name"));
					}
				} else {
					Logger.error("WARN Could not fetch SL username");
				}
			} catch(Exception ex) {
				// A network toast is posted, but result is still sent afterwards. Its arg1 stays 1
				// unless the refresh token was already read.
				resultHandler.sendEmptyMessage(2);
				Logger.error("StreamLabs Request Error:");
				Logger.error(ex.toString());
			}
			// Reached after success, a failed lookup or an exception; arg1 tells the handler
			// which.
			resultHandler.sendMessage(result);
		}
		
		void fetchTwitchChannel() {
			byte[] buf = new byte[16*1024];
			try {
				// getString throws if _id or name is missing, taking the catch path, which posts
				// only the network-error message and not result; a missing followers value becomes
				// "0".
				JSONObject jData = HttpClient.fetchJson("OAuth "+token, "https://api.twitch.tv/kraken/channel", buf, 1);
				twitchUserId = jData.getString("_id");
				twitchUsername = jData.getString("name");
				followerCount = Integer.toString(jData.optInt("followers"));
			} catch (Exception ex) {
				Logger.error("Twitch API Request Error:");
				Logger.error(ex.toString());
				resultHandler.sendEmptyMessage(2);
				return;
			}
			result.arg1 = 0; // all well
			result.obj = token;
			resultHandler.sendMessage(result);
		}
		
		void fetchGoogleToken() {
			try {
				// A blocking call, which is why it runs on this thread rather than the main
				// thread.
				token = GoogleAuthUtil.getToken(context, account, "oauth2:https://www.googleapis.com/auth/youtube");
			} catch (UserRecoverableAuthException ex) {
				Logger.error(ex.getMessage());
				// Message 3 makes resultHandler start the recovery intent with request code 2;
				// onActivityResult then starts a new thread for the same account.
				result.what = 3;
				result.obj = ex.getIntent();
				resultHandler.sendMessage(result);
				return;
			} catch (Exception ex) {
				Logger.error("Error fetching Google auth token");
				Logger.error(ex.toString());
				token = null;
			}
			// what must be 1 for the handler to treat it as a login result, and arg1 = 1 stays
			// unless verifyYoutubeToken succeeds.
			result.what = 1; result.arg1 = 1; // error is the default
			if(token != null && token.length()!=0) {
				// The picked account name becomes the YouTube username, so verifyYoutubeToken will
				// not replace it with the email.
				youtubeUsername = account.name;
				verifyYoutubeToken();
			} else {
				Logger.error("got empty yt token!");
			}
			resultHandler.sendMessage(result);
		}
		
		void verifyYoutubeToken() {
			byte[] buf = new byte[4096];
			String chReq;
			String url = "https://www.googleapis.com/oauth2/v1/tokeninfo?access_token="+token;
			
			try {
				JSONObject jData = HttpClient.fetchJson(null, url, buf, 0);
				// The tokeninfo scope must include the youtube scope; otherwise arg1 stays 1 and
				// the message reports failure.
				if(jData==null || !jData.optString("scope").contains("https://www.googleapis.com/auth/youtube")) {
					Logger.error("Error: yt token is not valid");
					// Only a token obtained from GoogleAuthUtil is cleared from its cache; on the
					// signed-in path the token came from the WebView.
					if(!isSignedIn)
						GoogleAuthUtil.clearToken(context, token);
					return;
				}
				
				if(youtubeUsername==null) {
					youtubeUsername = jData.optString("email");
				}
				
				// Success is marked before the channel request, so a failed channel lookup still
				// logs in; an exception there also posts a network toast while arg1 stays 0.
				result.arg1 = 0; // all well
				result.obj = token;
				
				chReq = "https://www.googleapis.com/youtube/v3/channels?part=snippet,statistics&mine=true";
				jData = HttpClient.fetchJson("Bearer "+token, chReq, buf, 2);
				if(jData==null) {
					Logger.error("WARN Could not fetch YT channel display name");
				} else {
					parseChannelResponse(jData);
				}
			} catch(Exception ex) {
				resultHandler.sendEmptyMessage(2);
				Logger.error("Google API Request Error:");
				Logger.error(ex.toString());
			}
		}
		
		void parseChannelResponse(JSONObject obj) {
			// Only the first channel in items is read; another kind or an empty list leaves the
			// fields unchanged.
			if (!obj.optString("kind").equals("youtube#channelListResponse"))
				return;
			
			JSONArray jArr = obj.optJSONArray("items");
			if(jArr == null) return;
			JSONObject jChannel = jArr.optJSONObject(0);
			if(jChannel == null) return;
			
			youtubeUserId = jChannel.optString("id");
			JSONObject jTmp = jChannel.optJSONObject("statistics");
			if(jTmp != null)
				followerCount = Long.toString(jTmp.optLong("subscriberCount"));
			jTmp = jChannel.optJSONObject("snippet");
			if(jTmp != null) {
				String displayName = jTmp.optJSONObject("localized").optString("title");
				if(displayName.length() > 0) {
					// Only a non-empty title is stored under "uy230".
					PrefsHelper.putStringPref(context, "uy230", displayName);
				}
			}
		}
	}
	
	/**
	 * Created with the activity on the main thread, so every message is handled there. Codes: 1 is
	 * a login result with arg1 0 for success and the token in obj, 2 a network error, 3 a recovery
	 * intent in obj, 4 an SSL error.
	 */
	public final Handler resultHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			boolean success = false;
			
			if (msg.what == 4) {
				Toast.makeText(context, "SSL ERROR", Toast.LENGTH_SHORT).show();
				return success;
			}
			
			// No return here: after starting the activity, message 3 reaches the check below and
			// returns without finishing, so the activity waits for onActivityResult.
			if(msg.what==3) {
				// start activity for result to allow user to sign-in
				LoginActivity.this.startActivityForResult((Intent)msg.obj, 2);
			}
			
			if(msg.what==2) {
				Toast.makeText(context, R.string.e_network, Toast.LENGTH_SHORT).show();
				return success;
			}
			
			if(msg.what != 1) 
				return success;
			
			// A failed login finishes with the cancelled result set in onCreate.
			if(msg.arg1 != 0) {
				// login failed
				finish();
				return success;
			}

			AnalyticsEvent loginEvent = new AnalyticsEvent(EventType.LOGGED_IN);
			
			// Does not matter if analytics fail to initialize. Logging in will be achieved in such case.
			if(mode == 1) {
				// save token
				byte[] tb = ("OAuth "+msg.obj).getBytes();
				Logger.xorBytes(tb, 0, tb.length, Logger.xorKeys[1]);
				PrefsHelper.putStringPref(context, "vh7435", Base64.encodeToString(tb, Base64.NO_WRAP));
				loginEvent.setProvider(StreamPlatform.TWITCH);
			} else if(mode == 2) {
				// save token
				byte[] tb = ("Bearer "+msg.obj).getBytes();
				Logger.xorBytes(tb, 0, tb.length, Logger.xorKeys[4]);
				PrefsHelper.putStringPref(context, "vo7726", Base64.encodeToString(tb, Base64.NO_WRAP));
				loginEvent.setProvider(StreamPlatform.YOUTUBE);
			} else if(mode == 3) {
				// Streamlabs stores the refresh token through saveStreamlabsToken and posts no
				// login event.
				saveStreamlabsToken(context, (String)msg.obj);
				loginEvent = null;
			}
			if(loginEvent != null)
				postEvent(loginEvent);
			
			// Each user property is set only when the analytics client exists and the value is
			// non-empty, so fields left null by another provider are skipped.
			StreamAnalytics tracker = ApplicationClass.Companion.getAnalyticsClient();
			if(twitchUserId != null && twitchUserId.length() > 0 && tracker != null)
				tracker.setUserProperty(UserProperty.TWITCH_USER_ID, twitchUserId);
			if(twitchUsername != null && twitchUsername.length() > 0 && tracker != null)
				tracker.setUserProperty(UserProperty.USERNAME, twitchUsername);
			if(youtubeUserId != null && youtubeUserId.length() > 0 && tracker != null)
				tracker.setUserProperty(UserProperty.YOUTUBE_USER_ID, youtubeUserId);
			if(youtubeUsername != null && youtubeUsername.length() > 0 && tracker != null)
				tracker.setUserProperty(UserProperty.YOUTUBEUSERNAME, youtubeUsername);
			if(followerCount != null && followerCount.length() > 0 && tracker != null)
				tracker.setUserProperty(UserProperty.FOLLOWERS, followerCount);
			
			success = true;
			
			// RESULT_OK replaces the cancelled result only here, after the token is saved.
			setResult(RESULT_OK);
			finish();
			return success;
		}
	});
}
