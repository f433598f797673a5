/*
 * Exercises movie downloads from request to notification. MovieDownloadDialog, or
 * MovieDownloader.startDownloading, asks the system for MovieDownloadService. The tests replay
 * that recorded start intent through a ServiceController, then inspect the file at the
 * downloader's buildPath and the notification posted under the movie id. A local socket server
 * sends half a stream and then stalls, so stopping can be tested mid-transfer. Host exists only to
 * give the downloader and the dialog a real activity.
 */
package com.ixralor.movies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.data.RecordSet;
import com.ixralor.R;
import com.ixralor.api.StubServer;
import com.ixralor.api.WebServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class MovieDownloadServiceTest {

    /**
     * Every overridden DalmeriaActivity hook is left empty, so building the activity runs none of
     * that per-action work.
     */
    public static class Host extends DalmeriaActivity {
        @Override
        protected void startApplication() {
        }

        @Override
        protected void onAlways() {
        }

        @Override
        protected void beforeAction() {
        }

        @Override
        protected void afterAction() {
        }
    }

    private final Host activity = Robolectric.buildActivity(Host.class).setup().get();

    @Test
    public void aChosenStreamIsDownloadedWithItsNotification() throws Exception {
        StubServer.reset(activity);
        RecordSet streams = WebServices.details(activity, 3).getRecord("movie").getRecordSet("streams");
        MovieDownloader downloader = new MovieDownloader(activity, 3, "Free movie");
        new MovieDownloadDialog(activity, true, R.layout.download__dialog, streams, downloader);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // The list is not laid out in the test, so the first row is built through the adapter and
        // clicked. Clicking it chooses that stream and asks for the service.
        list.getAdapter().getView(0, null, list).performClick();

        // The service only runs once its start intent is replayed, so the download happens inside
        // run().
        ServiceController<MovieDownloadService> service = run();
        // The complete stream, 4096 bytes, must be at the path the downloader itself reports.
        assertEquals(4096, new File(downloader.buildPath()).length());
        Notification notification = notification(3);
        assertEquals(activity.getString(R.string.dowload_finish_succesful), shadowOf(notification).getContentText().toString());
        // The notification's tap target reopens MoviesActivity with the "Details" action and movie
        // id 3 as the first argument.
        Intent target = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MoviesActivity.class.getName(), target.getComponent().getClassName());
        assertEquals("Details", target.getStringExtra("_action"));
        assertEquals(3, target.getIntExtra("_argument-0", 0));
        service.destroy();
    }

    @Test
    public void aFailedDownloadIsReported() throws Exception {
        StubServer.reset(activity);
        RecordSet streams = WebServices.details(activity, 3).getRecord("movie").getRecordSet("streams");
        MovieDownloader downloader = new MovieDownloader(activity, 3, "Free movie");
        // Only the file name changes, so host and movie stay valid and the failure comes from the
        // missing stream alone.
        downloader.setURL(streams.get(0).get("url").replace("/360.mp4", "/1080.mp4")); // no such stream
        downloader.startDownloading();
        // run() waits for the service to stop itself after the failure. Destroying it afterwards
        // leaves the error notification in place to be read.
        run().destroy();
        assertEquals(activity.getString(R.string.downloading_error), shadowOf(notification(3)).getContentText().toString());
    }

    @Test
    public void stoppingDeletesThePartialFile() throws Exception {
        final CountDownLatch stopped = new CountDownLatch(1);
        // Port 0 lets the system pick a free port. A backlog of 1 is enough for the single
        // download connection, and the socket listens on loopback only.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread() { // a stream that sends its first half, then waits until the download is stopped
            @Override
            public void run() {
                try (Socket socket = server.accept()) {
                    // The request is read once and ignored. The header then promises 8192 bytes,
                    // so the client keeps waiting after the first 4096.
                    socket.getInputStream().read(new byte[8192]);
                    OutputStream out = socket.getOutputStream();
                    out.write("HTTP/1.1 200 OK\r\nContent-Length: 8192\r\n\r\n".getBytes());
                    out.write(new byte[4096]);
                    out.flush();
                    stopped.await();
                    out.write(new byte[4096]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        MovieDownloader downloader = new MovieDownloader(activity, 4, "Paid movie");
        downloader.setURL("http://127.0.0.1:" + server.getLocalPort() + "/media/4/360.mp4");
        downloader.startDownloading();
        ServiceController<MovieDownloadService> service = start();
        File file = new File(downloader.buildPath());
        // Polls up to five seconds until the first half has reached the file.
        for (int i = 0; i < 100 && file.length() < 4096; i++) Thread.sleep(50);
        assertEquals(4096, file.length());

        downloader.stopDownloading();
        // Stopping must ask the system to stop the service. Robolectric only records that request,
        // which is why the test destroys the service itself below.
        assertEquals(MovieDownloadService.class.getName(),
                shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idle(); // the progress reports so far
        Thread.sleep(600); // one more report (every 500 ms) is on its way when the service is destroyed
        service.destroy(); // as the system does on stopService
        // The server is released only after the service is destroyed, so the rest of the stream
        // can reach nothing but a stopped download.
        stopped.countDown();
        // The partial file is removed off the test thread, so its deletion is polled for up to
        // five seconds.
        for (int i = 0; i < 100 && file.exists(); i++) Thread.sleep(50);
        assertFalse(file.exists());
        assertEquals(activity.getString(R.string.downloading_error), shadowOf(notification(4)).getContentText().toString());
        server.close();
    }

    private ServiceController<MovieDownloadService> start() {
        // Takes, and thereby removes, the intent the downloader started the service with. Each
        // call therefore needs a fresh start request.
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        // Calls create and then startCommand with flags 0 and start id 1, the order the system
        // follows.
        return Robolectric.buildService(MovieDownloadService.class, intent).create().startCommand(0, 1);
    }

    /** Starts the service as the system would, and waits until it has handled the download. */
    private ServiceController<MovieDownloadService> run() throws Exception {
        ServiceController<MovieDownloadService> service = start();
        // Polls up to five seconds for the service to stop itself, then drains the main looper so
        // that posted notification updates land.
        for (int i = 0; i < 100 && !shadowOf(service.get()).isStoppedBySelf(); i++) Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private Notification notification(int id) {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Downloads post under their movie id, so ids 3 and 4 pick out each test's notification.
        return shadowOf(manager).getNotification(id);
    }
}
