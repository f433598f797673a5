/*
 * Runs "actions", which are public methods whose names start with "__", by reflection in the
 * activity that an intent starts, and adds many view, storage and dialog helpers for subclasses.
 * triggerAction() and actionIntent() write each argument as an "_argument-i" extra, check that the
 * target method exists, and add "_action", "_arguments" and "_activity". On each onResume() the
 * receiving activity reads these back and rebuilds the argument types. restartAction() then
 * invokes the method between beforeAction() and afterAction(), but skips it on a later resume
 * unless revalidation or triggerOnResume() asks for it. Static fields share revalidation, reset
 * and exit-confirmation state across every instance in the process. Record fields reach views
 * through tags that start with "+", and applyRecordOnLayout() hands each value to
 * setViewItemValue().
 */
package com.dalmeria.studio;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.SharedStorage;
import com.dalmeria.studio.data.ViewHolder;
import com.dalmeria.studio.view.FragmentLayout;
import com.dalmeria.studio.view.LockingHorizontalScrollView;
import com.ixralor.R;
import com.ixralor.fonts.FuturaLightEdit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Subclasses supply four hooks. onAlways() runs at the end of a resume, beforeAction() runs before
 * each action decision, and afterAction() runs after each attempted action. All of them run on the
 * UI thread as part of the lifecycle methods below.
 */
@SuppressWarnings("deprecation")
public abstract class DalmeriaActivity extends FragmentActivity {
    // String constants
    private static final String ACTION_PREFIX = "__";
    /**
     * Prepended to a record key to form the view tag that is searched for: key "title" matches a
     * view tagged "+title", and nested key "user.name" matches "+user.name".
     */
    private static final String TAG_PREFIX = "+";

    // Class-level helper variables
    private static final ArrayList<String> mRevalidateActions = new ArrayList<String>();
    /**
     * When true, shouldRevalidate() accepts any action whose depth is below depthToRevalidate,
     * without checking mRevalidateActions.
     */
    private static boolean mRevalidateAll = false;
    /**
     * Counts every action run in the process. Each run in restartAction() takes the next number,
     * so the numbers order the runs across all activities.
     */
    private static int depthTotal = 0;
    /**
     * Set to the calling activity's depthCurrent by revalidateAll() or revalidateAction(). Only
     * activities whose action ran earlier, and so holds a smaller number, revalidate on their next
     * resume. Example: A ran as 1 and B ran as 2; B calls revalidateAll(), so A (1 < 2) reruns
     * when it resumes, while B (2 < 2) does not.
     */
    private static int depthToRevalidate = 0;
    /**
     * Set by resetApplication() and read in onResume(). Every non-first activity finishes when it
     * resumes. The first activity clears the flag and skips its action once.
     */
    protected static boolean resetApplication = false;

    // Activity-instance specific variables
    protected String TAG = "DalmeriaActitity";
    /**
     * CSS text that setViewItemValue() wraps in a style element in front of the HTML of every
     * WebView it fills. An empty string adds nothing.
     */
    public String GLOBAL_WEBVIEW_STYLE = "";
    /**
     * Caches the result of getName() after it is first computed.
     */
    private String mName = null;
    protected String mActivity = null;
    /**
     * The action name read from "_action" in onResume(). It is matched against triggerOnResume()
     * and mRevalidateActions.
     */
    protected String mAction = null;
    /**
     * Kept together with mActionMethod so that restartAction() can invoke the same call again on
     * later resumes without reading the intent again.
     */
    protected Object[] mActionArguments = null;
    protected Method mActionMethod = null;
    private int depthCurrent = 0;
    /**
     * Subclasses set this to stop onResume() from looking up and running the action from the
     * intent.
     */
    protected boolean mSkipTriggerAction = false;
    /**
     * False on the first resume after onCreate() and true on every later one. A
     * restartAction(false) call reruns an action only when this is false or an override applies.
     */
    private boolean mIsResumed = false;
    private boolean mFirstResume = true;
    protected boolean mFinished = false;
    protected String mActionDetails = "";
    /**
     * Filled by prepareField() and checked in insertion order by validatePreparedInputFields().
     * Nothing in this class removes rules, so calling prepareField() again on the same view adds
     * its rules a second time.
     */
    private final ArrayList<Rule> mValidationRules = new ArrayList<Rule>();
    /**
     * Container layout resource set by setContentLayout(). When it is not null, setContentView()
     * inflates this first and places the requested layout inside layoutParent.
     */
    protected Integer layout = null;
    protected Integer layoutParent = null;
    protected Intent mIntent;
    /**
     * Kept so that setSoftKeyboardStateListener() can remove the listener it added before adding a
     * new one.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mSoftKeyboardLayoutListener = null;

    // Exit confirmation handler
    private boolean isFirstActivity = false;
    private String confirmExitText = null;
    /**
     * True during the two-second window after the first back press. A second press within that
     * window exits.
     */
    private boolean confirmedExit = false;
    /**
     * Static, so the first activity in the process that calls requestExitConfirmation() claims the
     * toast. It is cleared again only when the activity holding the text finishes.
     */
    private static boolean confirmExitTextSet = false;

    // Fragment and layout containers
    public final ArrayList<DalmeriaFragment<? extends DalmeriaActivity>> mFragmentStack =
            new ArrayList<DalmeriaFragment<? extends DalmeriaActivity>>();
    /**
     * Every layout registered with addFragmentLayout() gets onReady() after each action invocation
     * that does not throw.
     */
    public final ArrayList<FragmentLayout> mFragmentLayouts = new ArrayList<FragmentLayout>();

    /**
     * Returns the intent which on activity start launches method __`action` and passes
     * the supplied arguments (used internally by triggerAction()).
     * 
     * @param activity
     * @param action
     * @param arguments
     * @return Intent
     */
    public Intent actionIntent(Class<? extends DalmeriaActivity> activity, String action,
            Object... arguments) {
        // The extras always name the requested class in "_activity", even when the intent's
        // component is Dispatcher, which is used when the requested class is the caller's own
        // class.
        Class<?> target = activity;
        if (activity.equals(this.getClass())) {
            target = Dispatcher.class;
        }

        Intent intent = new Intent(this, target);

        return actionLaunch(intent, activity, action, arguments);
    }

    /**
     * Static variant for callers outside an activity. It always targets the requested class
     * directly, with no Dispatcher substitution.
     */
    public static Intent actionIntent(Context context,
            Class<? extends DalmeriaActivity> activity, String action, Object... arguments) {
        Intent intent = new Intent(context, activity);

        return actionLaunch(intent, activity, action, arguments);
    }

