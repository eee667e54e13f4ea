// Stand-in for the Zendesk Support SDK v1 (not served): own code written from the app's calls.
package com.zendesk.sdk.feedback.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendesk.sdk.attachment.ImageUploadHelper;
import com.zendesk.sdk.model.request.UploadResponse;

import java.io.File;
import java.util.Map;

/** Lists the attached files, one line each; tapping a line removes it while removal is allowed. */
public class AttachmentContainerHost extends LinearLayout {
    public interface AttachmentContainerListener {
        void attachmentRemoved(File file);
    }

    private AttachmentContainerListener listener;
    private boolean deletable = true;

    public AttachmentContainerHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /** Shows the images the helper already holds. */
    public void setState(ImageUploadHelper uploadHelper) {
        removeAllViews();
        for (Map.Entry<File, UploadResponse> image : uploadHelper.getImages().entrySet()) {
            addAttachment(image.getKey());
            if (image.getValue() != null)
                setAttachmentUploaded(image.getKey());
        }
    }

    public void setAttachmentContainerListener(AttachmentContainerListener listener) {
        this.listener = listener;
    }

    public void setAttachmentsDeletable(boolean deletable) {
        this.deletable = deletable;
    }

    public void addAttachment(final File file) {
        TextView line = new TextView(getContext());
        line.setTag(file);
        line.setText(file.getName() + " (uploading)");
        line.setOnClickListener(v -> {
            if (deletable) {
                removeAttachment(file);
                if (listener != null)
                    listener.attachmentRemoved(file);
            }
        });
        addView(line);
    }

    public void setAttachmentUploaded(File file) {
        View line = findViewWithTag(file);
        if (line != null)
            ((TextView) line).setText(file.getName() + " (tap to remove)");
    }

    public void removeAttachment(File file) {
        View line = findViewWithTag(file);
        if (line != null)
            removeView(line);
    }
}
