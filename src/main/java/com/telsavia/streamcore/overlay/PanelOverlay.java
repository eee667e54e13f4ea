/*
 * Drawing overlay built from three windows: a full-screen DrawCanvas, a color picker popup, and a
 * small panel of stop, undo and color buttons at the top right. attach adds the canvas, then the
 * picker, then the button panel, and detach removes them in the same order. When a stroke begins
 * the canvas hides the picker container and colorPanelClickView. Picked colors go through
 * colorListener, which tints the color button and sets the canvas color for later strokes. hide
 * erases the drawing, so strokes do not survive a hide and show.
 */
package com.telsavia.streamcore.overlay;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.telsavia.colorpicker.ColorPickerCallbacks;
import com.telsavia.colorpicker.ColorPickerPopup;
import com.telsavia.screenstream.R;
import com.telsavia.streamcore.PrefsHelper;

public class PanelOverlay extends BaseOverlay {

    private WindowManager.LayoutParams pickerParams;
    private DrawCanvas drawCanvas;
    private WindowManager.LayoutParams canvasParams;
    private ColorPickerPopup colorPicker;

    private ImageButton colorButton;

    public PanelOverlay(Context ctx, int overlayType,
                        int density,
                        View.OnClickListener buttonListener, View colorPanelClickView) {

        LinearLayout panel = new LinearLayout(ctx);
        panel.setGravity(Gravity.CENTER);
        panel.setBackgroundColor(0xf0777777);
        panel.setVisibility(View.GONE);
        panel.addView(createButton(ctx, buttonListener, density, R.id.id_button_draw_stop, R.drawable.ic_close_white, 0));
        panel.addView(createButton(ctx, buttonListener, density, R.id.id_button_draw_undo, R.drawable.ic_undo_white_sm, 0));
        colorButton = (ImageButton) createButton(ctx, buttonListener, density, R.id.id_button_draw_color, R.drawable.ic_draw_white, 0);
        panel.addView(colorButton);

        // view and layoutParams are inherited fields, used by super.attach for the button panel.
        view = panel;
        layoutParams = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                overlayType, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;

        colorPicker = new ColorPickerPopup(ctx, colorListener, 0, ctx.getResources().getIntArray(R.array.default_colorset));
        pickerParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                overlayType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

        drawCanvas = new DrawCanvas(ctx);
        drawCanvas.setVisibility(View.GONE);
        // These two views are hidden whenever the user starts a new stroke on the canvas.
        drawCanvas.hiddenViews[0] = colorPicker.getContainer();
        drawCanvas.hiddenViews[1] = colorPanelClickView;
        // MATCH_PARENT on both sides lets strokes be drawn anywhere on the screen.
        canvasParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                overlayType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

        int savedColor = PrefsHelper.getIntPref(ctx, "drawcol");
        // A saved value of 0 counts as no color: the canvas keeps its default and only the button
        // is tinted. Any other value goes through colorListener as if it had been picked.
        // colorListener is set by a field initializer, so it already exists when this constructor
        // body runs.
        if (savedColor != 0) {
            colorListener.onColorSelected(savedColor);
        } else {
            colorButton.setBackgroundColor(DrawCanvas.defaultColor);
        }
    }

    @Override
    public void attach(WindowManager windowManager) {
        windowManager.addView(drawCanvas, canvasParams); // drawing panel
        windowManager.addView(colorPicker.getContainer(), pickerParams);
        super.attach(windowManager); // control buttons
    }

    @Override
    public void detach(WindowManager windowManager) {
        windowManager.removeView(drawCanvas);
        windowManager.removeView(colorPicker.getContainer());
        super.detach(windowManager);
    }

    @Override
    public void show() {
        super.show();
        drawCanvas.setVisibility(View.VISIBLE);
    }

    @Override
    public void hide() {
        super.hide();
        // Strokes are erased before the canvas is hidden, so showing it again starts blank.
        drawCanvas.clear();
        drawCanvas.setVisibility(View.GONE);
    }

    public void undo() {
        drawCanvas.undo();
    }

    public void cycleColor() {
        colorPicker.show();
    }

    public int getStrokeColor() {
        return drawCanvas.color;
    }

    /**
     * Returns true only when a visible picker was closed by this call.
     */
    public boolean dismissColorPicker() {
        if (colorPicker != null && colorPicker.isShowing()) {
            colorPicker.hide();
            return true;
        }
        return false;
    }

    private final ColorPickerCallbacks.OnColorSelectedListener colorListener = new ColorPickerCallbacks.OnColorSelectedListener() {
        @Override
        public void onColorSelected(int color) {
            colorButton.setBackgroundColor(color);
            drawCanvas.setColor(color);
        }
    };

}