    /**
     * Writes the arguments in order, then checks that the target declares a public method "__" +
     * action whose parameters are exactly the boxed argument classes. Example: ("open", 5, "x")
     * writes _argument-0=5 and _argument-1="x" and looks up __open(Integer, String), so a method
     * declared as __open(int, String) is not found. On any failure the three control extras are
     * not written, the receiver runs no action, and the intent is still returned.
     */
    @SuppressWarnings("unchecked")
    private static Intent actionLaunch(Intent intent, Class<?> activity, String action,
            Object... arguments) {
        // Gets one class per argument in order, because getMethod() needs the parameter types to
        // match exactly.
        ArrayList<Class<?>> argTypes = new ArrayList<Class<?>>();

        try {
            int i = 0;
            for (Object argument : arguments) {
                Class<?> argumentClass;
                if (argument instanceof String) {
                    intent.putExtra("_argument-" + i, (String) argument);
                    argumentClass = String.class;
                } else if (argument instanceof Integer) {
                    intent.putExtra("_argument-" + i, (Integer) argument);
                    argumentClass = Integer.class;
                } else if (argument instanceof Double) {
                    intent.putExtra("_argument-" + i, (Double) argument);
                    argumentClass = Double.class;
                } else if (argument instanceof Float) {
                    intent.putExtra("_argument-" + i, (Float) argument);
                    argumentClass = Float.class;
                } else if (argument instanceof Long) {
                    intent.putExtra("_argument-" + i, (Long) argument);
                    argumentClass = Long.class;
                } else if (argument instanceof Boolean) {
                    intent.putExtra("_argument-" + i, (Boolean) argument);
                    argumentClass = Boolean.class;
                } else if (argument instanceof Record) {
                    intent.putExtra("_argument-" + i, (Record) argument);
                    argumentClass = Record.class;
                } else if (argument instanceof RecordSet) {
                    intent.putExtra("_argument-" + i, (RecordSet) argument);
                    argumentClass = RecordSet.class;
                } else if (argument instanceof ImageRecord) {
                    intent.putExtra("_argument-" + i, (ImageRecord) argument);
                    argumentClass = ImageRecord.class;
                } else {
                    String argumentClassName = "<unknown>";
                    try {
                        argumentClassName = argument.getClass().getName();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    throw new IOException("Arugment type not supported: " + argumentClassName);
                }
                argTypes.add(argumentClass);
                i++;
            }
            // The Method found is discarded. This call only checks that the method exists before
            // the extras that start the action are written.
            activity.getMethod(ACTION_PREFIX + action,
                    argTypes.toArray(new Class[0]));
            intent.putExtra("_action", action);
            intent.putExtra("_arguments", arguments.length);
            intent.putExtra("_activity", activity.getCanonicalName());
        } catch (IOException e) {
            debugIntentError(activity, action, argTypes, e);
        } catch (SecurityException e) {
            debugIntentError(activity, action, argTypes, e);
        } catch (NoSuchMethodException e) {
            debugIntentError(activity, action, argTypes, e);
        }
        return intent;
    }

    /**
     * In case of a error, this logs the reason of the error to logcat, this method serves only for
     * debugging.
     * 
     * @param activity
     * @param action
     * @param argTypes
     * @param e
     */
    @SuppressWarnings("unused")
    private static void debugIntentError(Class<?> activity, String action,
            ArrayList<Class<?>> argTypes, Exception e) {
        // Logs, and tells apart a name that no public method has from a name that exists with
        // other parameter types. The search matches names only, so overloads are not compared.
        Log.e("DalmeriaActivity", "Error starting the action " + activity.getName() + "::"
                + ACTION_PREFIX + action);
        boolean exists = false;
        for (Method activityMethod : activity.getMethods()) {
            exists = (activityMethod.getName().equals(ACTION_PREFIX + action));
            if (exists) {
                break;
            }
        }
        if (!exists) {
            Log.e("DalmeriaActivity", "Method " + activity.getName() + "::" + ACTION_PREFIX
                    + action + " does not exist!");
        } else {
            Log.e("DalmeriaActivity", "Method  " + activity.getName() + "::" + ACTION_PREFIX
                    + action + " does exist, but make sure it is public and included in manifest.");
            Log.e("DalmeriaActivity", "Supplied arguments: " + argTypes.toString()
                    + ", make sure they are correct. NOTE: Integer != int");
        }
        e.printStackTrace();
    }

    /**
     * Is called by applyRecordOnLayout() and sets the value on the given view.
     * 
     * @param item
     * @param value
     * @return true if the view should be made visible
     */
    public boolean setViewItemValue(View item, Object value) throws IOException {
        // Returns true when the caller should make the view visible. A false result leaves
        // visibility unchanged rather than hiding the view. A null view returns false at once. A
        // null value becomes "", and every other value uses toString().
        boolean success = true;

        if (item == null) {
            return false;
        }
        String valueStr = "";
        if (value != null) {
            if (value instanceof Integer) {
                valueStr = Integer.toString((Integer) value);
            } else {
                valueStr = value.toString();
            }
        }

        if (item instanceof CheckBox) {
            // Only the values "0", "false", "1" and "true" (as text) change the box. Any other
            // value leaves its state as it is.
            if (valueStr.equals("0") || valueStr.equals("false")) {
                ((CheckBox) item).setChecked(false);
            } else if (valueStr.equals("1") || valueStr.equals("true")) {
                ((CheckBox) item).setChecked(true);
            }
        } else if (item instanceof TextView) {
            if (value instanceof Spannable) {
                ((TextView) item).setText(((Spannable) value));
            } else {
                ((TextView) item).setText(valueStr);
            }
            // Empty text reports false, so an empty or null field does not show a hidden TextView.
            // Because this branch tests TextView, it also catches views that extend TextView (the
            // CheckBox test comes first).
            success = (!valueStr.equals(""));
        } else if (item instanceof WebView) {
            String styledValue = valueStr;
            if (!GLOBAL_WEBVIEW_STYLE.equals("")) {
                styledValue = "<style>" + GLOBAL_WEBVIEW_STYLE + "</style>" + valueStr;
            }
            ((WebView) item).loadDataWithBaseURL("", styledValue, "text/html", "UTF-8", "");
            ((WebView) item).setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            ((WebView) item).getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            ((WebView) item).getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            ((WebView) item).getSettings().setSupportZoom(false);
            // The background value depends on the platform level. Either way the page draws over
            // the view's parent instead of a white page.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                ((WebView) item).setBackgroundColor(0x01000000);
            } else {
                ((WebView) item).setBackgroundColor(Color.TRANSPARENT);
            }
            // Only empty when the style and the value are both empty.
            success = (!styledValue.equals(""));
        } else if (item instanceof DatePicker) {
            // The value is split into at most three parts; updateDate() counts months from zero.
            // A value with fewer than three parts throws, and the caller logs it.
            String[] ymd = valueStr.split("-", 3);
            ((DatePicker) item).updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1,
                    Integer.parseInt(ymd[2]));
        } else if (item instanceof ImageView) {
            // A true Boolean decides the image from the view's tag and returns true at once. A
            // false one clears the image and then falls through to the checks below, none of which
            // match Boolean, so it ends in the final else and returns false.
            if (value instanceof Boolean) {
                if (value.equals(true)) {
                    // A view with no tag throws here. applyRecordOnLayout() catches and logs that.
                    String tag = item.getTag().toString();
                    // Only "+is_synchronized" sets an image. "+is_free" and any other tag leave
                    // the image as it is and still report true.
                    switch (tag) {
                        case "+is_free":
                            break;
                        case "+is_synchronized":
                            ((ImageView) item).setImageResource(R.drawable.ic_sync_label_big);
                            break;
                    }
                    return success;
                }
                ((ImageView) item).setImageResource(0);
            }
            // The bitmap is decoded on the calling thread. An IOException from the content
            // resolver is passed on to the caller through the declared throws clause.
            if (value instanceof Uri) {
                ((ImageView) item).setImageBitmap(MediaStore.Images.Media.getBitmap(
                        this.getContentResolver(), (Uri) value));
            } else if (value instanceof String) {
                // A String is handed to RemoteContent together with the id of a drawable named
                // "empty" in this package. getIdentifier() returns 0 when no such drawable exists.
                RemoteContent.readImage(this, (ImageView) item, (String) value, getResources()
                        .getIdentifier("empty", "drawable", getPackageName()));
            } else if (value instanceof ImageRecord) {
                // Visibility depends on whether ImageRecord reports that it could show the image.
                success = ((ImageRecord) value).showImage((ImageView) item);
            } else if (value instanceof Integer) {
                ((ImageView) item).setImageResource((Integer) value);
            } else if (value instanceof byte[]) {
                // Raw image bytes are decoded on a background thread, and the result is set on the
                // UI thread in onPostExecute(). success stays true before the image arrives. If
                // decoding fails, the bitmap is null, the exception is printed, and the view is
                // not changed.
                new AsyncTask<Object, Integer, Drawable>() {
                    @Override
                    public void onPreExecute() {
                    }

                    @Override
                    public Drawable doInBackground(Object... params) {
                        Drawable drawable = null;
                        try {
                            byte[] bytes = (byte[]) params[0];
                            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0,
                                    bytes.length);
                            // Bytes from a compiled nine-patch image carry a chunk, so the result
                            // stretches like a nine-patch drawable. Other images become a plain
                            // BitmapDrawable.
                            byte[] chunk = bitmap.getNinePatchChunk();
                            if (NinePatch.isNinePatchChunk(chunk)) {
                                drawable = new NinePatchDrawable(getResources(), bitmap, chunk,
                                        new Rect(), null);
                            } else {
                                drawable = new BitmapDrawable(getResources(), bitmap);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return drawable;
                    }

                    @Override
                    public void onPostExecute(Drawable drawable) {
                        if (drawable != null) {
                            ((ImageView) item).setImageDrawable(drawable);
                        }
                    }
                }.execute(value);
            } else {
                // A Bitmap is set but still reports false, so visibility stays unchanged. Values
                // of any other type are ignored.
                if (value instanceof Bitmap) {
                    ((ImageView) item).setImageBitmap((Bitmap) value);
                }
                success = false;
            }

        } else {
            // Views of other types are not changed and are not made visible.
            success = false;
        }
        return success;
    }

