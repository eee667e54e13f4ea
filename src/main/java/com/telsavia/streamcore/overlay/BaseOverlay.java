/*
 * Wraps one floating view and the WindowManager layout params that place it, so subclasses share
 * the logic for adding, removing, moving, resizing and showing it. Subclasses must set view and
 * layoutParams before any other method is called. The attached flag keeps addView and removeView
 * calls paired.
 */
package com.telsavia.streamcore.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.telsavia.streamcore.Logger;

public abstract class BaseOverlay {
    View view;
    LayoutParams layoutParams;
    boolean attached = false;

    /**
     * Padding steps with screen density: 160 or less gives 8 px, up to 240 gives 10 px, and
     * anything above, such as 320, gives 12 px.
     */
    static View createButton(Context ctx, View.OnClickListener onClick, int density, int id, int res, int bg) {
        int pa = density <= 160 ? 8 : density <= 240 ? 10 : 12;
        ImageButton btn = new ImageButton(ctx);
        btn.setId(id);
        btn.setPadding(pa, pa, pa, pa);
        btn.setElevation(6f);
        btn.setScaleType(ImageView.ScaleType.CENTER);
        btn.setImageResource(res);
        btn.setBackgroundResource(bg);
        btn.setOnClickListener(onClick);
        return btn;
    }

    /**
     * Moves the canvas origin so a vw by vh view sits mx and my in from the corner named by
     * gravity. Only exact corner combinations match, and any other value falls back to top-left.
     * Example: a canvas 1080 wide with vw 200, mx 16 and right gravity translates x by 864.
     */
    static void translateForGravity(Canvas c, int mx, int my, int gravity, int vw, int vh) {
        if (gravity == (Gravity.RIGHT | Gravity.TOP)) {
            c.translate(c.getWidth() - vw - mx, my);
        } else if (gravity == (Gravity.RIGHT | Gravity.BOTTOM)) {
            c.translate(c.getWidth() - vw - mx, c.getHeight() - vh - my);
        } else if (gravity == (Gravity.LEFT | Gravity.BOTTOM)) {
            c.translate(mx, c.getHeight() - vh - my);
        } else {
            c.translate(mx, my);
        }
    }

    public void attach(WindowManager wm) {
        try {
            // If addView throws, attached stays false and the error is only logged.
            if (!attached) {
                wm.addView(view, layoutParams);
                attached = true;
            }
        } catch (Exception e) { Logger.logException(e); }
    }

    public void detach(WindowManager wm) {
        try {
            if (attached) {
                wm.removeView(view);
                attached = false;
            }
        } catch (Exception e) { Logger.logException(e); }
    }

    public void updateLayout(WindowManager wm) {
        // Does nothing while detached, so position and size changes made before attach take effect
        // when the view is added.
        if (attached) wm.updateViewLayout(view, layoutParams);
    }

    public View getView(){
        return view;
    }

    public boolean isVisible() {
        return view.getVisibility() == View.VISIBLE;
    }
    public void show() { view.setVisibility(View.VISIBLE); }
    public void hide() { view.setVisibility(View.GONE); }

    public void draw(Canvas c) { view.draw(c); }

    public void setAlpha(float a) {
        if (view.getAlpha() != a)
            view.setAlpha(a);
    }

    public int getX() { return layoutParams.x; }
    public int getY() { return layoutParams.y; }
    public int getWidth() { return layoutParams.width; }
    public int getHeight() { return layoutParams.height; }
    void setPosition(int x, int y) { layoutParams.x = x; layoutParams.y = y; }
    void setSize(int w, int h) { layoutParams.width = w; layoutParams.height = h; }
    void swapDimensions() {
        int w = layoutParams.width;
        layoutParams.width = layoutParams.height;
        layoutParams.height = w;
    }

    /**
     * Replaces every flag with FLAG_NOT_FOCUSABLE alone, unlike addFlags, which ORs into the
     * existing flags.
     */
    void makeNotFocusable() { layoutParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE; }
    void addFlags(int flags) {
        layoutParams.flags |= flags;
    }

}
