/*
 * Small view that draws an expanding filled circle in the accent color from one corner of a 120x80
 * box. startRipple sets a radius of 2 and schedules a redraw. Each onDraw then adds 8 and
 * schedules the next frame 4 ms later while the radius is under 80, so it stops at 82 and the
 * circle stays drawn until stopRipple sets the radius back to 0. setAnchor picks the corner, and
 * onMeasure prefers the 120x80 base size. labelFor maps action numbers 0 to 8 to string resources.
 */
package com.telsavia.streamcore.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.view.Gravity;
import android.view.View;

import com.telsavia.screenstream.R;

public class RippleView extends View {

    Paint ripplePaint;

    /**
     * Circle center, always a corner of the base box: x is 0 or baseWidth, y is 0 or baseHeight.
     */
    int centerX, centerY;
    /**
     * Radius 0 means no ripple; onDraw grows any positive value.
     */
    int rippleRadius;
    final int baseWidth = 120;
    final int baseHeight = 80;
    final int baseRadius = 80;
    public int[] colors;

    public RippleView(Context context) {
        super(context);
        // Starts at the top-right corner, the same as setAnchor(RIGHT | TOP).
        centerX = baseWidth;
        centerY = 0;
        initPaint(context);
    }

    void initPaint(Context context) {
        ripplePaint = new Paint();
        ripplePaint.setAntiAlias(true);
        ripplePaint.setDither(true);
        ripplePaint.setStyle(Paint.Style.FILL);
        ripplePaint.setColor(context.getResources().getColor(R.color.colorAccent));
        rippleRadius = 0;
        colors = null;
    }

    public void setAnchor(int gravity) {
        // Flags are tested bitwise, so combined gravity works; e.g. RIGHT | BOTTOM gives center
        // (120, 80).
        if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
            centerX = baseWidth;
        } else {
            centerX = 0;
        }
        if ((gravity & Gravity.TOP) == Gravity.TOP) {
            centerY = 0;
        } else {
            centerY = baseHeight;
        }
    }

    public void startRipple() {
        rippleRadius = 2;
        postInvalidateDelayed(100);
    }

    public void stopRipple() {
        rippleRadius = 0;
        postInvalidateDelayed(2);
    }

    public boolean isRippling() {
        return rippleRadius > 0;
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);  // clean up
        if (rippleRadius > 0) {
            // The radius grows inside onDraw, so the animation only moves forward as frames are
            // actually drawn.
            if (rippleRadius < baseRadius) {
                rippleRadius += 8;
                postInvalidateDelayed(4);
            }
            canvas.drawCircle(centerX, centerY, rippleRadius, ripplePaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wm = View.MeasureSpec.getMode(widthMeasureSpec);
        int w = View.MeasureSpec.getSize(widthMeasureSpec);
        int hm = View.MeasureSpec.getMode(heightMeasureSpec);
        int h = View.MeasureSpec.getSize(heightMeasureSpec);
        // EXACTLY keeps the given size, AT_MOST caps the base size by the limit, and UNSPECIFIED
        // uses the base; e.g. wrap_content in a 100 px wide parent gives width 100.
        if (wm == View.MeasureSpec.EXACTLY) {
            // w is available (match_parent, dp)
        } else if (wm == View.MeasureSpec.AT_MOST) {
            w = Math.min(baseWidth, w);
        } else {
            // undefined
            w = baseWidth;
        }

        if (hm == View.MeasureSpec.EXACTLY) {
            // h is available (match_parent, dp)
        } else if (hm == View.MeasureSpec.AT_MOST) {
            h = Math.min(baseHeight, h);
        } else {
            h = baseHeight;
        }

        setMeasuredDimension(w, h);
    }

    /**
     * Numbers outside 0 to 8 return an empty string without a resource lookup.
     */
    public static String labelFor(Context context, int num) {
        int res = 0;
        switch (num) {
            case 0:
                res = R.string.open_controls;
                break;
            case 1:
                res = R.string.do_nada;
                break;
            case 2:
                res = R.string.stop;
                break;
            case 3:
                res = R.string.draw;
                break;
            case 4:
                res = R.string.switch_cam;
                break;
            case 5:
                res = R.string.toggle_cam;
                break;
            case 6:
                res = R.string.toggle_lc;
                break;
            case 7:
                res = R.string.toggle_fs_fc;
                break;
            case 8:
                res = R.string.v_mute;
                break;
            default:
                return "";
        }

        return context.getString(res);
    }

}
