package com.telsavia.streamcore;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.android.billing.ItemChecker;
import com.android.billing.ItemEntry;
import com.android.billing.ItemStore;

import java.util.Locale;

/**
 * Job that runs its work on a Handler: onStartJob only posts message 1, and the checker's results
 * come back to the same Handler.
 */
public class CheckItemsJob extends JobService {
    ItemChecker checker = null;
    
    /**
     * what codes: 1000 stops the checker, 1001 checks purchases from the ItemStore in obj, 1002
     * saves the check time with arg1 as status, 1 starts the checker. Every message reports
     * handled, including unknown codes.
     */
    public final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1000:
                    // For 1000 and 1001, arg1 must be 0 and a checker must exist; otherwise the
                    // message is dropped.
                    if (msg.arg1 == 0 && checker != null) checker.stop();
                    break;

                case 1001:
                    if (msg.arg1 == 0 && checker != null)
                        checkPurchases(checker, (ItemStore) msg.obj);
                    break;

                case 1002:
                    saveCheckTime(getApplicationContext(), msg.arg1);
                    break;

                case 1:
                    // Only one checker per service instance; later runs of the job skip creation
                    // and start().
                    if (checker == null) {
                        checker = new ItemChecker(getApplicationContext(),
                                handler, Logger.decodeKeyOne());
                        // A failing start() is logged rather than thrown, so jobFinished below
                        // still runs.
                        try {
                            checker.start();
                        } catch (Exception e) {
                            Logger.logException(e);
                        }
                    }
                    jobFinished((JobParameters) msg.obj, false);
                    break;
            }
            return true;
        }
    });

    /**
     * Only status 0 or 7 records a time, stored in seconds under "P201"; e.g. 1234567 ms is stored
     * as 1234. Other statuses store nothing and return 0.
     */
    static long saveCheckTime(Context context, int status) {
        long curTs = 0;
        if (status == 0 || status == 7) {
            curTs = System.currentTimeMillis() / 1000;
            PrefsHelper.putLongPref(context, "P201", curTs);
        }
        return curTs;
    }

    /**
     * Looks up ids "0001" to "0004" in order and stops at the first one present. Locale.US keeps
     * the digits ASCII. Returns true once any item exists; only a status of 0 on that item posts
     * 1002.
     */
    static boolean checkPurchases(ItemChecker checker, ItemStore store) {
        boolean isOver = false;
        for (int i = 1; i < 5; i++) {
            ItemEntry item = store.getItem(String.format(Locale.US, "%04d", i));
            if (item == null) continue;

            if (item.getStatus() == 0) {
                checker.post(1002, 0, 0, null);
            }
            isOver = true;
            break;
        }
        return isOver;
    }

    //schedules the periodic check
    static void scheduleJob(Context context, JobScheduler scheduler) {
        // Job id 1: scheduling again with the same id replaces the existing job rather than adding
        // a second.
        JobInfo.Builder builder = new JobInfo.Builder(1,new ComponentName(context.getPackageName(),
                CheckItemsJob.class.getName()));
        // 15 * 60 * 1000 = 900000 ms, the shortest period the platform allows for periodic jobs.
        builder.setPeriodic(15 * 60 * 1000).setRequiredNetworkType(
                        JobInfo.NETWORK_TYPE_ANY);

        // A null scheduler skips scheduling without logging.
        if (scheduler != null && scheduler.schedule(builder.build()) != JobScheduler.RESULT_SUCCESS) {
            Logger.error("Error scheduling job 1");
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        //execute checker
        Message.obtain(handler, 1, params).sendToTarget();
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Clears every pending message, including a queued start (1) and any 1000 to 1002 results.
        handler.removeCallbacksAndMessages(null);
        return false;
    }
}
