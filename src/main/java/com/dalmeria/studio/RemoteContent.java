/*
 * Performs HTTP reads for the app: raw streams, bytes, text, bitmaps, files written to disk, and
 * XML or JSON requests turned into Record objects. readXML and readJSON both go through read,
 * which sends a GET, or a form POST when parameters are given, then parses the reply with parseXML
 * or parseJSON and inspects its "meta" record for "ip" and "error". The static tryCounter is
 * shared by all calls and limits how many times read re-sends after the server reports a different
 * IP; every exit that does not retry resets it to 0. readImage with a view caches decoded
 * drawables under a key built from the cleaned URL.
 */
package com.dalmeria.studio;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ImageView;

import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.XMLNode;
import com.ixralor.User;
import com.ixralor.movies.MovieDownloadService;
import com.ixralor.movies.UpdateListener;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.dalmeria.debug.LogCat;

public class RemoteContent {
	
	/**
	 * Header that carries User.getKeyToken(context) on every POST sent by read.
	 */
	private static final String HEADER_AUTH_TOKEN = "AuthToken";
	
    /**
     * Selectors passed to read to choose the parser, checked in its switch.
     */
    public final static int JSON = 1;
    public final static int XML = 0;
    /**
     * Shared across all threads and calls; incremented only when a response carries meta, and
     * reset to 0 whenever read stops retrying or fails.
     */
    private static int tryCounter = 0;

    /**
     * Because the check is tryCounter++ < MAX_TRIES, read re-sends at most three times in a row.
     */
    public static final int MAX_TRIES = 3;

    /**
     * Escapes only spaces and carets (to %20 and %5E) before the GET; the status code is not
     * checked, so an error page's body is returned like any other, and the caller must close the
     * stream.
     */
    public static InputStream fetch(String urlString) throws IOException {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpGet request = new HttpGet(urlString.replace(" ", "%20").replace("^", "%5E"));
        HttpResponse response = httpClient.execute(request);
        return response.getEntity().getContent();
    }


    /**
     * Copies the response one byte at a time into a buffer that starts at 1024 bytes and grows;
     * the 8192-byte BufferedInputStream keeps those single-byte reads from reaching the socket
     * each time.
     */
    public static byte[] readBinary(String url) throws IOException {
        url = Global.validURL(url);
        Global.debug("Reading binary data from: " + url, 4);
        ByteArrayBuffer baf = new ByteArrayBuffer(1024);

        URL imageUrl = new URL(url);
        BufferedInputStream bis = new BufferedInputStream(imageUrl
                .openConnection().getInputStream(), 8192);

        int current;
        while ((current = bis.read()) != -1) {
            baf.append((byte) current);
        }

        bis.close();
        return baf.toByteArray();
    }
   
