/*
 * Base activity for the app's screens, built on DalmeriaActivity. beforeAction forces the sr
 * locale and the default layout, then sets the orientation and reads the cached wall image for the
 * current orientation. afterAction uses that image, builds a new Menu, and wires the header image
 * and back button to it. The Menu in mMenu is shared by back handling, onResume and onAlways; it
 * is null until the first afterAction, so each of them checks for null. onResume and onDestroy
 * clear purchase and favorite state when this is the first activity, and onResume runs a one-shot
 * login callback if the user is logged in.
 */
package com.ixralor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.dalmeria.studio.Config;
import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.Polyglot;
import com.dalmeria.studio.data.RecordSetAdapter;
import com.dalmeria.studio.data.SharedStorage;
import com.ixralor.index.ImageForSplashBackground;
import com.ixralor.index.IndexActivity;
import com.ixralor.movies.MoviesAdapter;
import com.ixralor.packages.PackagesActivity;

import rs.dalmeria.debug.LogCat;

@SuppressLint("Registered")
public class AppActivity extends DalmeriaActivity {

    /**
     * Reads the _is_tablet boolean config resource; when true, beforeAction sets sensor landscape
     * no matter what forceLandscape returns.
     */
    public static boolean isTablet(Context context) {
        return Config.getBool(R.string._is_tablet, context);
    }

    /**
     * Replaced by a new Menu in every afterAction and null before the first one.
     */
    public Menu mMenu;

    public int maxItemHeight = 0;

    /**
     * Cached wall image for the orientation chosen in beforeAction; when it is null, afterAction
     * leaves the wall view as the layout defines it.
     */
    private String mWallBackground;

    /**
     * One-shot callback; onResume runs it if the user is logged in and then clears it either way.
     */
    private OnPostLoginActionListener mLoginPostAction = null;

