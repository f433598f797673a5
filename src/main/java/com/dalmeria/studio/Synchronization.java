/*
 * Pulls a change feed from a server and writes it into local SQL models, keeping the time of the
 * last successful sync in default shared preferences. The constructor maps each model from
 * defineUsedModels by table name. The private execute reads the stored time, fetches defineURL
 * plus that time, and checks the feed's meta error and required app version. It then collects the
 * listed tables as SynchronizationTable objects. The public synchronized execute chains that read,
 * the listener's onAfterExecute filter and apply, which saves each table through its model and
 * then stores the feed's time. executeAsync runs the same chain on a RemoteAsyncTask and turns its
 * outcome into SyncListener callbacks.
 */
package com.dalmeria.studio;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.SQLModel;
import com.dalmeria.studio.data.XMLNode;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class for the whole database synchronization logic
 */
abstract public class Synchronization extends XMLNode {
    /**
     * Fallback when no time is stored. It already has the exactly 14 digits that execute requires.
     */
    public final static String DEFAULT_TIME = "19700101000000";
    public final static String SHARED_KEY_LAST_UPDATE = "sync_time";

    /**
     * Set false by a failed run, unreadable package info, a listener refusing an error, or a
     * failing record execute. apply stores the new sync time only while it is true.
     */
    private boolean mSuccessfull;
    /**
     * Guards the private execute against re-entry. A second call while it is set returns -1
     * without reading anything.
     */
    private boolean mWorking;
    private int mTotalRecords;
    private String mTime;
    private Record mDataRoot, mDataMeta, mDataAppversion;
    private String mDataMessage;
    /**
     * Table name to model, filled once in the constructor. apply looks each feed table up here by
     * the name the feed sends.
     */
    private final HashMap<String, SQLModel> mTableModels;
    private ArrayList<SynchronizationTable> mTables;
    private final Context mContext;

    public Synchronization(Context context) {
        mTableModels = new HashMap<>();
        mTables = new ArrayList<>();
        mSuccessfull = true;
        mWorking = false;
        mTotalRecords = 0;
        mTime = null;
        mContext = context;

        // This calls the subclass's defineUsedModels during construction, before the subclass's
        // own field initializers have run. If two models share a table name, the later one
        // replaces the earlier.
        final SQLModel[] models = defineUsedModels(mContext);
        for (SQLModel model : models) {
            mTableModels.put(model.getTable().getName(), model);
        }
    }

    /**
     * Reads the sync feed since the last sync time and collects its tables
     *
     * @return int Number of changes, or -1 when a sync is already running
     * @throws MetaErrorException
     * @throws AppVersionException
     * @throws Exception
     */
    private int execute() throws MetaErrorException, AppVersionException, Exception {
        if (!mWorking) {
            mWorking = true;
            mSuccessfull = true;
        } else {
            return -1;
        }

        try {
            mTotalRecords = 0;

            mTime = getLastSyncTime(mContext);
            // For example, a stored "12-34" becomes "1234", which then fails the 14-digit check
            // below.
            mTime = mTime.replaceAll("[^0-9]", ""); //strips any non-digit characters
            // matches() tests the whole string, so this accepts exactly 14 digits.
            if (!mTime.matches("^[0-9]{14}")) {
                throw new Exception("Supplied time is not in the valid format");
            }

            // The request asks for changes since mTime, so a reset or default time fetches
            // everything the server sends for the default time.
            final String requestURL = defineURL(mContext) + "/time:" + mTime;
            final Record content = new Record(RemoteContent.readJSON(
                    requestURL,
                    null,
                    null,
                    mContext
            ));
            Global.debug("Synchornization: " + requestURL, 4);

            // readBasic reports problems by throwing, so they leave execute through the catch
            // below.
            final Exception exception = readBasic(content);
            if (exception == null) { //everything is ok
                // The feed's own time replaces the requested time. apply stores it, so the next
                // run starts from it.
                mTime = mDataRoot.getRecord("sync").get("time");
                Global.debug("    Synchronized at: " + mTime, 4);
                mTotalRecords = mDataRoot.getRecord("sync").getInt("changes");
                Global.debug("    Total records: " + mTotalRecords, 4);
                mDataMessage = mDataRoot.get("message");
                if (mDataMessage != null && !mDataMessage.equals("")) {
                    Global.debug("    Message: " + mDataMessage, 4);
                } else {
                    Global.debug("    No message from the feed", 4);
                }

                // If data is missing, not a Record or empty, no tables are added. mTables is not
                // cleared first, so another run on the same instance appends to the list.
                final Object serialized = mDataRoot.getRecord("sync").getObject("data");
                if (serialized instanceof Record) {
                    if (!((Record) serialized).isEmpty()) {
                        final RecordSet tables = ((Record) serialized).getRecordSet("table");
                        for (Record fields : tables) {
                            mTables.add(new Synchronization.SynchronizationTable(
                                    fields.get("name"),
                                    fields.getInt("cache"),
                                    fields.getRecordSet("records")
                            ));
                        }
                    }
                }
                Global.debug("-------------------", 4);
            }

            mWorking = false;
            return mTotalRecords;
        } catch (Exception e) {
            // A failure also releases the mWorking guard, so a later call can try again.
            mSuccessfull = false;
            mWorking = false;
            throw e;
        }
    }

