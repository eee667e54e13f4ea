/*
 * Builds a hidden banner of white 18sp text on a translucent red background, placed 8 pixels in
 * from the top right in a window that takes neither focus nor touches; setMessage swaps in a
 * string resource.
 */
package com.telsavia.streamcore.overlay;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

public class TextOverlay extends BaseOverlay {

    public TextOverlay(Context context, int windowType) {
        TextView textView = new TextView(context);
        textView.setPadding(4, 0, 4, 0);
        textView.setTextSize(18f);
        textView.setTextColor(Color.WHITE);
        textView.setBackgroundColor(0x99FF0000);
        textView.setVisibility(View.GONE);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
        layoutParams.y = 8;
        layoutParams.x = 8;
        this.view = textView;
        this.layoutParams = layoutParams;
    }

    /**
     * The id must be a string resource id, since the int overload of setText looks it up in the
     * resources.
     */
    public void setMessage(int id) {
        ((TextView) view).setText(id);
    }

}
