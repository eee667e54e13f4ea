/*
 * Builds the chat overlay's view tree and window params once, then lets a chat manager add, trim,
 * blank and recycle message views in the chat container. The slider's listener rewrites the
 * container background alpha from the opacity field, which saveOpacityAndClear stores in prefs.
 * applyLayout switches between dragging and pass-through touch, resizes the chat panel to fit the
 * given screen size and reattaches the window.
 */
package com.telsavia.streamcore.overlay;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telsavia.screenstream.R;
import com.telsavia.streamcore.PrefsHelper;

/**
 * The floating chat window: a rounded chat panel plus an optional rounded opacity slider, set up
 * from the optional options bundle.
 */
public class ChatOverlay extends BaseOverlay {
    private LinearLayout chatContainer;
    private LinearLayout sliderArea;
    private ImageView sliderIcon;
    private SeekBar opacitySlider;
    private FrameLayout.LayoutParams chatParams;
    private final int minOpacity = 30;
    private final int maxOpacity = 100;
    /**
     * Opacity is a percentage from 30 to 100, while the seek bar runs from 0 to 70 and its
     * progress is offset by minOpacity.
     */
    private final int seekMax = maxOpacity - minOpacity;
    private int opacity;

    /**
     * Uses the theme-aware getColor on API 23 and later and the single-argument form below it,
     * which is why the deprecation warning is suppressed.
     */
    @SuppressWarnings("deprecation")
    private int resolveColor(Context context, int colorId) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? context.getResources().getColor(colorId, context.getTheme())
                : context.getResources().getColor(colorId);
    }

    /**
     * A null bundle or any missing key falls back to the defaults read below: corner radius 8,
     * margins and paddings 16, and the slider shown below the chat panel on the right.
     */
    ChatOverlay(Context context, int type, @Nullable Bundle options, int cw, int ch) {
        if (options == null) options = new Bundle();
        Resources res = context.getResources();
        this.opacity = maxOpacity;
        final int chatContainerColor = resolveColor(context, R.color.chat_container_color);
        LinearLayout areaLayout = new LinearLayout(context);
        areaLayout.setId(R.id.live_chat_view);
        areaLayout.setGravity(Gravity.TOP);
        areaLayout.setOrientation(LinearLayout.VERTICAL);
        areaLayout.setVisibility(View.GONE);
        RoundedFrameLayout cf = new RoundedFrameLayout(context);
        RoundedFrameLayout sf = new RoundedFrameLayout(context);
        cf.setCornerRadius(options.getFloat("chat_corner_radius", 8f));
        sf.setCornerRadius(options.getFloat("slider_corner_radius", 8f));
        areaLayout.addView(cf, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        if (options.getBoolean("opacity_slider_visible", true)) {
            int margin = options.getInt("slider_view_margin", 16);
            int position = 0;
            LinearLayout.LayoutParams sll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Top placement inserts the slider at index 0, above the chat panel, with its margin
            // below; otherwise index -1 appends it after the panel with the margin above.
            if (options.getString("opacity_slider_position_tb", "bottom").equals("top")) {
                sll.bottomMargin = margin;
                position = 0;
            } else {
                sll.topMargin = margin;
                position = -1;
            }
            if (options.getString("opacity_slider_position_lr", "right").equals("right")) {
                sll.gravity = Gravity.RIGHT;
            } else {
                sll.gravity = Gravity.LEFT;
            }
            areaLayout.addView(sf, position, sll);
        } else {
            // The hidden slider frame is never added to the layout, yet the slider views are still
            // built below and stay reachable through the fields.
            sf.setVisibility(View.GONE);
        }
        int padding = options.getInt("chat_area_padding", 16);
        chatContainer = new LinearLayout(context);
        chatContainer.setPadding(padding, padding, padding, padding);
        chatContainer.setOrientation(LinearLayout.VERTICAL);
        chatContainer.setGravity(Gravity.START | Gravity.TOP);
        chatContainer.setBackgroundResource(R.color.chat_container_color_60);
        // Example: cw 1080 and ch 1920 give a 720 by 960 chat panel; applyLayout may later replace
        // these sizes.
        chatParams = new FrameLayout.LayoutParams(
                cw * 2 / 3,
                ch / 2);
        cf.addView(chatContainer, chatParams);

        int sliderPadding = options.getInt("slider_area_padding", 16);
        sliderArea = new LinearLayout(context);
        sliderArea.setPadding(sliderPadding, sliderPadding, sliderPadding, sliderPadding);
        sliderArea.setBackgroundResource(R.drawable.slider_overlay_bg);
        sf.addView(sliderArea, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        sliderIcon = new ImageView(context);
        sliderIcon.setImageResource(R.drawable.ic_brightness_slider);
        sliderIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                res.getDimensionPixelSize(R.dimen.chat_overlay_slider_width),
                res.getDimensionPixelSize(R.dimen.chat_overlay_slider_height));
        iconParams.gravity = Gravity.CENTER;
        sliderArea.addView(sliderIcon, iconParams);
        opacitySlider = new SeekBar(context);
        opacitySlider.setMax(seekMax);
        opacitySlider.setProgress(opacity);
        LinearLayout.LayoutParams seekBarParams;
        // The seek bar is three fifths as wide as the chat panel, 432 for a 720 panel.
        seekBarParams = new LinearLayout.LayoutParams(chatParams.width * 3 / 5, LinearLayout.LayoutParams.MATCH_PARENT);
        // If the themed thumb cannot be loaded, a fallback thumb inset by 5 on each side is
        // wrapped in a single default state and the seek bar is centred instead.
        try {
            opacitySlider.setThumb(ContextCompat.getDrawable(context, R.drawable.ace_thumb_seekbar));
        } catch (Exception e) {
            InsetDrawable fallbackThumb = new InsetDrawable(ContextCompat.getDrawable(context, R.drawable.fallback_thumb), 5, 5, 5, 5);
            StateListDrawable thumbDrawable = new StateListDrawable();
            thumbDrawable.addState(new int[] {}, fallbackThumb);
            opacitySlider.setThumb(thumbDrawable);
            opacitySlider.setThumbOffset(0);
            seekBarParams.gravity = Gravity.CENTER;
        }
        // The track is tinted by multiplying with the 60 colour, and only when a progress drawable
        // exists.
        if (opacitySlider.getProgressDrawable() != null)
            opacitySlider.getProgressDrawable().setColorFilter(resolveColor(context, R.color.chat_container_color_60), PorterDuff.Mode.MULTIPLY);
        opacitySlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example: progress 40 gives 70%, an alpha of 178.
                opacity = progress + minOpacity;
                // Keeps the base colour's red, green and blue and replaces only alpha, so each
                // move fully overwrites the earlier background.
                chatContainer.setBackgroundColor(Color.argb(opacity * 255 / 100, Color.red(chatContainerColor), Color.green(chatContainerColor), Color.blue(chatContainerColor)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        sliderArea.addView(opacitySlider, seekBarParams);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // The window starts at the top left corner with no offset.
        lp.gravity = Gravity.START | Gravity.TOP;
        lp.y = 0;
        lp.x = 0;
        view = areaLayout;
        this.layoutParams = lp;
    }

    /**
     * Stores the current percentage under chtopac, then drops every message view without passing
     * any of them to a chat manager.
     */
    public void saveOpacityAndClear(Context context) {
        PrefsHelper.putIntPref(context, "chtopac", opacity);
        chatContainer.removeAllViews();
    }

    public void addChatView(View view, int index) {
        chatContainer.addView(view, index);
    }

    /**
     * With a null user every view is recycled and then all are removed; with a user, views stay in
     * place and only those whose text starts with that user are blanked.
     */
    void removeMessagesFrom(String user, LiveChatManager chatMgr) {
        for (int i = 0; i < chatContainer.getChildCount(); i++) {
            // Every child of the chat container must be a TextView or this cast throws.
            TextView messageView = (TextView) chatContainer.getChildAt(i);
            if (user == null) {
                chatMgr.recycleView(messageView);
            } else {
                CharSequence text = messageView.getText();
                if (text.toString().startsWith(user)) messageView.setText("");
            }
        }
        if (user == null) chatContainer.removeAllViews();
    }

    void clearMessages(LiveChatManager chatMgr) {
        // Each view goes through recycleView before the container is emptied.
        for (int i = 0; i < chatContainer.getChildCount(); i++) chatMgr.recycleView((TextView) chatContainer.getChildAt(i));
        chatContainer.removeAllViews();
    }

    void trimMessages(int maxViews, LiveChatManager chatManager) {
        // Removes the view at index maxViews - 1 until fewer than maxViews remain; with maxViews
        // 50 and 52 children it removes three and leaves 49.
        while (chatContainer.getChildCount() >= maxViews) {
            chatManager.recycleView((TextView) chatContainer.getChildAt(maxViews - 1));
            chatContainer.removeViewAt(maxViews - 1);
        }
    }

    void applyLayout(WindowManager wm, View.OnTouchListener dragListener, int width, int height, int[] sizeSetting) {
        // settings[3] == 0 resets the flags so the window takes touches through the drag
        // listener; any other value makes it pass touches through.
        if (sizeSetting[3] == 0) {
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            view.setOnTouchListener(dragListener);
        } else {
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            view.setOnTouchListener(null);
        }

        // A size applies only if both sides exceed 240, and each is then capped 96 short of the
        // given width or height; example: 1200 by 900 with width 1080 and height 1920 becomes 984
        // by 900.
        if (sizeSetting[0] > 240 && sizeSetting[1] > 240) {
            chatParams.width = sizeSetting[0];
            chatParams.height = sizeSetting[1];
            if (chatParams.width > width - 96) chatParams.width = width - 96;
            if (chatParams.height > height - 96) chatParams.height = height - 96;
        }

        // The window is detached and attached again after the flag and size changes rather than
        // only relaid out.
        detach(wm);
        attach(wm);
    }

}
