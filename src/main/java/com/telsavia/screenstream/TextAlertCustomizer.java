/*
 * Lets the user edit one text alert, chosen by the mode extra: its font size, title text, title
 * and message colors, and image. Stored values are read through PrefsHelper from row
 * textKeys[mode] into a preview. Edits come in through buttons, a shared color picker and a text
 * dialog, and the dialog reaches the preview through handler messages. Size, colors and title are
 * written back in onPause, which then finishes the activity, so leaving the screen both saves and
 * closes it. The image path is stored as soon as it is picked or reset, and pendingImagePick keeps
 * the chooser from triggering that save-and-close.
 */
package com.telsavia.screenstream;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.telsavia.colorpicker.ColorPickerCallbacks;
import com.telsavia.colorpicker.ColorPickerDialog;
import com.telsavia.streamcore.Logger;
import com.telsavia.streamcore.PrefsHelper;
import com.telsavia.streamcore.overlay.CameraPreviewOverlay;

import java.util.Locale;

import static com.telsavia.streamcore.overlay.CameraPreviewOverlay.textKeys;

public class TextAlertCustomizer extends AppCompatActivity {
    /**
     * Row index into textKeys; onCreate finishes the activity when it is past the last row.
     */
    int mode;
    View bg;
    TextView title, message;
    ImageView imageView;
    ColorPickerDialog colorPicker;
    Context context;
    /**
     * TITLE_COLOR or MESSAGE_COLOR, set by the button that opened colorPicker and read by
     * colorListener when a color arrives.
     */
    int whichColor;

    boolean pendingImagePick = false; // set while the image chooser is open so onPause neither saves nor finishes

    //-----------------------------------------------------------------------------------------------
    static void saveDefaults(Context context) {
        // Writes the same size (68) and the same two color values to every row, then a title to
        // rows 0 to 4 only. textKeys must therefore have at least five rows, or the title writes
        // throw ArrayIndexOutOfBoundsException. Titles use {name} and {amount} placeholders.
        for (int i = 0; i < textKeys.length; i++) {
            PrefsHelper.putIntPref(context, textKeys[i][0], 68);
            PrefsHelper.putIntPref(context, textKeys[i][2], -14057287);
            PrefsHelper.putIntPref(context, textKeys[i][3], -13877680);
        }
        PrefsHelper.putStringPref(context, textKeys[0][1], "New Follower!");
        PrefsHelper.putStringPref(context, textKeys[1][1], "NEW SUB!");
        PrefsHelper.putStringPref(context, textKeys[2][1], "{name} donated {amount}");
        PrefsHelper.putStringPref(context, textKeys[3][1], "{name} just subed!");
        PrefsHelper.putStringPref(context, textKeys[4][1], "{name} cheered x{amount}");
    }

    /**
     * Values for whichColor: TITLE_COLOR recolors the title, MESSAGE_COLOR recolors the message view.
     */
    static final int TITLE_COLOR = 1, MESSAGE_COLOR = 2;

