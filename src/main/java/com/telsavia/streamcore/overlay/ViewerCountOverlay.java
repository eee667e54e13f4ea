/*
 * Shows a white, 18 sp, transparent-background text line in a floating window that ignores
 * touches, 8 px from the right and 16 px from the top. It starts hidden, and its text is set from
 * part of a char array.
 */
package com.telsavia.streamcore.overlay;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

public class ViewerCountOverlay extends BaseOverlay {

    public ViewerCountOverlay(Context context, int windowType) {
        TextView tv = new TextView(context);
        tv.setTextSize(18);
        tv.setTextColor(Color.WHITE);
        tv.setBackgroundColor(Color.TRANSPARENT);
        tv.setVisibility(View.GONE);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.RIGHT | Gravity.TOP;
        params.x = 8;
        params.y = 16;

        this.view = tv;
        this.layoutParams = params;

    }

    /**
     * Shows count characters of text starting at index start; the range must lie inside the array.
     */
    public void setText(char[] text, int start, int count) {
        ((TextView) this.view).setText(text, start, count);
    }

}
