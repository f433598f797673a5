package rs.dalmeria.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.dalmeria.studio.data.Record;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import rs.dalmeria.android.ActivityTrigger.IntentReader;
import rs.dalmeria.android.ActivityTrigger.Trigger;
import rs.dalmeria.android.timer.Timer;
import rs.dalmeria.android.transitions.ActivityTransition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The plain helpers of rs.dalmeria.android: intent extras, keyboard, display, transitions, timer. */
@RunWith(RobolectricTestRunner.class)
public class AndroidHelpersTest {

    enum Key { MOVIE, COUNT }

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void triggerStartsAnActivityWhoseExtrasIntentReaderReads() {
        new Trigger(activity, Activity.class).put(Key.MOVIE, new Record("id", 7)).put(Key.COUNT, 3)
                .put("price", 1.5f).put("title", "Film").start();
        Intent started = shadowOf(activity).getNextStartedActivity();
        Activity target = Robolectric.buildActivity(Activity.class, started).create().get();

        assertEquals(7, new Record((HashMap) IntentReader.getSerializable(target, Key.MOVIE)).getInt("id").intValue());
        assertEquals(3, IntentReader.getInteger(target, Key.COUNT, 0).intValue());
        assertEquals(1.5f, IntentReader.getFloat(target, "price", 0f), 0);
        assertEquals("Film", IntentReader.getString(target, "title", null));
        assertEquals("none", IntentReader.getString(target, "missing", "none"));
    }

    @Test
    public void keyboardShowsHidesAndRunsItsAction() {
        EditText input = new EditText(activity);
        activity.setContentView(input);
        final List<View> clicked = new ArrayList<>();
        KeyboardHelper.setAction(input, EditorInfo.IME_ACTION_SEARCH, new View.OnClickListener() {
            public void onClick(View v) { clicked.add(v); }
        });
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(1, clicked.size());
        assertEquals(EditorInfo.IME_ACTION_SEARCH, input.getImeOptions());

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        KeyboardHelper.show(input);
        assertTrue(input.hasFocus());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertTrue(shadowOf(imm).isSoftInputVisible());
        KeyboardHelper.hide(activity);
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void displayConvertsBetweenDpAndPx() {
        DisplayUtil.init(activity);
        assertEquals(20, DisplayUtil.getPxFromDp(10));
        assertEquals(10, DisplayUtil.getDpFromPx(20));
        assertEquals(720, DisplayUtil.getScreenWidth(activity));
        DisplayUtil.setScreenDensityValue(activity);
        assertEquals("xhigh", DisplayUtil.getDeviceDensity());
    }

    @Test
    public void transitionAnimatesTheOpeningAndTheFinish() {
        ActivityTransition transition = new ActivityTransition(1, 2, 3, 4);
        transition.onCreate(activity);
        assertEquals(1, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
        assertEquals(2, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
        transition.finish(activity);
        assertEquals(4, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
        assertEquals(3, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void timerCountsDownToZero() throws Exception {
        Timer timer = new Timer();
        Thread.sleep(20);
        assertTrue(timer.elapsed() >= 20);
        long left = timer.remaining(5000);
        assertTrue(left <= 4980 && left > 4000);
        assertEquals(0, timer.remaining(10));
    }
}
