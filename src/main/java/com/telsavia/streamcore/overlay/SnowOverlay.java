/*
 * Wraps a SnowfallView in a full-screen window that ignores focus and touches, so input reaches
 * the apps below. The view is hidden until setSnowing turns it on.
 */
package com.telsavia.streamcore.overlay;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.telsavia.screenstream.R;
import com.telsavia.streamcore.xmas.SnowfallView;

class SnowOverlay extends BaseOverlay {

    private SnowfallView snowView;

    SnowOverlay(Context context, int windowType) {
        this.snowView = (SnowfallView) LayoutInflater.from(context).inflate(R.layout.snow, null, false);
        this.snowView.setVisibility(View.GONE);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);

        this.view = this.snowView;
        this.layoutParams = params;

    }

    /**
     * Turns the animation and the visibility on or off together, so a hidden view is never left
     * animating.
     */
    void setSnowing(boolean s) {
        if (snowView != null) {
            snowView.setActive(s);
            snowView.setVisibility(s ? View.VISIBLE : View.GONE);
        }
    }

}
