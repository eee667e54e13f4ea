// Stand-in for the Zendesk Support SDK v1 (not served): own code written from the app's calls.
package com.zendesk.sdk.model.helpcenter;

import org.json.JSONObject;

/** A help-center article as the server lists it. */
public class Article {
    private final String title;
    private final String htmlUrl;

    public Article(JSONObject json) {
        title = json.optString("title");
        htmlUrl = json.optString("html_url", null);
    }

    public String getTitle() {
        return title;
    }

    /** The address of the article's web page. */
    public String getHtmlUrl() {
        return htmlUrl;
    }
}