    /**
     * Passes any Record with existing field names tagget by viewTag to the existing view according
     * to the viewTag.
     *
     *
     * @param record
     *            variable that will be matched to the view
     * @param view
     *            root view
     */
    public void applyRecordOnLayout(Record record, View view) {
        applyRecordOnLayout(record, view, null);
    }

    /**
     * Walks every field of the record. A nested Record recurses with a dotted prefix, so {"user":
     * {"name": "x"}} fills the view tagged "+user.name". A null record does nothing.
     */
    public void applyRecordOnLayout(Record record, View view, String parent) {
        if (record != null) {
            String prefix = (parent == null) ? "" : parent + ".";

            if (view == null) {
                // Without a root view, the whole window is searched.
                view = getWindow().getDecorView();
            }

            // The ViewHolder attached to the root caches views found by tag. A view's first lookup
            // uses findViewWithTag(), and later lookups use the cache. A root without a holder is
            // searched by tag every time.
            ViewHolder holder = ViewHolder.getViewHolder(view);

            for (Map.Entry<String, Object> field : record.entrySet()) {
                String key = field.getKey(), dottedKey = prefix + key;
                Object value = field.getValue();
                try {
                    View item;
                    if (value instanceof Record) {
                        applyRecordOnLayout((Record) value, view, dottedKey);
                    } else {
                        if (holder != null && holder.containsKey(dottedKey)) {
                            item = holder.get(dottedKey);
                            if (setViewItemValue(item, value)) {
                                item.setVisibility(View.VISIBLE);
                            }
                        } else {
                            item = view.findViewWithTag(TAG_PREFIX + dottedKey);
                            if (item != null) {
                                if (setViewItemValue(item, value)) {
                                    item.setVisibility(View.VISIBLE);
                                }
                                if (holder != null) {
                                    // The view is stored both under its dotted key and under its
                                    // numeric id as text, so later calls can find it either way.
                                    holder.put(dottedKey, item);
                                    holder.put(item.getId() + "", item);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("DalmeriaActivity", "On field `" + dottedKey + "` - " + e.toString() + ": "
                            + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Finishes $ and clears the exit confirmation text if it isn't clear yet
     */
    @Override
    public void finish() {
        // Clears the static claim only when this instance holds the exit text, so another activity
        // can become first later. mFinished lets subclasses tell that finish() was called.
        mFinished = true;
        if (confirmExitText != null) {
            confirmExitText = null;
            confirmExitTextSet = false;
        }
        super.finish();
    }

    /**
     * Adds a toast message before it finishes $
     * 
     * @param message
     *            string resource ID
     */
    public void finish(int message) {
        finish(getResources().getString(message));
    }

    /**
     * Adds a toast message before it finishes $
     * 
     * @param message
     */
    protected void finish(String message) {
        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    /**
     * Initializes this $ as the first activity of the application
     * 
     * @param toast
     * @return true if this $ is the first of the application
     */
    public boolean requestExitConfirmation(int toast) {
        return requestExitConfirmation(getString(toast));
    }

    /**
     * Initializes this $ as the first activity of the application
     * 
     * @param toast
     * @return true if this $ is the first of the application
     */
    public boolean requestExitConfirmation(String toast) {
        // The first call in the process claims exit confirmation. Later calls change nothing and
        // return this instance's current flag, which is false unless onResume() restored it from
        // the intent.
        if (!confirmExitTextSet) {
            isFirstActivity = true;
            confirmExitText = toast;
            confirmExitTextSet = true;
        }
        return isFirstActivity;
    }

    /**
     * Displays a toast about the exit confirmation before it actually finishes it.
     */
    @Override
    public void onBackPressed() {
        // The first back press shows the toast and opens a 2000 ms window. A second press inside
        // it runs the normal back handling. After the window a new first press is needed.
        // Activities without exit text always go straight to the normal back handling.
        if ((confirmExitText != null) && !confirmedExit) {
            showToast(confirmExitText, false);
            confirmedExit = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    confirmedExit = false;
                }
            }, 2000);
        } else {
            confirmedExit = false;
            super.onBackPressed();
        }
    }

    protected Animation inflateAnimation(int id) {
        return AnimationUtils.loadAnimation(this, id);
    }

    /**
     * A missing view is skipped silently, both for an id and for a null view.
     */
    public void onClick(Integer id, View.OnClickListener callback) {
        View view = findViewById(id);
        onClick(view, callback);
    }

    public void onClick(View view, View.OnClickListener callback) {
        if (view != null) {
            view.setOnClickListener(callback);
        }
    }

    protected void onTouch(Integer id, View.OnTouchListener listener) {
        View view = findViewById(id);

        if (view != null) {
            view.setOnTouchListener(listener);
        }
    }

    /**
     * Subclasses return a theme resource id. onCreate() applies it before any content view is set.
     */
    protected Integer useTheme() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (useTheme() != null) {
            setTheme(useTheme());
        }

        // Makes the first onResume() after creation count as a fresh start, so the action runs
        // then.
        mFirstResume = true;
        Global.init(this);

        mIntent = getIntent();

        // Registers the window with ViewServer when Global.isDebugValue(7) is true. The same check
        // removes it in onDestroy().
        if (Global.isDebugValue(7)) {
            ViewServer.get(this).addWindow(this);
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        mFirstResume = false;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restores the first-activity flag that onPause() wrote into the intent, so a recreated
        // instance keeps its role.
        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("isFirstActivity")) {
                isFirstActivity = getIntent().getBooleanExtra("isFirstActivity", false);
            }
        }

        Boolean handleActions = true;
        // During a reset, the first activity clears the flag and skips its action on this resume
        // only. Every other activity finishes and returns before onAlways().
        if (resetApplication) {
            if (isFirstActivity) {
                resetApplication = false;
                handleActions = false;
            } else {
                finish();
                return;
            }
        }

        mIsResumed = !mFirstResume;

        mFirstResume = false;

        // Reads from mIntent, which onCreate() stored. An intent set later with setIntent() does
        // not change which action runs.
        String action = mIntent.getStringExtra("_action");
        if (action != null && !mSkipTriggerAction && handleActions) {
            try {
                int argNum = mIntent.getIntExtra("_arguments", 0);
                ArrayList<Object> args = new ArrayList<Object>();
                ArrayList<Class<?>> argTypes = new ArrayList<Class<?>>();
                // Each argument extra comes back by index. An extra that arrives as a HashMap or
                // an ArrayList is wrapped in a Record or RecordSet, so the method lookup uses the
                // same types that actionLaunch() recorded. A missing extra throws and is logged by
                // the catch below.
                for (int i = 0; i < argNum; i++) {
                    Object arg = mIntent.getExtras().get("_argument-" + i);
                    Class<?> argType = arg.getClass();
                    if (argType == HashMap.class) {
                        args.add(new Record((HashMap<String, Object>) arg));
                        argType = Record.class;
                    } else if (argType == ArrayList.class) {
                        args.add(new RecordSet((ArrayList<Object>) arg));
                        argType = RecordSet.class;
                    } else {
                        args.add(arg);
                    }
                    argTypes.add(argType);
                }
                String longName = getClass().getName();
                // The simple class name, taken after the last dot. Example:
                // "com.dalmeria.studio.Foo" gives "Foo".
                mActivity = longName.substring(longName.lastIndexOf('.') + 1);
                mActionArguments = args.toArray(new Object[0]);
                mActionMethod = getClass().getMethod(ACTION_PREFIX + action,
                        argTypes.toArray(new Class[0]));
                mAction = action;
                // Passing false lets resume state and revalidation decide whether the action runs
                // again.
                restartAction(false);
            } catch (Exception e) {
                Log.e("DalmeriaActivity", "Error starting the action " + getClass().getName()
                        + "::" + ACTION_PREFIX + action);
                Log.e("DalmeriaActivity", "Method  " + getClass().getName() + "::" + ACTION_PREFIX
                        + action
                        + " does exist, but make sure it is public and included in manifest.");
                e.printStackTrace();
            }
        }
        onAlways();
        if (Global.isDebugValue(7)) {
            ViewServer.get(this).setFocusedWindow(this);
        }
    }

    @Override
    public void onPause() {
        // The keyboard is hidden before the activity pauses. Drawable callbacks are then detached
        // across the content tree while the views stay in place, and the first-activity flag is
        // saved into the intent for onResume().
        hideKeyboard();
        super.onPause();
        unbindDrawables(findViewById(android.R.id.content), false);
        getIntent().putExtra("isFirstActivity", isFirstActivity);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (Global.isDebugValue(7)) {
            ViewServer.get(this).removeWindow(this);
        }
    }

    /**
     * Clears each background's callback down the view tree. AdapterView children are skipped
     * because the adapter owns them. With destroy set, every ViewGroup also loses its children
     * after its subtree has been processed.
     */
    private void unbindDrawables(final View view, final boolean destroy) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (!(view instanceof AdapterView) && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i), destroy);
            }
            if (destroy) {
                ((ViewGroup) view).removeAllViews();
            }
        }
    }

    /**
     * Adds one indicator image per page, counting the children of the scroll view's first child,
     * and highlights the page at position. Example: 4 pages and position 1 give dots none, full,
     * none, none. Each page change resets every dot and then fills the dot at the new page.
     */
    protected void setDotedLayout(int layout, int layoutDots, final int dotFull, final int dotNone,
            final int position) {
        final ViewGroup dots = findViewById(layoutDots);
        LockingHorizontalScrollView wrapper = findViewById(layout);
        final int size = ((ViewGroup) wrapper.getChildAt(0)).getChildCount();

        for (int dotNum = 0; dotNum < size; dotNum++) {
            ImageView page = new ImageView(this);
            page.setImageResource(dotNum == position ? dotFull : dotNone);
            page.setPadding(2, 2, 2, 2);
            dots.addView(page);
        }

        wrapper.setOnChangeListener(new LockingHorizontalScrollView.OnChangeListener() {
            @Override
            public void onChange(LockingHorizontalScrollView wrapper, Integer page, Integer move) {
                for (int d = 0; d < size; d++) {
                    ((ImageView) dots.getChildAt(d)).setImageResource(dotNone);
                }

                ((ImageView) dots.getChildAt(page)).setImageResource(dotFull);
            }
        });

        // Runs after the listener is attached, so moving to the start page goes through the same
        // dot update.
        wrapper.setPosition(position);
    }

    public FragmentLayout getFragmentLayout(int layoutId) {
        return findViewById(layoutId);
    }

    public void addFragmentLayout(FragmentLayout fragmentLayout) {
        mFragmentLayouts.add(fragmentLayout);
    }

    public DalmeriaFragment<?> getFragment(int containerId) {
        return (DalmeriaFragment<?>) getSupportFragmentManager().findFragmentById(containerId);
    }

    public FragmentTransaction inflateFragment(DalmeriaFragment<?> fragment, int containerId) {
        return inflateFragment(fragment, containerId, true);
    }

    /**
     * With replace true the transaction is committed and executed before returning, so the
     * fragment exists when the call returns. With false the caller gets an uncommitted replace
     * transaction to change and commit itself.
     */
    @SuppressLint("CommitTransaction")
    public FragmentTransaction inflateFragment(DalmeriaFragment<?> fragment, int containerId,
            boolean replace) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.replace(containerId, fragment);

        if (replace) {
            transaction.commit();
            getSupportFragmentManager().executePendingTransactions();
        }

        return transaction;
    }

