package com.telsavia.streamcore;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import android.util.Base64;

import com.telsavia.screenstream.R;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.Arrays;

public class Logger {

    /**
     * Same as requiredPermissions minus READ_PHONE_STATE.
     */
    public static final String[] STREAM_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    public static final String[] requiredPermissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    public static final String[] STORAGE_PERMISSIONS = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static class ChannelInfo {
        public String status;
        public String id;
        public String game;
    }

    public static class BroadcastInfo {
        public String id;
        public String title;
        public String scheduledStartTime;
    }

    public static class StreamSession {
        public String username;
        public String authorization;
        public String serverUrl;
        public Object details;
        public String streamKey;
        public String streamlabsToken;
    }

    /**
     * productCodes and billingTypes are read by the same index; index 0 is null in both, and only
     * index 3 has a billing type.
     */
    public static final String[] productCodes = new String[]{null, "0002", "0003", "0004"};
    public static final String[] billingTypes = new String[]{null, null, null, "inapp"};

    //display name of a stream target
    public static String platformLabel(Context ctx, int datasource) {
        // Any datasource other than 1, 2 or 4 (0 and 3 included) falls back to the custom label.
        int id = R.string.custom;
        switch (datasource) {
            case 2:
                id = R.string.youtube;
                break;

            case 4:
                id = R.string.mirror;
                break;

            case 1:
                id = R.string.twitch;
                break;
        }
        return ctx.getResources().getString(id);
    }

    //handling logs
    public static void logException(Throwable err) {
        Fabric.getLogger().e("SE", err.getLocalizedMessage());
        Crashlytics.logException(err);
    }

    public static void info(String message) {
        Fabric.getLogger().d("SE", message);
        Crashlytics.log(message);
    }

    public static void error(String message) {
        Fabric.getLogger().e("SE", message);
        Crashlytics.log(message);
    }

    /**
     * Unlike the other log methods, this writes only to the first logger and not to the crash log.
     */
    public static void logWithTag(String tag, String message) {
        Fabric.getLogger().e(tag, message);
    }

    public static class ScreenSize {
        public int densityDpi;
        public int width;
        public int height;

        ScreenSize() {
        }
    }

    /**
     * Works for either order, e.g. (2.5, 4) and (4, 2.5) both give 1.5. A NaN input returns NaN.
     */
    public static float absDifference(float a, float b) {
        return a > b ? a - b : b - a;
    }

    /**
     * Xor keys for the encoded parts below, chosen per part through keyIndex.
     */
    public static final byte[][] xorKeys = new byte[12][16];

    /**
     * Part i of any encoded array uses xorKeys[keyIndex[i]], so no encoded array may have more
     * than these 10 rows. A has 10, B has 9 and C has 10.
     */
    static final byte[] keyIndex = new byte[]{0, 3, 10, 9, 5, 5, 2, 10, 8, 1};

