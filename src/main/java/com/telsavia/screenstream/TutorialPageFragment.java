/*
 * Builds one page of the tutorial pager. The page number, set by the adapter, selects a title,
 * body text and an optional image decoded from the app's assets. The number is saved in the
 * instance state and restored in onCreate. A fragment the system recreates comes from the
 * no-argument constructor and would otherwise fall back to page 0.
 */
package com.telsavia.screenstream;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

public final class TutorialPageFragment extends Fragment {
    public int pageIndex = 0;
    Context context;
    BitmapFactory.Options decodeOptions;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        decodeOptions = new BitmapFactory.Options();
        // RGB_565 uses two bytes per pixel instead of four and drops alpha, which halves the
        // memory for decoded tutorial images.
        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;

        if (savedInstanceState != null && savedInstanceState.containsKey("saved:pos"))
            pageIndex = savedInstanceState.getInt("saved:pos");
    }


    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.tut_page1, null);
        ImageView iv = (ImageView) layout.findViewById(R.id.tut_main_img);
        TextView titleText = (TextView) layout.findViewById(R.id.tut_title_text);
        TextView mainText = (TextView) layout.findViewById(R.id.tut_main_text);

        // Pages 1–3 set an image. Page 4 sets only the body text and falls through to the default
        // case, which clears the image, as for page 5 and any unknown index. Page 0 keeps whatever
        // image the layout supplies.
        switch (pageIndex) {
            case 0: //Welcome
                titleText.setText(R.string.app_name);
                mainText.setText(R.string.tut_welcome);
                break;
            case 1:
                titleText.setText("");
                mainText.setText(R.string.tut_controls);
                loadAssetImage(iv, "tut-1.png");
                break;
            case 2:
                titleText.setText("");
                mainText.setText(R.string.tut_layers);
                loadAssetImage(iv, "tut-2.png");
                break;
            case 3:
                titleText.setText(R.string.tut_while_rec);
                mainText.setText(R.string.tut_hot_corner);
                loadAssetImage(iv, "tut-3.png");
                break;
            case 4:
                mainText.setText(R.string.tut_notes);
            case 5:
            default:
                iv.setImageBitmap(null);
                break;
        }

        return layout;
    }

    /**
     * Scales the image to fit inside the view without cropping. An asset that cannot be opened
     * leaves the view's current image in place.
     */
    void loadAssetImage(ImageView iv, String assetPath) {
        iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        try (InputStream in = context.getAssets().open(assetPath)) {
            iv.setImageBitmap(BitmapFactory.decodeStream(in, null, decodeOptions));
        }
        catch (IOException e) {}
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("saved:pos", pageIndex);
    }
}
