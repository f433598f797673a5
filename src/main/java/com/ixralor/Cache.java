/*
 * Stores small pieces of server data in SharedStorage: one wall background image per orientation
 * label, and the genre and category lists each flattened into a single string. put writes each
 * record's id, icon and title joined by IN and joins the records with OUT, then returns the same
 * RecordSet. get splits the string back and rebuilds records with those three fields only, so any
 * other record fields are not kept.
 */
package com.ixralor;

import android.content.Context;

import com.dalmeria.studio.Global;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.SharedStorage;

public class Cache {

    /**
     * Wall images are stored under cache_image_land or cache_image_port.
     */
    private static final String IMAGE = "cache_image";
    private static final String GENRES = "cache_genres";
    private static final String CATEGORIES = "cache_categories";
    /**
     * Field and record separators; neither may appear inside an id, icon or title, or that record
     * will not read back.
     */
    private static final String IN = "~~~";
    private static final String OUT = "!!!";

    public static final String LAND = "land";
    public static final String PORT = "port";

    /**
     * Returns the stored image, so a caller can store and use it in one expression.
     */
    public static String putWallBackground(Context context, String image, String label) {
        SharedStorage.put(context, IMAGE + "_" + label, image);
        return image;
    }

    public static String getWallBackground(Context context, String label) {
        // Null when no image has been stored for this label.
        return SharedStorage.getString(context, IMAGE + "_" + label, null);
    }

    public static RecordSet putGenres(Context context, RecordSet genres) {
        return put(context, genres, GENRES);
    }

    public static RecordSet getGenres(Context context) {
        return get(context, GENRES);
    }

    public static RecordSet putCategories(Context context, RecordSet categories) {
        return put(context, categories, CATEGORIES);
    }

    public static RecordSet getCategories(Context context) {
        return get(context, CATEGORIES);
    }

    private static RecordSet put(Context context, RecordSet records, String key) {
        String[] data = new String[records.size()];

        for (int i = 0; i < data.length; i++) {
            // Example: records (5, a.png, Drama) and (7, b.png, Comedy) become
            // 5~~~a.png~~~Drama!!!7~~~b.png~~~Comedy.
            data[i] = records.get(i).get("id") + IN + records.get(i).get("icon") + IN + records.get(i).get("title");
        }

        // Overwrites the whole list; an empty RecordSet stores an empty string.
        SharedStorage.put(context, key, Global.join(OUT, data));

        return records;
    }

    private static RecordSet get(final Context context, final String key) {
        // A missing key reads as an empty string, which splits into one empty part and gives an
        // empty RecordSet.
        String[] data = SharedStorage.getString(context, key, "").split(OUT);

        RecordSet records = new RecordSet();

        for (String line : data) {
            String[] values = line.split(IN);

            // Parts without exactly three fields are skipped. For example, 5~~~a.png~~~ (empty
            // title) splits into only two parts, because split drops trailing empty strings, so
            // that record is lost.
            if (values.length == 3) {
                records.add(new Record(
                        "id", values[0],
                        "icon", values[1],
                        "title", values[2]
                ));
            }
        }

        return records;
    }

}
