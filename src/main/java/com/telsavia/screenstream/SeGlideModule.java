package com.telsavia.screenstream;

import android.content.Context;

import com.telsavia.streamcore.Logger;

/**
 * Registers the app's logger as the handler for uncaught errors in the two executors created
 * through the builder.
 */
public class SeGlideModule extends com.a.a.e.a_2 {
    @Override public void a(Context context, com.a.a.d_2 builder) {
        com.a.a.c.b.c.a_2.b_2 logModule = new com.a.a.c.b.c.a_2.b_2() {
            @Override public void a(Throwable cause) { Logger.logException(cause); }
        };

        builder.b(com.a.a.c.b.c.a_2.a(logModule));
        builder.a(com.a.a.c.b.c.a_2.b(logModule));
    }
}
