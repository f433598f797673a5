/*
 * Checks the push path: signing in registers with GoogleCloudMessaging and sends the id to the
 * server, and a broadcast carrying a JSON message becomes a notification whose tap opens the
 * screen that the message's action selects. setUp registers a MoviePurchasedBroadcast listener
 * that stores what it receives in purchased, so each test can check whether a purchase broadcast
 * went out.
 */
package com.ixralor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dalmeria.studio.data.Record;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ixralor.api.StubServer;
import com.ixralor.broadcasts.MoviePurchasedBroadcast;
import com.ixralor.index.IndexActivity;
import com.ixralor.movies.MoviesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.dalmeria.debug.LogCat;
import rs.dalmeria.debug.Storage;

@RunWith(RobolectricTestRunner.class)
public class GCMReceiverTest {

    private Application app;
    /**
     * A one-slot array lets the anonymous listener store its value; null means no purchase
     * broadcast arrived, and JUnit makes a new instance for each test, so it starts null every
     * time.
     */
    private final Record[] purchased = {null};

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        LogCat.init(app);
        new MoviePurchasedBroadcast() {
            @Override
            public void onReceive(Context context, Record movie) {
                purchased[0] = movie;
            }
        }.register(app);
    }

    @Test
    public void signingInSendsTheRegistrationIdToTheServer() throws Exception {
        // Resetting the server and truncating the log means the search below only finds this
        // sign-in's request.
        StubServer.reset(app);
        Storage.truncate();
        // The request runs off the main thread, so the loop idles the main looper and sleeps, up
        // to 200 × 100 ms = 20 s, until the subscribe response shows up in the log.
        User.login(app, "1", "ana@example.com", "secret", null, null);
        // RemoteContent logs each request with its fields and the server's answer.
        for (int i = 0; i < 200 && !Storage.readAsString().contains("subscribe Response"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        String log = Storage.readAsString();
        String id = GoogleCloudMessaging.getInstance(app).register(); // the id that the stand-in keeps
        assertTrue(log, log.contains("registration_key=" + id));
        // The response line must contain success=true on the same line as its prefix; (?s) lets
        // the outer .* run across the rest of the log.
        assertTrue(log, log.matches("(?s).*subscribe Response: \\{[^\\n]*success=true.*"));
        assertEquals(id, GCMReceiver.getRegistrationId(app)); // a later broadcast of it changes nothing
    }

    @Test
    public void aPurchasedMovieOpensThatMovieAndRefreshesItsDetails() {
        // The tap target carries the key as an int in _argument-0, while the broadcast record
        // gives it back as the text "7".
        Notification notification = push("purchased_movie");
        Intent target = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MoviesActivity.class.getName(), target.getComponent().getClassName());
        assertEquals("Details", target.getStringExtra("_action"));
        assertEquals(7, target.getIntExtra("_argument-0", 0));
        assertEquals("7", purchased[0].get("key"));
    }

    @Test
    public void aPurchasedPackageOpensTheHomeScreenAndBroadcasts() {
        Notification notification = push("purchased_package");
        Intent target = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(IndexActivity.class.getName(), target.getComponent().getClassName());
        assertEquals("ShowSplash", target.getStringExtra("_action"));
        assertNotNull(purchased[0]);
    }

    @Test
    public void anyOtherMessageIsOnlyShown() {
        // Any other action still shows a notification, but with no content intent and no
        // broadcast.
        Notification notification = push("news");
        assertNull(notification.contentIntent);
        assertNull(purchased[0]);
    }

    /** Sends a message as the push service broadcasts it; returns the notification it shows. */
    private Notification push(String action) {
        // Mirrors a delivery from the push service: its RECEIVE action, aimed at this package with
        // the package as category, and the payload as a JSON string under message.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .addCategory(app.getPackageName())
                .putExtra("message", "{\"action\":\"" + action + "\",\"key\":7,\"title\":\"Ixralor\","
                        + "\"content\":\"Enjoy the movie\",\"flash\":\"Paid\"}"));
        // Idling the main looper runs the receiver, and anything it posts, before the notification
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification must exist; each test gets a fresh application, so pushes from
        // earlier tests don't count.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Ixralor", shadowOf(notification).getContentTitle().toString());
        assertEquals("Enjoy the movie", shadowOf(notification).getContentText().toString());
        // The message's title and content become the notification's title and text, and flash
        // becomes its ticker.
        assertEquals("Paid", notification.tickerText.toString());
        return notification;
    }
}
