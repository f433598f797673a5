/*
 * Maps a Record subclass to an SQLite table named after the class's simple name, in the database
 * that setDatabase names. open builds one SQLiteOpenHelper per instance and makes sure this
 * model's table exists. save adds a column for each new key before writing, then tries an UPDATE
 * by "id" and falls back to an INSERT. Every statement goes through execute, which binds values by
 * their Java type. Table and column names are quoted rather than bound, and values are always
 * bound as parameters.
 */
package com.dalmeria.studio.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

/**
 * A model kept in an SQLite table named after its class, in the database that setDatabase()
 * names. The table has an "id" INTEGER PRIMARY KEY and gains a column for each field that a
 * saved record brings. The model is itself a Record, filled from a record when given one.
 */
public abstract class SQLModel extends Record {
    private static final long serialVersionUID = 1L;

    /**
     * These are transient, so a model sent through an Intent comes back without a context, helper
     * or column cache.
     */
    private transient Context mContext;
    private transient SQLiteOpenHelper mHelper;
    private transient HashSet<String> mColumns;

    public SQLModel(Context context) {
        super();
        mContext = context;
    }

    public SQLModel(Context context, Record record) {
        super(record);
        mContext = context;
    }

    protected abstract Database setDatabase();

    /**
     * When true, each SQL statement is logged.
     */
    protected abstract boolean debugEnabled();

    /**
     * Called when the database's version has grown; false drops the tables of
     * registeredModels(), which are then made anew.
     */
    protected abstract boolean onUpgrade(int oldVersion, int newVersion);

    /**
     * The models whose tables are made with the database.
     */
    protected abstract SQLModel[] registeredModels();

    public static class Database {
        private final String mName;
        private final int mVersion;

        public Database(String name, int version) {
            mName = name;
            mVersion = version;
        }
    }

    public static class Table {
        private final String mName;

        Table(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }
    }

    public Table getTable() {
        // Only the simple name is used, so two models with the same simple name in different
        // packages share one table.
        return new Table(getClass().getSimpleName());
    }

    /**
     * Inserts the record, or updates the row that has its "id".
     */
    public void save(Record record) {
        save(open(), record);
    }

