/*
 * Checks LogCat against its on-screen view and its history. Entries logged after init reach the
 * adapter of LogCatOutputView through the main looper, including when a scroll starts while one is
 * still on its way. Logger.send shows the history in a dialog, and Storage keeps only the newest
 * 1024 entries.
 */
package rs.dalmeria.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.DataSetObserver;
import android.os.Looper;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogCatTest {

    @Test
    public void entriesReachTheOutputViewAndTheLogger() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        LogCat.init(activity);
        assertTrue(LogCat.isDebugValue(DebugLevel.VERBOSE)); // manifest meta-data rs.dalmeria.debug
        Storage.truncate();

        LogCatOutputView view = new LogCatOutputView(activity);
        // As Android 14 does for an app that targets it: a receiver must say whether it is exported.
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        try {
            activity.setContentView(view);
        } finally {
            System.clearProperty("robolectric.validateReceiverExportFlags");
        }
        // A one-element array lets the anonymous observer count changes.
        final int[] changes = {0};
        view.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });

        LogCat.info("movie", 42);
        shadowOf(Looper.getMainLooper()).idle();
        // One logged entry must give exactly one onChanged.
        assertEquals(1, changes[0]);
        assertEquals(1, view.getAdapter().getCount());
        // The message is the arguments joined, each followed by a space.
        assertEquals("movie 42 ", ((LogCatEntry) view.getAdapter().getItem(0)).message);

        // A scroll while the entries arrive: one entry reaches the view, the next is still on its way.
        LogCat.info("series");
        // runOneTask delivers only "series". "episode" is still queued when the touch down and
        // move start a scroll, and after idling both entries must be present, for a count of 3.
        shadowOf(Looper.getMainLooper()).runOneTask();
        LogCat.info("episode");
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 20, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, view.getAdapter().getCount());

        // send returns a click listener, and clicking it must show a dialog whose message holds
        // the logged history.
        new Logger().send(activity).onClick(view);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("movie 42"));
    }

    @Test
    public void aFullHistoryDropsItsOldestEntry() {
        Storage.truncate();
        // Indexes 0 to 1024 are 1025 puts into a history of 1024, so "entry 0" is dropped.
        for (int i = 0; i <= 1024; i++) {
            Storage.put(new LogCatEntry(DebugLevel.DEBUG, "entry " + i));
        }
        List<LogCatEntry> entries = Storage.read();
        assertEquals(1024, entries.size());
        assertEquals("entry 1", entries.get(0).message);
        assertEquals("entry 1024", entries.get(1023).message);
    }
}