    /**
     * Applies edits from showEditDialog. A what of 0 carries a pixel font size in arg1, and a what
     * of 1 carries the new title in obj. Other codes return false and are left unhandled.
     */
    public final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0: // FONT SIZE
                    title.setTextSize(TypedValue.COMPLEX_UNIT_PX, msg.arg1);
                    // Subtitle modes show the message 8 px smaller than the title, as onCreate
                    // does; for example, 68 gives 60.
                    if (CameraPreviewOverlay.hasSubtitle(mode)) {
                        message.setTextSize(TypedValue.COMPLEX_UNIT_PX, msg.arg1 - 8);
                    } else {
                        message.setTextSize(TypedValue.COMPLEX_UNIT_PX, msg.arg1);
                    }
                    return true;
                case 1: // FONT TEXT
                    title.setText((String) msg.obj);
                    return true;
                default:
                    return false;
            }
        }
    });

    //-----------------------------------------------------------------------------------------------
    // COLOR
    //-----------------------------------------------------------------------------------------------
    private void dismissColorPicker() {
        // Removes a picker that is still attached, so the show call that follows does not add the
        // same fragment twice.
        if (colorPicker.isAdded())
            colorPicker.dismiss();
    }

    final ColorPickerCallbacks.OnColorSelectedListener colorListener = new ColorPickerCallbacks.OnColorSelectedListener() {
        @Override
        public void onColorSelected(int color) {
            // No branch matches whichColor 0, its value before any color button is pressed, so
            // such a selection changes nothing.
            switch (whichColor) {
                case TITLE_COLOR:
                    title.setTextColor(color);
                    break;
                case MESSAGE_COLOR:
                    message.setTextColor(color);
                    break;
            }
        }
    };

    //-----------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The default 99 is used when the extra is missing; it passes the check below only if
        // textKeys has more than 99 rows.
        mode = getIntent().getIntExtra("com.telsavia.screenstream.mode", 99);
        if (mode >= CameraPreviewOverlay.textKeys.length) {
            // Returns before setContentView, so the view fields stay null; onPause repeats this
            // bound check before touching them.
            finish();
            return;
        }
        setContentView(R.layout.text_alert_customizer);

        findViewById(R.id.b_font_size).setOnClickListener(clickListener);
        findViewById(R.id.b_title_color).setOnClickListener(clickListener);
        findViewById(R.id.b_title_text).setOnClickListener(clickListener);
        findViewById(R.id.b_name_color).setOnClickListener(clickListener);
        findViewById(R.id.b_alert_image).setOnClickListener(clickListener);
        findViewById(R.id.b_alert_reset).setOnClickListener(clickListener);

        // For subtitle modes the name-color button is relabelled; message is then repointed at the
        // preview view a few lines down.
        if (CameraPreviewOverlay.hasSubtitle(mode)) {
            message = (TextView) findViewById(R.id.b_name_color);
            message.setText("Msg Color");
        }
        bg = findViewById(R.id.t_alert_bg);
        title = (TextView) findViewById(R.id.t_alert_title);
        message = (TextView) findViewById(R.id.t_alert_name);

        // Row layout as read here and in onPause: [0] pixel text size, [1] title text, [2] title
        // color, [3] message color, [5] image URI string.
        int textSize = PrefsHelper.getIntPref(this, textKeys[mode][0]);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        String textTitle = PrefsHelper.getStringPref(this, textKeys[mode][1]);
        title.setText(textTitle);
        int titleColor = PrefsHelper.getIntPref(this, textKeys[mode][2]);
        title.setTextColor(titleColor);
        title.setPadding(2, 2, 2, 2);
        title.setTypeface(null, Typeface.BOLD);
        title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        int messageColor = PrefsHelper.getIntPref(this, textKeys[mode][3]);
        message.setTextColor(messageColor);
        message.setPadding(2, 2, 2, 2);
        message.setTypeface(null, Typeface.BOLD);
        message.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        if (CameraPreviewOverlay.hasSubtitle(mode)) {
            message.setText("{message}");
            // The message preview sits 8 px under the title size, matching handler case 0.
            message.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize - 8);
        } else {
            message.setText("{UserName}");
            message.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }

        imageView = (ImageView) findViewById(R.id.t_alert_img);
        imageView.setPadding(4, 4, 4, 4);
        imageView.setAdjustViewBounds(true);
        imageView.setMaxWidth(320);
        imageView.setMaxHeight(320);
        // A non-empty stored path is a URI string saved by onActivityResult. If setting it throws,
        // the stored path is cleared, so the next open does not try it again.
        String imagePath = PrefsHelper.getStringPref(this, textKeys[mode][5]);
        if (imagePath.length() > 0) {
            try {
                imageView.setImageURI(Uri.parse(imagePath));
            } catch (Exception e) {
                Toast.makeText(this, "Error loading image", Toast.LENGTH_SHORT).show();
                PrefsHelper.putStringPref(this, textKeys[mode][5], "");
            }
        }

        // One picker instance serves both color buttons; colorListener routes each result by
        // whichColor.
        colorPicker = ColorPickerDialog.newInstance(0, getResources().getIntArray(R.array.default_colorset), 0, 5, 2);
        colorPicker.setOnColorSelectedListener(colorListener);
        context = this;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Returning here skips the save and the finish while the chooser covers this screen. The
        // flag is cleared, so the next pause saves and closes as usual.
        if (pendingImagePick) {
            pendingImagePick = false;
            return;
        }
        // Guards the early-finish case from onCreate, where title and message were never assigned.
        if (mode < CameraPreviewOverlay.textKeys.length) {
            // getTextSize is in pixels, matching the COMPLEX_UNIT_PX sizes set elsewhere; the cast
            // drops any fraction.
            PrefsHelper.putIntPref(this, CameraPreviewOverlay.textKeys[mode][0], (int) title.getTextSize());
            PrefsHelper.putIntPref(this, CameraPreviewOverlay.textKeys[mode][2], title.getCurrentTextColor());
            PrefsHelper.putIntPref(this, CameraPreviewOverlay.textKeys[mode][3], message.getCurrentTextColor());
            PrefsHelper.putStringPref(this, CameraPreviewOverlay.textKeys[mode][1], title.getText().toString());
        }
        // Any other pause ends the activity after saving, so coming back goes through onCreate and
        // the stored values again.
        if (!isFinishing())
            finish();
    }

    final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.b_title_text:
                    showEditDialog(1);
                    break;
                case R.id.b_title_color:
                    whichColor = TITLE_COLOR;
                    // The picker opens on the current color of the view it will recolor.
                    colorPicker.setSelectedColor(title.getCurrentTextColor());
                    dismissColorPicker();
                    try {
                        // An IllegalStateException from show, such as one raised once fragment
                        // state is saved, is logged instead of crashing the activity.
                        colorPicker.show(getFragmentManager(), ":");
                    } catch (IllegalStateException e) {
                        Logger.error(e.getLocalizedMessage());
                    }
                    break;
                case R.id.b_name_color:
                    whichColor = MESSAGE_COLOR;
                    colorPicker.setSelectedColor(message.getCurrentTextColor());
                    dismissColorPicker();
                    try {
                        colorPicker.show(getFragmentManager(), ":");
                    } catch (IllegalStateException e) {
                        Logger.error(e.getLocalizedMessage());
                    }
                    break;
                case R.id.b_font_size:
                    showEditDialog(0);
                    break;
                case R.id.b_alert_image:
                    // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE returns a document URI whose
                    // read grant onActivityResult can make persistent.
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.setType("image/*");
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    try {
                        startActivityForResult(Intent.createChooser(intent, context.getString(R.string.image)), 0);
                        // Set only after the launch succeeds, so a failed launch leaves the next
                        // onPause saving and finishing normally.
                        pendingImagePick = true;
                    } catch (ActivityNotFoundException exx) {
                        Toast.makeText(context, "No File Manager apps!", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.b_alert_reset:
                    // Reset clears the stored path at once, not in onPause, and blanks the
                    // preview.
                    PrefsHelper.putStringPref(context, CameraPreviewOverlay.textKeys[mode][5], "");
                    imageView.setImageBitmap(null);
                    break;
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the image pick; cancelled or failed picks change nothing.
        if (requestCode != 0 || resultCode != RESULT_OK)
            return;

        String path = "";
        if (data != null && data.getData() != null)
            path = data.getData().toString();
        // An empty path, from missing result data, leaves both the preview and the stored path
        // unchanged.
        if (path.length() > 0) {
            try {
                // The 320 by 320 fit matches the max width and height given to imageView in
                // onCreate.
                RequestOptions options = new RequestOptions().fitCenter().override(320, 320);
                Glide.with(context).load(Uri.parse(path)).apply(options).into(imageView);
                // The editor and the alert overlay open the picked URI again later, after this
                // grant would have ended.
                try {
                    getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (SecurityException ignored) {
                }
                // The path is stored even when the grant above could not be made persistent, since
                // that SecurityException is swallowed.
                PrefsHelper.putStringPref(context, CameraPreviewOverlay.textKeys[mode][5], path);
            } catch (Exception e) {
                Toast.makeText(this, "Error loading image", Toast.LENGTH_SHORT).show();
            }
        }
    }

    //-----------------------------------------------------------------------------------------------
    // EDIT TEXT
    //-----------------------------------------------------------------------------------------------
    void showEditDialog(final int which) {
        // which is 0 for font size or 1 for title text and is passed on as msg.what, so it must
        // match the handler's cases.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        final EditText edittext = new EditText(this);
        edittext.setPadding(8, 8, 8, 8);
        edittext.setMaxLines(1);
        if (which == 0) {
            alert.setTitle(R.string.font_size);
            edittext.setInputType(InputType.TYPE_CLASS_NUMBER);
            // Prefilled with the current pixel size, formatted in the default locale.
            edittext.setText(String.format(Locale.getDefault(), "%d", (int) title.getTextSize()));
        } else {
            alert.setTitle(R.string.title_text);
            edittext.setText(title.getText());
        }
        alert.setView(edittext);
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Empty input closes the dialog with no change.
                if (!TextUtils.isEmpty(edittext.getText())) {
                    String text = edittext.getText().toString();
                    Message msg = Message.obtain();
                    msg.what = which;
                    if (which == 0) {
                        try {
                            msg.arg1 = Integer.parseInt(text);
                        } catch (Exception e) {
                            return;
                        }
                        // Only sizes 5 to 255 are sent; for example, 4 or 256 is dropped silently,
                        // as is non-numeric input caught above.
                        if (msg.arg1 <= 4 || msg.arg1 >= 256)
                            return;
                    } else {
                        msg.obj = text;
                    }
                    handler.sendMessage(msg);
                }
            }
        });
        alert.show();
    }
}
