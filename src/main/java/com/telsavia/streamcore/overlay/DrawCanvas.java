/*
 * Transparent drawing surface that records finger strokes and repaints them. Each ACTION_DOWN
 * starts a new Stroke that holds the current paint color and a fresh Path. Moves extend the last
 * stroke with quadratic curves through midpoints, and ACTION_UP ends it with a line to the last
 * point. onDraw clears the canvas and replays every stroke in order, so undo and clear only remove
 * strokes from the list and request a redraw. onDraw switches the single shared Paint to each
 * stroke's color and then restores the color chosen for the next stroke.
 */
package com.telsavia.streamcore.overlay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;

import java.util.LinkedList;

public class DrawCanvas extends View {

    Paint paint;
    /**
     * Strokes in drawing order; the last element is the one being extended by moves and the one
     * undo removes.
     */
    LinkedList<Stroke> strokes;
    View[] hiddenViews; // views hidden when a stroke starts
    /**
     * Color for new strokes, kept apart from paint because onDraw changes paint's color for every
     * stroke it draws.
     */
    int color;
    /**
     * Last accepted touch point; ACTION_MOVE measures its threshold from here and uses it as the
     * curve control point.
     */
    float lastX, lastY;

    public static int defaultColor = 0xffff8800; // orange

    public DrawCanvas(Context context) {
        super(context);
        initPaint(context);
    }

    void initPaint(Context context) {
        strokes = new LinkedList<>();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(8);
        paint.setColor(defaultColor);
        color = defaultColor;
        // Two slots that the owner fills (PanelOverlay sets both); null slots are skipped when a
        // stroke starts.
        hiddenViews = new View[2];
        for (int i = 0; i < hiddenViews.length; i++) {
            hiddenViews[i] = null;
        }
    }

    public void setColor(int color) {
        this.color = color;
        paint.setColor(color);
    }

    public void setCountDown(int cmd)
    {
        postInvalidate();
    }

    public void undo() {
        if (strokes.size() > 0) {
            strokes.removeLast();
            postInvalidate(); // draw with the UI thread
        }
    }

    void clear() {
        if (strokes.size() > 0) {
            strokes.clear();
            postInvalidate(); // draw with the UI thread
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        boolean handled = false;
        int action = event.getAction() & MotionEvent.ACTION_MASK;

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                for (View view : hiddenViews) {
                    if (view != null && view.getVisibility() == View.VISIBLE) {
                        view.setVisibility(View.GONE);
                    }
                }

                Path path = new Path();
                // The stroke copies the paint's color at this moment, so a later setColor does not
                // recolor strokes already drawn.
                strokes.addLast(new Stroke(paint.getColor(), path));
                path.moveTo(x, y);
                handled = true;
                lastX = x;
                lastY = y;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                float xi = Math.abs(x - lastX);
                float yi = Math.abs(y - lastY);
                // Moves under 4 px on both axes are dropped and lastX/lastY stay put, so small
                // steps add up until one is far enough; e.g. going from (100,100) to (103,102)
                // adds nothing.
                if (xi < 4 && yi < 4) {
                    // don't add lines to path
                    handled = true;
                    break;
                }

                Stroke stroke = strokes.peekLast();
                if (stroke == null) {
                    handled = true;
                    break;
                }
                Path path = stroke.path;
                // The previous point is the control point and the curve ends halfway to the new
                // point; e.g. last (10,10) and now (20,30) gives a curve ending at (15,20).
                path.quadTo(lastX, lastY, (lastX + x) / 2, (lastY + y) / 2);

                handled = true;
                lastX = x;
                lastY = y;
                break;
            }
            case MotionEvent.ACTION_UP: {
                Stroke stroke = strokes.peekLast();
                if (stroke != null) {
                    Path path = stroke.path;
                    // Closes the gap between the last midpoint and the last accepted point.
                    path.lineTo(lastX, lastY); // finish off
                    handled = true;
                    break;
                } else {
                    handled = true;
                    break;
                }
            }
        }

        if (handled) invalidate();
        // All three handled actions return true; any other action, such as cancel or a second
        // pointer, goes to the base View.
        return handled ? handled : super.onTouchEvent(event);

    }

    @Override
    public void onDraw(Canvas canvas) {
        // Clearing to transparent first makes undone or cleared strokes disappear instead of
        // staying on screen.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);  // clean up

        for ( Stroke stroke : strokes ) {
            paint.setColor(stroke.color);
            canvas.drawPath(stroke.path, paint);
        }

        paint.setColor(color);          // color for next stroke
    }

    class Stroke {
        int color;          // color of this Stroke
        Path path; // path for this stroke

        Stroke(int aColor, Path aPath) {
            color = aColor;
            path = aPath;
        }
    }

}