    /**
     * Encoded parts, each xored with xorKeys[keyIndex[i]].
     */
    private static final byte[][] encodedPartsA = new byte[][]{
            {-12, -47, 0x26, -42, 81, 29, 108, -81, -110, -34, -105, -78, -77, -55, -44, 22, -59, 86, 39, -9, -29, 17, 101, -90, -120, -38, -34, 62, 70, 70},
            {103, 123, -125, -35, 98, 37, 82, 125, -75, 50, -25, -12, 104, -103, -56, -52, -92, 0, -58, 43, 6, -26, 35, -103, -105, 84, 17, -57, 54, -81},
            {-94, -21, 63, 0x70, -29, -16, 70, 0x70, -70, -50, 5, 25, -72, 65, 0x61, 55, 64, -99, -72, -47, -3, 52, 13, -4, 0x7d, 85, -110, 74, 63, 37},
            {0x5f, -102, -94, 0x18, 0x18, -66, 107, -64, 101, 0x26, 0x6e, 35, -30, 65, -46, -116, -11, -57, -22, -98, -9, 118, -58, 70, -88, 6, -60, -91, -19, 127},
            {-32, -34, -98, 31, -54, 10, -79, -98, 33, -36, -113, 30, -96, -49, 72, 6, -87, -110, -29, -31, -96, -84, -51, 29, 33, 98, -114, 127, 83, 107},
            {0x24, 0x0c, 0x39, -103, 44, -40, 110, -107, 89, -126, -17, -33, 25, 24, 6, 35, 38, 66, -20, -73, -97, -15, -120, 0x3c, 72, -80, -114, -73, 110, -128},
            {0x42, -115, 41, 103, 13, -111, -85, -2, 51, 85, 111, -6, -94, -72, 0x5b, 8, 15, -73, -48, -77, -69, 65, -47, 7, 39, -126, -123, -85, 0x5f, -85},
            {0x2e, -114, -70, 124, 104, -16, 0x2a, 14, -126, 2, -100, -119, 26, -95, 33, -57, 36, 9, 14, 30, 27, 115, -51, 8, 54, -68, 89, -96, 0x30, -107},
            {-23, -56, 41, 114, -88, 14, -70, -125, 79, 126, 18, -115, 15, -38, 0x51, -118, -99, -90, 123, -83, 67, 96, -17, 52, 105, 13, -39, -83, -59, -68},
            {-56, 41, 63, -116, 84, -91, 22, -98, -10, 56, 108, -104, 46, 75, 43, -38, -95, -13, -22, 104, -35, 0x5c, 106, -9}
    };
    static final byte[][] encodedPartsB = new byte[][]{
            {-89, 0x3c, 0x4a}, {0x48, 0x1b, -0x13}, {0xb, 0x3b, 0x18},
            {-0x56, 0x3d, -0x76}, {0x2b, -0x28, 0x2a}, {0x39, -0x2c, 0x2a},
            {0x67, -0x45, 0x55}, {0x26, 0x5, 0x3b}, {0x73, 0x4, 0x23}
    };
    static final byte[][] encodedPartsC = new byte[][]{
            {-114, 0x2b, 0x77, -114}, {0xf, 0x4e, -46, 0x35}, {36, 0xe, 0xf, 0x77},
            {-74, 96, -50, -43}, {0xb, -22, 0x30, 0x3a}, {0xf, -17, 0x2c, 0x35},
            {109, -33, 122, 94}, {0x17, 0x1d, 0x35, 0x75}, {124, 0x19, 0x34, -16},
            {-52, 0x63, 0x6a, 0x39}
    };

    /**
     * Each part is xored in a copy, so the static arrays keep their encoded bytes across calls.
     * With isAccount every part is Base64-encoded on its own; otherwise the bytes become a String
     * in the platform charset. Results join in part order.
     */
    private static String decodeParts(byte[][] parts, boolean isAccount) {
        byte[] key = null;
        StringBuilder buffer = new StringBuilder();

        for (int i = 0; i < parts.length; i++) {
            //reuse the buffer when the part has the same length
            if (key != null && key.length == parts[i].length) {
                // Parts of A are 30 bytes except the last, which is 24; parts of B are all 3 bytes
                // and parts of C are all 4, so most parts reuse the same copy.
                System.arraycopy(parts[i], 0, key, 0, key.length);
            } else {
                key = Arrays.copyOf(parts[i], parts[i].length);
            }
            xorBytes(key, 0, key.length, xorKeys[keyIndex[i]]);
            buffer.append(isAccount ? Base64.encodeToString(key, Base64.NO_WRAP) : new String(key));
        }
        return buffer.toString();
    }

    static String decodeKeyOne() {
        // Passed to the ItemChecker when CheckItemsJob starts it.
        return decodeParts(encodedPartsA, true);
    }

    public static String decodeKeyTwo() {
        return decodeParts(encodedPartsB, true);
    }

    public static String decodeKeyThree() {
        return decodeParts(encodedPartsC, false);
    }

    /**
     * Applies xor to a given byte array using specified key.
     *
     * @param data   - Data to be xored
     * @param offset - Offset into data
     * @param len    - Amount of data to xor
     * @param base   - Source of a key
     */
    public static void xorBytes(byte[] data, int offset, int len, byte[] base) {
        // The key repeats with k % n: for 30 bytes and a 16-byte key, bytes 16 to 29 reuse key
        // bytes 0 to 13. An empty key throws ArithmeticException when len > 0, and offset + len
        // must not pass data.length.
        for (int k = 0, n = base.length; k < len; k++) {
            data[offset] ^= base[k % n];
            offset++;
        }
    }

