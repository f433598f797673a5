/*
 * Drives the app as a user would under Robolectric: launch builds the Launcher, then started, open
 * and next poll for each activity intent it fires and build that activity. idle and step move the
 * main looper's clock along with wall time, so background work and delayed posts both make
 * progress. Every controller built goes into sScreens, so resume can find a screen's controller
 * and finishAll can finish them all; since that list is static, every run must end with finishAll.
 */
package com.ixralor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalmeria.studio.Dispatcher;
import com.ixralor.api.StubServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (README, "Start"): starts the stub server, runs the launcher as Android would
 * and follows the screens it opens until one settles, then prints that screen's visible texts and
 * writes it as a PNG (-Dstart.png, default target/start.png). Not a *Test, so a plain `mvn test`
 * leaves it out. Its static helpers drive the app the same way for the start tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartRun {

    /**
     * Static because the helpers are static and StartTest shares them; it grows with every opened
     * screen until finishAll clears it.
     */
    private static final List<ActivityController<? extends Activity>> sScreens = new ArrayList<ActivityController<? extends Activity>>();

    @Test
    public void start() throws Exception {
        StubServer.reset(app());
        // settle keeps following new screens until 4 s pass with none, so the screen printed is
        // the last one the app opened.
        Activity screen = settle(launch(new Intent(Intent.ACTION_MAIN)));
        View root = screen.getWindow().getDecorView();
        System.out.println(screen.getClass().getSimpleName() + ":");
        for (String text : texts(root, new ArrayList<String>())) {
            System.out.println("  " + text);
        }
        // The class's NATIVE graphics mode is what lets draw paint real pixels into the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is made absolute so the printed location points to the file from any working
        // directory; mkdirs creates the folder if needed.
        File file = new File(System.getProperty("start.png", "target/start.png")).getAbsoluteFile();
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screen written to " + file);
        finishAll();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main thread for about ms milliseconds, its clock keeping up, while the background works. */
    public static void idle(long ms) throws InterruptedException {
        // The loop always steps at least once, so idle(0) still runs the main thread.
        long end = System.currentTimeMillis() + ms;
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Wall time of the previous step, so the next step moves the looper clock by the real time
     * that has passed; it starts at 0, which the 100 ms cap turns into a single 100 ms step.
     */
    private static long sLastStep;

    private static void step() throws InterruptedException {
        long now = System.currentTimeMillis();
        // Moves the looper clock by the wall time since the last step, clamped to 1–100 ms: 7 ms
        // elapsed gives 7 ms, a 3 s gap gives 100 ms. The floor keeps time moving, and the ceiling
        // keeps a long pause from firing far-off delayed tasks all at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, Math.min(100, now - sLastStep))));
        sLastStep = now;
        // The short sleep leaves time for background threads, whose results the main thread
        // handles on the next step.
        Thread.sleep(5);
    }

    /** The next activity intent that the app starts within ms milliseconds, or null. */
    public static Intent started(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            // Idling first lets work already queued start its activity before the check, and with
            // ms of 0 the check still runs once.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app()).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            step();
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** Runs a started intent as Android would (an intent to Dispatcher goes on from there). */
    @SuppressWarnings("unchecked")
    public static Activity open(Intent intent) throws Exception {
        // The component set on the intent names the activity class to build.
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent);
        sScreens.add(controller);
        // Dispatcher is only created, not set up, and its own intent is opened at once; because
        // started(0) checks only once, Dispatcher has to start its target during onCreate.
        if (screen == Dispatcher.class) {
            controller.create();
            return open(started(0));
        }
        // setup takes the activity through create, start, resume and visible, as a real launch
        // would.
        Activity activity = controller.setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The next screen that the app opens within ms milliseconds, or null. */
    public static Activity next(long ms) throws Exception {
        Intent intent = started(ms);
        return intent == null ? null : open(intent);
    }

    /** Starts the launcher with the intent and returns the screen that it opens. */
    public static Activity launch(Intent intent) throws Exception {
        // setClass points the intent at Launcher whatever its action; the launcher is only
        // created, and the screen it starts within 5 s is returned, or null if none starts.
        intent.setClass(app(), Launcher.class);
        ActivityController<Launcher> launcher = Robolectric.buildActivity(Launcher.class, intent).create();
        sScreens.add(launcher);
        return next(5000);
    }

    /** Follows the screens that open one after the other until one stays 4 s with none after it. */
    public static Activity settle(Activity screen) throws Exception {
        // Each next call waits up to 4 s, and the loop stops at the first wait that starts
        // nothing; the argument itself is returned if nothing follows it.
        for (Activity next; (next = next(4000)) != null; ) {
            screen = next;
        }
        return screen;
    }

    /** Pauses and resumes a screen, as when the user comes back to it. */
    public static void resume(Activity activity) {
        // Only the controller built for this activity is resumed; an activity not opened through
        // these helpers is left alone.
        for (ActivityController<? extends Activity> screen : sScreens) {
            if (screen.get() == activity) {
                screen.pause().resume();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs a new account in on the server and on the device, as the account screens do. */
    public static void login() throws Exception {
        // nanoTime makes a new address on every call, so repeated logins in one run never collide
        // with an existing account.
        String email = "start" + System.nanoTime() + "@example.com";
        StubServer.call("api/auth/register", "identification", email);
        // The password is only sent by message, so it is read from the server's _test/outbox,
        // taking the last message for this address.
        JSONArray outbox = StubServer.call("_test/outbox", "to", email).getJSONArray("messages");
        String password = outbox.getJSONObject(outbox.length() - 1).getString("password");
        // The server's login call gets the hashed password, while User.login on the device is
        // given the plain one together with the token.
        String hash = User.hashPassword(app(), password);
        String token = StubServer.call("api/auth/login", "identification", email, "password", hash).getString("token");
        User.login(app(), "0", email, password, token, null);
    }

    /** Finishes every screen that was opened (the framework keeps the first screen in statics). */
    public static void finishAll() {
        for (ActivityController<? extends Activity> screen : sScreens) {
            // This includes the Launcher and Dispatcher controllers; the list is then cleared so
            // the next run starts empty.
            screen.get().finish();
        }
        sScreens.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts that the screen shows, in order. */
    public static List<String> texts(View view, List<String> texts) {
        // isShown also checks ancestors, so a hidden container skips its whole subtree.
        if (!view.isShown()) {
            return texts;
        }
        // An empty TextView adds nothing, so blank labels and fields stay out of the list.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof WebView) {
            // A WebView's text comes from the last HTML given through loadDataWithBaseURL, with
            // the tags stripped by Html.fromHtml; a WebView loaded any other way adds nothing.
            ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) view).getLastLoadDataWithBaseURL();
            if (page != null) {
                texts.add(Html.fromHtml(page.data).toString().trim());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        return texts;
    }
}
