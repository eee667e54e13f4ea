package com.telsavia.streamcore.overlay;

import android.content.Context;

/**
 * The hot-corner button: a RippleView whose ripple marks it expanded. settings holds the five
 * hot-corner values read by ButtonOverlay (gravity, two tap actions, long-tap action, flag).
 */
public class ButtonView extends RippleView {

    public int[] settings;

    public ButtonView(Context context) {
        super(context);
    }

    public void show() { startRipple(); }

    public void hide() { stopRipple(); }

    public boolean isExpanded() { return isRippling(); }

    public void setGravity(int gravity) { setAnchor(gravity); }
}
