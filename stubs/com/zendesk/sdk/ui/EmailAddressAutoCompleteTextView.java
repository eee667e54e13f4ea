// Stand-in for the Zendesk Support SDK v1 (not served): own code written from the app's calls.
package com.zendesk.sdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Patterns;
import android.widget.AutoCompleteTextView;

/** Email field that checks its own input and shows why a typed address is not valid. */
public class EmailAddressAutoCompleteTextView extends AutoCompleteTextView {
    public EmailAddressAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isInputValid() {
        String text = getText().toString().trim();
        boolean valid = Patterns.EMAIL_ADDRESS.matcher(text).matches();
        // An empty field shows no error yet; anything typed that is not an address does.
        setError(valid || text.isEmpty() ? null : "Enter a valid email address");
        return valid;
    }
}
