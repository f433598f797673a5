/*
 * Runs one background thread that serves a list of activity windows over a local socket.
 * Activities register and unregister themselves and mark the focused one, and each connection is
 * answered from that shared state. mWindows is the lock for both the map and the focused window.
 */
package com.dalmeria.studio;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Used at debug level 7: keeps the windows of the running activities and the focused one, and
 * lists them to a hierarchy viewer that connects to port 4939 on this device (through a port
 * forward). It answers "LIST" with a line "hash title" for each window, then "DONE.", and
 * "GET_FOCUS" with the focused window's line.
 */
public class ViewServer implements Runnable {
    private static final int PORT = 4939;
    /**
     * One server per process, made and started on the first get.
     */
    private static ViewServer sServer;

    /**
     * Insertion order is kept, so LIST reports windows in the order they were added.
     */
    private final LinkedHashMap<Activity, String> mWindows = new LinkedHashMap<Activity, String>();
    private Activity mFocusedWindow;

    public static synchronized ViewServer get(Context context) {
        if (sServer == null) {
            sServer = new ViewServer();
            Thread thread = new Thread(sServer, "ViewServer");
            // As a daemon, the server thread does not keep the process alive.
            thread.setDaemon(true);
            thread.start();
        }
        return sServer;
    }

    public void addWindow(Activity activity) {
        CharSequence title = activity.getTitle();
        // A window with an empty or missing title is named by its class's canonical name.
        String name = title != null && title.length() > 0 ? title.toString()
                : activity.getClass().getCanonicalName();
        synchronized (mWindows) {
            mWindows.put(activity, name);
        }
    }

    public void removeWindow(Activity activity) {
        synchronized (mWindows) {
            mWindows.remove(activity);
            if (mFocusedWindow == activity) {
                mFocusedWindow = null;
            }
        }
    }

    public void setFocusedWindow(Activity activity) {
        synchronized (mWindows) {
            mFocusedWindow = activity;
        }
    }

    @Override
    public void run() {
        try {
            // Binding to loopback with a backlog of 10 means only connections from the device
            // itself, such as a port forward, are accepted.
            ServerSocket server = new ServerSocket(PORT, 10, InetAddress.getByName("127.0.0.1"));
            // Clients are served one at a time; each connection gets one command, one answer and
            // is then closed.
            while (true) {
                Socket client = server.accept();
                try {
                    answer(client);
                } catch (IOException e) {
                    Log.w("ViewServer", "Connection failed: " + e);
                } finally {
                    client.close();
                }
            }
        } catch (IOException e) {
            // If the bind fails, for example because the port is taken, the thread ends and
            // nothing is ever served.
            Log.w("ViewServer", "Stopped: " + e);
        }
    }

    private void answer(Socket client) throws IOException {
        // Only the first line is read; a client that closes without sending a line gives null,
        // which matches no command, so only an empty flush is sent.
        String command = new BufferedReader(new InputStreamReader(client.getInputStream()))
                .readLine();
        Writer out = new OutputStreamWriter(client.getOutputStream());
        // The lock is held while writing, so the list cannot change partway through.
        synchronized (mWindows) {
            if ("LIST".equalsIgnoreCase(command)) {
                for (Map.Entry<Activity, String> window : mWindows.entrySet()) {
                    out.write(line(window.getKey()));
                }
                out.write("DONE.\n");
            } else if ("GET_FOCUS".equalsIgnoreCase(command)) {
                // With no focused window, the answer is an empty line.
                out.write(mFocusedWindow != null ? line(mFocusedWindow) : "\n");
            }
        }
        out.flush();
    }

    private String line(Activity activity) {
        // The hash part is the activity's identity hash in hex; callers already hold the mWindows
        // lock for this lookup.
        return Integer.toHexString(System.identityHashCode(activity)) + " "
                + mWindows.get(activity) + "\n";
    }
}
