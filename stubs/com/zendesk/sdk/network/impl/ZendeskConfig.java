// Stand-in for the Zendesk Support SDK v1 (not served): own code written from the app's calls.
package com.zendesk.sdk.network.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.model.helpcenter.Article;
import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.sdk.model.request.UploadResponse;
import com.zendesk.sdk.model.settings.SafeMobileSettings;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Talks to the help-desk server named at init. Each call runs on one background thread, in the
 * order made (calls made before init wait for it), and its callback runs on the main thread.
 */
public enum ZendeskConfig {
    INSTANCE;

    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "zendesk");
        thread.setDaemon(true);
        return thread;
    });
    private final Storage storage = new Storage();
    private final ProviderStore providers = new ProviderStore();
    private final List<Runnable> beforeInit = new ArrayList<>();
    private volatile String url;
    private volatile SafeMobileSettings mobileSettings;

    /** Names the server (its base URL); the settings for mobile clients are fetched from it. */
    public void init(Context context, String url, String applicationId, String oauthClientId) {
        synchronized (beforeInit) {
            this.url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
            for (Runnable call : beforeInit)
                worker.execute(call);
            beforeInit.clear();
        }
        call("GET", "/api/mobile/settings.json", null, null, json -> new SafeMobileSettings(json.getJSONObject("settings")),
                new ZendeskCallback<SafeMobileSettings>() {
                    @Override
                    public void onSuccess(SafeMobileSettings settings) {
                        mobileSettings = settings;
                    }

                    @Override
                    public void onError(ErrorResponse error) {
                    }
                });
    }

    public void setIdentity(Identity identity) {
        storage.identity.identity = identity;
    }

    public Storage storage() {
        return storage;
    }

    public ProviderStore provider() {
        return providers;
    }

    /** Null until the server's settings have arrived. */
    public SafeMobileSettings getMobileSettings() {
        return mobileSettings;
    }

    public static class Storage {
        private final IdentityStorage identity = new IdentityStorage();
        private final RequestStorage requests = new RequestStorage();

        public IdentityStorage identityStorage() {
            return identity;
        }

        public RequestStorage requestStorage() {
            return requests;
        }
    }

    public static class IdentityStorage {
        private volatile Identity identity;

        public Identity getIdentity() {
            return identity;
        }
    }

    /** How many comments each of the user's requests had when last seen: nothing here lists requests, so none is kept. */
    public static class RequestStorage {
        public void setCommentCount(String requestId, int count) {
        }
    }

    public static class ProviderStore {
        private final HelpCenterProvider helpCenter = new HelpCenterProvider();
        private final UploadProvider upload = new UploadProvider();
        private final RequestProvider request = new RequestProvider();

        public HelpCenterProvider helpCenterProvider() {
            return helpCenter;
        }

        public UploadProvider uploadProvider() {
            return upload;
        }

        public RequestProvider requestProvider() {
            return request;
        }
    }

    public static class HelpCenterProvider {
        /** Lists the articles of one help-center section. */
        public void getArticles(Long sectionId, ZendeskCallback<List<Article>> callback) {
            INSTANCE.call("GET", "/api/v2/help_center/sections/" + sectionId + "/articles.json", null, null, json -> {
                JSONArray array = json.getJSONArray("articles");
                List<Article> articles = new ArrayList<>();
                for (int i = 0; i < array.length(); i++)
                    articles.add(new Article(array.getJSONObject(i)));
                return articles;
            }, callback);
        }
    }

    public static class UploadProvider {
        /** Sends the file's bytes; the answer carries the token a request attaches it by. */
        public void uploadAttachment(String fileName, File file, String mimeType, ZendeskCallback<UploadResponse> callback) {
            INSTANCE.call("POST", "/api/mobile/uploads.json?filename=" + URLEncoder.encode(fileName, StandardCharsets.UTF_8),
                    mimeType, () -> Files.readAllBytes(file.toPath()),
                    json -> new UploadResponse(json.getJSONObject("upload").getString("token")), callback);
        }
    }

    public static class RequestProvider {
        /** Creates the request under the stored identity; on success its id is the server's. */
        public void createRequest(CreateRequest request, ZendeskCallback<CreateRequest> callback) {
            INSTANCE.call("POST", "/api/mobile/requests.json", "application/json", () -> {
                JSONObject json = request.toJson();
                Identity identity = INSTANCE.storage.identity.identity;
                if (identity instanceof AnonymousIdentity) {
                    json.put("requester", new JSONObject().put("name", ((AnonymousIdentity) identity).getName())
                            .put("email", ((AnonymousIdentity) identity).getEmail()));
                }
                return new JSONObject().put("request", json).toString().getBytes(StandardCharsets.UTF_8);
            }, json -> {
                request.setId(json.getJSONObject("request").getString("id"));
                return request;
            }, callback);
        }
    }

    private interface Parser<T> {
        T parse(JSONObject json) throws JSONException;
    }

    private interface Body {
        byte[] read() throws IOException, JSONException;
    }

    /**
     * Runs the HTTP call on the worker, or once init names the server when made before it. A status
     * other than 2xx reports the server's "error" text.
     */
    private <T> void call(String method, String path, String contentType, Body body, Parser<T> parser, ZendeskCallback<T> callback) {
        Runnable call = () -> {
            final String base = url;
            T result = null;
            ErrorResponse error = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
                connection.setRequestMethod(method);
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", contentType);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.read());
                    }
                }
                int status = connection.getResponseCode();
                InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                String reason = connection.getResponseMessage();
                connection.disconnect();
                if (status / 100 == 2) {
                    result = parser.parse(new JSONObject(text));
                } else {
                    try {
                        reason = new JSONObject(text).getString("error");
                    } catch (JSONException ignored) {
                    }
                    error = new ErrorResponse(status, reason, base + path);
                }
            } catch (IOException | JSONException e) {
                error = new ErrorResponse(-1, e.toString(), base + path);
            }
            final T done = result;
            final ErrorResponse failed = error;
            if (callback != null) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (failed == null) callback.onSuccess(done);
                    else callback.onError(failed);
                });
            }
        };
        synchronized (beforeInit) {
            if (url == null) beforeInit.add(call);
            else worker.execute(call);
        }
    }
}
