/*
 * Shows a picture chosen through the ci1 pref as a non-touchable floating window, or, when the
 * settings ask for it, keeps the view off screen and only paints it onto a canvas. updateImage
 * decodes and scales the image and sets alpha, gravity and offset from the settings array, then
 * attaches, relayouts or detaches the window. draw shifts the canvas by the same gravity and
 * offset before painting.
 */
package com.telsavia.streamcore.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;

import com.telsavia.streamcore.Logger;
import com.telsavia.streamcore.PrefsHelper;

import java.io.InputStream;

public class ImageOverlay extends BaseOverlay {
    /**
     * True while the view is detached and painted only through draw; updateImage uses it so that
     * detach or attach runs once per switch.
     */
    public boolean canvasOnly;

    public ImageOverlay(Context context, int windowType) {
        ImageView imageView = new ImageView(context);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
        canvasOnly = false;
        this.view = imageView;
        this.layoutParams = layoutParams;
    }

    @Override
    public void draw(Canvas canvas) {
        ImageView imageView = (ImageView) this.view;
        // save and restore keep the translation from affecting later drawing on the same canvas.
        canvas.save();
        translateForGravity(canvas, layoutParams.x, layoutParams.y, layoutParams.gravity, imageView.getWidth(), imageView.getHeight());
        super.draw(canvas);
        canvas.restore();
    }

    public void updateImage(Context context, WindowManager wm, int[] settings) {
        ImageView imageView = (ImageView) this.view;
        imageView.setAlpha(PrefsHelper.opacityFactor(settings[3]));

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        // Size 4 decodes at half and sizes 5 or 6 at a quarter of each side; other values decode
        // at full size.
        switch (settings[2]) {
            case 4:
                bitmapOptions.inSampleSize = 2;
                break;
            case 5:
            case 6:
                bitmapOptions.inSampleSize = 4;
                break;
        }
        Bitmap bitmap;
        try {
            String path = PrefsHelper.getStringPref(context, "ci1");
            // The path comes from the "ci1" pref; the stream is closed after decoding.
            try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(path))) {
                bitmap = BitmapFactory.decodeStream(in, null, bitmapOptions);
            }
        } catch (Exception e) {
            Logger.error(e.toString());
            return;
        }
        // Sizes 1 to 3 shrink the decoded dimensions to 85, 70 or 60 percent; example: a 1000 by
        // 600 decode at size 2 targets 700 by 420.
        switch (settings[2]) {
            case 1:
                bitmapOptions.outWidth = bitmapOptions.outWidth * 85 / 100;
                bitmapOptions.outHeight = bitmapOptions.outHeight * 85 / 100;
                break;
            case 2:
                bitmapOptions.outWidth = bitmapOptions.outWidth * 70 / 100;
                bitmapOptions.outHeight = bitmapOptions.outHeight * 70 / 100;
                break;
            case 3:
                bitmapOptions.outWidth = bitmapOptions.outWidth * 60 / 100;
                bitmapOptions.outHeight = bitmapOptions.outHeight * 60 / 100;
                break;
        }
        // decodeStream returns null for a file that is not an image; the update is skipped then.
        if (bitmap == null) return;
        // A scaled copy is made only when the target size differs from the decoded bitmap.
        if (bitmap.getWidth() != bitmapOptions.outWidth || bitmap.getHeight() != bitmapOptions.outHeight)
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmapOptions.outWidth, bitmapOptions.outHeight, false);

        int gravity = PrefsHelper.gravityFor(settings[0]);
        if (layoutParams.gravity != gravity) layoutParams.gravity = gravity;
        layoutParams.x = settings[4];
        layoutParams.y = settings[5];
        imageView.setImageBitmap(bitmap);

        show();
        // A nonzero settings[6] detaches the window and lays out the view by hand at the bitmap
        // size so draw can paint it; switching back attaches it again, and otherwise the existing
        // window is just relaid out.
        if (settings[6] != 0) {
            if (!canvasOnly) {
                canvasOnly = true;
                detach(wm);
            }
            imageView.layout(0, 0, bitmap.getWidth(), bitmap.getHeight());
        } else if (canvasOnly) {
            canvasOnly = false;
            attach(wm);
        } else {
            updateLayout(wm);
        }
    }

}
