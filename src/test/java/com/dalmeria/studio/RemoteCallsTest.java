/*
 * Runs Synchronization and RemoteContent against a local HttpServer. The server records each
 * request path in requests, waits delay milliseconds and answers with reply. The sync helpers put
 * a meta object with an ip field in front of each feed, turn every SyncListener outcome into a
 * short string in calls, and then use waitFor to poll until a callback lands. Table contents are
 * checked by opening the studio database directly and reading the Movie table. The last test
 * switches to StubServer and Config's base URL for text and binary reads.
 */
package com.dalmeria.studio;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalmeria.studio.Synchronization.AppVersionException;
import com.dalmeria.studio.Synchronization.MetaErrorException;
import com.dalmeria.studio.Synchronization.SynchronizationTable;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.SQLModel;
import com.ixralor.AppModel;
import com.ixralor.R;
import com.ixralor.api.StubServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static com.ixralor.purchase.PurchaseRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Synchronization of a feed into SQLModel tables, and RemoteContent's XML, text and binary reads. */
@RunWith(RobolectricTestRunner.class)
public class RemoteCallsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> requests = new ArrayList<>();
    private final List<String> calls = new ArrayList<>();
    private final HttpServer server;
    /**
     * Body for the next request; the test thread writes it and the server thread reads it.
     */
    private String reply;
    private long delay;

    public static class Movie extends AppModel {
        public Movie(Context context) { super(context); }
    }

    public RemoteCallsTest() throws IOException {
        // Port 0 lets the system choose a free port; URLs read it back from server.getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                requests.add(exchange.getRequestURI().getPath());
                try {
                    // Keeps a sync in flight long enough for a second one to be started in the
                    // meantime.
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                }
                byte[] body = reply.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void sync(String feed) throws Exception {
        calls.clear();
        sync(feed, new Synchronization(context) {
            protected SQLModel[] defineUsedModels(Context c) { return new SQLModel[] { new Movie(c) }; }
            protected String defineURL(Context c) { return "http://127.0.0.1:" + server.getAddress().getPort() + "/sync"; }
        });
        waitFor(() -> !calls.isEmpty());
    }

    private void sync(String feed, Synchronization sync) {
        // The feed text continues right after the ip field, so it either closes meta with a brace
        // or adds more meta keys such as error.
        reply = "{\"meta\":{\"ip\":\"127.0.0.1\"" + feed;
        sync.executeAsync(null, new Synchronization.SyncListener() {
            public void onPreExecute() {}
            public void onCompleted(Context c, ArrayList<SynchronizationTable> tables, String message) {
                calls.add(tables.size() + " " + message);
            }
            public boolean onAppVersionMissmatch(Context c, Integer version, String message, boolean force, AppVersionException e) {
                // add returns true, so this records the call and then returns false.
                return calls.add("version " + version + " " + message + " " + force) && false;
            }
            public boolean onError_Meta(Context c, int errorCode, MetaErrorException e) {
                return calls.add("meta " + errorCode) && false;
            }
            public void onError_NoNetwork(Context c) {}
            public void onError_Unknown(Context c) { calls.add("unknown"); }
            public ArrayList<SynchronizationTable> onAfterExecute(Context c, ArrayList<SynchronizationTable> tables) {
                return tables;
            }
        });
    }

    private String rows() {
        // Opens the studio database file itself, apart from the model's own access.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("studio").getPath(), null, 0);
        Cursor cursor = db.rawQuery("SELECT id, title FROM Movie ORDER BY id", null);
        String rows = "";
        while (cursor.moveToNext()) {
            // Each row becomes its id followed by its title, so id 1 with A2 gives 1A2.
            rows += cursor.getInt(0) + cursor.getString(1) + " ";
        }
        cursor.close();
        db.close();
        return rows.trim();
    }

    @Test
    public void feedIsAppliedToTheTablesAndItsTimeKept() throws Exception {
        // Version number 9 triggers onAppVersionMissmatch with number, message and force flag,
        // while the later feeds with number 1 go through.
        sync("},\"appversion\":{\"number\":9,\"message\":\"Update\",\"force\":true},\"sync\":{}}");
        assertEquals("[version 9 Update true]", calls.toString());
        // An error code inside meta is reported through onError_Meta.
        sync(",\"error\":7},\"appversion\":{\"number\":1}}");
        assertEquals("[meta 7]", calls.toString());
        // Neither failed sync stored a time, so the last sync time is still the default.
        assertEquals(Synchronization.DEFAULT_TIME, Synchronization.getLastSyncTime(context));

        // Row 3 exists before the feed, so its DELETE has something to remove.
        new Movie(context).save(new Record("id", 3, "title", "Old"));
        // Records are applied in order: inserts 1 and 2, an update of 1 to A2, then the deletion
        // of 3, leaving 1A2 2B. One table and the top-level message give 1 Fresh.
        sync("},\"appversion\":{\"number\":1},\"message\":\"Fresh\",\"sync\":{\"time\":\"20240102030405\","
                + "\"changes\":4,\"data\":{\"table\":[{\"name\":\"Movie\",\"cache\":0,\"records\":["
                + "{\"id\":1,\"type\":\"INSERT\",\"fields\":{\"title\":\"A\"}},"
                + "{\"id\":2,\"type\":\"INSERT\",\"fields\":{\"title\":\"B\"}},"
                + "{\"id\":1,\"type\":\"UPDATE\",\"fields\":{\"title\":\"A2\"}},{\"id\":3,\"type\":\"DELETE\"}]}]}}}");
        assertEquals("[1 Fresh]", calls.toString());
        assertEquals("1A2 2B", rows());
        // The request path carries the stored time after /time:, still the default here because
        // the two earlier syncs failed.
        assertEquals("/sync/time:19700101000000", requests.get(2));

        sync("},\"appversion\":{\"number\":1},\"sync\":{\"time\":\"20240103000000\",\"changes\":0,\"data\":{}}}");
        // This request carries the time from the previous feed, and afterwards the new feed's time
        // is stored.
        assertEquals("/sync/time:20240102030405", requests.get(3));
        assertEquals("20240103000000", Synchronization.getLastSyncTime(context));
    }

    @Test
    public void aSecondSyncWaitsForTheRunningOne() throws Exception {
        Synchronization sync = new Synchronization(context) {
            protected SQLModel[] defineUsedModels(Context c) { return new SQLModel[] { new Movie(c) }; }
            protected String defineURL(Context c) { return "http://127.0.0.1:" + server.getAddress().getPort() + "/sync"; }
        };
        // 300 ms of server delay keeps the first sync running when the second one starts.
        delay = 300;
        String feed = "},\"appversion\":{\"number\":1},\"sync\":{\"time\":\"20240105000000\",\"changes\":0,\"data\":{}}}";
        sync(feed, sync);
        sync(feed, sync);
        waitFor(() -> calls.size() >= 2);
        // The second request carries the time stored by the first, so it waited for the first to
        // finish instead of running alongside it.
        assertEquals("[/sync/time:19700101000000, /sync/time:20240105000000]", requests.toString());
    }

    /**
     * A body that isn't JSON makes readJSON throw JSONException.
     */
    @Test(expected = JSONException.class)
    public void aReplyThatIsNotJsonIsAnError() throws Exception {
        reply = "Service unavailable";
        RemoteContent.readJSON("http://127.0.0.1:" + server.getAddress().getPort() + "/list", null, null, context);
    }

    @Test
    public void xmlTextAndBinaryAreRead() throws Exception {
        reply = "<reply><meta><ip>127.0.0.1</ip></meta><movie id=\"1\"><title>A</title></movie>"
                + "<movie id=\"2\"><title>B</title></movie></reply>";
        // Child elements and attributes both become record fields; repeated movie elements form a
        // RecordSet indexed from 0.
        Record xml = RemoteContent.readXML("http://127.0.0.1:" + server.getAddress().getPort() + "/list.xml");
        assertEquals("127.0.0.1", xml.getRecord("meta").get("ip"));
        assertEquals("2B", xml.getRecordSet("movie").get(1).get("id") + xml.getRecordSet("movie").get(1).get("title"));

        StubServer.reset(context);
        String base = Config.getString(R.string._base_url, context);
        assertTrue(RemoteContent.readText(base + "genres").contains("\"genres\""));
        // The image URL is the base with its /api/ segment replaced by the images path.
        String image = base.replace("/api/", "/images/placeholder.png");
        // Bytes 1 to 3 of a PNG signature read PNG in ASCII.
        assertEquals("PNG", new String(RemoteContent.readBinary(image), 1, 3, "US-ASCII"));
        InputStream stream = RemoteContent.fetch(image);
        byte[] head = new byte[4];
        // fetch hands over an open stream, which the caller reads and closes.
        assertEquals(4, stream.read(head));
        stream.close();
        assertEquals("PNG", new String(head, 1, 3, "US-ASCII"));
    }
}
