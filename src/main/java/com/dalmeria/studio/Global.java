/*
 * Holds the debug level read at init and offers static helpers for logging, display, storage,
 * network, strings and hashing. Every helper except debug and isDebugValue works without init, but
 * logging stays off until init has read the level.
 */
package com.dalmeria.studio;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rs.dalmeria.android.DisplayUtil;
import rs.dalmeria.debug.LogCat;

/**
 * Static helpers of the framework. init must run first (every activity and push receiver calls
 * it). The debug level 0..7 comes from the manifest's meta-data "rs.dalmeria.debug", as for LogCat;
 * messages go to LogCat.
 */
public class Global {

    private static final String DEBUG_KEY = "rs.dalmeria.debug";

    /**
     * -1 disables every level of 0 or above, so nothing is logged before init or when the manifest
     * sets no level.
     */
    private static int mDebugLevel = -1;

    public static void init(Context context) {
        LogCat.init(context);
        DisplayUtil.init(context);
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // A missing meta-data bundle or a missing key both give -1.
            mDebugLevel = info.metaData != null ? info.metaData.getInt(DEBUG_KEY, -1) : -1;
        } catch (PackageManager.NameNotFoundException e) {
            mDebugLevel = -1;
        }
    }

    /**
     * Logs the message when the level is enabled: 0-3 as errors, 4 as info, 5-7 as verbose.
     */
    public static void debug(Object message, int level) {
        // With level 3 in the manifest, messages at levels 0 to 3 are logged as errors and
        // messages at 4 and above are dropped.
        if (isDebugValue(level)) {
            if (level <= 3) {
                LogCat.error(message);
            } else if (level == 4) {
                LogCat.info(message);
            } else {
                LogCat.verbose(message);
            }
        }
    }

    public static boolean isDebugValue(int level) {
        return level <= mDebugLevel;
    }

    /**
     * @return the display's scale factor (2.0 on an xhdpi screen)
     */
    public static float getDensity() {
        return DisplayUtil.mDensity;
    }

    public static int getDpFromPx(int px) {
        return DisplayUtil.getDpFromPx(px);
    }

    /**
     * @return the app's folder on external storage (its private folder when there is none), without
     *         a trailing separator
     */
    public static String getExternalStoragePath(Context context) {
        File folder = context.getExternalFilesDir(null);
        // getExternalFilesDir gives null when external storage is not available.
        return (folder != null ? folder : context.getFilesDir()).getAbsolutePath();
    }

    public static boolean hasNetworkConnection(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // Having no active network counts as not connected.
        return network != null && network.isConnected();
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isTablet(Context context) {
        // Only the screen-size bits are compared, so both LARGE and XLARGE screens count as
        // tablets.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Joins the parts with the separator, leaving out null and empty parts.
     */
    public static String join(String separator, String[] parts) {
        StringBuilder builder = new StringBuilder();
        if (parts != null) {
            for (String part : parts) {
                if (part != null && !part.equals("")) {
                    // The separator goes only before a part that follows an earlier kept part:
                    // ("-", {"a", null, "", "b"}) gives "a-b".
                    builder.append(builder.length() > 0 ? separator : "").append(part);
                }
            }
        }
        return builder.toString();
    }

    /**
     * @return the groups of the first match (0 is the whole match), or null when nothing matches
     */
    public static ArrayList<String> match(String regex, String input, int flags) {
        Matcher matcher = Pattern.compile(regex, flags).matcher(input);
        if (!matcher.find()) {
            return null;
        }
        ArrayList<String> groups = new ArrayList<>();
        // groupCount leaves out group 0, hence the <=; an optional group that did not take part
        // adds a null entry.
        for (int i = 0; i <= matcher.groupCount(); i++) {
            groups.add(matcher.group(i));
        }
        return groups;
    }

    /**
     * @return the MD5 of the text's UTF-8 bytes, as 32 lowercase hex digits
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            // Signum 1 makes the digest read as a positive number, and %032x restores leading
            // zeros that BigInteger drops, so a digest starting with 0x0f still gives 32 digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            // Java requires every platform to support MD5 and UTF-8, so this branch is not
            // expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the URL trimmed, with spaces and carets encoded; null for null
     */
    public static String validURL(String url) {
        // Only spaces and carets are encoded; every other character passes through unchanged.
        return url == null ? null : url.trim().replace(" ", "%20").replace("^", "%5E");
    }
}
