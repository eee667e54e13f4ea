/*
 * Reads and writes the app's default SharedPreferences and turns the stored strings, ints and
 * flags into plain values, int arrays and config objects. Small lookup methods map stored level or
 * corner numbers to opacity factors, shadow colors, gravity flags and corner names. Many
 * list-style settings are stored as strings and parsed with Integer.parseInt, so a non-numeric
 * value throws NumberFormatException except where a try block catches it. Several values are
 * indexes into the static tables, and all writes go through apply().
 */
package com.telsavia.streamcore;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Gravity;
import com.telsavia.screenstream.R;
import com.telsavia.streamcore.engine.StreamEncoder.EncoderOptions;

public class PrefsHelper {

    /**
     * Indexed by the "vrate2" string preference in applyEngineSettings; the default index 4
     * selects 2000.
     */
    public static final int[] BITRATES = new int[] {400, 800, 1000, 1500, 2000, 2500, 3000, 3500, 4000};

    /**
     * Each row is assigned as {width, height} by applyEngineSettings; the default "vsize" index 3
     * gives 720 by 1280.
     */
    static final int[][] RESOLUTIONS = new int[][] {
            {360, 640},
            {480, 854},
            {540, 960},
            {720, 1280},
            {1080, 1920}
    };

    /**
     * Indexed by the "lchide" preference in getLcHideDelay; the default index 0 gives 2.
     */
    static final int[] HIDE_DELAYS = new int[] {2, 5000, 10000, 30000};

    /**
     * Indexed by the "twbitsmin" preference in getMinBits; for example, a stored "2" gives 499.
     */
    static final int[] TWBITS_MIN_VALUES = new int[] {0, 99, 499, 999};

    /**
     * Levels 1 to 6 give factors falling from 0.85 to 0, and level 0 or any unknown level keeps
     * the factor at 1.
     */
    public static float opacityFactor(int opac) {
        float ret = 1;
        switch (opac) {
            case 1: ret = 0.85f; break;
            case 2: ret = 0.70f; break;
            case 3: ret = 0.60f; break;
            case 4: ret = 0.50f; break;
            case 5: ret = 0.25f; break;
            case 6: ret = 0; break;
        }
        return ret;
    }

    /**
     * Returns black with only the alpha byte varying: level 0 is fully opaque, level 6 is fully
     * transparent, and level 1 or any unknown level gets 0xD8. For example, level 4 gives
     * 0x80000000.
     */
    public static int shadowColor(int shadowStyle) {
        int alphaColor = 0xD8000000;
        switch (shadowStyle) {
            case 0: alphaColor = 0xFF000000; break;
            case 2: alphaColor = 0xb2000000; break;
            case 3: alphaColor = 0x99000000; break;
            case 4: alphaColor = 0x80000000; break;
            case 5: alphaColor = 0x3f000000; break;
            case 6: alphaColor = 0x00000000; break;
        }
        return alphaColor;
    }

    /**
     * An index at or past the array length yields an empty string; a negative index is not guarded
     * and would throw.
     */
    public static String getOpacityLabel(Context context, int opac) {
        String[] text = context.getResources().getStringArray(R.array.lcOpacity);
        return text.length > opac ? text[opac] : "";
    }

    /**
     * Uses the same numbering as cornerName: 0 or any unknown value is top right, 1 top left, 2
     * bottom right and 3 bottom left.
     */
    public static int gravityFor(int loc) {
        int gravity = Gravity.TOP | Gravity.RIGHT;
        switch (loc) {
            case 1: gravity = Gravity.TOP|Gravity.LEFT; break;
            case 2: gravity = Gravity.BOTTOM|Gravity.RIGHT; break;
            case 3: gravity = Gravity.BOTTOM|Gravity.LEFT; break;
        }
        return gravity;
    }

    /**
     * Case 0 repeats the initial value, so 0 and any value outside 0 to 3 both give "top_right".
     */
    public static String cornerName(int corn) {
        String ret = "top_right";
        switch (corn) {
            case 0: ret = "top_right"; break;
            case 1: ret = "top_left"; break;
            case 2: ret = "bottom_right"; break;
            case 3: ret = "bottom_left"; break;
        }
        return ret;
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so
     * an immediate read sees the new value.
     */
    public static void putLongPref(Context context, String key, long value) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putLong(key, value).apply();
    }

    /**
     * Returns 0 when the key was never written; the other plain getters likewise default to "" and
     * false.
     */
    public static long getLongPref(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getLong(key, 0);
    }

    public static void putStringPref(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putString(key, value).apply();
    }

    public static String getStringPref(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(key, "");
    }