    // region Callbacks

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        View view = super.onCreateView(parent, name, context, attrs);
        // Pans the window instead of resizing it when the soft keyboard opens; this runs again on
        // every inflated view.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        return view;
    }

    private void setDefaultFlagsForApplication() {
        // Only the first activity resets this state, so the purchased package id and pending
        // favorite changes last as long as that root screen; the id is set to an empty string, not
        // removed.
        if (isFirstActivity()) {
            SharedStorage.put(this, PackagesActivity.FLAG_PURCHASED_PACKAGE_ID, "");
            MoviesAdapter.MOVIES_LIST_FAVORITES_ADDED.clear();
            MoviesAdapter.MOVIES_LIST_FAVORITES_REMOVED.clear();
        }
    }

    public void setLoginPostAction(OnPostLoginActionListener loginPostAction) {
        mLoginPostAction = loginPostAction;
    }

    public void hideBackButton() {
        View backButton = findViewById(R.id.btn_back);
        if (backButton != null) {
            backButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // Default back navigation runs only when there is no menu or toggleMainMenu(false, true)
        // returns false; a true result keeps the activity on screen.
        if (mMenu == null || !mMenu.toggleMainMenu(false, true)) {
            super.onBackPressed();
        }
    }

    @Override
    public void onResume() {
        // Runs before super.onResume, so the reset is done before the base class resume.
        setDefaultFlagsForApplication();
        super.onResume();
        LogCat.init(this);
        if (mMenu != null) {
            // Refreshes the menu's login/register button each time the screen comes back.
            mMenu.loginRegButton();
        }

        if (mLoginPostAction != null && User.isLoggedIn(this)) {
            mLoginPostAction.OnLoginComplete();
        }

        // Cleared even when the user is not logged in, so a pending callback never outlives one
        // resume.
        mLoginPostAction = null;
    }

    @Override
    public void onStop() {

        // Any exception from unregistering User.GCM_RECEIVER is ignored, so super.onStop still
        // runs.
        if (User.GCM_RECEIVER != null) {
            try {
                unregisterReceiver(User.GCM_RECEIVER);
            } catch (Exception e) {
            }
        }

        super.onStop();
    }

    @Override
    public void onDestroy() {
        setDefaultFlagsForApplication();
        super.onDestroy();
    }

    @Override
    public void startApplication() {
        // Opens IndexActivity on its ShowSplash action, then subscribes the user through
        // User.subscribe.
        triggerAction(IndexActivity.class, "ShowSplash");

        User.subscribe(this);
    }

    @Override
    protected void beforeAction() {
        RecordSetAdapter.setEmpty(R.id.empty);
        // Forces the sr locale on every action, before the zz_default layout is set with
        // R.id.content.
        Polyglot.setLocale(this, "sr");
        setContentLayout(R.layout.zz_default, R.id.content);

        // Tablets get sensor landscape. Phones get sensor landscape only when a subclass makes
        // forceLandscape return true, and sensor portrait otherwise.
        if (isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            if (forceLandscape()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        }

        // When Util.isTabletLandscape is true the land image is read, otherwise the port image.
        mWallBackground = Cache.getWallBackground(this, Util.isTabletLandscape(this) ? Cache.LAND : Cache.PORT);

        if (mMenu != null) {
            // Calls toggleMainMenu(false, false) on the menu left from the previous action and
            // ignores the result.
            mMenu.toggleMainMenu(false, false);
        }
    }

    @Override
    protected void afterAction() {
        mMenu = new Menu(this);

        // Off the Dashboard, a tap on the header image first tries toggleMainMenu and calls
        // resetApplication(true) only if that returns false. On the Dashboard the back button is
        // hidden instead.
        if (!getAction().equals("Dashboard")) {
            onClick(R.id.header_image, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mMenu.toggleMainMenu(false, true)) {
                        resetApplication(true);
                    }
                }
            });
        } else {
            hideBackButton();
        }

        ImageView wall = findViewById(R.id.wall);

        // The image is shown only when the layout has a wall view and a cached image was found.
        if (wall != null && mWallBackground != null) {
            if (mWallBackground != null) {
                new ImageForSplashBackground(this, mWallBackground).showImage(wall);
            } else {
                wall.setImageResource(R.drawable.bg_wall);
            }
        }

        View backButton = findViewById(R.id.btn_back);

        // Only a back button that is still visible gets the listener, so the one hidden on the
        // Dashboard gets none. Clicks go through onBackPressed and therefore through the menu
        // check.
        if (backButton != null && backButton.getVisibility() == View.VISIBLE) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    @Override
    protected void onAlways() {
        hideKeyboard();

        if (mMenu != null) {
            mMenu.reset();
        }
    }

    /**
     * Set through setLoginPostAction; OnLoginComplete is called from onResume only while
     * User.isLoggedIn is true.
     */
    public interface OnPostLoginActionListener {
        void OnLoginComplete();
    }

    // endregion


    // region Public

    @Override
    public void setTitle(int resId) {
        setTitle(getString(resId));
    }

    /**
     * Replaces the header logo with a text title: the logo is hidden and the title view is made
     * visible. Either view is skipped if the layout lacks it.
     */
    public void setTitle(String title) {
        ImageView logo = findViewById(R.id.header_image);

        if (logo != null) {
            logo.setVisibility(View.GONE);
        }

        TextView titleObject = findViewById(R.id.header_title);

        if (titleObject != null) {
            titleObject.setVisibility(View.VISIBLE);
            titleObject.setText(title);
        }
    }

    public int getThemeColor(int attributeColor) {
        TypedValue value = new TypedValue();
        Resources.Theme theme = getTheme();
        // Returns the resolved data of the theme attribute, such as a color value, or 0 when the
        // theme does not define it. 0 is also the value of a fully transparent color.
        return theme.resolveAttribute(attributeColor, value, true) ? value.data : 0;
    }

    /**
     * Subclasses override this to force phones into landscape; it is not checked on tablets.
     */
    protected boolean forceLandscape() {
        return false;
    }

    public boolean isDashboard() {
        // True only when the current action name is exactly Dashboard; getAction must not return
        // null.
        return getAction().equals("Dashboard");
    }

    public int getThemeTextSize(int attributeTextSize) {
        int value = 0;
        Resources.Theme theme = getTheme();
        TypedValue typedValue = new TypedValue();
        int[] textSizeAttr = new int[]{android.R.attr.textSize};

        // The attribute must resolve to a style resource, and that style's android:textSize is
        // read in pixels. The result is 0 when the attribute is absent and -1 when the style has
        // no textSize.
        if (theme.resolveAttribute(attributeTextSize, typedValue, true)) {
            TypedArray a = obtainStyledAttributes(typedValue.resourceId, textSizeAttr);
            value = a.getDimensionPixelSize(0, -1);
            // The platform requires a TypedArray to be recycled after use.
            a.recycle();
        }

        return value;
    }

    /**
     * Empty here, so it has no effect unless a subclass overrides it.
     */
    public void changeItemHeight(View itemLayout) {
    }

    /**
     * Marquee scrolling runs only on a focused or selected TextView, so the view is made focusable
     * and given focus; the text scrolls once because the repeat limit is 1.
     */
    public void setMarquee(TextView textView) {
        textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        textView.setMarqueeRepeatLimit(1);
        textView.setFocusable(true);
        textView.setFocusableInTouchMode(true);
        textView.requestFocus();
    }

    public void hideButton() {

    }

    public void showButton() {

    }

    public boolean isCameraAvailable() {
        // FEATURE_CAMERA refers to a back-facing camera.
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. For any other status it shows the Play
     * services error dialog when the user can resolve the error, and it returns false in both
     * cases.
     */
    public boolean isGooglePlayServicesAvailable(Activity activity) {
        final GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();

        final int status = googleApiAvailability.isGooglePlayServicesAvailable(activity);

        if (status != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(status)) {
                googleApiAvailability.getErrorDialog(activity, status, 2404).show();
            }
            return false;
        }
        return true;
    }

    // endregion

}