    /**
     * Downloads the file at 'url' and stores it at 'path', reporting progress to the listener.
     * @param url URL of the file to be downloaded.
     * @param path Path of the file to write to.
     * @return true if the download completed, false if it was stopped or failed.
     */
    public static boolean downloadToFilesystem(MovieDownloadService downloadService, String url, String path, UpdateListener listener) {
    	url = Global.validURL(url);
        BufferedInputStream in = null;
        FileOutputStream fout = null;
        File file = new File(path);
        try {
        	// Opening the stream creates or truncates the file at path before any network work;
        	// only the stop branch below deletes it.
        	fout = new FileOutputStream(file);
            final URL fileUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) fileUrl.openConnection();
            connection.setRequestMethod("GET");
            // Only connecting is limited to 2 seconds; no read timeout is set, so a stalled
            // transfer blocks in read.
            connection.setConnectTimeout(2 * 1000);
            in = new BufferedInputStream(connection.getInputStream());
            if (listener != null)
            	listener.fileLenght(connection.getContentLength());
            byte data[] = new byte[8192];
            int count;
            while (( count = in.read(data)) != -1) {
				// The stop flag is checked after each read, so a stop request takes effect at the
				// next chunk: the connection is dropped, the partial file deleted and false
				// returned.
				if(downloadService.stop == true){
					connection.disconnect();
					file.delete();
					return false;
				}
            	fout.write(data, 0, count);
				// Reads after the first use this 4096-byte array, so later chunks are at most 4096
				// bytes.
				data = new byte[4096];
				// The listener receives each chunk's size, not a running total, so it must sum
				// them itself.
				if(listener != null)
					listener.current(count);
			}
            
        } catch (Exception e) {
        	// Any failure, such as a malformed URL, refused connection or I/O error mid-transfer,
        	// is logged and reported as false; the finally block still runs.
        	Log.v("log ",e.toString());
        	return false;
        } 
        finally {
        	// Runs on every exit, including the early return after a stop.
        	closeStreams(in,fout);            	
        }
        return true;
    }
    /**
     * Flushes and closes the output stream, ignoring any exception so a close failure cannot
     * replace the caller's return value.
     */
    private static void closeStreams(InputStream in, OutputStream fout){
       	if(fout != null)
       		try {
       			fout.flush();
       			fout.close(); 
			} catch (Exception e) {
			}
    }

    /**
     * Loads the image at the given URL into the {@link ImageView} in the background,
     * showing the launcher icon until it arrives.
     */
    public static void readImage(final Context activity, final ImageView imageView, String imageUrl) {
        // Passing null makes the other overload look up the launcher icon as the placeholder.
        readImage(activity, imageView, imageUrl, null);
    }

    public static void readImage(final Context activity, final ImageView imageView, final String url, Integer defaultImage) {
        // check for cached image
        final String cleanURL = Global.validURL(url);
        // The same key is written by the handler below, so a second request for a URL is served
        // from Cache without a download.
        Object cache = Cache.get("RemoteContent_drawable:" + cleanURL);
        if (cache != null) {
            imageView.setImageDrawable((Drawable) cache);
        } else {
            imageView.setImageResource(defaultImage == null?activity.getResources().getIdentifier("ic_launcher", "drawable", activity.getPackageName()):defaultImage);
            // The content description records which URL the view is waiting for; if the view is
            // reused for another URL before this download ends, the check in handleMessage drops
            // the stale image.
            imageView.setContentDescription(cleanURL);

            if (!"".equals(cleanURL)) {
                // attempt to get the actual image
                final Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message message) {
                        if (cleanURL.equals(imageView.getContentDescription())) {
                            Drawable image = (Drawable) message.obj;
                            imageView.setImageDrawable(image);
                            // cache image
                            Cache.put("RemoteContent_drawable:" + cleanURL, image, null);
                        }
                    }
                };

                // Each uncached request starts its own thread; there is no pool and no
                // cancellation.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            InputStream inputStream = RemoteContent.fetch(cleanURL);
                            if (inputStream != null) {
                                // Drawable.createFromStream returns null when the data cannot be
                                // decoded, and that null is what the handler receives.
                                Message message = handler.obtainMessage(1, Drawable.createFromStream(inputStream, "src"));
                                handler.sendMessage(message);
                            }
                            inputStream.close();
                        } catch (Exception e) {
                            // On failure no message is sent, so the placeholder stays in place.
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * Downloads the image at 'url' and returns a bitmap object from the image.
     * @param url The url of the image to process as bitmap
     * @return Bitmap object of the image at 'url'. If it can't be decoded, returns null
     */
    public static Bitmap readImage(String url) throws IOException {
        url = Global.validURL(url);

        Global.debug("Reading image as bitmap from: " + url, 6);
        InputStream inputStream;
        URL imageUrl = new URL(url);
        inputStream = imageUrl.openStream();
        // BitmapFactory returns null for undecodable data, and that null is returned to the caller
        // rather than thrown.
        Bitmap bitmap = BitmapFactory.decodeStream(new FlushedInputStream(inputStream));
        inputStream.close();
        return bitmap;
    }

    /**
     * Downloads the text/html document at 'url' and returns the string presentation of that document.
     * @param url The url of the text/html document
     * @return the string presentation of the document at 'url'
     * @throws MalformedURLException MalformedURLException
     * @throws IOException IOException
     */
    public static String readText(String url) throws MalformedURLException, IOException {
        url = Global.validURL(url);
        Global.debug("Reading text from: " + url, 4);
        URL textUrl = new URL(url);
        InputStream inputStream;
        inputStream = textUrl.openStream();
        // parseText reads to the end and swallows read errors, so a body cut short is returned as
        // far as it got.
        return parseText(inputStream);
    }

    /**
     * Downloads the xml response from the url and returns it as a {@link Record}.
     * @param url The url to request the xml data from.
     * @return The xml response.
     */
    public static Record readXML(String url) throws Exception {
        // With no salt, params or context, read sends a GET and uses the default IP without
        // touching preferences.
        return readXML(url, null, null, null);
    }

    public static Record readXML(String url, String salt, Record params, Context context) throws Exception {
        return read(XML, url, salt, params, context);
    }

    public static Record readJSON(String url, String salt, Record params, Context context) throws IOException, JSONException {
        return read(JSON, url, salt, params, context);
    }

    private static String parseText(InputStream inputStream) {
        // InputStreamReader without a charset uses the platform default.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream), 8192);

        StringBuilder xmlBuilder = new StringBuilder();
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // Every line, the last included, gets "\n", so a non-empty result always ends with
                // a newline and "\r\n" endings become "\n".
                xmlBuilder.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        String result = xmlBuilder.toString();
        Global.debug(result, 6);
        return result;
    }

    public static XMLNode parseXML(InputStream responseStream) {
        XMLNode.PullHandler pullHandler = new XMLNode().new PullHandler();
        // At debug level 6 the whole body is read into a string first so parseText logs it, then
        // reparsed from its bytes; otherwise the stream is parsed directly.
        if (Global.isDebugValue(6)) {
            return pullHandler.parse(new ByteArrayInputStream(parseText(responseStream).getBytes()));
        } else {
            return pullHandler.parse(responseStream);
        }
    }
    
    public static JSONObject parseJSON(InputStream inputStream) throws IOException, JSONException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream), 8192);
        JSONObject json = null;
        String line = null;
        StringBuilder jsonBuilder = new StringBuilder(100000);
        while ((line = reader.readLine()) != null) {
            // strip a leading byte order mark
        	if(line.startsWith("\uFEFF")){
        		line = line.substring(1);
        	}
            // Lines are joined without separators; JSON allows this because line breaks are only
            // whitespace between tokens.
            jsonBuilder.append(line);
        }
        Global.debug(jsonBuilder.toString(),6);
        Log.d("REMOTE_CONTENT", "parseJSON: " + jsonBuilder.toString());
        try{
        	json = new JSONObject(jsonBuilder.toString());
        } catch (JSONException e) {
        	// not an object: try an array, then retry both with a closing brace appended; when none
        	// parses, the first error is thrown
        	try{
            	JSONArray jsonArray = new JSONArray(jsonBuilder.toString());
            	json = new JSONObject();
            	// A top-level array is wrapped as {"array": [...]}, so callers always receive a
            	// JSONObject.
            	json.accumulate("array", jsonArray);
            } catch (JSONException ex) {
            	// Handles a body missing its final brace: {"a":1 fails both parses above, then
            	// parses as {"a":1} after the append.
            	jsonBuilder.append("}");
            	try{
            		json = new JSONObject(jsonBuilder.toString());
            	} catch (JSONException es){
            		try{
		            	JSONArray jsonArray = new JSONArray(jsonBuilder.toString());
		            	json = new JSONObject();
		            	json.accumulate("array", jsonArray);
	            	} catch (JSONException exs){
	            		// Throws the first error, from the plain object parse, not the later ones.
	            		throw e;
	            	}
            	} catch (Exception ess){
            		e.printStackTrace();
            	}
            	ex.printStackTrace();
            }
        } catch (Exception e) {
        	// Failures other than JSONException are only printed, json stays null and null is
        	// returned.
        	e.printStackTrace();
        }
       return json;
    }

    private static Record read(int type, String url, String salt, Record data, Context context) throws IOException, JSONException {
        // When validURL yields null, no request is made and null is returned.
        url = Global.validURL(url);
        Record object = null;
        if (url != null) {
            try {
            	
                // get IP 
                // readXML(url) gives no context: the default IP is used and not stored.
                SharedPreferences prefs = context != null ? PreferenceManager.getDefaultSharedPreferences(context) : null;
                // Without a context the default is used every time, and an IP change reported by
                // the server cannot be stored.
                String IP = prefs != null ? prefs.getString("myIp", "127.0.0.1") : "127.0.0.1";
                DefaultHttpClient httpclient = new DefaultHttpClient();
                HttpUriRequest request;
                /* Post */
                if (data != null) {
                	// Post anyway causes creation af an Token
                    HttpEntity entity = createPostEntity(data, salt ,IP);
                    // The entity holds the non-File entries of data, form-encoded in UTF-8.
                    HttpPost post = new HttpPost(url);
                    post.setEntity(entity);
                    post.setHeader(HEADER_AUTH_TOKEN, User.getKeyToken(context));
                    request = post;
                } else {/* Get */
                	request = new HttpGet(url);
                }
                
                // Only header names are logged, so the token value never reaches the log.
                for (Header header : request.getAllHeaders()) {
                    LogCat.info(" Headers: " + header.getName());
                }
                LogCat.info(url + " Request: " + (data != null ? data.toString() : ""));
                // The status code is not checked; whatever body arrives is parsed.
                InputStream inputStream = httpclient.execute(request).getEntity().getContent();
                object = new Record();
                switch (type) {
                    case XML:
                        XMLNode xmlNode = parseXML(inputStream);
                        object = xmlNode.toRecord();
                        
                        break;
                    case JSON:
                        object = new Record(parseJSON(inputStream));
                        break;
                }
                LogCat.verbose(url + " Response: " + object.toString());
                inputStream.close();
                /* Check for error */
                if (object.getObject("meta") != null) {
                    Record meta = object.getRecord("meta");
                    
                    if(meta != null) {
                    	boolean IP_changed = false;
                    	String correct_ip = meta.get("ip");
                    	
                    	// A server-reported IP that differs from the one just used is saved as
                    	// "myIp", so the retry below picks it up when it reads preferences again.
                    	if (correct_ip != null && !correct_ip.equals(IP)) {
                    		IP_changed = true;
                            if (prefs != null) {
                                prefs.edit().putString("myIp", correct_ip).commit();
                            }
                            Global.debug("IP changed to " + correct_ip, 4);
                    	}

                    	// check for errors
                    	String error = meta.get("error");
                    	if (error == null) {
                    		error = "";
                    	}
                    	// Retries only when tries remain, the error is non-empty and the IP
                    	// changed; tryCounter is incremented even when the other conditions fail,
                    	// which is why the else branch resets it. With consecutive retries the
                    	// counter reads 0, 1 and 2, and the fourth attempt sees 3 and stops.
                    	if (tryCounter++ < MAX_TRIES && !error.equals("") && IP_changed) {
                    		Global.debug("Trying again with new IP", 6);
                    		object = read(type, url, salt, data, context);
                    	} else {
                    		if (!error.equals("")) {
                    			Global.debug("Received error " + error, 3);
                    		}
                    		tryCounter = 0;
                    	}
                    } else {
                    	tryCounter = 0;
                    }
                } else {
                	Global.debug("No meta tag in the response", 6);
                	tryCounter = 0;
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Reset before rethrowing so a failure in the middle of a retry chain does not
                // leave a count for the next call.
                tryCounter = 0;
                throw e;
            } catch (JSONException e) {
                e.printStackTrace();
                tryCounter = 0;
                throw e;
            }
        } else {
        	tryCounter = 0;
        }
        return object;
    }
    
   /**
    * Returns a new Record holding only "token" when salt is non-null, else an empty one. It
    * removes "token" from the caller's data, then takes md5 of every non-File value in data's
    * iteration order (null as ""), followed by salt and IP; values "a" and "b" with salt "s" and
    * IP "x" hash "absx". The server has to join the values in the same order.
    */
   protected static Record appendPost(Record data, String salt, String IP) {
        Record oData = new Record();

        if (salt != null) {
            data.remove("token");

            StringBuilder values = new StringBuilder("");
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                Object value = entry.getValue();
                if (!(value instanceof File)) {
                    values.append(entry.getValue() != null ? entry.getValue().toString() : "");
                }
            }
            values.append(salt);
            values.append(IP);
            oData.put("token", Global.md5(values.toString()));
        }

        return oData;    
    }

    private static HttpEntity createPostEntity(Record data, String salt, String IP) {
        HttpEntity entity = null;
        // add token
        if (salt != null  || data != null) {
            // When salt is non-null, appendPost has already removed any "token" entry from data,
            // so the form built below never carries a caller-supplied token.
            Record post = data.merge(appendPost(data, salt ,IP));
            Global.debug("POST: " + post.toString(), 5);
            Global.debug("Using IP: " + IP, 6);
        }
        
        HashMap<String, File> fileData = new HashMap<String, File>();
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        if (data != null) {
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof File) {
                    fileData.put(entry.getKey(), (File) entry.getValue());
                } else {
                    // Null values are sent as empty strings, so the key is still present in the
                    // form.
                    nvps.add(new BasicNameValuePair(entry.getKey(), value != null ? entry.getValue().toString() : ""));
                }
            }
        }
        // When data holds any File, no entity is built and null is returned.
        if (fileData.isEmpty()) {
            try {
                entity = new UrlEncodedFormEntity(nvps, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return entity;
    }
}
