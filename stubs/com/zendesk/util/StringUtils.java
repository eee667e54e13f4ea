// Stand-in for the Zendesk Support SDK v1 (not served): own code written from the app's calls.
package com.zendesk.util;

public class StringUtils {
    /** True when the text has at least one character other than white space. */
    public static boolean hasLength(String text) {
        return text != null && !text.trim().isEmpty();
    }
}
