// Stand-in for the Zendesk Support SDK v1 (not served): own code written from the app's calls.
package com.zendesk.sdk.attachment;

import android.content.Context;

import com.zendesk.belvedere.Belvedere;

public enum ZendeskBelvedereProvider {
    INSTANCE;

    private Belvedere belvedere;

    public Belvedere getBelvedere(Context context) {
        if (belvedere == null)
            belvedere = new Belvedere(context);
        return belvedere;
    }
}
