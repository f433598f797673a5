/*
 * Exercises the rs.dalmeria.android helpers inside one plain Robolectric Activity. Trigger builds
 * and starts an intent whose extras IntentReader reads back. KeyboardHelper wires an editor action
 * and shows the soft keyboard, DisplayUtil converts dp and px under fixed screen qualifiers,
 * ActivityTransition sets the finish animations, and Timer counts down. LogCat and Storage keep a
 * bounded history and send entries only to this app.
 */
package rs.dalmeria.android;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

import rs.dalmeria.android.ActivityTrigger.IntentReader;
import rs.dalmeria.android.ActivityTrigger.Trigger;
import rs.dalmeria.android.debug.LogCat;
import rs.dalmeria.android.debug.Storage;
import rs.dalmeria.android.timer.Timer;
import rs.dalmeria.android.transitions.ActivityTransition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** rs.dalmeria.android's helpers: intent extras, keyboard, display, transitions and timer. */
@RunWith(RobolectricTestRunner.class)
public class AndroidHelpersTest {

    /**
     * An enum constant serves as an extra's key alongside plain strings.
     */
    enum Key { COUNT }

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void triggerStartsAnActivityWhoseExtrasIntentReaderReads() {
        new Trigger(activity, Activity.class).put(Key.COUNT, 3).put("title", "Film").start();
        // The target is built from the intent that Trigger actually started, so IntentReader reads
        // the real extras.
        Activity target = Robolectric.buildActivity(Activity.class,
                shadowOf(activity).getNextStartedActivity()).create().get();
        assertEquals(3, IntentReader.getInteger(target, Key.COUNT, 0).intValue());
        assertEquals("Film", IntentReader.getString(target, "title", null));
        // A missing key gives back the default that was passed in.
        assertEquals("none", IntentReader.getString(target, "missing", "none"));
    }

    @Test
    public void keyboardShowsAndRunsItsAction() {
        final EditText input = new EditText(activity);
        activity.setContentView(input);
        KeyboardHelper.setAction(input, EditorInfo.IME_ACTION_SEARCH, new View.OnClickListener() {
            public void onClick(View v) { input.setTag("searched"); }
        });
        // Calling onEditorAction with the search action must run the listener, which marks the
        // field's tag.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("searched", input.getTag());
        KeyboardHelper.show(input);
        // Idling the main looper for 250 ms lets any posted or delayed show run before the
        // soft-input check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertTrue(shadowOf((InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE)).isSoftInputVisible());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void displayConvertsBetweenDpAndPx() {
        DisplayUtil.init(activity);
        // xhdpi is density 2, so 10 dp gives 20 px and 20 px gives 10 dp, and the 360dp width
        // gives 720 px.
        assertEquals(20, DisplayUtil.getPxFromDp(10));
        assertEquals(10, DisplayUtil.getDpFromPx(20));
        assertEquals(720, DisplayUtil.getScreenWidth(activity));
    }

    @Test
    public void transitionsAndTimer() throws Exception {
        ActivityTransition transition = new ActivityTransition(1, 2, 3, 4);
        ShadowActivity shadow = shadowOf(activity);
        // Built as (1, 2, 3, 4), finish uses the fourth value as the enter animation and the third
        // as the exit animation.
        transition.finish(activity);
        assertEquals(4, shadow.getPendingTransitionEnterAnimationResourceId());
        assertEquals(3, shadow.getPendingTransitionExitAnimationResourceId());

        Timer timer = new Timer();
        // After a 20 ms sleep at most 4980 of 5000 ms remain. A 10 ms budget has already run out,
        // and gives 0 rather than a negative value.
        Thread.sleep(20);
        assertTrue(timer.remaining(5000) <= 4980);
        assertEquals(0, timer.remaining(10));
    }

    @Test
    public void logHistoryKeepsTheNewestEntriesAndCanBeReadWhileLogging() {
        Storage.truncate();
        // Indexes 0 to 1024 are 1025 entries for a history of 1024, so entry 0 is dropped. Each
        // entry ends with its arguments joined and a trailing space, hence " entry 1 ".
        for (int i = 0; i <= 1024; i++) LogCat.debug("entry", i);
        List<?> entries = Storage.read();
        assertEquals(1024, entries.size());
        assertTrue(entries.get(0).toString().endsWith(" entry 1 "));
        assertTrue(entries.get(1023).toString().endsWith(" entry 1024 "));
        // Logging while iterating what read() returned must not throw
        // ConcurrentModificationException.
        for (Object entry : Storage.read()) LogCat.debug("read", entry); // as another thread would
    }

    @Test
    public void logCatStartsWithoutMetaDataAndSendsEntriesToThisAppOnly() throws Exception {
        // The installed package has no meta-data, and LogCat.init gets a context reporting that
        // package's name, so init must start without meta-data.
        PackageInfo bare = new PackageInfo();
        bare.packageName = "com.example.bare";
        bare.applicationInfo = new ApplicationInfo();
        bare.applicationInfo.packageName = bare.packageName;
        shadowOf(activity.getPackageManager()).installPackage(bare);
        LogCat.init(new ContextWrapper(activity) {
            @Override public String getPackageName() { return "com.example.bare"; }
        });

        // trigger is looked up by name and called statically with a null entry; setAccessible lets
        // the call through even if it is not public.
        Class<?> receiver = Class.forName("rs.dalmeria.android.debug.LogCatNotificationReceiver");
        Method trigger = receiver.getMethod("trigger", Context.class, Class.forName("rs.dalmeria.android.debug.LogCatEntry"));
        trigger.setAccessible(true);
        trigger.invoke(null, activity, null);
        // The first broadcast must be limited by setPackage to the app's own package.
        assertEquals(activity.getPackageName(), shadowOf(activity.getApplication()).getBroadcastIntents().get(0).getPackage());
    }
}
