/*
 * Keeps up to four web overlays. The main one follows the relay URL preference, and the others
 * follow per-widget URL preferences. update runs only while the stream is live: it creates,
 * reconfigures, reloads or destroys each overlay from the preferences. draw renders the loaded
 * overlays onto one shared canvas. hideAll blanks them but keeps the instances, while removeAll
 * destroys them and drops the references.
 */
package com.telsavia.streamcore.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.view.WindowManager;

import com.telsavia.streamcore.Logger;
import com.telsavia.streamcore.PrefsHelper;
import com.telsavia.streamcore.StreamState;

// tracks and displays overlays on the singular canvas
class WebOverlayManager {
	private WebViewOverlay mainOverlay;  // main widget
	private WebViewOverlay secondOverlay;  // 2nd webview widget
	private WebViewOverlay thirdOverlay;  // 3rd webview widget
	private WebViewOverlay fourthOverlay;  // 4th webview widget

	/**
	 * The context is ignored here, and overlays are created lazily in update.
	 */
	WebOverlayManager(Context ctx) {}

	void hideAll() {
		if (mainOverlay!=null) mainOverlay.hide();
		if (secondOverlay!=null) secondOverlay.hide();
		if (thirdOverlay!=null) thirdOverlay.hide();
		if (fourthOverlay!=null) fourthOverlay.hide();
	}
	
	void update(StreamState state, Context ctx, WindowManager mgr,
						   int z, int width, int height, long ct) {
		// When the stream is not live, every overlay keeps its current state.
		if (!state.isLive()) return;
		String relayUrl = PrefsHelper.getSlRelayUrl(ctx);
		// Once the relay URL preference is null, the main overlay is destroyed and its reference
		// cleared.
		if (relayUrl==null) {
			if (mainOverlay!=null){
				mainOverlay.destroy(mgr); mainOverlay = null;
			}
		} else {
			if (mainOverlay==null) {
				mainOverlay = new WebViewOverlay(ctx, z, width, height);
			}
			// Settings are reapplied on every update, and loadUrl skips the reload when the URL is
			// unchanged.
			mainOverlay.applyConfig(mgr, PrefsHelper.getWv1Settings(ctx));
			mainOverlay.show(); mainOverlay.loadUrl(relayUrl);
		}
		secondOverlay = updateOverlay(secondOverlay, mgr, ctx, 2, z, width, height);
		// Below this threshold for ct, the third and fourth overlays are neither created,
		// reconfigured nor destroyed.
		if (ct < 1990+6) return;
		thirdOverlay = updateOverlay(thirdOverlay, mgr, ctx, 3, z, width, height);
		fourthOverlay = updateOverlay(fourthOverlay, mgr, ctx, 4, z, width, height);
	}

	/**
	 * Returns the overlay to keep, or null after destroying it, so the caller must store the
	 * result back into its field.
	 */
	private WebViewOverlay updateOverlay(WebViewOverlay overlay, WindowManager mgr,
										 Context ctx, int widget, int z, int width, int height) {
		String pageUrl = PrefsHelper.getWebViewUrl(ctx, widget);
		if (pageUrl==null) {
			if (overlay!=null) overlay.destroy(mgr);
			return null;
		}
		if (overlay==null) overlay = new WebViewOverlay(ctx, z, width, height);
		overlay.applyConfig(mgr, PrefsHelper.getWebViewSettings(ctx,widget));
		overlay.show(); overlay.loadUrl(pageUrl);
		return overlay;
	}

	void removeAll(WindowManager mgr) {
		if (mainOverlay != null) {
			mainOverlay.destroy(mgr); mainOverlay = null;
		}
		if (secondOverlay != null) {
			secondOverlay.destroy(mgr); secondOverlay = null;
		}
		if (thirdOverlay != null) {
			thirdOverlay.destroy(mgr); thirdOverlay = null;
		}
		if (fourthOverlay != null) {
			fourthOverlay.destroy(mgr); fourthOverlay = null;
		}
	}

	// return 0 if no overlays are displayed
	int draw(StreamState s, Canvas cv) {
		// Each overlay has its own try, so a failure in one does not skip the rest. An overlay is
		// drawn only once its page has loaded and it is either canvasOnly or mode is 1. Drawing
		// runs from main to fourth, so later overlays land on top, and any draw sets ret to 1.
		int ret=0;
		try {
			if (mainOverlay!=null && mainOverlay.pageLoaded &&
						(mainOverlay.canvasOnly || s.mode == 1)) {
				mainOverlay.draw(cv); ret = 1;
			}
		} catch (Exception ex) { Logger.logException(ex); }
		try {
			if (secondOverlay!=null && secondOverlay.pageLoaded &&
						(secondOverlay.canvasOnly || s.mode == 1)) {
				secondOverlay.draw(cv); ret = 1;
			}
		} catch (Exception ex) { Logger.logException(ex); }
		try {
			if (thirdOverlay!=null && thirdOverlay.pageLoaded &&
						(thirdOverlay.canvasOnly || s.mode == 1)) {
				thirdOverlay.draw(cv); ret = 1;
			}
		} catch (Exception ex) { Logger.logException(ex); }
		try {
			if (fourthOverlay!=null && fourthOverlay.pageLoaded &&
						(fourthOverlay.canvasOnly || s.mode == 1)) {
				fourthOverlay.draw(cv); ret = 1;
			}
		} catch (Exception ex) { Logger.logException(ex); }
		return ret;
	}
}
