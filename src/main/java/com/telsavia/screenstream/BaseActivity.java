package com.telsavia.screenstream;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.talmetec.client.c_2;
import com.talmetec.client.d_2;

@SuppressLint("Registered")
public class BaseActivity extends AppCompatActivity {
    public final d_2 eventBus;

    public BaseActivity() {
        super();
        // The tracker is obtained while the activity is constructed; postEvent allows it to be
        // null.
        eventBus = ApplicationClass.Companion.getOrCreateTracker();
    }

    void postEvent(c_2 event) {
        // With no tracker, events are dropped.
        if (eventBus != null) {
            eventBus.a(event);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState, @Nullable PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }
}