    @SuppressLint("CommitTransaction")
    public DalmeriaFragment<?> addFragment(DalmeriaFragment<?> fragment, int containerId) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.add(containerId, fragment);
        transaction.commit();
        getSupportFragmentManager().executePendingTransactions();

        return fragment;
    }

    /**
     * Returns the existing context
     * 
     * @return Context
     */
    public DalmeriaActivity context() {
        return this;
    }

    /**
     * Returns the $ identifier: the simple class name of the object followed by " @" and its
     * hash code
     * 
     * @return String
     */
    public String getName() {
        String result;
        if (mName != null) {
            result = mName;
        } else {
            List<String> matched = Global.match(".*?\\.([a-zA-Z0-9_]+)@(.*)", toString(), 0);
            result = matched.get(1) + " @" + matched.get(2);
            mName = result;
        }
        return result;
    }

    /**
     * Remove the shared preference value from the $ application specific storage
     * 
     * @param key
     */
    public void removeShared(String... key) {
        // Like the put and get helpers below, this passes the activity as the Context to
        // SharedStorage. The get helpers return defValue for a missing key.
        SharedStorage.remove(this, key);
    }

    /**
     * Saves boolean value to an application specific storage
     * 
     * @param key
     * @param value
     */
    public void putShared(String key, Boolean value) {
        SharedStorage.put(this, key, value);
    }

    /**
     * Saves integer value to an application specific storage
     * 
     * @param key
     * @param value
     */
    public void putShared(String key, Integer value) {
        SharedStorage.put(this, key, value);
    }

    /**
     * Saves float value to an application specific storage
     * 
     * @param key
     * @param value
     */
    public void putShared(String key, Float value) {
        SharedStorage.put(this, key, value);
    }

    /**
     * Saves string value to an application specific storage
     * 
     * @param key
     * @param value
     */
    public void putShared(String key, String value) {
        SharedStorage.put(this, key, value);
    }

    /**
     * Gets boolean value from the application specific storage
     * 
     * @param key
     * @param defValue
     * @return value from storage
     */
    public Boolean getSharedBoolean(String key, Boolean defValue) {
        return SharedStorage.getBoolean(this, key, defValue);
    }

    /**
     * Gets integer value from the application specific storage
     * 
     * @param key
     * @param defValue
     * @return value from storage
     */
    public Integer getSharedInt(String key, Integer defValue) {
        return SharedStorage.getInt(this, key, defValue);
    }

    /**
     * Gets float value from the application specific storage
     * 
     * @param key
     * @param defValue
     * @return value from storage
     */
    public Float getSharedFloat(String key, Float defValue) {
        return SharedStorage.getFloat(this, key, defValue);
    }

    /**
     * Gets string value from the application specific storage
     * 
     * @param key
     * @param defValue
     * @return value from storage
     */
    public String getSharedString(String key, String defValue) {
        return SharedStorage.getString(this, key, defValue);
    }

    /**
     * Returns the hex code of the color
     * 
     * @param color
     * @return hex code string
     */
    public String getHexColor(int color) {
        // The color resource is resolved to an ARGB int and written in lower-case hex, with the
        // alpha included and leading zeros dropped. Example: 0xFFFF0000 gives "#ffff0000", and
        // 0x0000FF00 gives "#ff00".
        return "#" + Integer.toHexString(getResources().getColor(color));
    }

    /**
     * Sets android:background attribute of a View in a layout including the padding
     * 
     * @param view
     * @param resid
     */
    public void setBackgroundResourceWithPadding(View view, int resid) {
        setBackgroundDrawableWithPadding(view, getResources().getDrawable(resid));
    }

    /**
     * Sets android:background attribute of a View in a layout including the padding
     * 
     * @param view
     * @param drawable
     */
    @SuppressLint("NewApi")
    public void setBackgroundDrawableWithPadding(View view, Drawable drawable) {
        // The padding is read before the background changes and written back afterwards, because
        // setting a background drawable can replace the view's padding with the drawable's own.
        int paddingTop = view.getPaddingTop();
        int paddingLeft = view.getPaddingLeft();
        int paddingRight = view.getPaddingRight();
        int paddingBottom = view.getPaddingBottom();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * Get the version name of the application build.
     */
    public String getVersionName() {
        // Returns "" when the package lookup fails. getVersionCode() returns -1 in the same case.
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Get the version code of the application build.
     */
    public int getVersionCode() {
        int versionCode = -1;
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Reload the activity using the same intent
     */
    public void refresh() {
        // Starts a new instance with the same intent, action extras included, so the new instance
        // runs the action again from its first resume. Then this instance finishes.
        startActivity(getIntent());
        finish();
    }

    /**
     * Passes the layout to be fitted inside the parent layout. setContentView() then inflates the
     * given view inside this predefined layout.
     * 
     * @param layout
     * @param parent
     */
    protected void setContentLayout(Integer layout, Integer parent) {
        // Must be called before setContentView() to have any effect.
        this.layout = layout;
        this.layoutParent = parent;
    }

    /**
     * Triggers revalidation on all of the actions on this and all other lower-order activities of
     * this $
     */
    public void revalidateAll() {
        // The flag applies to every activity whose action ran before this one. It stays set until
        // a revalidateAction() call clears it.
        mRevalidateAll = true;
        depthToRevalidate = depthCurrent;
    }

    /**
     * Triggers revalidation on selected class action on this and all other lower-order activities
     * of this $
     * 
     * @param activity
     * @param action
     */
    public void revalidateAction(Class<?> activity, String action) {
        // This key format has to match shouldRevalidate(). The list is static, so every activity
        // in the process shares it. An earlier revalidateAll() no longer applies.
        mRevalidateAll = false;
        mRevalidateActions.add(activity.toString() + "~" + action);
        depthToRevalidate = depthCurrent;
    }

    /**
     * Calls the method $mActionMethod and passes the arguments $mActionArguments
     */
    private void restartAction(boolean ignoreResumedAndRevalidateStatus) {
        // beforeAction() and updateLocale() run on every call, even when the action is then
        // skipped. afterAction() runs only when the action was attempted, including when its
        // invocation threw.
        int i;

        beforeAction();

        updateLocale();

        // The action runs when the caller forces it, on the first resume after creation, or when a
        // revalidation request covers this activity. Otherwise it runs only if triggerOnResume()
        // lists its name.
        boolean runAction = ignoreResumedAndRevalidateStatus || !mIsResumed || shouldRevalidate();

        if (!runAction && triggerOnResume() != null) {
            for (String matchAction : triggerOnResume()) {
                if (matchAction.equals(mAction)) {
                    runAction = true;
                    break;
                }
            }
        }

        if (runAction) {
            try {
                // Gives this run a new process-wide number. That number decides which activities a
                // later revalidate call from here reaches.
                depthCurrent = ++depthTotal;
                setActionDetails(mActionMethod, mActionArguments);
                // An exception thrown inside the action arrives wrapped as
                // InvocationTargetException. It is only logged, and the fragment layouts below are
                // then skipped.
                mActionMethod.invoke(this, mActionArguments);
                for (i = 0; i < mFragmentLayouts.size(); i++) {
                    mFragmentLayouts.get(i).onReady();
                }
            } catch (IllegalArgumentException e) {
                Log.w("DalmeriaActivity", "Could not start action  `" + mAction
                        + "` in the activity: " + e.getMessage());
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                Log.w("DalmeriaActivity", "Could not start action  `" + mAction
                        + "` in the activity: " + e.getMessage());
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                Log.w("DalmeriaActivity", "Could not start action  `" + mAction
                        + "` in the activity: " + e.getMessage());
                e.printStackTrace();
            }
            afterAction();
        }
    }

    /**
     * Builds a readable description such as "Foo::__open(5, x)" from the method name and each
     * argument's toString(). The result is stored in mActionDetails and also returned.
     */
    private String setActionDetails(Method method, Object[] args) {
        mActionDetails = getClass().getSimpleName() + "::";
        mActionDetails += method.getName();
        mActionDetails += "(";
        for (int i = 0; i < args.length; i++) {
            mActionDetails += args[i].toString() + ((i + 1 < args.length) ? ", " : "");
        }
        mActionDetails += ")";

        return mActionDetails;
    }

    /**
     * Revalidate status of this action.
     * 
     * @return boolean
     */
    private boolean shouldRevalidate() {
        // A pending revalidation applies only to activities whose last action run is older than
        // the request. The request then must either cover all actions or list this class and
        // action.
        return (depthCurrent < depthToRevalidate
                && (mRevalidateAll || mRevalidateActions.contains(getClass().toString() + "~"
                + mAction)));
    }

    /**
     * Defines the action upon clicking the text inside the $view
     * 
     * @param view
     *            textview which contains the text
     * @param clickableText
     *            the text which should be clickable
     * @param color
     *            R.color for the clickable text
     * @param underline
     *            defines if the clickable text should be underlined, note: link and underline
     *            colors have to be the same
     * @param listener
     *            function which triggers upon clicking the $clickableText
     */
    public void link(View view, String clickableText, final int color, final boolean underline,
            final android.view.View.OnClickListener listener) {
        // Makes only the first match of clickableText clickable. Text that does not contain it is
        // left unchanged. The color is a resource id resolved each time the span is drawn, and a
        // view that is not a TextView fails the cast, which is caught and printed.
        try {
            if (view != null) {
                final TextView textView = (TextView) view;
                CharSequence text = textView.getText();
                final String string = text.toString();
                final int start = string.indexOf(clickableText);
                final int end = start + clickableText.length();
                if (start == -1)
                    return;

                ClickableSpan clickableSpan = new ClickableSpan() {

                    @Override
                    public void onClick(View widget) {
                        if (listener != null)
                            listener.onClick(textView);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(underline);
                        ds.setColor(getResources().getColor(color));
                    }
                };
                // Text that is already Spannable gets the span in place. Other text is copied into
                // a SpannableString and set back on the view.
                if (text instanceof Spannable) {
                    ((Spannable) text).setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    SpannableString spannable = SpannableString.valueOf(text);
                    spannable.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    textView.setText(spannable);
                }
                // The view needs LinkMovementMethod before ClickableSpan taps reach onClick(), so
                // it is set unless already present.
                MovementMethod movementMethod = textView.getMovementMethod();
                if ((movementMethod == null) || !(movementMethod instanceof LinkMovementMethod)) {
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the $fragment into $container
     * 
     * @param container
     *            R.id of the container where the fragment should be inserted
     * @param fragment
     */
    public void putFragment(int container, DalmeriaFragment<?> fragment) {
        // Unlike inflateFragment(), the commit runs later, so the fragment is not attached when
        // this returns.
        getSupportFragmentManager().beginTransaction().replace(container, fragment).commit();
    }

    /**
     * Adds the $fragment to the $mFragmentStack
     * 
     * @param fragment
     */
    public void addFragment(DalmeriaFragment<?> fragment) {
        mFragmentStack.add(fragment);
    }

    /**
     * Removes the $fragment from $mFragmentStack
     * 
     * @param fragment
     */
    public void removeFragment(DalmeriaFragment<?> fragment) {
        mFragmentStack.remove(fragment);
    }

    /**
     * True only when the stack holds exactly one fragment. An empty stack gives false.
     */
    public boolean isLastFragment() {
        return ((mFragmentStack.size() == 1));
    }

    public View inflate(int layout, ViewGroup parent) {
        return inflate(null, layout, parent, -1);
    }

    public View inflate(Record record, int layout, ViewGroup parent) {
        return inflate(record, layout, parent, -1);
    }

    /**
     * The layout is inflated without attaching, so the record's values are applied before the view
     * joins the parent. A negative position appends to the end, otherwise the view is inserted at
     * that index. With a null parent the view is returned unattached.
     */
    public View inflate(Record record, int layout, ViewGroup parent, int position) {
        View view = getLayoutInflater().inflate(layout, parent, false);

        if (record != null) {
            applyRecordOnLayout(record, view);
        }

        if (parent != null) {
            if (position < 0) {
                parent.addView(view);
            } else {
                parent.addView(view, position);
            }
        }

        return view;
    }

    /**
     * Gets the URI of the image from the result, or of the latest image in the gallery if the
     * result holds no data
     * 
     * @param result
     *            taken for result from gallery or camera
     * @return image URI used for further inflating/accesing the data
     */
    public Uri getImageFromResult(Intent result) {
        // Falls back to the media store image with the highest _ID, taken as the newest one, when
        // the result has no data URI. The cursor is closed in the finally block even if reading
        // the first row throws.
        Uri imageUri;
        if ((result != null) && (result.getData() != null)) {
            imageUri = result.getData();
        } else {
            String[] largeFileProjection = {MediaStore.Images.ImageColumns._ID,
                    MediaStore.Images.ImageColumns.DATA};
            String largeFileSort = MediaStore.Images.ImageColumns._ID + " DESC";
            final Cursor myCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    largeFileProjection, null, null, largeFileSort);
            long imageId;
            try {
                myCursor.moveToFirst();
                imageId = myCursor.getLong(myCursor
                        .getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID));
            } finally {
                myCursor.close();
            }

            imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    String.valueOf(imageId));
        }
        return imageUri;
    }

    public int getInteger(int id) {
        return getResources().getInteger(id);
    }

    /**
     * @param imageUri
     * @param width
     * @param height
     * @return scaled down image file according to required width/height
     */
    public File getFileFromURI(Uri imageUri, Integer width, Integer height) {
        // Looks up the file path of the image, decodes a copy scaled to width and height, and for
        // the two listed manufacturers rotates it using the file's EXIF orientation. The copy is
        // written as a JPEG at quality 90 into a ".resized" folder under the cache directory, with
        // the same file name as the source.
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(imageUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        String filePath = cursor.getString(column_index);

        System.gc();

        Bitmap resizedBitmap = ImageRecord.decodeScaledFile(filePath, width, height);
        // rotate the scaled down image according to the orientation info of the file
        if (Build.MANUFACTURER.equalsIgnoreCase("samsung")
                || Build.MANUFACTURER.equalsIgnoreCase("sony")) {
            Matrix matrix = new Matrix();
            try {
                ExifInterface exif = new ExifInterface(filePath);

                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);

                // Only the 90, 180 and 270 tags add a rotation. Normal and any other tag leave the
                // identity matrix, so the copy keeps its orientation.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        matrix.postRotate(90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        matrix.postRotate(180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        matrix.postRotate(270);
                        break;
                    case ExifInterface.ORIENTATION_NORMAL:
                }
                resizedBitmap = Bitmap.createBitmap(resizedBitmap, 0, 0, resizedBitmap.getWidth(),
                        resizedBitmap.getHeight(), matrix, true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        File fileToUpload = null;

        String dir;
        // Uses the external cache when storage is mounted and the directory exists, and the
        // internal cache otherwise.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && getExternalCacheDir() != null) {
            dir = getExternalCacheDir().getPath();
        } else {
            dir = getCacheDir().getPath();
        }

        try {
            // The path is URL-decoded before the File is made. mkdir() creates only the last
            // folder, so the cache directory above it must already exist.
            fileToUpload = new File(URLDecoder.decode(dir + File.separator + ".resized"
                    + File.separator + (new File(filePath)).getName(), "UTF-8"));
            fileToUpload.getParentFile().mkdir();
            FileOutputStream resizedImageOutputStream = new FileOutputStream(fileToUpload);
            resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, resizedImageOutputStream);
            resizedImageOutputStream.flush();
            resizedImageOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        System.gc();

        return fileToUpload;
    }

    /**
     * Sets the CSS which is prepended to the content of every WebView filled by
     * setViewItemValue()
     * 
     * @param style
     */
    public void setGlobalWebViewStyle(String style) {
        GLOBAL_WEBVIEW_STYLE = style;
    }

    public void v(Object message) {
        Global.debug(message, 6);
    }

    /**
     * Passes type 0 to Global.debug. v() passes 6 and the two-argument form passes the caller's
     * type.
     */
    public void debug(Object message) {
        Global.debug(message, 0);
    }

    public void debug(Object message, int type) {
        Global.debug(message, type);
    }

    /**
     * Declares what XML layout will be used for the activity
     *
     *
     * @param layout
     *            the resource ID to be inflated for content layout
     */
    @Override
    public void setContentView(int layout) {
        // Sends plain layout ids through the record-aware version, so a container set by
        // setContentLayout() is used here too.
        setContentView(null, layout);
    }

    /**
     * Inflates a layout to be used within a special layout identified by layoutParent defined in
     * $.setContentLayout(), if not the layout is inflated in the whole layout.
     *
     *
     * @param record
     *            passes the data to be assigend in the view the same way
     *            $.applyRecordOnLayout(Record, View) does
     * @param layout
     *            the resource ID to be inflated
     */
    protected void setContentView(Record record, Integer layout) {
        // With a container set, the container becomes the content view and the requested layout is
        // inflated into the view whose id is layoutParent. If that view is missing, the
        // NullPointerException that follows is logged. Without a container, the layout fills the
        // whole content.
        if (this.layout != null) {
            try {
                super.setContentView(this.layout);
                View.inflate(this, layout, findViewById(this.layoutParent));
            } catch (NullPointerException e) {
                Log.e("DalmeriaActivity", "Layout parent not found in layout.");
                e.printStackTrace();
            }
        } else {
            super.setContentView(layout);
        }

        if (record != null) {
            applyRecordOnLayout(record, findViewById(layout));
        }
    }

    /**
     * Marks the application for reset: activities other than the first one finish on resume and
     * all actions are revalidated, the first activity triggers no action on its next resume
     *
     * @param resetNow
     *            passing true refreshes the activity immediately
     */

    public void resetApplication(boolean resetNow) {
        // When exit confirmation was claimed and this is not the first activity, the reset flag is
        // set and every older action is marked for revalidation. The first activity only refreshes
        // when resetNow is true. In any other case nothing happens.
        if (confirmExitTextSet && !isFirstActivity) {
            resetApplication = true;
            revalidateAll();
            if (resetNow) {
                refresh();
            }
        } else if (isFirstActivity) {
            if (resetNow) {
                refresh();
            }
        }
    }

    /**
     * Prepares the validator rules on the given input and saves it to the shared storage to
     * preserve its state if needed.
     *
     * @param input
     * @param preserveState
     * @param rules
     *
     * @return input view
     */
    public View prepareField(View input, boolean preserveState, Rule... rules) {
        // State is saved under "sp_input_" + id, for example "sp_input_2131230801", but only for
        // views with a positive id, so a view without an id keeps no state. Null rules are
        // skipped, and each other rule is bound to the view and kept for validation.
        String sharedName = null;
        if (preserveState && input.getId() > 0) {
            sharedName = "sp_input_" + input.getId();
        }
        for (Rule rule : rules) {
            if (rule != null) {
                rule.setView(input);
                mValidationRules.add(rule);
            }
        }
        if (sharedName != null) {
            // The saved text is restored before the watcher is attached, so the restore itself is
            // not written back. From then on every text change is saved.
            if (input instanceof FuturaLightEdit) {
                ((FuturaLightEdit) input).setText(getSharedString(sharedName, ""));
                final String _sharedName = sharedName;
                ((FuturaLightEdit) input).addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        putShared(_sharedName, s.toString());
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count,
                            int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            } else if (input instanceof CheckBox) {
                ((CheckBox) input).setChecked(getSharedBoolean(sharedName, false));
                final String _sharedName = sharedName;
                ((CheckBox) input).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        putShared(_sharedName, isChecked);
                    }
                });
            }
        }
        return input;
    }

    public View prepareField(int input, boolean preserveState, Rule... rules) {
        return prepareField(findViewById(input), preserveState, rules);
    }

    /**
     * With no inputs every prepared rule is checked. Otherwise only rules whose view is one of the
     * given inputs are checked. Rules run in the order they were added, a non-null message from
     * validates() means failure, and only the first failure is shown as a toast before false is
     * returned.
     */
    public boolean validatePreparedInputFields(View... inputs) {
        String result;
        boolean success = false;
        for (Rule rule : mValidationRules) {
            if (inputs.length == 0 || Arrays.asList(inputs).contains(rule.getView())) {
                result = rule.validates();
                if (result != null) {
                    showToast(result, false);
                    return success;
                }
            }
        }
        success = true;
        return success;
    }

    /**
     * Starts the animation only when the view is not already visible. Returns null when nothing
     * was started or the view is null.
     */
    public Animation animateIn(View view, int animation) {
        Animation _animation = null;
        if (view != null) {
            if (view.getVisibility() != View.VISIBLE) {
                view.setVisibility(View.VISIBLE);
                _animation = AnimationUtils.loadAnimation(this, animation);
                view.startAnimation(_animation);
            }
        }
        return _animation;
    }

    public Animation animateIn(int view, int animation) {
        return animateIn(findViewById(view), animation);
    }

    /**
     * The view turns GONE only once the animation ends, so it stays visible while the animation
     * plays. A view that is not visible gets no animation and null is returned.
     */
    public Animation animateOut(final View view, int animation) {
        Animation _animation = null;
        if (view != null) {
            if (view.getVisibility() == View.VISIBLE) {
                _animation = AnimationUtils.loadAnimation(this, animation);
                view.startAnimation(_animation);

                _animation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        view.setVisibility(View.GONE);
                    }
                });
            }
        }
        return _animation;
    }

    public Animation animateOut(int view, int animation) {
        return animateOut(findViewById(view), animation);
    }

    public void link(int view, String clickableText, int color,
            android.view.View.OnClickListener listener) {
        link(findViewById(view), clickableText, color, false, listener);
    }

    /**
     * Back cancels the dialog and calls cancel(true) on the task, which may interrupt it. Touching
     * outside does not cancel. If showing the dialog throws, null is returned instead.
     */
    public ProgressDialog showCancelableDialog(final AsyncTask<?, ?, ?> task, String text) {
        ProgressDialog dialog = null;
        try {
            dialog = ProgressDialog.show(this, null, text);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    task.cancel(true);
                }
            });
        } catch (Exception e) {
            dialog = null;
        }
        return dialog;
    }

    public void showToast(int text) {
        showToast(text, false);
    }

    public void showToast(int text, boolean longDelay) {
        String _text = getString(text);
        if (_text != null) {
            showToast(_text, longDelay);
        } else {
            Log.e("DalmeriaActivity", "Resource for toast not found.");
        }
    }

    public void showToast(String text) {
        showToast(text, false);
    }

    /**
     * Centers the message text when the toast exposes its own view, then shows it for the long or
     * short duration.
     */
    public void showToast(String text, boolean longDelay) {
        Toast toast = Toast.makeText(this, text, (longDelay) ? Toast.LENGTH_LONG
                : Toast.LENGTH_SHORT);
        // From Android 11 on, a text toast has no view of its own: the system draws it.
        TextView txtMessage = toast.getView() == null ? null
                : toast.getView().findViewById(android.R.id.message);
        if ((txtMessage != null) && !txtMessage.equals("")) {
            txtMessage.setGravity(Gravity.CENTER);
        }
        toast.show();
    }

    /**
     * Shows a keyboard after 200ms
     *
     * @param view
     */
    public void showKeyboard(final View view) {
        // The view is made focusable and focused first. The keyboard request is posted 200 ms
        // later on the view's message queue.
        view.setFocusableInTouchMode(true);
        view.setFocusable(true);
        view.setClickable(true);
        view.requestFocus();
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 200);
    }

    public void showKeyboard(int view) {
        showKeyboard(findViewById(view));
    }

    /**
     * Hides the keyboard
     */
    public void hideKeyboard() {
        // Uses the window token of the content root, so it hides the keyboard whichever view has
        // focus.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);
    }

    /**
     * Triggers all incoming/outgoing intents
     *
     * @param action
     * @param data
     *
     * @return true if success
     */
    public boolean triggerIntent(String action, String data) {
        // Null or empty data returns false without starting anything. A failure to start, such as
        // no app handling the intent, is printed and also returns false.
        if (data != null && !data.equals("")) {
            try {
                startActivity(new Intent(action, Uri.parse(data)));
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Overloaded method which triggers ACTION_VIEW by default
     *
     *
     * @param data
     *
     * @return true if success
     */
    public boolean triggerIntent(String data) {
        return triggerIntent(Intent.ACTION_VIEW, data);
    }

    public void triggerAction(Class<? extends DalmeriaActivity> activity, String action,
                              Object... arguments) {
        triggerAction(activity, null, action, arguments);
    }

    /**
     * The listener may change or replace the intent before it is started.
     */
    public void triggerAction(Class<? extends DalmeriaActivity> activity,
            OnIntentCreatedListener onIntentCreated, String action, Object... arguments) {
        v("Started " + activity.toString() + " $ " + action);
        Intent intent = actionIntent(activity, action, arguments);
        if (onIntentCreated != null) {
            intent = onIntentCreated.putInIntent(intent);
        }
        startActivity(intent);
    }

    public void triggerActionForResult(Class<? extends DalmeriaActivity> activity, String action,
            int resultAction, Object... arguments) {
        v("Started " + activity.toString() + " $ " + action);
        startActivityForResult(actionIntent(activity, action, arguments), resultAction);
    }

    /**
     * The class, action and arguments are captured when the listener is created. Later changes to
     * those variables do not affect what a click starts.
     */
    public View.OnClickListener triggerActionOnClick(
            final Class<? extends DalmeriaActivity> activity, final String action,
            final Object... arguments) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                triggerAction(activity, action, arguments);
            }
        };
    }

    public void setSoftKeyboardStateListener(
            final SoftKeyboardStateListener softKeyboardStateListener) {
        final View view = findViewById(android.R.id.content);
        // The listener set before is taken off, so only the latest one, or none, stays.
        view.getViewTreeObserver().removeOnGlobalLayoutListener(mSoftKeyboardLayoutListener);
        if (softKeyboardStateListener != null) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(mSoftKeyboardLayoutListener =
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            try {
                                // Treats a gap of more than a third of the root height as an open
                                // keyboard. Example: root 1920 and content 1100 give a gap of 820
                                // > 640, so onShow() runs; content 1700 gives 220, so onHide()
                                // runs. This is called on every layout pass, so the same callback
                                // can repeat.
                                if (view.getRootView().getHeight() - view.getHeight() > (view
                                        .getRootView().getHeight() / 3)) {
                                    softKeyboardStateListener.onShow();
                                } else {
                                    softKeyboardStateListener.onHide();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        }
    }

    /**
     * Replaces the locale in the shared resource configuration with Polyglot's language,
     * lower-cased with US rules so that "DE" becomes "de". A null language leaves the
     * configuration as it is.
     */
    public void updateLocale() {
        String language = Polyglot.getLocale(this);
        if (language != null) {
            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            conf.locale = new Locale(language.toLowerCase(Locale.US));
            res.updateConfiguration(conf, dm);
        }
    }

    /**
     * Lets triggerAction() callers add extras or flags to the intent before it is started.
     */
    public interface OnIntentCreatedListener {
        public Intent putInIntent(Intent intent);
    }

    public void hideView(int viewId) {
        if (findViewById(viewId) != null) {
            findViewById(viewId).setVisibility(View.GONE);
        }
    }

    public void showView(View view) {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    public void hideView(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    public void showView(int viewId) {
        if (findViewById(viewId) != null) {
            findViewById(viewId).setVisibility(View.VISIBLE);
        }
    }

    /**
     * An inner class, so each instance is tied to an enclosing activity. getAction() returns true
     * when it handled the URL itself.
     */
    public abstract class WebLink {
        public abstract boolean getAction(WebView view, String url);
    }

    /**
     * Every URL load in the WebView is intercepted and never loaded in place. URLs the WebLink
     * does not handle go to triggerIntent() as an ACTION_VIEW intent. A view that is not a WebView
     * fails the cast.
     */
    public void linkWeb(int view, final WebLink webLink) {
        View webview = findViewById(view);
        if (webview != null) {
            ((WebView) webview).setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (!webLink.getAction(view, url)) {
                        triggerIntent(url);
                    }
                    return true;
                }

            });
        }
    }

    /**
     * Returns the file path column of the first row for the content URI, read through an
     * activity-managed cursor.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        String filePath = cursor.getString(column_index);
        return filePath;
    }

    public void setKeyboardAction(int input, int imeOption, View.OnClickListener listener) {
        EditText editText = findViewById(input);
        setKeyboardAction(editText, imeOption, listener);
    }

    /**
     * Sets the keyboard action button. The listener runs only when the reported action id equals
     * imeOption, for example IME_ACTION_SEARCH, and receives the input as its view. Other actions
     * return false and keep their default handling.
     */
    public void setKeyboardAction(final EditText input, final int imeOption,
            final View.OnClickListener listener) {
        if (input != null) {
            input.setImeOptions(imeOption);
            if (listener != null) {
                input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                        boolean handled = false;
                        if (actionId == imeOption) {
                            listener.onClick(textView);
                            handled = true;
                        }
                        return handled;
                    }
                });
            }
        }
    }

    /**
     * Subclasses list the action names that must run again on every resume. The default empty list
     * adds none.
     */
    protected String[] triggerOnResume() {
        return new String[] {};
    }

    public String getAction() {
        return mAction;
    }

    public boolean isFirstActivity() {
        return isFirstActivity;
    }

    protected abstract void startApplication();

    /**
     * Called at the end of each onResume(), after any action has run, unless the reset path
     * finished the activity first.
     */
    protected abstract void onAlways();

    /**
     * Called at the start of every restartAction() call, whether or not the action then runs.
     */
    protected abstract void beforeAction();

    /**
     * Called after an action invocation is attempted, including when it threw one of the
     * exceptions caught there.
     */
    protected abstract void afterAction();
}
