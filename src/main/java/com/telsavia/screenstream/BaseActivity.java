/*
 * Gives every activity in this package one shared analytics client, taken from the application
 * object when the activity is constructed. postEvent drops events when that client is null.
 */
package com.telsavia.screenstream;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.talmetec.client.AnalyticsEvent;
import com.talmetec.client.StreamAnalytics;

@SuppressLint("Registered")
public class BaseActivity extends AppCompatActivity {
    public final StreamAnalytics analytics;

    public BaseActivity() {
        super();
        // The client is read once per instance in the constructor. It may be null, so all tracking
        // goes through postEvent.
        analytics = ApplicationClass.Companion.getAnalyticsClient();
    }

    void postEvent(AnalyticsEvent event) {
        // With no analytics client, the event is silently discarded instead of throwing.
        if (analytics != null) {
            analytics.track(event);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState, @Nullable PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }
}
