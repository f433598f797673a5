/*
 * Screen size and density helpers in two forms. A lazily created shared instance caches the full
 * display size in pixels once initScreenWidthAndHeight runs. The static methods query the
 * WindowManager or resources of whatever context they get on each call. Two static values must be
 * set before use: init stores the density scale that the dp/px conversions read, and
 * setScreenDensityValue stores the bucket label that getDeviceDensity returns, which is empty
 * until then.
 */
package rs.dalmeria.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DisplayUtil {

    private static DisplayUtil mDisplayUtil;
    private Context mCtx;

    private int mScreenWidth = 0;
    private int mScreenHeight = 0;

    /**
     * Keeps the application context, so the shared instance references it rather than the context
     * passed in.
     */
    public DisplayUtil(Context ctx) {
        mCtx = ctx.getApplicationContext();
    }

    private static final String DENSITY_LOW     = "low";
    private static final String DENSITY_MEDIUM  = "medium";
    private static final String DENSITY_HIGH    = "high";
    private static final String DENSITY_EXTRA_HIGH   = "xhigh";
    private static String DEVICE_DENSITY        = "";

    /**
     * Scale factor such as 2.0 on a 320 dpi screen, set by init; it stays 0 until init runs.
     */
    public static float mDensity = 0;

    public static void init(Context context) {
        mDensity = context.getResources().getDisplayMetrics().density;
    }

    /**
     * The first caller's context creates the one instance, and contexts passed later are ignored;
     * the check is not synchronized.
     */
    public static DisplayUtil getInstance(Context ctx) {
        if (mDisplayUtil == null) {
            mDisplayUtil = new DisplayUtil(ctx);
        }
        return mDisplayUtil;
    }

    /**
     * getRealMetrics (API 17+) includes system decorations such as the navigation bar, while
     * getMetrics on older versions reports the usable area.
     */
    public void initScreenWidthAndHeight() {
        DisplayMetrics dm = new DisplayMetrics();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            ((WindowManager) mCtx.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getRealMetrics(dm);
        } else {
            ((WindowManager) mCtx.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getMetrics(dm);
        }

        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;
    }

    /**
     * On API 13+ Display.getSize is used; older versions fall back to Display.getWidth.
     */
    public static int getScreenWidth(Context context) {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
                ? getScreenDimension(context).x
                : ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getWidth();
    }

    public static int getScreenHeight(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2
                ? getScreenDimension(context).y
                : ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getHeight();
    }

    /**
     * getSize exists only from API 13, and both callers reach this method only on those versions.
     */
    @SuppressLint("NewApi")
    private static Point getScreenDimension(Context context){
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getSize(size);
        return size;
    }

    /**
     * Divides pixels by densityDpi, not by the scale factor, and the division is float because
     * getDensity returns float: 1920 px at 480 dpi gives 4.0.
     */
    public static float getHeightDensity(Context context) {
        return getScreenHeight(context)/getDensity(context);
    }

    public static float getWidthDensity(Context context) {
        return getScreenWidth(context)/getDensity(context);
    }

    /**
     * Returns densityDpi, for example 480, as a float, not the scale factor that mDensity holds.
     */
    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * Buckets the dpi by the DisplayMetrics thresholds 120, 160 and 240: 200 dpi becomes high, and
     * anything above 240 becomes xhigh.
     */
    public static void setScreenDensityValue(Context context) {
        int densityDPI = (int) getDensity(context);

        if(densityDPI <= DisplayMetrics.DENSITY_LOW) {
            DEVICE_DENSITY = DENSITY_LOW;
        }
        else if(densityDPI > DisplayMetrics.DENSITY_LOW && densityDPI <= DisplayMetrics.DENSITY_MEDIUM) {
            DEVICE_DENSITY = DENSITY_MEDIUM;
        }
        else if(densityDPI > DisplayMetrics.DENSITY_MEDIUM && densityDPI <= DisplayMetrics.DENSITY_HIGH) {
            DEVICE_DENSITY = DENSITY_HIGH;
        }
        else {
            DEVICE_DENSITY = DENSITY_EXTRA_HIGH;
        }
    }

    /**
     * The cast truncates toward zero: with mDensity 2.0, 75 px gives 37 dp. Before init, mDensity
     * is 0, the float division gives infinity, and the cast yields Integer.MAX_VALUE.
     */
    public static int getDpFromPx(int pixelSize) {
        return (int)(pixelSize / mDensity);
    }

    /**
     * With mDensity 1.5, 10 dp gives 15 px; before init the result is 0.
     */
    public static int getPxFromDp(int dpSize) {
        return (int)(dpSize * mDensity);
    }

    public static String getDeviceDensity() {
        return DEVICE_DENSITY;
    }

    /**
     * Returns 0 until initScreenWidthAndHeight has run on this instance.
     */
    public int getScreenWidth() {
        return mScreenWidth;
    }

    public int getScreenHeight() {
        return mScreenHeight;
    }

}
