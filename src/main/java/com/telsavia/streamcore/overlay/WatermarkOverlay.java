/*
 * Shows the fixed watermark string as opaque grey text, 8 px in from the top-left corner, in a
 * window that ignores focus and touches. Unlike the other overlays here it is not hidden at
 * creation.
 */
package com.telsavia.streamcore.overlay;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import com.telsavia.screenstream.R;

public class WatermarkOverlay extends BaseOverlay {

    public WatermarkOverlay(Context context, int windowType) {
        TextView textView = new TextView(context);
        textView.setText(R.string.watermak);
        textView.setPadding(4, 0, 4, 0);
        textView.setTextColor(0xff909090);
        textView.setBackgroundColor(Color.TRANSPARENT);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.y = 8;
        params.x = 8;

        this.view = textView;
        this.layoutParams = params;
    }

    /**
     * The size is in scaled pixels, because the single-argument setTextSize uses sp.
     */
    public void setFontSize(int size) {
        ((TextView) this.view).setTextSize(size);
    }
}
