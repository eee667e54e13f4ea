/*
 * Shows the live-stream settings screen for one stream type. onCreate loads a shared preference
 * XML, removes the rows that don't apply to the type passed through newInstance, fills in
 * summaries and wires click listeners. The host must be a HomeActivity: onAttach casts it, and
 * onCreate then reports to it through setSection. The activity later drives the fragment through
 * setFacecamAvailable, setFacecamChecked, updateIngestList, setRtmpUrl and triggerFirstItemClick.
 * While resumed, the fragment listens for shared preference changes and refreshes the matching
 * summary. Static helpers read the stored ingest URL and key for a type, size a list view to its
 * content and fill summaries across a preference tree.
 */
package com.telsavia.screenstream;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.telsavia.streamcore.Logger;

public class LivePrefsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * streamType is kept in the arguments bundle, which onCreate reads to prune the screen, so a
     * fragment the system recreates keeps it.
     */
    public static LivePrefsFragment newInstance(int streamType) {
        LivePrefsFragment lpf = new LivePrefsFragment();
        Bundle args = new Bundle();
        args.putInt("streamType", streamType);
        lpf.setArguments(args);
        return lpf;
    }

    /**
     * Returns {url, key} read from the default shared preferences, with empty strings for unset
     * values. Types 0 and 4 share the URL preference but read different key preferences, as do
     * types 1 and 2. Type 5 has no separate key, so slot 1 is "" and the URL is trimmed. Type 6
     * and any unknown type return null in both slots, so callers must check for null before using
     * them.
     */
    public static String[] getIngestUrlAndKey(Context context, int streamType) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String[] curVals = new String[2];

        switch (streamType) {
            case 0: //tw
                curVals[0] = sp.getString("tw_url", "");
                curVals[1] = sp.getString("vh7435", "");
                break;
            case 1: //yt
                curVals[0] = sp.getString("yt_url", "");
                curVals[1] = sp.getString("vo7726","");
                break;
            case 2: //yt
                curVals[0] = sp.getString("yt_url", "");
                curVals[1] = sp.getString("yt_key","");
                break;
            case 3: //fb
                curVals[0] = sp.getString("fb_url", "");
                curVals[1] = sp.getString("fb_key","");
                break;
            case 4: //tw
                curVals[0] = sp.getString("tw_url", "");
                curVals[1] = sp.getString("tw_key", "");
                break;
            case 5: //rtmp
                curVals[0] = sp.getString("rtmp_url", "").trim();
                curVals[1] = "";
                break;
            case 6:
            default:
                curVals[0] = curVals[1] = null;
                break;
        }
        return curVals;
    }

    /**
     * Measures each adapter row with measure(0,0), which passes UNSPECIFIED specs, so each row
     * reports its natural height. The rows are summed to fix the list's height so that every row
     * fits without the list scrolling. A null adapter leaves the list untouched.
     */
    static void fitListHeight(ListView list) {
        ListAdapter listAdapter = list.getAdapter();
        if (listAdapter != null) {
            int totalHeight = 0, minHeight = 64;
            for (int i = 0; i < listAdapter.getCount(); i++) {
                View listItem = listAdapter.getView(i, null, list);
                listItem.measure(0,0);
                int itemHeight = listItem.getMeasuredHeight();
                if(itemHeight < minHeight)
                    minHeight = itemHeight;
                totalHeight += itemHeight;
            }

            ViewGroup.LayoutParams params = list.getLayoutParams();
            // Adds one extra row's height, the smallest measured row capped at 64, plus the
            // dividers between rows. Example: rows of 48, 48 and 72 with 1px dividers give 168 +
            // 48 + 2 = 218.
            params.height = totalHeight + minHeight + (list.getDividerHeight() * (listAdapter.getCount() - 1));
            list.setLayoutParams(params);
            list.requestLayout();
        }
    }

    /**
     * Walks the preference tree depth first, recursing into groups (the screen itself is one). It
     * calls updateSummary for each keyed leaf whose summary is empty. Keys ending in "key" get no
     * summary, which matches the filter in onSharedPreferenceChanged.
     */
    static public void ensureSummaries(final Preference p) {
        if (p instanceof PreferenceGroup) {
            PreferenceGroup preferenceGroup = (PreferenceGroup) p;
            for (int i = 0; i<preferenceGroup.getPreferenceCount(); i++) {
                ensureSummaries(preferenceGroup.getPreference(i));
            }
        } else if (p.getKey() != null) {
            // Set the summary; for list & edit prefs.
            if ((p.getSummary() == null || p.getSummary().length() == 0) &&
                    !p.getKey().endsWith("key")) {
                updateSummary(p);
            }
        }
    }

    /**
     * A list preference shows the label of its selected entry: as the title when its key ends in
     * "_t", otherwise as the summary. A text preference shows its text. The "ci1" preference shows
     * the name SettingsActivity resolves from its stored URI; an empty value or a failed
     * resolution leaves the summary as it was. Null input does nothing.
     */
    static public void updateSummary(Preference p) {
        if(p != null) {
            if (p instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) p;
                if(p.getKey().endsWith("_t")) //assume title
                    p.setTitle(listPreference.getEntry());
                else
                    p.setSummary(listPreference.getEntry());
            }
            else if(p instanceof EditTextPreference) {
                p.setSummary(((EditTextPreference) p).getText());
            }
            else if(p.getKey().equals("ci1")) {
                String ci1Str = p.getSharedPreferences().getString("ci1", "");
                if(ci1Str.length()>0)
                    try {
                        p.setSummary(SettingsActivity.resolveName(Uri.parse(ci1Str)));
                    } catch (Exception ex) {
                    }
            }
        }
    }

    /**
     * Set in onAttach. The cast there makes any host other than HomeActivity fail at attach time.
     */
    HomeActivity activity;
    int streamType;
    /**
     * Only non-null for types 0 and 4, set in onCreate; rtmpUrlPreference is likewise only set for
     * type 5. The update methods below test these fields and do nothing when they are null.
     */
    ListPreference ingestPreference;
    /**
     * Set in onCreate for every type and cleared by setFacecamAvailable(false). That method uses
     * null to mark the facecam rows as already removed.
     */
    SwitchPreference facecamPreference;
    EditTextPreference rtmpUrlPreference;
    PreferenceScreen preferenceScreen;

    /**
     * Bound to the looper of the thread that constructs the fragment. It is used to delay the list
     * resize after rows are added.
     */
    final Handler handler = new Handler();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (HomeActivity) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list is sized here because this is the first point where the view exists, after
        // onCreate has pruned the rows.
        final View mView = getView();
        if(mView != null)
            fitListHeight((ListView) mView.findViewById(android.R.id.list));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // The input menu item sends message 92 to the activity's handler. It counts as handled
        // even when the activity reference is null.
        switch (item.getItemId()) {
            // input selection
            case R.id.menu_action_input:
                if(activity != null)
                    activity.handler.sendEmptyMessage(92);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Only a false status acts, and only once: the null check stops a second call from removing
     * rows that are already gone. A true status never puts them back.
     */
    public void setFacecamAvailable(boolean status) {
        if(!status && facecamPreference != null) {
            preferenceScreen.removePreference(findPreference("touches"));
            preferenceScreen.removePreference(findPreference("facecam"));
            facecamPreference = null;
        }
    }

    /**
     * Skips the call when the switch already shows the wanted state. It does nothing once the
     * facecam rows have been removed.
     */
    public void setFacecamChecked(boolean status) {
        if(facecamPreference != null && facecamPreference.isChecked() != status)
            facecamPreference.setChecked(status);
    }

    /**
     * Only types 0 and 4 fetch a server list; for every other type serversList stays null and the
     * warning is logged. A list already holding more than two entries is not fetched again.
     */
    public void updateIngestList(int streamType) {
        if(ingestPreference != null) {
            String[][] serversList = null;
            if ((streamType == 0) || (streamType == 4)) {
                if(ingestPreference.getEntries().length > 2)
                    return;
                serversList = Logger.getIngestServers();
            }

            if (serversList != null && serversList.length!=0 &&
                    serversList[0].length!=0 && serversList[1].length!=0) {
                // Labels come from [0] and values from [1], matched index by index. The summary is
                // reset to the label of the stored value, which is null if that value is not in
                // the new list.
                ingestPreference.setEntries(serversList[0]);
                ingestPreference.setEntryValues(serversList[1]);
                ingestPreference.setSummary(ingestPreference.getEntry());
            }
            else
                Logger.error("warn: empty ingest list");
        }
    }

    /**
     * setText stores the URL in shared preferences as well as in the row, and the summary is set
     * directly. The toast reports the edit. This does nothing unless the fragment was built for
     * type 5.
     */
    public void setRtmpUrl(String url) {
        if(rtmpUrlPreference != null) {
            rtmpUrlPreference.setText(url);
            rtmpUrlPreference.setSummary(url);
            Toast.makeText(activity, R.string.Server_Url_edited, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Simulates a tap on position 0 of the preference screen. preferenceScreen is set in onCreate,
     * so this must not be called earlier.
     */
    public void triggerFirstItemClick() {
        preferenceScreen.onItemClick(null,null,0,0); //trigger first item click if available
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true); //Required to receive menu clicks
        // Requires the bundle written by newInstance; a fragment built with the bare constructor
        // has no arguments here.
        streamType = getArguments().getInt("streamType");

        addPreferencesFromResource(R.xml.live_prefs_core);

        // Cleared up front so that types which don't set these fields leave them null for the null
        // checks in the update methods.
        ingestPreference = null;
        rtmpUrlPreference = null;
        preferenceScreen = getPreferenceScreen();

        // Each case removes the URL and key rows that don't belong to the stream type. This runs
        // before ensureSummaries, so removed rows get no summary. Type 6 removes all of them; a
        // type outside 0–6 keeps them all.
        switch (streamType) {
            case 5:
                preferenceScreen.removePreference(findPreference("fb_url"));
                preferenceScreen.removePreference(findPreference("fb_key"));
                preferenceScreen.removePreference(findPreference("tw_url"));
                preferenceScreen.removePreference(findPreference("yt_url"));
                preferenceScreen.removePreference(findPreference("yt_key"));
                findPreference("rtmp_faves").setOnPreferenceClickListener(clickListener);
                rtmpUrlPreference = (EditTextPreference) findPreference("rtmp_url");
                break;

            case 0:
            case 4:
                preferenceScreen.removePreference(findPreference("fb_url"));
                preferenceScreen.removePreference(findPreference("fb_key"));
                preferenceScreen.removePreference(findPreference("yt_url"));
                preferenceScreen.removePreference(findPreference("yt_key"));
                preferenceScreen.removePreference(findPreference("rtmp_url"));
                preferenceScreen.removePreference(findPreference("rtmp_faves"));
                ingestPreference = (ListPreference) findPreference("tw_url");
                break;

            // Falls through into case 2 after removing yt_key, so type 1 keeps yt_url only, while
            // type 2 keeps both yt_url and yt_key.
            case 1:
                preferenceScreen.removePreference(findPreference("yt_key"));
            case 2:
                preferenceScreen.removePreference(findPreference("fb_url"));
                preferenceScreen.removePreference(findPreference("fb_key"));
                preferenceScreen.removePreference(findPreference("tw_url"));
                preferenceScreen.removePreference(findPreference("rtmp_url"));
                preferenceScreen.removePreference(findPreference("rtmp_faves"));
                break;

            case 3:
                preferenceScreen.removePreference(findPreference("tw_url"));
                preferenceScreen.removePreference(findPreference("yt_url"));
                preferenceScreen.removePreference(findPreference("yt_key"));
                preferenceScreen.removePreference(findPreference("rtmp_url"));
                preferenceScreen.removePreference(findPreference("rtmp_faves"));
                break;

            case 6:
                preferenceScreen.removePreference(findPreference("fb_url"));
                preferenceScreen.removePreference(findPreference("fb_key"));
                preferenceScreen.removePreference(findPreference("tw_url"));
                preferenceScreen.removePreference(findPreference("yt_url"));
                preferenceScreen.removePreference(findPreference("yt_key"));
                preferenceScreen.removePreference(findPreference("rtmp_url"));
                preferenceScreen.removePreference(findPreference("rtmp_faves"));
                break;
        }

        // With readAgain false, default values from the XML are written only if this has never run
        // before, and only for keys not yet stored.
        PreferenceManager.setDefaultValues(getActivity(), R.xml.live_prefs_core, false);
        ensureSummaries(preferenceScreen);

        // No case above removes these rows, so they exist for every type. facecam is kept in a
        // field for setFacecamChecked and setFacecamAvailable.
        findPreference("overlays").setOnPreferenceClickListener(clickListener);
        findPreference("touches").setOnPreferenceClickListener(clickListener);
        facecamPreference = (SwitchPreference) findPreference("facecam");
        facecamPreference.setOnPreferenceClickListener(clickListener);

        // Called last, so the activity receives a fully built and pruned screen.
        activity.setSection(this, streamType);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister call in onPause, so summaries update only while the screen is
        // in the foreground.
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        // Keys not on this screen yield null, which updateSummary ignores. Keys ending in "key"
        // are skipped, as in ensureSummaries, so a stream key is never shown.
        if (!key.endsWith("key"))
            updateSummary(findPreference(key));
    }

    /**
     * Routes row clicks by key. The three rows created by "overlays" open SettingsActivity with
     * section 1–3 under the ":" extra and the record offset from activity.service;
     * activity.awaitingResult is set before each launch. "facecam" asks the activity for camera
     * permission. "rtmp_faves" opens FaveServers for result with request code 5. "touches" sends
     * message 20 with arg2 2 to the activity's handler. Any other key returns false.
     */
    final Preference.OnPreferenceClickListener clickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            boolean handled = true;
            Intent intent;
            String key = preference.getKey();

            int settingsSection = 0;
            if (key.equals("j_alerts") && activity != null) {
                settingsSection = 1;
            } else if (key.equals("j_webs") && activity != null) {
                settingsSection = 2;
            } else if (key.equals("j_other") && activity != null) {
                settingsSection = 3;
            }

            if (settingsSection > 0) {
                intent = new Intent(activity, SettingsActivity.class);
                intent.putExtra(":", settingsSection);
                intent.putExtra("com.telsavia.screenstream.CTRL", activity.service.getRecordOffset());
                activity.awaitingResult = true;
                activity.startActivity(intent);
            } else if (key.equals("facecam") && activity != null) {
                activity.requestCameraPermission();
            } else if (key.equals("overlays")) {
                Preference p = new Preference(activity);
                p.setIcon(R.drawable.ic_info_square);
                p.setTitle(R.string.n_alerts);
                p.setKey("j_alerts");
                p.setOnPreferenceClickListener(clickListener);
                getPreferenceScreen().addPreference(p);

                p = new Preference(activity);
                p.setIcon(R.drawable.ic_news_events);
                p.setTitle(R.string.opt_sl_rel);
                p.setKey("j_webs");
                p.setOnPreferenceClickListener(clickListener);
                getPreferenceScreen().addPreference(p);

                p = new Preference(activity);
                p.setIcon(R.drawable.ic_layers);
                p.setTitle(R.string.custom_overlay);
                p.setKey("j_other");
                p.setOnPreferenceClickListener(clickListener);
                getPreferenceScreen().addPreference(p);
                getPreferenceScreen().removePreference(preference); //Remove overlays

                //update the height asynchronously
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs 96 ms after the rows are added and then resizes the list to its new
                        // row count. getView is null if the fragment's view has been destroyed by
                        // then, so the resize is skipped.
                        final View mView = getView();
                        if(mView != null)
                            fitListHeight((ListView) mView.findViewById(android.R.id.list));
                    }
                }, 96);
            } else if (key.equals("rtmp_faves") && activity != null) {
                intent = new Intent(activity, FaveServers.class);
                activity.awaitingResult = true;
                activity.startActivityForResult(intent, 5);
            } else if (key.equals("touches") && activity != null) {
                Message m = Message.obtain();
                m.what = 20; m.arg2 = 2;
                activity.handler.sendMessage(m);
            } else
                handled = false;

            return handled;
        }
    };
}
