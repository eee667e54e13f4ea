// Stand-in for the Zendesk Support SDK v1 (not served): own code written from the app's calls.
package com.zendesk.service;

/** A failed call: the HTTP status (-1 when the server was not reached) and the server's reason. */
public class ErrorResponse {
    private final int status;
    private final String reason;
    private final String url;

    public ErrorResponse(int status, String reason, String url) {
        this.status = status;
        this.reason = reason;
        this.url = url;
    }

    public String getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return "ErrorResponse{status=" + status + ", reason=" + reason + ", url=" + url + "}";
    }
}
