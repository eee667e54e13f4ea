// Stand-in for the Zendesk Support SDK v1 (not served): own code written from the app's calls.
package com.zendesk.sdk.attachment;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

import com.zendesk.belvedere.BelvedereResult;
import com.zendesk.sdk.feedback.ui.AttachmentContainerHost;
import com.zendesk.sdk.model.settings.SafeMobileSettings;
import com.zendesk.service.ErrorResponse;

import java.util.List;

public class AttachmentHelper {
    /** Shows each picked file in the container and uploads it, within the server's settings. */
    public static void processAndUploadSelectedFiles(List<BelvedereResult> results, ImageUploadHelper uploadHelper, Context context,
                                                     AttachmentContainerHost container, SafeMobileSettings settings) {
        if (!settings.isAttachmentsEnabled()) {
            Toast.makeText(context, "Attachments are not accepted", Toast.LENGTH_SHORT).show();
            return;
        }
        for (BelvedereResult result : results) {
            if (result.getFile().length() > settings.getMaxAttachmentSize()) {
                Toast.makeText(context, result.getFile().getName() + " is too large to attach", Toast.LENGTH_SHORT).show();
                continue;
            }
            container.addAttachment(result.getFile());
            uploadHelper.uploadImage(result, mimeType(context, result));
        }
    }

    /** Asks whether to upload the file again; otherwise it is taken off the form. */
    public static void showAttachmentTryAgainDialog(final Context context, final BelvedereResult source, ErrorResponse error,
                                                    final ImageUploadHelper uploadHelper, final AttachmentContainerHost container) {
        container.removeAttachment(source.getFile());
        new AlertDialog.Builder(context)
                .setMessage("Uploading " + source.getFile().getName() + " failed: " + error.getReason())
                .setPositiveButton("Try again", (dialog, which) -> {
                    container.addAttachment(source.getFile());
                    uploadHelper.uploadImage(source, mimeType(context, source));
                })
                .setNegativeButton("Remove", null)
                .show();
    }

    private static String mimeType(Context context, BelvedereResult result) {
        String type = result.getUri() == null ? null : context.getContentResolver().getType(result.getUri());
        return type != null ? type : "application/octet-stream";
    }
}
