/*
 * Builds a horizontal bar of seven round buttons in a floating window, hidden at first, with all
 * clicks sent to one listener. The buttons are added in a fixed order that the other methods rely
 * on: 0 close, 1 mic, 2 video, 3 chat, 4 camera, 5 draw, 6 stop. The icon setters and resetIcons
 * swap drawables by child index and log failures instead of throwing. The visibility setters show
 * or collapse the chat, camera and draw buttons and do not catch errors.
 */
package com.telsavia.streamcore.overlay;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.telsavia.screenstream.R;
import com.telsavia.streamcore.Logger;

public class ControlBarOverlay extends BaseOverlay {

    public ControlBarOverlay(
            Context context,
            View.OnClickListener clickListener,
            int density,
            int windowType) {
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(32, 16, 32, 8);
        layout.setDividerDrawable(
                context.getResources().getDrawable(R.drawable.divider_h));
        layout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        // The mask keeps the accent's RGB and caps alpha at 0xf0. For example, 0xff2196f3 becomes
        // 0xf02196f3, so the bar is slightly see-through.
        layout.setBackgroundColor(0xf0ffffff & context.getResources().getColor(R.color.colorAccent));
        layout.setVisibility(View.GONE);

        // Back
        layout.addView(createButton(context, clickListener, density,
                R.id.id_button_close,
                R.drawable.ic_close_white,
                R.drawable.circle_blank));

        // Mute
        layout.addView(createButton(context, clickListener, density,
                R.id.id_button_mute_toggle,
                R.drawable.ic_mic_white,
                R.drawable.circle_blank));

        // Video Mute
        layout.addView(createButton(context, clickListener, density,
                R.id.id_video_mute_toggle,
                R.drawable.ic_video,
                R.drawable.circle_blank));

        // Chat
        layout.addView(createButton(context, clickListener, density,
                R.id.id_button_chat,
                R.drawable.ic_chat_white,
                R.drawable.circle_blank));

        // Menu (Camera)
        layout.addView(createButton(context, clickListener, density,
                R.id.id_button_camera_toggle,
                R.drawable.ic_camera_white,
                R.drawable.circle_blank));

        // Menu (Draw)
        layout.addView(createButton(context, clickListener, density,
                R.id.id_button_draw,
                R.drawable.ic_draw_white,
                R.drawable.circle_blank));

        // Stop Button
        layout.addView(createButton(context, clickListener, density,
                R.id.id_button_stop,
                R.drawable.ic_stop_white,
                R.drawable.circle_red));

        // Unlike the pass-through overlays, this window is touchable so the buttons receive
        // clicks. It is not focusable, so key input still goes to the app below.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.CENTER | Gravity.TOP;

        this.view = layout;
        this.layoutParams = params;

    }

    /**
     * getChildAt returns null past the last child, and a non-ImageButton child fails the cast.
     * Both cases end in the catch and are only logged.
     */
    public void setCameraIcon(int drawableId) {
        try {
            LinearLayout l = (LinearLayout) this.view;
            ImageButton b = (ImageButton) l.getChildAt(4);
            b.setImageResource(drawableId);
        } catch (Exception e) {
            Logger.error(e.getLocalizedMessage());
        }
    }

    public void setMicIcon(int drawableId) {
        try {
            LinearLayout l = (LinearLayout) this.view;
            ImageButton b = (ImageButton) l.getChildAt(1);
            b.setImageResource(drawableId);
        } catch (Exception e) {
            Logger.error(e.getLocalizedMessage());
        }
    }

    public void setVideoIcon(int drawableId) {
        try {
            LinearLayout l = (LinearLayout) this.view;
            ImageButton b = (ImageButton) l.getChildAt(2);
            b.setImageResource(drawableId);
        } catch (Exception e) {
            Logger.error(e.getLocalizedMessage());
        }
    }

    public void setChatIcon(int drawableId) {
        try {
            LinearLayout l = (LinearLayout) this.view;
            ImageButton b = (ImageButton) l.getChildAt(3);
            b.setImageResource(drawableId);
        } catch (Exception e) {
            Logger.error(e.getLocalizedMessage());
        }
    }

    /**
     * Each button has its own try, so one failure does not skip the rest. Only the video, mic and
     * chat buttons are restored; the camera button keeps its current icon.
     */
    public void resetIcons() {
        try {
            LinearLayout l = (LinearLayout) this.view;
            ImageButton b;
            try {
                b = (ImageButton) l.getChildAt(2);
                b.setImageResource(R.drawable.ic_video);
            } catch (Exception e) {
                Logger.error(e.getLocalizedMessage());
            }

            try {
                ImageButton micButton = (ImageButton) l.getChildAt(1);
                micButton.setImageResource(R.drawable.ic_mic_white);
            } catch (Exception e) {
                Logger.error(e.getLocalizedMessage());
            }

            try {
                ImageButton chatButton = (ImageButton) l.getChildAt(3);
                chatButton.setImageResource(R.drawable.ic_chat_white);
            } catch (Exception e) {
                Logger.error(e.getLocalizedMessage());
            }


        } catch (Exception e) {
            Logger.error(e.getLocalizedMessage());
        }
    }

    /* VISIBILITY */
    public void setChatVisible(boolean visible) {
        // GONE removes the button from the layout, so the bar shrinks instead of leaving a gap.
        // Unlike the icon setters, an error here propagates to the caller.
        LinearLayout l = (LinearLayout) this.view;
        l.getChildAt(3)
                .setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setCameraVisible(boolean visible) {
        LinearLayout l = (LinearLayout) this.view;
        l.getChildAt(4)
                .setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setDrawVisible(boolean visible) {
        LinearLayout l = (LinearLayout) this.view;
        l.getChildAt(5)
                .setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
