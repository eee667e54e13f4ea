/*
 * Abstract base for stream screens: adds StreamStateListener callbacks to BaseActivity and turns
 * on vector resources once, at class load.
 */
package com.telsavia.screenstream;

import android.support.v7.app.AppCompatDelegate;

import com.telsavia.streamcore.StreamStateListener;

public abstract class BaseStreamActivity extends BaseActivity implements StreamStateListener {

    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true); // for vectors on pre lolipop devices
    }
}
