package com.telsavia.screenstream;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.OpenableColumns;
import android.provider.Settings;

/**
 * Settings on the framework's preferences. Extra ":" opens one section (1 alerts, 2 web overlays,
 * 3 custom overlay); without it every section shows. Extra CTRL carries the premium level: a
 * Pro-only option chosen below the level its reader needs ends the screen with result 8, which
 * HomeActivity answers with the Pro dialog.
 */
public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

    // Levels as the readers gate them: WebOverlayManager.update (web overlays 3 and 4),
    // OverlayController.updatePreview (image overlay), PrefsHelper.getHcSettings (hot corner actions).
    static final String[] PRO_KEYS = {"wven3", "wven4", "cien1", "hcact_1", "hcact_2", "hcact_3"};
    static final long[] PRO_LEVELS = {1990 + 6, 1990 + 6, 3 * 128, 84568, 84568, 84568};

    static Context appContext;
    long premiumLevel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        premiumLevel = getIntent().getLongExtra("com.telsavia.screenstream.CTRL", 0L);

        switch (getIntent().getIntExtra(":", 0)) {
            case 1: addPreferencesFromResource(R.xml.settings_alerts); break;
            case 2: addPreferencesFromResource(R.xml.settings_web); break;
            case 3: addPreferencesFromResource(R.xml.settings_custom); break;
            default:
                addPreferencesFromResource(R.xml.settings_main);
                addPreferencesFromResource(R.xml.settings_alerts);
                addPreferencesFromResource(R.xml.settings_web);
                addPreferencesFromResource(R.xml.settings_custom);
        }
        for (String key : PRO_KEYS) {
            Preference p = findPreference(key);
            if (p != null)
                p.setOnPreferenceChangeListener(this);
        }
        showImageName("ci1");
        showImageName("bgim_val");
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        for (int i = 0; i < PRO_KEYS.length; i++) {
            if (PRO_KEYS[i].equals(preference.getKey()) && !Boolean.FALSE.equals(newValue)
                    && premiumLevel < PRO_LEVELS[i]) {
                setResult(8);
                finish();
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference preference) {
        String key = preference.getKey();
        Intent intent;
        if (key == null)
            return super.onPreferenceTreeClick(screen, preference);
        else if (key.startsWith("alert_"))
            intent = new Intent(this, TextAlertCustomizer.class)
                    .putExtra("com.telsavia.screenstream.mode", key.charAt(6) - '0');
        else if (key.startsWith("wvsize"))
            intent = new Intent(this, ResizeWebOverlayActivity.class).putExtra(":", key.charAt(6) - '0');
        else if (key.equals("lcsize"))
            intent = new Intent(this, ResizeLiveChatActivity.class);
        else if (key.equals("c1pos"))
            intent = new Intent(this, SetPositionActivity.class);
        else if (key.equals("show_taps"))
            intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
        else if (key.equals("ci1") || key.equals("bgim_val")) {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(intent, key.equals("ci1") ? 1 : 2);
            return true;
        } else
            return super.onPreferenceTreeClick(screen, preference);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null || data.getData() == null || requestCode < 1 || requestCode > 2)
            return;
        String key = requestCode == 1 ? "ci1" : "bgim_val";
        // The overlays open the picked URI later, after this screen has gone.
        try {
            getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException ignored) {
        }
        getPreferenceManager().getSharedPreferences().edit().putString(key, data.getData().toString()).apply();
        showImageName(key);
    }

    void showImageName(String key) {
        Preference p = findPreference(key);
        if (p == null)
            return;
        String uri = getPreferenceManager().getSharedPreferences().getString(key, "");
        try {
            if (uri.length() > 0)
                p.setSummary(resolveName(Uri.parse(uri)));
        } catch (Exception ignored) {
        }
    }

    /**
     * Display name of a picked content URI; its last path segment when the provider has none.
     */
    public static String resolveName(Uri uri) {
        String name = uri.getLastPathSegment();
        if (appContext != null) {
            Cursor cursor = appContext.getContentResolver().query(uri,
                    new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst() && cursor.getString(0) != null)
                    name = cursor.getString(0);
                cursor.close();
            }
        }
        return name;
    }
}