    public void saveAll(RecordSet records) {
        SQLiteDatabase db = open();
        // One transaction makes the whole set land or none of it; any exception skips
        // setTransactionSuccessful, so endTransaction rolls back.
        db.beginTransaction();
        try {
            for (Record record : records) {
                save(db, record);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void delete(Integer id) {
        // The id is bound as a parameter; a null id binds NULL, and because NULL = NULL is never
        // true in SQL, no row is deleted.
        execute(open(), "DELETE FROM " + quote(getTable().getName()) + " WHERE \"id\" = ?", id);
    }

    /**
     * Keeps only the newest (highest id) rows, as many as given.
     */
    public void truncateCache(Integer rows) {
        String table = quote(getTable().getName());
        // With rows set to 100, the 100 rows with the highest ids stay and every other row is
        // deleted.
        execute(open(), "DELETE FROM " + table + " WHERE \"id\" NOT IN (SELECT \"id\" FROM "
                + table + " ORDER BY \"id\" DESC LIMIT ?)", rows);
    }

    private void save(SQLiteDatabase db, Record record) {
        String table = quote(getTable().getName());
        ArrayList<Object> values = new ArrayList<Object>();
        StringBuilder names = new StringBuilder();
        StringBuilder sets = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (Map.Entry<String, Object> field : record.entrySet()) {
            // Each key is made into a column, if it is not one yet, before the statement is built,
            // so any new field widens the table.
            addColumn(db, field.getKey());
            // The separator depends on values, which grows once per field, so only the first field
            // gets none.
            String separator = values.isEmpty() ? "" : ", ";
            names.append(separator).append(quote(field.getKey()));
            sets.append(separator).append(quote(field.getKey())).append(" = ?");
            marks.append(separator).append("?");
            values.add(field.getValue());
        }
        if (values.isEmpty()) {
            // An empty record writes nothing.
            return;
        }
        Object id = record.getObject("id");
        if (id != null) {
            // The id goes last to fill WHERE "id" = ?. For {id:7, title:"A"}, the statement is
            // UPDATE ... SET "id" = ?, "title" = ? WHERE "id" = ? with 7, "A", 7, with the SET
            // order following the HashMap.
            values.add(id);
            if (execute(db, "UPDATE " + table + " SET " + sets + " WHERE \"id\" = ?",
                    values.toArray()) > 0) {
                return;
            }
            // No row matched, so the trailing id is removed to fit the INSERT's markers; the
            // INSERT then creates a row with that id.
            values.remove(values.size() - 1);
        }
        execute(db, "INSERT INTO " + table + " (" + names + ") VALUES (" + marks + ")",
                values.toArray());
    }

    /**
     * The number of rows changed is what lets save tell an update from an insert; for CREATE,
     * ALTER and DROP statements, callers ignore it.
     */
    private int execute(SQLiteDatabase db, String sql, Object... values) {
        if (debugEnabled()) {
            Log.d("SQLModel", sql);
        }
        SQLiteStatement statement = db.compileStatement(sql);
        try {
            // SQLite parameters count from 1, hence i + 1.
            for (int i = 0; i < values.length; i++) {
                Object value = values[i];
                if (value == null) {
                    statement.bindNull(i + 1);
                } else if (value instanceof Integer || value instanceof Long) {
                    statement.bindLong(i + 1, ((Number) value).longValue());
                } else if (value instanceof Number) {
                    statement.bindDouble(i + 1, ((Number) value).doubleValue());
                } else if (value instanceof Boolean) {
                    statement.bindLong(i + 1, (Boolean) value ? 1 : 0);
                } else if (value instanceof byte[]) {
                    statement.bindBlob(i + 1, (byte[]) value);
                } else {
                    statement.bindString(i + 1, value.toString());
                }
            }
            return statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }

    private void addColumn(SQLiteDatabase db, String column) {
        if (mColumns == null) {
            mColumns = new HashSet<String>();
            Cursor cursor = db.rawQuery("PRAGMA table_info(" + quote(getTable().getName()) + ")",
                    null);
            try {
                while (cursor.moveToNext()) {
                    mColumns.add(cursor.getString(cursor.getColumnIndex("name")));
                }
            } finally {
                cursor.close();
            }
        }
        // add is true only for a name not yet known, so each new column is altered in once per
        // model instance.
        if (mColumns.add(column)) {
            execute(db, "ALTER TABLE " + quote(getTable().getName()) + " ADD COLUMN " + quote(column));
        }
    }

    private void createTable(SQLiteDatabase db) {
        // IF NOT EXISTS makes this do nothing when the table is already there, so open can call it
        // every time.
        execute(db, "CREATE TABLE IF NOT EXISTS " + quote(getTable().getName())
                + " (\"id\" INTEGER PRIMARY KEY)");
    }

    private SQLiteDatabase open() {
        if (mHelper == null) {
            Database database = setDatabase();
            // Built once per instance with the name and version from setDatabase; later opens
            // reuse it.
            mHelper = new SQLiteOpenHelper(mContext, database.mName, null, database.mVersion) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    // Runs only when the database file is first made, creating a table for every
                    // registered model.
                    for (SQLModel model : registeredModels()) {
                        model.createTable(db);
                    }
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    // When the subclass returns false, every registered table is dropped and made
                    // anew, and all their rows are lost.
                    if (!SQLModel.this.onUpgrade(oldVersion, newVersion)) {
                        for (SQLModel model : registeredModels()) {
                            model.execute(db, "DROP TABLE IF EXISTS "
                                    + quote(model.getTable().getName()));
                        }
                        onCreate(db);
                    }
                }
            };
            // getWritableDatabase runs onCreate or onUpgrade first, if needed; this then makes
            // sure this model's own table exists, even when it is not among registeredModels.
            createTable(mHelper.getWritableDatabase());
        }
        return mHelper.getWritableDatabase();
    }

    private static String quote(String name) {
        // Embedded quotes are doubled, so my"col becomes "my""col".
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
}
