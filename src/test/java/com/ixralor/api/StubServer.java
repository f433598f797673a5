/*
 * Keeps a Python stub of the API running at the app's base URL and sends it form POSTs whose JSON
 * answers the tests read. reset must run before call, since it sets the root URL that every call
 * builds on. It probes the server, starts the script only when nothing answers, waits for it, then
 * clears its state through the test reset endpoint.
 */
package com.ixralor.api;

import android.content.Context;

import com.dalmeria.studio.Config;
import com.ixralor.R;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Test helper: makes the replacement API server (stubs/server/server.py) answer where
 * R.string._base_url points, starting it when nothing answers there, and resets its state. The
 * server it started stops when the test JVM exits.
 */
public class StubServer {

	/**
	 * sProcess is set only when this JVM started the server; sRoot stays null until reset has run.
	 */
	private static Process sProcess;
	private static String sRoot;

	public static void reset(Context context) throws Exception {
		URL base = new URL(Config.getString(R.string._base_url, context));
		// The root keeps protocol, host and port and drops any path, and the same port is passed
		// to the script, so the base URL needs an explicit port.
		sRoot = base.getProtocol() + "://" + base.getHost() + ":" + base.getPort() + "/";
		if (!answers()) {
			sProcess = new ProcessBuilder("python3", "stubs/server/server.py", "--port",
					String.valueOf(base.getPort())).inheritIO().start();
			Runtime.getRuntime().addShutdownHook(new Thread() {
				@Override
				public void run() {
					sProcess.destroy();
				}
			});
			// Waits at most 100 × 100 ms, about 10 s, without failing; if the server never
			// answers, the reset call below throws.
			for (int i = 0; i < 100 && !answers(); i++) {
				Thread.sleep(100);
			}
		}
		// Clearing state here gives every test the stub's default accounts, outbox and catalogue.
		call("_test/reset");
	}

	/** POSTs the name/value pairs to a path of the server and returns its JSON answer. */
	public static JSONObject call(String path, String... fields) throws Exception {
		StringBuilder form = new StringBuilder();
		// Reads name/value pairs; a trailing name with no value is dropped, so ("a","1","b") gives
		// "a=1".
		for (int i = 0; i + 1 < fields.length; i += 2) {
			// Only values are URL-encoded, so names must already be safe in a form body.
			form.append(form.length() == 0 ? "" : "&").append(fields[i]).append("=")
					.append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(sRoot + path).openConnection();
		// The short connect timeout makes the probe fail fast when nothing listens; reads have no
		// timeout set.
		connection.setConnectTimeout(1000);
		// Output is enabled even for an empty form, so every call is sent as a POST.
		connection.setDoOutput(true);
		OutputStream out = connection.getOutputStream();
		out.write(form.toString().getBytes("UTF-8"));
		out.close();
		// getInputStream throws on an HTTP error status, so a failing endpoint makes call throw
		// rather than return a body.
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1; ) {
			body.write(buffer, 0, n);
		}
		in.close();
		// The answer must be a JSON object, or the JSONObject constructor throws.
		return new JSONObject(body.toString("UTF-8"));
	}

	private static boolean answers() {
		try {
			// Any failure, connection refused or a bad answer, counts as no server.
			call("_test/outbox");
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
