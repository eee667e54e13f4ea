/*
 * Builds a floating camera preview and a separate full-screen black window. The preview window
 * holds a root FrameLayout with a bordered TextureView frame, vertical button bars on the right
 * and left, and a small resize button at a bottom corner. The options Bundle picks each button's
 * side, icon and whether it shows, and it is read again whenever icons or visibility change later.
 * Size calls act on the preview frame's params, not the window's, because the window wraps its
 * content; position still comes from the window params. The root starts hidden, so show() must
 * follow attach() before anything appears.
 */
package com.telsavia.streamcore.overlay;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telsavia.screenstream.R;
import com.telsavia.streamcore.Logger;

public class CameraOverlay extends BaseOverlay {

    /**
     * Kept for later lookups, where missing keys fall back to the same defaults used at
     * construction; a null bundle becomes an empty one.
     */
    Bundle options;

    FrameLayout previewFrame;
    private FrameLayout.LayoutParams previewParams;
    private TextureView previewView;

    private LinearLayout rightButtonBar;
    private LinearLayout leftButtonBar;
    private FrameLayout.LayoutParams rightBarParams;
    private FrameLayout.LayoutParams leftBarParams;
    private ImageButton fullscreenButton;
    private ImageButton swapCameraButton;
    private ImageButton rotateButton;
    /**
     * Half of the large button width in pixels; used as the preview's side margin so each bar's
     * buttons are centred on the preview edge.
     */
    int buttonHalfWidth;
    int smallButtonHalfWidth;
    private ImageButton resizeButton;
    private FrameLayout.LayoutParams resizeParams;
    private View blackout;
    private LayoutParams blackoutParams;

