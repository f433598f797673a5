/*
 * Checks that an AppModel subclass stores records in a SQLite table named after the subclass, and
 * that save, saveAll, delete and truncateCache leave exactly the rows that rows() reads back
 * straight from the database.
 */
package com.dalmeria.studio.data;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixralor.AppModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SQLModelTest {

    /**
     * The subclass is needed because the table name comes from the model's class, as the
     * getTable().getName() check shows.
     */
    public static class Movie extends AppModel {
        public Movie(Context context) {
            super(context);
        }
    }

    @Test
    public void savesUpdatesDeletesAndTruncates() {
        Context context = RuntimeEnvironment.getApplication();
        Movie model = new Movie(context);
        assertEquals("Movie", model.getTable().getName());

        model.save(new Record("id", 1, "title", "Drama", "year", 1999));
        // A second save with the same id changes title and keeps year, so it updates the row
        // instead of inserting a new one.
        model.save(new Record("id", 1, "title", "Comedy"));
        assertEquals("1 Comedy 1999", rows(context));

        // A key named order and a value containing a quote must still save; year is never given
        // for these rows, so it reads back null.
        model.saveAll(new RecordSet(new Record("id", 2, "title", "Next", "order", "it's"),
                new Record("id", 3, "title", "Last")));
        model.delete(1);
        assertEquals("2 Next null|3 Last null", rows(context));

        model.save(new Record("id", 7, "title", "New"));
        // With ids 2, 3 and 7 stored, truncateCache(2) must leave only 3 and 7.
        model.truncateCache(2);
        assertEquals("3 Last null|7 New null", rows(context));
    }

    private static String rows(Context context) {
        // The database is opened by its name directly, without going through the model, so the
        // check sees what was really stored; rows are joined by | and columns by spaces.
        SQLiteDatabase db = context.openOrCreateDatabase("studio", 0, null);
        Cursor cursor = db.rawQuery("SELECT id, title, year FROM Movie ORDER BY id", null);
        StringBuilder rows = new StringBuilder();
        while (cursor.moveToNext()) {
            rows.append(rows.length() > 0 ? "|" : "").append(cursor.getInt(0)).append(' ')
                    .append(cursor.getString(1)).append(' ').append(cursor.getString(2));
        }
        cursor.close();
        db.close();
        return rows.toString();
    }
}