    public static void putBoolPref(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolPref(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(key, false);
    }

    /**
     * Use this for flags that should count as on until the user turns them off.
     */
    public static boolean getBoolPrefOrTrue(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(key, true);
    }

    public static void putIntPref(Context context, String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putInt(key, value).apply();
    }

    public static int getIntPref(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(key, 0);
    }

    /**
     * A missing key falls back to "0" and yields 0, but a stored non-numeric string throws
     * NumberFormatException, which is not caught here.
     */
    public static int getIntPrefFromString(Context context, String key) {
        String value = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(key, "0");
        return Integer.parseInt(value);
    }

    /**
     * Returns five ints in the order given by the index comments below. When updateTime is below
     * 84568, the stored action choices are ignored and the actions default to 0, 1 and 2.
     * Otherwise they come from "hcact_1" to "hcact_3", with those same defaults.
     */
    public static int[] getHcSettings(Context context, long updateTime) {

        int loc;   // [0]
        int act1;  // [1]
        int act2;  // [2]
        int act3;  // [3]
        int hcen;  // [4]

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        loc = Integer.parseInt(pref.getString("hcloc", "0"));
        // Defaults to enabled and is returned as 1 or 0 in slot 4.
        hcen = pref.getBoolean("hcen", true) ? 1 : 0;

        if (updateTime < 84568) {
            // default actions
            act1 = 0;
            act2 = 1;
            act3 = 2;
        } else {
            String actLabel = "hcact_";
            act1 = Integer.parseInt(pref.getString(actLabel + "1", "0"));
            act2 = Integer.parseInt(pref.getString(actLabel + "2", "1"));
            act3 = Integer.parseInt(pref.getString(actLabel + "3", "2"));
        }

        return new int[] {loc, act1, act2, act3, hcen};
    }

    /**
     * The stored index must be 0 to 3 or the array lookup throws ArrayIndexOutOfBoundsException;
     * for example, "2" returns 10000.
     */
    public static int getLcHideDelay(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        int lchide = Integer.parseInt(pref.getString("lchide", "0"));
        return HIDE_DELAYS[lchide];
    }

    /**
     * The same 0 to 3 index rule applies; for example, a stored "1" returns 99.
     */
    public static int getMinBits(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        int val = Integer.parseInt(pref.getString("twbitsmin", "0"));
        return TWBITS_MIN_VALUES[val];
    }

    /**
     * Slots 2 and 3 both carry the "lcghost" flag as 1 or 0, and the position comes from the keys
     * that setLcPosition writes.
     */
    public static int[] getLcPosition(Context context, long updateTime) {

        int xx; // [0]
        int yy; // [1]
        int g1; // [2]
        int ghst; // [3]

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        xx = pref.getInt("lcxx", 0);
        yy = pref.getInt("lcyy", 0);

        ghst = pref.getBoolean("lcghost", false) ? 1 : 0;
        g1 = ghst;

        return new int[] {xx, yy, g1, ghst};
    }

    /**
     * Fixing i at 1 builds keys such as "wv1xx" and "wv1loc". Only slots 0, 1 and 3 to 8 are
     * filled, so slot 2 and slots 9 to 15 stay 0.
     */
    public static int[] getWv1Settings(Context context) {
        int i = 1; // [0]xx, [1]yy, [3]loc, [4]opac, [5]fs, [6]marginLR, [7]marginTB, [8]so
        int settings[] = new int[16];
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        settings[0] = pref.getInt("wv" + i + "xx", 0);
        settings[1] = pref.getInt("wv" + i + "yy", 0);

        settings[3] = Integer.parseInt(pref.getString("wv"+i+"loc", "0"));
        settings[4] = Integer.parseInt(pref.getString("wv"+i+"opac", "6"));

        settings[5] = pref.getBoolean("wv"+i+"fs", false) ? 1 : 0;

        // A blank or non-numeric margin falls back to 0 here, whereas a bad loc or opac string
        // above would throw.
        try {
            settings[6] = Integer.parseInt(pref.getString("wv"+i + "marginLR", "0"));
        } catch (NumberFormatException e) {
            settings[6] = 0;
        }

        try {
            settings[7] = Integer.parseInt(pref.getString("wv"+i + "marginTB", "0"));
        } catch (NumberFormatException e) {
            settings[7] = 0;
        }
        // This builds "wvso1", the same key getWebViewSettings(context, 1) reads for its slot 8.
        settings[8] = pref.getBoolean("wvso" + i, false) ?  1 : 0;

        return settings;
    }

    /**
     * Returns null when the relay is disabled, and also when it is enabled but no URL was ever
     * stored.
     */
    public static String getSlRelayUrl(Context context) {
        String ret = null;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (pref.getBoolean("slRelEn", false)) {
            ret = pref.getString("slRelUrl", null);
        }
        return ret;
    }

    /**
     * The number is appended to the key, so num 2 checks "wven2" and then reads "wvurl2".
     */
    public static String getWebViewUrl(Context context, int num) {
        String ret = null;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (pref.getBoolean("wven" + num, false)) {
            ret = pref.getString("wvurl" + num, null);
        }
        return ret;
    }

    /**
     * Fills the same slot layout as getWv1Settings, but each key ends with num, for example
     * "wvxx3". setWebViewPosition writes the xx and yy keys read here.
     */
    public static int[] getWebViewSettings(Context context, int num) {
        int[] settings = new int[16]; // xx, yy, -, loc, opac, fs, mLR, mTB, so
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        settings[0] = pref.getInt("wvxx" + num, 0);
        settings[1] = pref.getInt("wvyy" + num, 0);

        settings[3] = Integer.parseInt(pref.getString("wvloc" + num, "0"));
        settings[4] = Integer.parseInt(pref.getString("wvopac" + num, "6"));
        settings[5] = pref.getBoolean("wvfs" + num, false) ? 1 : 0;

        try {
            settings[6] = Integer.parseInt(pref.getString("wvMarginLR" + num, "0"));
        } catch (NumberFormatException e) {
            settings[6] = 0;
        }
        try {
            settings[7] = Integer.parseInt(pref.getString("wvMarginTB" + num, "0"));
        } catch (NumberFormatException e) {
            settings[7] = 0;
        }
        settings[8] = pref.getBoolean("wvso" + num, false) ?  1 : 0;

        return settings;
    }

    /**
     * Returns null when "cien1" is off, so callers must check for null before indexing. Slot 0
     * ends up holding the parsed "c1loc", which is written after "c1xx", and slot 7 is never
     * filled.
     */
    public static int[] getC1Settings(Context context) {
        int[] settings = new int[8]; // [0]loc, [1]yy, [2]sz, [3]opac, [4]marginLR, [5]marginTB, [6]so
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (!pref.getBoolean("cien1", false)) {
            settings = null;
        } else {
            settings[0] =pref.getInt("c1xx", 0);
            settings[1] =pref.getInt("c1yy", 0);

            settings[0] = Integer.parseInt(pref.getString("c1loc", "0"));
            settings[2] = Integer.parseInt(pref.getString("ci1sz", "0"));
            settings[3] = Integer.parseInt(pref.getString("ci1opac", "0"));

            try {
                settings[4] = Integer.parseInt(pref.getString("ciMarginLR1",  "0"));
            } catch (NumberFormatException e) {
                settings[4] = 0;
            }
            try {
                settings[5] = Integer.parseInt(pref.getString("ciMarginTB1", "0"));
            } catch (NumberFormatException e) {
                settings[5] = 0;
            }

            settings[6] = pref.getBoolean("ci1so", false) ? 1 : 0;
        }

        return settings;
    }


    /**
     * Both coordinates go into one editor, so they are committed together under the keys
     * getLcPosition reads.
     */
    public static void setLcPosition(Context context,int xx, int yy) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putInt("lcxx", xx).putInt("lcyy", yy).apply();
    }

