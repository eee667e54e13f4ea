/*
 * Wraps a WebView as an overlay, using the inherited view, layoutParams and window helpers. The
 * constructor builds a translucent window with JavaScript enabled that cannot be focused or
 * touched, and it starts blank. applyConfig applies a preference array and decides whether the
 * view sits in a window or is drawn only on a canvas. draw places the view on the canvas by
 * gravity and offsets, and PageStateClient keeps pageLoaded current.
 */
package com.telsavia.streamcore.overlay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.net.http.SslError;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telsavia.streamcore.Logger;
import com.telsavia.streamcore.PrefsHelper;

// WebView Overlay
public class WebViewOverlay extends BaseOverlay {
	public boolean canvasOnly, pageLoaded;

	@SuppressLint("SetJavaScriptEnabled")
	public WebViewOverlay(Context ctx, int windowType, int width, int height) {
		WebView wv = new WebView(ctx);
		wv.getSettings().setMediaPlaybackRequiresUserGesture(false);
		wv.getSettings().setDomStorageEnabled(true);
		wv.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		wv.getSettings().setUseWideViewPort(true);
		wv.getSettings().setLoadWithOverviewMode(true);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setVerticalScrollBarEnabled(false);
		wv.setHorizontalScrollBarEnabled(false);
		wv.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		wv.setWebChromeClient(new WebChromeClient());
		wv.setWebViewClient(new PageStateClient());
		wv.loadUrl("about:blank");
		wv.setPadding(0, 0, 0, 0);

		// Default size before any config: a 1920x1080 screen gives a 1280x540 window.
		WindowManager.LayoutParams par = new WindowManager.LayoutParams(
				(width * 2) / 3, // rel config
				height / 2, // rel config
				windowType,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
						WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
						WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
				PixelFormat.TRANSLUCENT);
		pageLoaded = false;
		view = wv;
		layoutParams = par;
	}

	/**
	 * In c, slots 0 and 1 are width and height, used only when above 128. Slot 3 is gravity, slot
	 * 4 is the shadow color, slots 6 and 7 are x/y offsets, and slot 8 is the canvas-only switch.
	 * Slots 2 and 5 are not read here.
	 */
	public void applyConfig(WindowManager wm, int[] c) {
		if (c[0] > 128) layoutParams.width = c[0];
		if (c[1] > 128) layoutParams.height = c[1];
		layoutParams.gravity = PrefsHelper.gravityFor(c[3]);
		layoutParams.x = c[6];
		layoutParams.y = c[7];
		int shadow = PrefsHelper.shadowColor(c[4]);
		// ORing with 0xFFFFFF sets every RGB bit, so only the alpha of the shadow survives. For
		// example, 0x80000000 becomes 0x80FFFFFF, a half-transparent white.
		int bgColor = shadow | 0xFFFFFF;
		view.setBackgroundColor(bgColor);
		// Without a WindowManager, only size, position and color change, and attachment is left as
		// it was.
		if (wm == null) return;
		// Non-zero c[8] sets canvasOnly and detaches once. Otherwise the view is attached, and layout
		// is not updated on the call that clears canvasOnly.
		if (c[8] != 0) {
			if (!canvasOnly) {
				canvasOnly = true;
				detach(wm);
			}
			// A detached view gets no layout pass from a window, so it is laid out by hand to draw
			// on the canvas at the configured size.
			view.layout(0, 0, layoutParams.width, layoutParams.height);
			return;
		}
		attach(wm);
		// The view was attached on the line above, so the layout update is skipped on this switch
		// back from canvasOnly.
		if (canvasOnly) {
			canvasOnly = false;
			return;
		}
		updateLayout(wm);
	}

	/**
	 * The view is null afterwards, so this instance cannot be used again. The manager drops its
	 * reference after calling this.
	 */
	public void destroy(WindowManager wm) {
		detach(wm);
		WebView wv = (WebView) view;
		wv.clearCache(true);
		wv.clearHistory();
		wv.removeAllViews();
		wv.destroy();
		view = null;
	}

	@Override
	public void hide() {
		// The instance is kept, and because the page becomes about:blank, a later loadUrl with the
		// earlier URL loads it again.
		WebView wv = (WebView) view;
		wv.loadUrl("about:blank");
		wv.setVisibility(View.GONE);
	}

	public void loadUrl(String url) {
		WebView wv = (WebView) view;
		// Skipping an unchanged URL keeps repeated update calls from restarting the page. A null
		// current URL never equals url, so the page loads.
		if (url.equals(wv.getUrl())) return;
		wv.loadUrl(url);
	}

	@Override
	public void draw(Canvas c) {
		// save/restore keeps the translation from carrying over to the other overlays drawn on the
		// same canvas.
		c.save();
		translateForGravity(c, layoutParams.x, layoutParams.y,
				layoutParams.gravity, layoutParams.width, layoutParams.height);
		try { super.draw(c); }
		catch (Exception ex) { Logger.error(ex.toString()); }
		c.restore();
	}

	/**
	 * pageLoaded turns false when a load starts and true when it finishes, and
	 * WebOverlayManager.draw checks it before drawing.
	 */
	private class PageStateClient extends WebViewClient {
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// The base WebViewClient cancels the load on an SSL error, and this override only adds
			// logging.
			super.onReceivedSslError(view, handler, error);
			Logger.error("WebViewMgr URL: " + error.getUrl());
			Logger.error("WebViewMgr SSL Error: " + error.toString());
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap fav) {
			super.onPageStarted(view, url, fav);
			pageLoaded = false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			pageLoaded = true;
		}
	}
}