    public void setForceTime() {
        // With mForceTime null, getLastSyncTime falls back to the stored preference.
        mForceTime = null;
    }

    /**
     * When set, getLastSyncTime returns this instead of the stored preference.
     */
    private static String mForceTime = null;

    public static void resetTime(Context context) {
        Global.debug("Time has been reseted!", 3);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Removing the key makes getLastSyncTime return DEFAULT_TIME. commit writes synchronously,
        // so a sync started right after sees the reset.
        sharedPrefs.edit()
                .remove(SHARED_KEY_LAST_UPDATE)
                .commit();
    }

    public static String getLastSyncTime(Context context) {
        return mForceTime == null
                ? PreferenceManager.getDefaultSharedPreferences(context)
                .getString(SHARED_KEY_LAST_UPDATE, DEFAULT_TIME)
                : mForceTime;
    }

    public static boolean hasBeenCompletedAtLeastOnce(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(SHARED_KEY_LAST_UPDATE, DEFAULT_TIME) != DEFAULT_TIME;
    }

    /**
     * Checks basic data in the response to handle execution
     *
     * @param content data that is just been parsed
     */
    private Exception readBasic(Record content) throws NullPointerException, MetaErrorException, AppVersionException {
        mDataRoot = content;
        mDataMeta = mDataRoot.getRecord("meta");

        // The presence of an error entry, not its value, triggers the exception. The code is read
        // as an int.
        if (mDataMeta.getObject("error") != null) //if server returned error throw custom error
            throw new MetaErrorException(mDataMeta.getInt("error"));

        try {
            mDataAppversion = mDataRoot.getRecord("appversion");
            // For example, a feed number of 12 with an installed versionCode of 11 throws. An
            // equal or lower number passes.
            if (mDataAppversion.getInt("number") > getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionCode)
                throw new AppVersionException(
                        mDataAppversion.getInt("number"),
                        mDataAppversion.get("message"),
                        mDataAppversion.getBool("force")
                );


        } catch (PackageManager.NameNotFoundException e) {
            // If package info cannot be read, the run goes on, but apply will not store the new
            // sync time.
            mSuccessfull = false;
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Inserting of the data to all tables
     */
    private void apply() throws InvalidKeyException, IOException {
        for (int i = 0; i < mTables.size(); i++) {
            SynchronizationTable table = mTables.get(i);
            final String tableName = table.getName();
            // A table the feed sends without a model in mTableModels is logged and skipped, and it
            // does not affect the stored time.
            SQLModel model = mTableModels.get(tableName);
            if (model != null) {
                Integer records = table.synchronize(model);
                if (records != null) {
                    Global.debug("Table `" + tableName + "` synchronized a total of " + records + " records", 6);
                }
            } else {
                Global.debug("Model handler for table `" + tableName + "` not found", 2);
            }
        }

        if (mSuccessfull) {
            // Saves the feed's time only after all tables have been applied. A throw from a
            // table's synchronize skips this, so the same time is requested again.
            PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(SHARED_KEY_LAST_UPDATE, mTime).commit();
        }
    }

    /**
     * Returns sum of all records in this synchronization
     */
    public int getTotalRecords() {
        return mTotalRecords;
    }

    /**
     * Public descriptive message of syncronization
     */
    public String getMessage() {
        return mDataMessage != null ? mDataMessage : "";
    }

    /**
     * Tables read in this synchronization
     */
    public ArrayList<SynchronizationTable> getTables() {
        return mTables;
    }

    /**
     * Getter
     */
    public Context getContext() {
        return mContext;
    }


    /**
     * Defining used models for synchronization
     */
    abstract protected SQLModel[] defineUsedModels(Context context);

    /**
     * Builds url that is used for sync time retrieve from server
     * It creates and returning URL as single String based on some user logic
     * and it must override when inherit.
     */
    abstract protected String defineURL(Context context);


    /**
     * "Synchronize" response class
     */
    public interface SyncListener {
        void onPreExecute();

        void onCompleted(Context context, ArrayList<SynchronizationTable> tables, String message);

        /*
        @returns if processing of the external functions succeeded
         **/

        boolean onAppVersionMissmatch(Context context, Integer version, String message, boolean force, AppVersionException e);

        boolean onError_Meta(Context context, int errorCode, MetaErrorException e);

        void onError_NoNetwork(Context context);

        void onError_Unknown(Context context);

        ArrayList<SynchronizationTable> onAfterExecute(Context context, ArrayList<SynchronizationTable> tables);
    }

    /**
     * Executes and closes process on completion
     */
    public void executeAsync(final Integer minDuration, final SyncListener callback) {
        // The listener's callbacks are invoked from the task's onPreExecute, onSuccess and error
        // hooks.
        new RemoteAsyncTask<Exception>() {
            @Override
            protected void onPreExecute() {
                callback.onPreExecute();
            }

            @Override
            protected Exception doInBackground() throws Exception {
                try {
                    // Meta and version errors come back as the task's result, so onSuccess can
                    // hand them to the listener. Any other exception leaves doInBackground for
                    // RemoteAsyncTask's error hooks.
                    Synchronization.this.execute(minDuration, callback);
                } catch (MetaErrorException | AppVersionException e) {
                    return e;
                }

                return new Valid();
            }

            @Override
            protected void onSuccess(Exception e) {
                boolean successful = true;
                // A listener that returns true from onError_Meta or onAppVersionMissmatch still
                // gets onCompleted, with whatever tables mTables holds.
                if (!(e instanceof Valid)) { //anything other than the success marker
                    if (e instanceof MetaErrorException) {
                        MetaErrorException metaError = (MetaErrorException) e;
                        successful = callback.onError_Meta(Synchronization.this.getContext(), metaError.getCode(), metaError);
                    } else if (e instanceof AppVersionException) {
                        AppVersionException versionError = (AppVersionException) e;
                        successful = callback.onAppVersionMissmatch(Synchronization.this.getContext(), versionError.getVersion(), versionError.getMessage(), versionError.getIsForced(), versionError);
                    } else {
                        successful = false;
                    }
                }

                if (successful) {
                    callback.onCompleted(Synchronization.this.getContext(), Synchronization.this.getTables(), Synchronization.this.getMessage());
                } else {
                    // This comes after apply has run or been skipped, so it cannot change the time
                    // already stored for this run.
                    mSuccessfull = false;
                }
            }

            @Override
            protected void onCancelled() {
            }

            @Override
            protected void onError_NetworkTimeout() {
                // A network timeout reaches the listener as an unknown error.
                callback.onError_Unknown(Synchronization.this.getContext());
            }

            @Override
            protected void onError_NoNetwork() {
                callback.onError_NoNetwork(Synchronization.this.getContext());
            }

            @Override
            protected void onError_Other(Exception e) {
                callback.onError_Unknown(Synchronization.this.getContext());
            }
        }.execute(getContext(), null);
    }

    /**
     * Runs the synchronization and applies it, waiting at least minDuration milliseconds when given
     *
     * @throws MetaErrorException
     * @throws AppVersionException
     */
    public synchronized void execute(Integer minDuration, SyncListener callback) throws MetaErrorException, AppVersionException, Exception {
        // A second run on this instance waits until the running one has applied its data.
        // minDuration pads the whole run. For example, with 2000 and a run of 500 ms, the thread
        // sleeps 1500 ms. A longer run does not sleep.
        final long start = System.currentTimeMillis();
        // If this throws, onAfterExecute and apply are skipped, and the stored time stays as it
        // was.
        execute(); //throws MetaErrorException, AppVersionException

        if (callback != null) {
            // The listener may filter or replace the tables. Its return value is what apply writes
            // and what getTables returns afterwards.
            mTables = callback.onAfterExecute(getContext(), mTables);
        }

        apply();

        if (minDuration != null) {
            final long end = System.currentTimeMillis();
            final long remaining = minDuration - end + start;
            if (remaining > 0) {
                Thread.sleep(remaining);
            }
        }
    }

    /**
     * Marks a synchronization that finished without errors
     */
    private class Valid extends Exception {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Exceptions
     */
    public class MetaErrorException extends Exception {
        private static final long serialVersionUID = 1L;
        /**
         * The int from the feed's meta error entry. It is passed unchanged to onError_Meta.
         */
        public Integer mErrorCode;

        public MetaErrorException(Integer code) {
            mErrorCode = code;
        }

        public final Integer getCode() {
            return mErrorCode;
        }
    }

    public class AppVersionException extends Exception {
        private static final long serialVersionUID = 1L;
        private final Integer mVersion;
        private final String mMessage;
        private final boolean mForce;

        public AppVersionException(Integer number, String message, boolean force) {
            mForce = force;
            mVersion = number;
            mMessage = message;
        }

        @Override
        public final String getMessage() {
            return mMessage;
        }

        public final Integer getVersion() {
            return mVersion;
        }

        public final boolean getIsForced() {
            return mForce;
        }
    }

    /**
     * Contains everything that represents a singe table inside change record
     */
    public class SynchronizationTable {
        private final ArrayList<SynchronizationRecord> mRecords;
        private final String mName;
        private final Integer mCache;

        public SynchronizationTable(String name, Integer cache, RecordSet records) {
            mRecords = new ArrayList<>();
            mName = name;
            mCache = cache;

            // Each feed record becomes a SynchronizationRecord carrying its id, type string and
            // fields record.
            for (Record fields : records) {
                mRecords.add(new SynchronizationRecord(
                        fields.getInt("id"),
                        fields.get("type"),
                        fields.getRecord("fields"))
                );
            }
        }

        /**
         * Actual synchronization
         */
        public Integer synchronize(SQLModel model) throws InvalidKeyException, IOException {
            // Deletes run immediately inside the loop, while inserts and updates are gathered and
            // saved in one saveAll afterwards. So every delete happens before any save, whatever
            // the feed order. Returns the count of all records including deletes, or null when
            // model is null.
            final RecordSet toSave = new RecordSet();
            Integer i, count = mRecords.size();
            if (model != null) {
                for (i = 0; i < count; i++) {
                    SynchronizationRecord record = mRecords.get(i);
                    switch (record.mType) {
                        case SynchronizationRecord.INSERT:
                        case SynchronizationRecord.UPDATE:
                            toSave.add(record.mFields);
                            break;
                        case SynchronizationRecord.DELETE:
                            model.delete(record.mId);
                            break;
                    }
                }

                model.saveAll(toSave);

                // A cache value of zero or less leaves the table as it is. For example, 50 passes
                // 50 to truncateCache after the saves.
                if (mCache > 0) { //clear the base
                    model.truncateCache(mCache);
                }
            } else {
                Global.debug("Error in model while synchronizing table " + mName, 2);
                count = null;
            }

            return count;
        }

        /**
         * Getters
         */
        public String getName() {
            return mName;
        }

        public Integer getCache() {
            return mCache;
        }

        public ArrayList<SynchronizationRecord> getRecords() {
            return mRecords;
        }
    }

    /**
     * Contains everything that represents a single record inside of change record
     */
    public class SynchronizationRecord {
        /**
         * The type strings map to these three constants in the constructor below.
         */
        public static final int INSERT = 1;
        public static final int UPDATE = 2;
        public static final int DELETE = 3;

        private final Integer mId;
        private final Integer mType;
        private final Record mFields;

        public SynchronizationRecord(Integer id, String type, Record fields) {
            // Any type other than the three known strings is treated as UPDATE. A null type throws
            // NullPointerException at equals.
            Integer intType = SynchronizationRecord.UPDATE;
            if (type.equals("INSERT")) {
                intType = SynchronizationRecord.INSERT;
            } else if (type.equals("UPDATE")) {
                intType = SynchronizationRecord.UPDATE;
            } else if (type.equals("DELETE")) {
                intType = SynchronizationRecord.DELETE;
            }

            mId = id;
            mType = intType;
            // This must come after mId is assigned, because loadFields reads mId to build the
            // merged record.
            mFields = loadFields(fields);
        }

        /**
         * Merges the given fields into a record that carries this record's id
         */
        private Record loadFields(Record data) {
            // The merged record carries the id, so saveAll and save receive records that include
            // it.
            return new Record("id", mId).merge(data);
        }

        /**
         * Handler for execute request on Record level
         */
        public void execute(SQLModel model) {
            // A single-record alternative to SynchronizationTable.synchronize. A null model does
            // nothing.
            if (model != null) {
                try {
                    switch (mType) {
                        case SynchronizationRecord.INSERT:
                        case SynchronizationRecord.UPDATE:
                            model.save(mFields);
                            break;
                        case SynchronizationRecord.DELETE:
                            model.delete(mId);
                            break;
                    }
                } catch (Exception e) {
                    Global.debug(e.toString() + ": " + e.getMessage(), 5);
                    // Writes the outer instance's flag, so a failing record stops apply from
                    // storing the new sync time.
                    mSuccessfull = false;
                    e.printStackTrace();
                }
            }
        }

        /**
         * Getters
         */
        public Integer getId() {
            return mId;
        }

        public Integer getType() {
            return mType;
        }

        public Record getFields() {
            return mFields;
        }
    }
}