    public static void setWv1Position(Context context, int xx, int yy) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putInt("wv1xx", xx).putInt("wv1yy", yy).apply();
    }

    public static void setWebViewPosition(Context context, int num, int xx, int yy) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putInt("wvxx" + num, xx).putInt("wvyy" + num, yy).apply();
    }

    /**
     * The stored string is returned only while "bgimen" is true, and is otherwise null.
     */
    public static String getBackgroundImage(Context context) {
        String ret = null;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (pref.getBoolean("bgimen", false)) {
            ret = pref.getString("bgim_val", null);
        }
        return ret;
    }

    /**
     * Returns 0 when "wnen" is off. Otherwise the low bits hold "wnsw_t" plus 1, so a stored "0"
     * still gives a nonzero 1, and bit 0x100 is added when "flcen" is set. For example, "2" with
     * "flcen" on gives 0x103.
     */
    public static int getWnFlags(Context context, int layout) {
        int ret = 0;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (pref.getBoolean("wnen", false)) {
            int val = Integer.parseInt(pref.getString("wnsw_t", "0"));
            ret = val + 1;
            if (pref.getBoolean("flcen", false))
                ret |= 0x100;

        }
        return ret;
    }

    /**
     * Fills the given config in place; camera opacity is stored as a string and parsed, so a
     * non-numeric value throws.
     */
    public static void loadCameraSettings(Context context, CameraConfig config) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        config.camX = pref.getInt("camvx", 0);
        config.camY = pref.getInt("camvy", 0);

        String opac = pref.getString("camopac", "0");
        config.camOpacity = Integer.parseInt(opac);

        config.camLocked = pref.getBoolean("camlock", false);
        config.camGhost = pref.getBoolean("fcghost", false);
    }
    /**
     * Resolution and video bitrate come from stored table indexes, and an index out of range
     * throws. Frame rate, audio bitrate, sample rate and channel count are fixed. With the
     * defaults, this gives 720 by 1280 at a bitrate of 2000.
     */
    static void applyEngineSettings(Context context, EncoderOptions ec) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        ec.orientation = Integer.parseInt(pref.getString("orient", "1"));
        String valueStr = pref.getString("vsize", "3");
        int value = Integer.parseInt(valueStr); // index into RESOLUTIONS

        ec.width = RESOLUTIONS[value][0];
        ec.height = RESOLUTIONS[value][1];

        ec.frameRate = 30;
        valueStr = pref.getString("vrate2", "4");
        value = Integer.parseInt(valueStr); // index into BITRATES
        ec.videoBitrate = BITRATES[value];

        ec.audioBitrate = 128;
        ec.sampleRate = 44100;
        ec.audioChannels = 1;

        ec.stopOnScreenOff = pref.getBoolean("stscr", false);
    }

    public static void loadCameraSize(Context context, CameraConfig config) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        // Falls back to 640 by 360 until saveCameraSize has stored a size under the same keys.
        config.camWidth = pref.getInt("camw1", 640);
        config.camHeight = pref.getInt("camh1", 360);
    }
    public static void saveCameraSize(Context context, int camWidth, int camHeight) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putInt("camw1", camWidth).putInt("camh1", camHeight).apply();
    }
    /**
     * "camvx" and "camvy", which loadCameraSettings reads, change only when both shifts are
     * nonzero; a shift with one zero axis leaves the old position. "drawcol" is written only for a
     * nonzero index, so 0 never overwrites a saved color.
     */
    public static void saveSectionSettings(Context context, int sectionNumber, int colorSelectionIndex, int selectedCamVwIndex, int shiftX, int shiftY) {
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
        ed.putInt("section", sectionNumber).putInt("camvn", selectedCamVwIndex );
        if (shiftX != 0 && shiftY !=0)
            ed.putInt("camvx", shiftX).putInt("camvy",shiftY);
        if (colorSelectionIndex != 0) {
            ed.putInt("drawcol", colorSelectionIndex);
        }
        ed.apply();
    }

    /**
     * A missing key counts as true, so the first call returns true and stores false. Later calls
     * return false until the key is set true again.
     */
    public static boolean consumeBoolPref(Context context, String key) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean res = pref.getBoolean(key, true);
        if (res) pref.edit().putBoolean(key, false).apply();
        return res;
    }

    /**
     * Returns 1 if "fl88" is unset, else 2 if "v1A" is unset, else 0. Any nonzero result sets both
     * keys to 1, so the next call returns 0.
     */
    public static int getLaunchState(Context context) {
        int dlg = 0;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (pref.getInt("fl88", 0) == 0) {
            dlg = 1;
        } else if (pref.getInt("v1A", 0) == 0) {
            dlg = 2;
        }
        if (dlg > 0)
            pref.edit().putInt("fl88",1).putInt("v1A",1).apply();
        return dlg;
    }

    /**
     * A missing key reads as 1: the first call stores the current time and returns 0. A stored 0
     * also returns 0. Otherwise the result is the whole seconds since the stored time; for
     * example, a time 90000 ms ago gives 90.
     */
    public static long getRatePromptAge(Context context) {
        long ret = 0;
        long curr = System.currentTimeMillis();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long lastPrompt = prefs.getLong("rp713", 1);
        if (lastPrompt != 0) {
            if (lastPrompt == 1)
                setRatePromptTime(context, curr);
            else
                ret = (curr - lastPrompt) / 1000;
        }
        return ret;
    }

    public static void setRatePromptTime(Context context, long value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putLong("rp713", value).apply();
    }

    /**
     * Equals 604800, the count of seconds in seven days; it is public and not final, so other code
     * can reassign it.
     */
    public static int CACHE_MAX_AGE = 7*24*60*60;

    /**
     * A plain holder filled by loadCameraSettings and loadCameraSize. As an inner, non-static
     * class, creating one needs an enclosing PrefsHelper instance.
     */
    public class CameraConfig {
        public int camX;
        public int camY;
        public int camWidth;
        public int camHeight;
        public int camOpacity;
        public boolean camLocked;
        public boolean camGhost;
    }
}
