/*
 * Runs a paged tutorial labelled "n/5" and stays bound to StreamService while it is in front. Page
 * changes update the counter and, while bound, open the service's hot corner controls on page 4
 * only. Moving past page 5 by swipe or the next button, or pressing skip, finishes the activity.
 * Any pause closes the controls, unbinds and finishes, so the tutorial never waits in the
 * background.
 */
package com.telsavia.screenstream;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.widget.TextView;

import com.telsavia.streamcore.StreamService;

public class TutActivity extends BaseStreamActivity implements View.OnClickListener {
    ViewPager pager;
    TextView txtPage;
    TutorialPagerAdapter adapter;
    StreamServiceConnector serviceBinder;

    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tut_main);
        getSupportActionBar().hide();
        // Always reports RESULT_OK to the caller, whether the tutorial was finished or
        // skipped; set before any finish, which delivers the result it finds.
        setResult(RESULT_OK);

        // The connector lives as long as the activity; binding happens in onResume and unbinding
        // in onPause.
        serviceBinder = new StreamServiceConnector(this);
        adapter = new TutorialPagerAdapter(getSupportFragmentManager());
        pager = (ViewPager) findViewById(R.id.tutpager);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(pageListener);

        txtPage = (TextView) findViewById(R.id.txt_page);
        txtPage.setText("1/5");
        findViewById(R.id.btn_next).setOnClickListener(this);
        findViewById(R.id.btn_skip).setOnClickListener(this);

        // Any intent carrying the ":" extra hides the skip button.
        if (getIntent().hasExtra(":")) {
            findViewById(R.id.btn_skip).setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Binds only when not already connected, passing this activity along with the service
        // intent.
        if (!serviceBinder.isConnected()) {
            serviceBinder.bindToService(new Intent(this, StreamService.class), this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops a pending finish message; the activity finishes below in any case.
        finishHandler.removeCallbacksAndMessages(null);
        if (serviceBinder.isConnected()) {
            // The hot corner controls are closed before unbinding so they do not stay up after page 4.
            serviceBinder.closeControls();
            serviceBinder.unbindFromService(this);
        }
        // Every pause ends the tutorial, and the caller receives the RESULT_OK set in onCreate.
        if (!isFinishing())
            finish();
    }

    /**
     * Message 1 finishes the activity; it is posted by the page listener and cleared in onPause.
     */
    public final Handler finishHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    finish();
                    return true;
            }
            return false;
        }
    });

    ViewPager.SimpleOnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // page is 1-based, so selecting index 5 or later gives page 6 or more.
            int page = pager.getCurrentItem() + 1;
            if (page < 6) {
                txtPage.setText("" + page + "/5");
                if (serviceBinder.isConnected()) {
                    // The hot corner controls show only while page 4 is shown.
                    if (page == 4) {
                        serviceBinder.openControls();
                    } else {
                        serviceBinder.closeControls();
                    }
                }
            } else {
                // Finishing is posted to finishHandler, so it runs after this pager callback
                // returns, unless onPause removes the message first.
                finishHandler.sendEmptyMessage(1);
            }
        }
    };

    //-----------------------------------------------------------------------------------------------
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                // nextPage is a zero-based index, unlike page in the listener: from index 4 it
                // selects index 5, which the listener turns into a finish, and from index 5 it
                // finishes directly.
                int nextPage = pager.getCurrentItem() + 1;// next
                if (nextPage < 6)
                    pager.setCurrentItem(nextPage, true);
                else
                    finish();
                break;
            case R.id.btn_skip:
                finish();
                break;
        }
    }

    @Override
    public void onServiceBound() {

    }

    @Override
    public void onServiceStatus(int what, int arg) {

    }
}