    public CameraOverlay(Context ctx, View.OnClickListener onButtonClick,
                         View.OnTouchListener onDragListener,
                         TextureView.SurfaceTextureListener surfaceTextureListener,
                         Bundle options, int overlayWindowType) {

        if (options == null) options = new Bundle();
        this.options = options;

        FrameLayout fl = new FrameLayout(ctx);
        fl.setOnTouchListener(onDragListener);
        fl.setVisibility(View.GONE);
        this.view = fl;

        // The window wraps the root layout and never takes focus; top-left gravity makes x and y
        // offsets from the screen's top-left corner.
        layoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                overlayWindowType,
                LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        layoutParams.x = -1;
        layoutParams.gravity = Gravity.START | Gravity.TOP;

        // preview
        previewFrame = new FrameLayout(ctx);
        previewFrame.setBackgroundResource(R.drawable.camera_border);
        previewFrame.setClipToOutline(true);
        previewView = new TextureView(ctx);
        previewView.setId(R.id.id_camera_preview);
        previewView.setSurfaceTextureListener(surfaceTextureListener);

        buttonHalfWidth = ctx.getResources().getDimensionPixelSize(R.dimen.camera_overlay_button_width)/2;
        smallButtonHalfWidth = ctx.getResources().getDimensionPixelSize(R.dimen.camera_overlay_small_button_width)/2;

        // Starts at 640 by 360 pixels; setSize and swapDimensions later change these params.
        previewParams = new FrameLayout.LayoutParams(640, 360);
        previewFrame.addView(previewView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        fl.addView(previewFrame, previewParams);

        // right side buttons
        rightButtonBar = new LinearLayout(ctx);
        rightButtonBar.setOrientation(LinearLayout.VERTICAL);
        rightButtonBar.setGravity(Gravity.TOP);
        rightButtonBar.setVisibility(View.GONE);
        // A top padding of 8 px is the normal value, which setBlackoutVisibility restores.
        rightButtonBar.setPadding(0,8,0,0);
        rightBarParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rightBarParams.gravity = Gravity.RIGHT | Gravity.TOP;
        fl.addView(rightButtonBar, rightBarParams);

        // left side buttons
        leftButtonBar = new LinearLayout(ctx);
        leftButtonBar.setOrientation(LinearLayout.VERTICAL);
        leftButtonBar.setGravity(Gravity.TOP);
        leftButtonBar.setVisibility(View.GONE);
        leftButtonBar.setPadding(0,8,0,0);
        leftBarParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        leftBarParams.gravity = Gravity.LEFT | Gravity.TOP;
        fl.addView(leftButtonBar, leftBarParams);

        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                ctx.getResources().getDimensionPixelSize(R.dimen.camera_overlay_button_width),
                ctx.getResources().getDimensionPixelSize(R.dimen.camera_overlay_button_height)
        );

        // fullscreen button
        fullscreenButton = createOverlayButton(ctx, onButtonClick, R.id.id_button_fs_close, options.getInt("fullscreen_button_resid", R.drawable.full_screen_btn));
        // Any side value other than "right" puts the button in the left bar.
        if (options.getString("fullscreen_button_side", "right").equals("right"))
            rightButtonBar.addView(fullscreenButton, buttonParams);
        else
            leftButtonBar.addView(fullscreenButton, buttonParams);
        // A disabled button is still added to its bar, only hidden, so it still counts as a child
        // in the checks below.
        if (!options.getBoolean("fullscreen_button_enabled", true)) fullscreenButton.setVisibility(View.GONE);

        swapCameraButton = createOverlayButton(ctx, onButtonClick, R.id.id_button_camera_swap, options.getInt("swap_camera_button_resid", R.drawable.front_pick_btn));
        if (options.getString("swap_camera_button_side", "right").equals("right"))
            rightButtonBar.addView(swapCameraButton, buttonParams);
        else
            leftButtonBar.addView(swapCameraButton, buttonParams);

        if (!options.getBoolean("swap_camera_button_enabled", true)) swapCameraButton.setVisibility(View.GONE);

        // The rotate icon starts as the locked drawable regardless of options; setRotateLocked
        // picks icons from options later.
        rotateButton = createOverlayButton(ctx, onButtonClick, R.id.id_button_orient_swap, R.drawable.screen_rotate_locked_btn);
        if (options.getString("rotate_screen_button_side", "right").equals("right"))
            rightButtonBar.addView(rotateButton, buttonParams);
        else
            leftButtonBar.addView(rotateButton, buttonParams);

        if (!options.getBoolean("rotate_screen_button_enabled", true)) rotateButton.setVisibility(View.GONE);
        // resize button

        resizeParams = new FrameLayout.LayoutParams(
                ctx.getResources().getDimensionPixelSize(R.dimen.camera_overlay_small_button_width),
                ctx.getResources().getDimensionPixelSize(R.dimen.camera_overlay_small_button_height)
        );
        // The margin centres the small button on the same vertical line as the large buttons.
        // Example: large 48 px and small 32 px buttons give halves of 24 and 16 and a margin of 8,
        // so the small button's centre is 24 px in, on the preview edge.
        if (options.getString("resize_button_side", "right").equals("right")) {
            resizeParams.rightMargin = buttonHalfWidth - smallButtonHalfWidth;
            resizeParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        } else {
            resizeParams.leftMargin = buttonHalfWidth - smallButtonHalfWidth;
            resizeParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
        }

        // Has no click listener; its touches go to the same drag listener as the root.
        resizeButton = createOverlayButton(ctx, null,R.id.id_button_camera_size, options.getInt("resize_button_resid", R.drawable.camera_size_btn));
        resizeButton.setOnTouchListener(onDragListener);
        if (!options.getBoolean("resize_button_enabled", true)) resizeButton.setVisibility(View.GONE);
        fl.addView(resizeButton, resizeParams);

        // A bar counts hidden buttons too, so it becomes visible and reserves the preview margin
        // even when all its buttons are disabled.
        if (rightButtonBar.getChildCount() > 0) {
            previewParams.rightMargin = buttonHalfWidth;
            rightButtonBar.setVisibility(View.VISIBLE);
        }
        if (leftButtonBar.getChildCount() > 0) {
            previewParams.leftMargin = buttonHalfWidth;
            leftButtonBar.setVisibility(View.VISIBLE);
        }
        // A bottom margin of half the small button lets the resize button straddle the preview's
        // bottom edge.
        previewParams.bottomMargin = smallButtonHalfWidth;

        blackout = new View(ctx);
        blackout.setBackgroundColor(Color.BLACK);
        blackout.setVisibility(View.GONE);
        // The black window matches the parent in both directions and starts hidden; it is added
        // and removed together with the overlay window.
        blackoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
                overlayWindowType,
                LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
    }

    /**
     * Buttons get a transparent background and no padding, so the drawable alone fills the slot,
     * scaled down to fit if it is larger.
     */
    private ImageButton createOverlayButton(Context ctx, View.OnClickListener onClick, int id, int resid) {
        ImageButton btn = new ImageButton(ctx);
        btn.setId(id);
        btn.setOnClickListener(onClick);
        btn.setImageResource(resid);
        btn.setBackgroundColor(0);
        btn.setPadding(0, 0, 0, 0);
        btn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        return btn;
    }

