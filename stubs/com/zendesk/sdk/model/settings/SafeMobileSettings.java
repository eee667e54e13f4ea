// Stand-in for the Zendesk Support SDK v1 (not served): own code written from the app's calls.
package com.zendesk.sdk.model.settings;

import org.json.JSONObject;

/** The help desk's settings for mobile clients, as the server sends them. */
public class SafeMobileSettings {
    private final boolean attachmentsEnabled;
    private final long maxAttachmentSize;

    public SafeMobileSettings(JSONObject json) {
        attachmentsEnabled = json.optBoolean("attachments_enabled");
        maxAttachmentSize = json.optLong("max_attachment_size");
    }

    public boolean isAttachmentsEnabled() {
        return attachmentsEnabled;
    }

    public long getMaxAttachmentSize() {
        return maxAttachmentSize;
    }
}
