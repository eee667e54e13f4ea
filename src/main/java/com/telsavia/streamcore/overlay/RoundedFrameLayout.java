/*
 * Clips its children to a rounded rectangle the size of the canvas, with an 8 dp corner radius by
 * default.
 */
package com.telsavia.streamcore.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;

public class RoundedFrameLayout extends FrameLayout {

    private float cornerRadius;

    public RoundedFrameLayout(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
            setCornerRadius(8);
            // Software rendering makes the clipPath in dispatchDraw take effect on older
            // hardware-accelerated devices, which do not support path clipping.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Takes dp and stores pixels. For example, 8 dp at density 2.0 gives a 16 px radius.
     */
    public void setCornerRadius(float cr) {
        this.cornerRadius = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, cr, getContext().getResources()
                        .getDisplayMetrics());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        final int nSave = canvas.save();
        Path p = new Path();
        // The clip rectangle uses the canvas size, not the view's measured size.
        p.addRoundRect(new RectF(0, 0, canvas.getWidth(), canvas.getHeight()),
                this.cornerRadius, this.cornerRadius, Path.Direction.CW);
        canvas.clipPath(p);
        super.dispatchDraw(canvas);
        // Restoring to the saved count undoes the clip, so later drawing is not clipped.
        canvas.restoreToCount(nSave);
    }

}
