// Stand-in for the Zendesk Support SDK v1 (not served): own code written from the app's calls.
package com.zendesk.sdk.model.access;

/** Who the help-desk calls are made for. */
public interface Identity {
}