    @Override
    public void attach(WindowManager wm) {
        try {
            // The blackout window is added first, then the overlay; an exception from either call
            // ends the sequence and is only logged.
            wm.addView(blackout, blackoutParams);
            super.attach(wm);
        } catch (Exception e) { Logger.logException(e); }
    }

    /**
     * Rotates the preview from 0 to 180 degrees about the vertical axis over 400 ms, once; it ends
     * mirrored, and a later call starts again from 0.
     */
    void flipPreview() {
        ObjectAnimator flipAnim = ObjectAnimator.ofFloat(previewView, "rotationY", 0f, 180f);
        flipAnim.setDuration(400);
        flipAnim.setRepeatCount(0);
        flipAnim.start();
    }

    @Override
    public void detach(WindowManager wm) {
        try {
            // Removes the blackout first; if that throws, super.detach is skipped and the overlay
            // window stays attached.
            wm.removeView(blackout);
            super.detach(wm);
        } catch (Exception e) { Logger.logException(e); }
    }

    /**
     * Resizes only the preview frame; the window itself is WRAP_CONTENT and sized by its content.
     */
    @Override
    void setSize(int w, int h) {
        previewParams.width = w;
        previewParams.height = h;
    }

    @Override
    public int getWidth() {
        return previewParams.width;
    }

    @Override
    public int getHeight() {
        return previewParams.height;
    }

    /**
     * Swaps the preview frame's width and height, so 640 by 360 becomes 360 by 640.
     */
    @Override
    void swapDimensions() {
        int t = previewParams.width;
        previewParams.width = previewParams.height;
        previewParams.height = t;
    }

    public TextureView getPreviewView() { return previewView; }
    public SurfaceTexture getPreviewTexture() { return previewView.getSurfaceTexture(); }
    /**
     * zoomed true shows the exit icon and false shows the normal fullscreen icon, each taken from
     * options with a built-in default.
     */
    public void setFullscreenIcon(boolean zoomed) { if (zoomed) fullscreenButton.setImageResource(options.getInt("fullscreen_ex_button_resid", R.drawable.full_screen_exit_btn));
        else fullscreenButton.setImageResource(options.getInt("fullscreen_button_resid", R.drawable.full_screen_btn));
    }

    public void setRotateEnabled(boolean enabled) { rotateButton.setEnabled(enabled); }

    /**
     * enabled true selects the locked icon and false selects the unlocked one.
     */
    public void setRotateLocked(boolean enabled) { if (enabled) {
        rotateButton.setImageResource(options.getInt("rotate_screen_button_locked_resid", R.drawable.screen_rotate_locked_btn));
    } else rotateButton.setImageResource(options.getInt("rotate_screen_button_resid", R.drawable.screen_rotate_btn));
    }

    /*
     * control overlay methods
     */
    public void setControlsVisibility(int visibility) {
        // Both bars take the new visibility, even a bar that holds no buttons.
        leftButtonBar.setVisibility(visibility);
        rightButtonBar.setVisibility(visibility);
        // A resize button turned off by its option stays hidden.
        if (options.getBoolean("resize_button_enabled", true)) resizeButton.setVisibility(visibility);
    }

    public void setResizeVisibility(int visibility) {
        if (options.getBoolean("resize_button_enabled", true)) resizeButton.setVisibility(visibility);
    }

    public void setBlackoutVisibility(int visibility) {
        blackout.setVisibility(visibility);
        // While the black full-screen window shows, the bars' top padding grows to the
        // fullscreen_buttons_padding_top option, default 98 px; otherwise it goes back to the 8 px
        // set in the constructor.
        if (visibility == View.VISIBLE) {
            leftButtonBar.setPadding(0, options.getInt("fullscreen_buttons_padding_top", 98), 0, 0);
            rightButtonBar.setPadding(0, options.getInt("fullscreen_buttons_padding_top", 98), 0, 0);
        } else {
            leftButtonBar.setPadding(0, 8, 0, 0);
            rightButtonBar.setPadding(0, 8, 0, 0);
        }
    }

    /**
     * Always true for this overlay.
     */
    public boolean isResizable() {
        return true;
    }

    public boolean isBlackoutVisible() {
        return blackout.getVisibility() == View.VISIBLE;
    }

}
