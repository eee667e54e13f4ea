/*
 * Wraps a hidden, non-focusable button as a floating window at the top right and reads its
 * alignment and action settings from prefs. updateGravity loads the settings array that isLoaded,
 * isFlagSet and actionFor read, so it must run before those lookups.
 */
package com.telsavia.streamcore.overlay;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.telsavia.streamcore.PrefsHelper;

public class ButtonOverlay extends BaseOverlay {

    /**
     * Both listeners are wired here and the view starts GONE; the window params are only stored in
     * the inherited fields, not applied to any window yet.
     */
    public ButtonOverlay(Context context, int windowType, int id, View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener) {
        ButtonView buttonView = new ButtonView(context);
        buttonView.setId(id);
        buttonView.setClickable(true);
        buttonView.setLongClickable(true);
        buttonView.setOnClickListener(onClickListener);
        buttonView.setOnLongClickListener(onLongClickListener);
        buttonView.setVisibility(View.GONE);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, windowType, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
        this.view = buttonView;
        this.layoutParams = layoutParams;
    }

    public boolean isShowing() {
        return ((ButtonView) view).isExpanded();
    }

    public void showButton() {
        ((ButtonView) view).show();
    }

    public void hideButton() {
        ((ButtonView) view).hide();
    }

    /**
     * Reloads the settings array from prefs on every call, even when gravity is unchanged; only
     * when the gravity derived from settings[0] differs does it move the view and relayout the
     * window, returning true in that case.
     */
    public boolean updateGravity(Context context, WindowManager wm, long align_prefs) {
        ButtonView buttonView = (ButtonView) this.view;
        buttonView.settings = PrefsHelper.getHcSettings(context, align_prefs);
        int gravity = PrefsHelper.gravityFor(buttonView.settings[0]);
        if (layoutParams.gravity != gravity) {
            buttonView.setGravity(gravity);
            layoutParams.gravity = gravity;
            updateLayout(wm);
            return true;
        }
        return false;
    }

    public boolean isLoaded() {
        return ((ButtonView) this.view).settings != null;
    }

    /**
     * Reads settings directly, so isLoaded() must be true first or this throws.
     */
    public boolean isFlagSet() {
        return ((ButtonView) this.view).settings[4] == 1;
    }

    /**
     * Position 15 gives settings[1], 16 gives settings[2] and any other value settings[3]; like
     * isFlagSet it needs settings loaded.
     */
    public int actionFor(int position) {
        int[] settings = ((ButtonView) this.view).settings;
        return position == 15 ? settings[1] :
                position == 16 ? settings[2] : settings[3];
    }
}
