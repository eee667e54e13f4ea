// Stand-in for the Zendesk Support SDK v1 (not served): own code written from the app's calls.
package com.zendesk.sdk.attachment;

import com.zendesk.belvedere.BelvedereResult;
import com.zendesk.sdk.model.request.UploadResponse;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Uploads picked images and keeps their tokens; an image still uploading maps to null. */
public class ImageUploadHelper {
    public interface ImageUploadProgressListener {
        void allImagesUploaded(Map<File, UploadResponse> allUploads);

        void imageUploaded(UploadResponse upload, BelvedereResult source);

        void imageUploadError(ErrorResponse error, BelvedereResult source);
    }

    private final Map<File, UploadResponse> images = new LinkedHashMap<>();
    private final ZendeskConfig.UploadProvider uploadProvider;
    private ImageUploadProgressListener listener;

    public ImageUploadHelper(ImageUploadProgressListener listener, ZendeskConfig.UploadProvider uploadProvider) {
        this.listener = listener;
        this.uploadProvider = uploadProvider;
    }

    public void setImageUploadProgressListener(ImageUploadProgressListener listener) {
        this.listener = listener;
    }

    public void uploadImage(final BelvedereResult source, String mimeType) {
        final File file = source.getFile();
        images.put(file, null);
        uploadProvider.uploadAttachment(file.getName(), file, mimeType, new ZendeskCallback<UploadResponse>() {
            @Override
            public void onSuccess(UploadResponse upload) {
                // An image removed while it was uploading stays removed.
                if (!images.containsKey(file))
                    return;
                images.put(file, upload);
                if (listener != null) {
                    listener.imageUploaded(upload, source);
                    if (isImageUploadCompleted())
                        listener.allImagesUploaded(new HashMap<>(images));
                }
            }

            @Override
            public void onError(ErrorResponse error) {
                images.remove(file);
                if (listener != null)
                    listener.imageUploadError(error, source);
            }
        });
    }

    /** The images picked so far, each with its upload or null while it is still uploading. */
    public Map<File, UploadResponse> getImages() {
        return images;
    }

    public boolean isImageUploadCompleted() {
        return !images.containsValue(null);
    }

    /** The tokens of the finished uploads, in a new list the caller may add to. */
    public List<String> getUploadTokens() {
        List<String> tokens = new ArrayList<>();
        for (UploadResponse upload : images.values()) {
            if (upload != null)
                tokens.add(upload.getToken());
        }
        return tokens;
    }

    public void removeImage(File file) {
        images.remove(file);
    }

    /** Deletes the local copies of the picked images. */
    public void deleteAllAttachmentsBeforeShutdown() {
        for (File file : images.keySet())
            file.delete();
        images.clear();
    }
}
