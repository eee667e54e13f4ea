package com.telsavia.colorpicker;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.GridLayout;

/**
 * A grid of colour swatches shown in its own window; a tap reports the colour and hides the grid.
 */
public class ColorPickerPopup {

    private final GridLayout container;

    public ColorPickerPopup(Context context, ColorPickerCallbacks.OnColorSelectedListener listener,
                            int selectedColor, int[] colors) {
        container = buildGrid(context, colors, 4, 48, selectedColor, new ColorPickerCallbacks.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                hide();
                listener.onColorSelected(color);
            }
        });
        container.setBackgroundColor(0xf0777777);
        container.setVisibility(View.GONE);
    }

    /**
     * One square swatch per colour, columns wide, each sizeDp across; the selected colour gets a
     * white ring.
     */
    static GridLayout buildGrid(Context context, int[] colors, int columns, int sizeDp, int selected,
                                final ColorPickerCallbacks.OnColorSelectedListener listener) {
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(columns);
        int size = (int) (sizeDp * context.getResources().getDisplayMetrics().density);
        int margin = size / 8;
        for (final int color : colors) {
            View swatch = new View(context);
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(color);
            if (color == selected) shape.setStroke(margin, 0xffffffff);
            swatch.setBackground(shape);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onColorSelected(color);
                }
            });
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = size;
            lp.height = size;
            lp.setMargins(margin, margin, margin, margin);
            grid.addView(swatch, lp);
        }
        return grid;
    }

    public View getContainer() { return container; }

    public void show() { container.setVisibility(View.VISIBLE); }

    public void hide() { container.setVisibility(View.GONE); }

    public boolean isShowing() { return container.getVisibility() == View.VISIBLE; }
}