    /**
     * Convenience check for having all permissions granted
     */
    public static boolean hasPermissions(Context ctx, String[] perms) {
        boolean withPermission = true;
        // Before API 23 permissions are granted at install time, so this returns true without
        // checking. An empty perms array also gives true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String id : perms) {
                if (ctx.checkSelfPermission(id) != PackageManager.PERMISSION_GRANTED) {
                    withPermission = false;
                    break;
                }
            }
        }
        return withPermission;
    }

    /**
     * Returns an array of labels and labeled addresses
     * for twitch ingest servers.
     */
    static public String[][] getIngestServers() {
        // Index 0 holds labels and index 1 the RTMP addresses at matching positions, 40 each; add
        // or remove entries in both together. A new array is built on every call.
        return new String[][]{
                {
                        "US Central: Dallas, TX",
                        "US Central: Houston, TX",
                        "US Central: Denver, CO",
                        "US East: Ashburn, VA",
                        "US East: Atlanta, GA",
                        "US East: Chicago",
                        "US East: Miami, FL",
                        "US East: New York, NY",
                        "US West: Los Angeles, CA",
                        "US West: Phoenix, AZ",
                        "US West: Portland, Oregon",
                        "US West: San Francisco, CA",
                        "US West: San Jose,CA",
                        "US West: Seattle,WA",
                        "Asia: Hong Kong",
                        "Asia: Seoul, South Korea",
                        "Asia: Singapore",
                        "Asia: Taipei, Taiwan",
                        "Asia: Tokyo, Japan",
                        "Australia: Sydney",
                        "EU: Amsterdam, NL",
                        "EU: Frankfurt, Germany",
                        "EU: London, UK",
                        "EU: Lisbon, Portugal",
                        "EU: Madrid, Spain",
                        "EU: Milan, Italy",
                        "EU: Paris, FR",
                        "EU: Prague, CZ",
                        "EU: Stockholm, Sweden",
                        "EU: Vienna, Austria",
                        "EU: Warsaw, Poland",
                        "NA: Toronto, Canada",
                        "NA: Quebec, Canada",
                        "NA: Mexico City",
                        "SA: Argentina",
                        "SA: Chile",
                        "SA: Lima, Peru",
                        "SA: Medellin, Colombia",
                        "SA: Rio de Janeiro, Brazil",
                        "SA: Sao Paulo, Brazil"

                },
                {
                        "rtmp://live-dfw.twitch.tv/app",
                        "rtmp://live-hou.twitch.tv/app",
                        "rtmp://live-den.twitch.tv/app",
                        "rtmp://live-iad.twitch.tv/app",
                        "rtmp://live-atl.twitch.tv/app",
                        "rtmp://live-ord.twitch.tv/app",
                        "rtmp://live-mia.twitch.tv/app",
                        "rtmp://live-jfk.twitch.tv/app",
                        "rtmp://live-lax.twitch.tv/app",
                        "rtmp://live-phx.twitch.tv/app",
                        "rtmp://live-pdx.twitch.tv/app",
                        "rtmp://live-sfo.twitch.tv/app",
                        "rtmp://live-sjc.twitch.tv/app",
                        "rtmp://live-sea.twitch.tv/app",
                        "rtmp://live-hkg.twitch.tv/app",
                        "rtmp://live-sel.twitch.tv/app",
                        "rtmp://live-sin.twitch.tv/app",
                        "rtmp://live-tpe.twitch.tv/app",
                        "rtmp://live-tyo.twitch.tv/app",
                        "rtmp://live-syd.twitch.tv/app",
                        "rtmp://live-ams.twitch.tv/app",
                        "rtmp://live-fra.twitch.tv/app",
                        "rtmp://live-lhr.twitch.tv/app",
                        "rtmp://live-lis.twitch.tv/app",
                        "rtmp://live-mad.twitch.tv/app",
                        "rtmp://live-mil.twitch.tv/app",
                        "rtmp://live-cdg.twitch.tv/app",
                        "rtmp://live-prg.twitch.tv/app",
                        "rtmp://live-arn.twitch.tv/app",
                        "rtmp://live-vie.twitch.tv/app",
                        "rtmp://live-waw.twitch.tv/app",
                        "rtmp://live-yto.twitch.tv/app",
                        "rtmp://live-ymq.twitch.tv/app",
                        "rtmp://live-qro.twitch.tv/app",
                        "rtmp://live-eze.twitch.tv/app",
                        "rtmp://live-scl.twitch.tv/app",
                        "rtmp://live-lim.twitch.tv/app",
                        "rtmp://live-mde.twitch.tv/app",
                        "rtmp://live-rio.twitch.tv/app",
                        "rtmp://live-sao.twitch.tv/app"
                }
        };
    }
}
