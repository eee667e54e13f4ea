// Stand-in for the Zendesk Support SDK v1 (not served): own code written from the app's calls.
package com.zendesk.sdk.model.request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/** A support request to be created; the server's id is set once it is created. */
public class CreateRequest {
    private String id;
    private String subject;
    private String description;
    private List<String> tags;
    private List<CustomField> customFields;
    private List<String> attachments;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public void setCustomFields(List<CustomField> customFields) {
        this.customFields = customFields;
    }

    /** The upload tokens of the files to attach. */
    public void setAttachments(List<String> attachments) {
        this.attachments = attachments;
    }

    public JSONObject toJson() throws JSONException {
        JSONArray fields = new JSONArray();
        if (customFields != null) {
            for (CustomField field : customFields)
                fields.put(new JSONObject().put("id", field.getId()).put("value", field.getValue()));
        }
        return new JSONObject().put("subject", subject).put("description", description)
                .put("tags", new JSONArray(tags == null ? List.of() : tags)).put("custom_fields", fields)
                .put("attachments", new JSONArray(attachments == null ? List.of() : attachments));
    }
}
