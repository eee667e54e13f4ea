/*
 * Help screen that shows a help fragment, captures a gzipped logcat dump when it is created, and
 * lets the user open a contact fragment that receives that dump's path. onCreate sets up the
 * action bar and floating button, asks the application to fetch articles, adds the HelpFragment
 * and then stores the result of captureLogcat in logcatPath. The button's listener passes that
 * path to a ContactFragment pushed on the back stack, and onBackPressed restores the button once
 * the help fragment is visible again. sendIssueEmail is a static helper that opens a mail chooser
 * and attaches the log file when a path is given.
 */
package com.telsavia.screenstream;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.Toast;

import com.telsavia.screenstream.support.ContactFragment;
import com.telsavia.screenstream.support.HelpFragment;
import com.telsavia.streamcore.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;

public class HelpActivity extends BaseActivity {

    private HelpFragment helpFragment;
    private FloatingActionButton contactUsButton;
    private String logcatPath;

    /**
     * Hides the button so it is not shown over the contact form, and adds the fragment on the back
     * stack so Back removes it. The "LogCat" argument is null when capture failed.
     */
    View.OnClickListener contactListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            contactUsButton.hide();
            ContactFragment contactFragment = new ContactFragment();
            Bundle bundle = new Bundle();
            bundle.putString("LogCat", logcatPath);
            contactFragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, contactFragment, contactFragment.getClass().getSimpleName()).addToBackStack(contactFragment.getClass().getSimpleName()).commit();
        }
    };

    static void sendIssueEmail(Context contextIn, String logcatPath) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"help@vendor.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, contextIn.getString(R.string.app_name) + " Issue");
        if (logcatPath != null)
            emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + logcatPath));
        contextIn.startActivity(Intent.createChooser(emailIntent, "Email"));
    }

    // Dumps the logcat gzipped into the app's external files folder; returns the file path or null.
    static String captureLogcat(Context contextIn) {
        // The path is built by hand from the external storage root plus
        // Android/data/<package>/files.
        File logFolder = new File(Environment.getExternalStorageDirectory()
                + File.separator + "Android" + File.separator + "data" + File.separator + contextIn.getPackageName()
                + File.separator + "files" + File.separator);

        String logFile = logFolder.getAbsolutePath() + "/logcat";

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (!logFolder.exists())
                logFolder.mkdirs();

            FileOutputStream fileOutputStream = null;
            GZIPOutputStream gzipOutputStream = null;
            Process process = null;

            // Counts raw bytes read from logcat, not compressed bytes written, and decides success
            // below.
            int totalWritten = 0;
            try {
                fileOutputStream = new FileOutputStream(logFile);
                gzipOutputStream = new GZIPOutputStream(new BufferedOutputStream(fileOutputStream));

                // -d dumps the buffer and exits, so the read loop reaches end of stream. -t keeps
                // at most the last 99999 lines, and *:V includes every tag at verbose level.
                String cmd = "logcat -d -v threadtime -t 99999 *:V";
                process = Runtime.getRuntime().exec(cmd);

                byte[] buff = new byte[2048];
                InputStream stdout = process.getInputStream();

                int n;
                // read returns -1 at end of stream, which ends the loop.
                while ((n = stdout.read(buff)) >= 0) {
                    totalWritten += n;
                    gzipOutputStream.write(buff, 0, n);
                }

                stdout.close();
            } catch (Exception e) {
                Logger.logException(e);
                Toast.makeText(contextIn, "Error!", Toast.LENGTH_SHORT).show();
            } finally {
                // Runs even after an exception, so the child process is always ended.
                if (process != null) {
                    process.destroy();
                }

                try {
                    // The gzip stream is closed first so the compressed trailer is flushed through
                    // the buffer into the file before the file stream closes.
                    if (gzipOutputStream != null) gzipOutputStream.close();
                    if (fileOutputStream != null) fileOutputStream.close();
                } catch (IOException e) {
                    Logger.logException(e);
                }
            }

            // Only zero bytes counts as failure. If an exception comes after 4096 bytes were read,
            // the path to the partial file is still returned.
            if (totalWritten == 0) {
                Toast.makeText(contextIn, "Logs capture failed :(", Toast.LENGTH_SHORT).show();
                return null;
            }
            return logFile;

        } else {
            Toast.makeText(contextIn, "Error accessing SD", Toast.LENGTH_SHORT).show();
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        try {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        } catch (NullPointerException e) {
            Logger.logException(e);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        contactUsButton = (FloatingActionButton) findViewById(R.id.contact_us_button);
        contactUsButton.setImageDrawable(ContextCompat.getDrawable(HelpActivity.this, R.drawable.ic_zendesk_ticket));
        // Article fetch errors are logged so the help screen still opens.
        try {
            ((ApplicationClass) getApplication()).fetchArticles();
        } catch (Exception e) {
            Logger.logException(e);
        }
        contactUsButton.setOnClickListener(contactListener);
        helpFragment = new HelpFragment();
        addFragment(helpFragment);

        // Runs on every creation, including recreation, and overwrites the same logcat file each
        // time.
        logcatPath = captureLogcat(this);
    }

    private void addFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, fragment.getClass().getSimpleName()).commit();
    }

    public void showContactButton() {
        contactUsButton.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The button comes back only when popping the stack leaves the help fragment on screen.
        if (helpFragment.isVisible())
            showContactButton();
    }
}
