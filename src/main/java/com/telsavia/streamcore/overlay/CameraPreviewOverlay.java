/*
 * Builds a floating, non-focusable, non-touchable window that stacks an image above two bold text
 * lines, starts hidden, and fills them from a message string and per-mode preferences. The
 * constructor adds the views in a fixed order: image at child 0, title at 1, body at 2. bind and
 * clearIcon look the views up by those positions, so reordering the addView calls breaks them.
 * bind picks a row of textKeys by mode, reads the size, title template, colours and image source
 * from that row, and splits the message into a title and a body. draw paints the same layout onto
 * a frame canvas at the position the window uses.
 */
package com.telsavia.streamcore.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telsavia.streamcore.PrefsHelper;

public class CameraPreviewOverlay extends BaseOverlay {

    public CameraPreviewOverlay(Context context, int windowType) {
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.TOP);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.TRANSPARENT);
        layout.setVisibility(View.GONE);

        ImageView image = new ImageView(context);
        image.setPadding(4, 4, 4, 4);
        image.setAdjustViewBounds(true);
        // Caps the image at 320 px on each side; adjustViewBounds keeps the aspect ratio inside
        // that box.
        image.setMaxWidth(320);
        image.setMaxHeight(320);
        layout.addView(image);

        TextView title = new TextView(context);
        title.setTypeface(null, Typeface.BOLD);
        title.setPadding(2, 2, 2, 2);
        title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        layout.addView(title);

        TextView title2 = new TextView(context);
        title2.setTypeface(null, Typeface.BOLD);
        title2.setPadding(2, 2, 2, 2);
        title2.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        layout.addView(title2);

        // Touches pass through this window to whatever lies below it.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // Kept equal to the 32 px vertical offset used in draw, so the window and the canvas copy
        // line up.
        params.y = 32;

        this.view = layout;
        this.layoutParams = params;
    }

    /**
     * Rows are indexed by mode, so bind accepts only modes 0 to 4. Columns are the preference keys
     * for text size, title template, title colour, body colour, background and image source, in
     * that order.
     */
    public static final String[][] textKeys = {
            { "twfl_sz", "twfl_tt", "twfl_tc", "twfl_nc", "twfl_bg", "twfl_img" },
            { "ytfl_sz", "ytfl_tt", "ytfl_tc", "ytfl_nc", "ytfl_bg", "ytfl_img" },
            { "sldo_sz", "sldo_tt", "sldo_tc", "sldo_nc", "sldo_bg", "sldo_img" },
            { "twsb_sz", "twsb_tt", "twsb_tc", "twsb_nc", "twsb_bg", "twsb_img" },
            { "twbt_sz", "twbt_tt", "twbt_tc", "twbt_nc", "twbt_bg", "twbt_img" }
    };

    /**
     * Modes 2, 3 and 4 split the message into a name and a body, and the body is drawn 8 px
     * smaller than the title.
     */
    public static boolean hasSubtitle(int m) {
        return m == 2 || m == 3 || m == 4;
    }

    public void clearIcon() {
        LinearLayout l = (LinearLayout) this.view;
        ((ImageView) l.getChildAt(0))
                .setImageDrawable(null);
    }

    /**
     * A null str leaves the overlay unchanged. Any mode outside 0 to 4 throws when textKeys is
     * indexed.
     */
    public void bind(String str, int mode) {
        if (str != null) {
            LinearLayout l = (LinearLayout) this.view;
            Context context = l.getContext();

            int textSize = PrefsHelper.getIntPref(context, textKeys[mode][0]);

            // TITLE //

            TextView titleView = (TextView) l.getChildAt(1);
            titleView.setTextColor(PrefsHelper.getIntPref(context, textKeys[mode][2]));
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

            String titleStyle = PrefsHelper.getStringPref(context, textKeys[mode][1]);

            // Modes 2 and 4 expect "name:text:amount": the name ends at the first ':' and the
            // amount follows the last, so the text may hold ':'. Fewer than three parts throws.
            // For example, "Ann:hi:5" gives {name}=Ann, {amount}=5 and body "hi".
            if (mode == 2 || mode == 4) {
                String parts[] = str.split(":", 2);
                int amountAt = parts[1].lastIndexOf(':');
                titleStyle = titleStyle.replace("{name}", parts[0]);
                titleStyle = titleStyle.replace("{amount}", parts[1].substring(amountAt + 1));
                titleView.setText(titleStyle);

                str = parts[1].substring(0, amountAt);
            } else if (mode == 3) {
                // Mode 3 expects "name:text". For example, "Bob:hi" gives {name}=Bob and body
                // "hi", and "Bob" with no colon gives an empty body.
                String parts[] = str.split(":", 2);
                titleStyle = titleStyle.replace("{name}", parts[0]);
                titleView.setText(titleStyle);

                if (parts.length > 1) {
                    str = parts[1];
                } else {
                    str = "";
                }
            } else {
                // Other modes use the template as the title without substitution and show str
                // unchanged as the body.
                titleView.setText(titleStyle);
            }

            // TEXT //

            TextView textView = (TextView) l.getChildAt(2);
            textView.setTextColor(PrefsHelper.getIntPref(context, textKeys[mode][3]));
            // For example, a stored size of 40 gives a 40 px title and a 32 px body in modes 2 to
            // 4.
            int fontSize = (CameraPreviewOverlay.hasSubtitle(mode)) ? textSize - 8 : textSize;
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            textView.setText(str);

            // IMAGE //

            ImageView image = (ImageView) l.getChildAt(0);
            // Cleared first so that an icon from an earlier message does not stay when this mode
            // has no image configured.
            image.setImageDrawable(null);
            String imgF = PrefsHelper.getStringPref(context, textKeys[mode][5]);
            // An empty source skips loading. Exceptions thrown while starting the Glide load are
            // swallowed, leaving the image blank.
            if (imgF.length() > 0) {
                try {
                    Glide.with(image)
                            .load(Uri.parse(imgF))
                            .into(image);
                } catch (Exception ignored) {
                }
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();

        // Assume we're centered
        int left = (canvas.getWidth() - this.view.getWidth()) / 2;
        // Example: a 1280 px canvas and a 320 px view give left = 480. The y offset matches
        // params.y.
        canvas.translate(left, 32);
        super.draw(canvas);

        // restore undoes the translate so later drawing on the shared canvas is not shifted.
        canvas.restore();
    }
}
