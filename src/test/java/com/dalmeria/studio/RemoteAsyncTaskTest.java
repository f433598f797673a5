/*
 * Tests RemoteAsyncTask by wrapping a Callable in a task whose callbacks append to calls. Fixed
 * outcomes append strings, onError_Other appends the exception itself, and a success appends the
 * result followed by whether it ran on the main looper. execute takes a context and a timeout in
 * seconds, which two tests leave null. awaitCalls sleeps and idles the main looper until enough
 * callbacks arrive. Config's lookups are checked against the same resources read directly.
 */
package com.dalmeria.studio;

import android.content.Context;
import android.os.Looper;

import com.ixralor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** RemoteAsyncTask's routing of outcomes, and Config, which gives the tasks their timeout. */
@RunWith(RobolectricTestRunner.class)
public class RemoteAsyncTaskTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Object> calls = new ArrayList<>();

    private RemoteAsyncTask<String> task(final Callable<String> work) {
        return new RemoteAsyncTask<String>() {
            protected void onPreExecute() { calls.add("pre"); }
            protected String doInBackground() throws Exception { return work.call(); }
            // Appends true when called on the main looper, so ok:true proves the result was posted
            // back to the main thread.
            protected void onSuccess(String r) { calls.add(r + (Looper.myLooper() == Looper.getMainLooper())); }
            protected void onCancelled() { calls.add("cancelled"); }
            protected void onError_NoNetwork() { calls.add("no network"); }
            protected void onError_NetworkTimeout() { calls.add("timeout"); }
            protected void onError_Other(Exception e) { calls.add(e); }
        };
    }

    private void awaitCalls(int count) throws InterruptedException {
        awaitCalls(count, 500);
    }

    /**
     * Each try sleeps 10 ms and then runs the queued main-looper work; 500 tries give roughly five
     * seconds before the assertions run anyway.
     */
    private void awaitCalls(int count, int tries) throws InterruptedException {
        for (int i = 0; i < tries && calls.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void successRunsOnTheMainThread() throws Exception {
        task(new Callable<String>() {
            public String call() { return "ok:"; }
        }).execute(context, 5);
        awaitCalls(2);
        assertEquals(Arrays.<Object>asList("pre", "ok:true"), calls);
    }

    @Test
    public void errorReachesOnErrorOtherUnchanged() throws Exception {
        final Exception failure = new IllegalStateException("401");
        task(new Callable<String>() {
            public String call() throws Exception { throw failure; }
        }).execute(context, null);
        awaitCalls(2);
        assertEquals(2, calls.size());
        // assertSame proves the exception arrives as the same object, not wrapped.
        assertSame(failure, calls.get(1));
    }

    @Test
    public void timeoutInSecondsAndSocketTimeouts() throws Exception {
        task(new Callable<String>() {
            public String call() throws Exception { Thread.sleep(20000); return "late"; }
        }).execute(context, 2);
        // Gives the background work time to start before looper time is moved on.
        Thread.sleep(50);
        // 1900 ms of looper time is under the 2 s timeout, so only pre has been recorded; the next
        // 200 ms crosses it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(Arrays.<Object>asList("pre"), calls);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(Arrays.<Object>asList("pre", "timeout"), calls);
        // the interrupted work ends as cancelled, which is not reported again
        awaitCalls(3, 30);
        // About 0.3 s of polling is enough to show that no third entry follows the timeout.
        assertEquals(2, calls.size());

        calls.clear();
        task(new Callable<String>() {
            // A SocketTimeoutException thrown by the work also goes to onError_NetworkTimeout, not
            // to onError_Other.
            public String call() throws Exception { throw new SocketTimeoutException(); }
        }).execute(context, null);
        awaitCalls(2);
        assertEquals(Arrays.<Object>asList("pre", "timeout"), calls);
    }

    @Test
    public void configReadsStringAndIntegerResources() {
        // getInt parses a string resource as an integer and returns an integer resource's value
        // directly.
        assertEquals(Integer.parseInt(context.getString(R.string._network_timeout)),
                Config.getInt(R.string._network_timeout, context));
        assertEquals(context.getResources().getInteger(R.integer._short_sinopsys_length),
                Config.getInt(R.integer._short_sinopsys_length, context));
    }
}
