/*
 * Glide's app-wide configuration, registered through @GlideModule, gives its disk-cache and source
 * executors a strategy that passes any uncaught throwable from their threads to
 * Logger.logException.
 */
package com.telsavia.screenstream;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.engine.executor.GlideExecutor;
import com.bumptech.glide.module.AppGlideModule;
import com.telsavia.streamcore.Logger;

@GlideModule
public class SeGlideModule extends AppGlideModule {
    @Override public void applyOptions(Context context, GlideBuilder builder) {
        GlideExecutor.UncaughtThrowableStrategy logStrategy = new GlideExecutor.UncaughtThrowableStrategy() {
            @Override public void handle(Throwable cause) { Logger.logException(cause); }
        };

        // Only these two executors get the logging strategy. Any other Glide executor keeps the
        // builder's default.
        builder.setDiskCacheExecutor(GlideExecutor.newDiskCacheExecutor(logStrategy));
        builder.setSourceExecutor(GlideExecutor.newSourceExecutor(logStrategy));
    }
}
