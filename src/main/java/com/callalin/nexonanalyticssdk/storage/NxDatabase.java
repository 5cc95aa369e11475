/*
 * Keeps the SDK's pending logs and their delivery summaries in one SQLite database, reached
 * through a single shared helper instance. Each batch of logs hangs off a log_common_info row
 * whose key and time offset the log rows point to: insertTimeDiff opens a batch, insertLog adds
 * rows to it, loadNxLogInfo turns one batch into a bracketed, comma-separated array plus an id
 * list, and deleteLog and deleteLogKey remove what was handled. The summary tables collect one row
 * per log outcome, and popSummaryInfo counts and clears them in one step. connect must succeed
 * before any query method, because they all use dbConnection; schema creation, upgrade and
 * downgrade run through the SQLiteOpenHelper callbacks.
 */
package com.callalin.nexonanalyticssdk.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.callalin.nexonanalyticssdk.exception.NxDatabaseException;
import com.callalin.nexonanalyticssdk.exception.NxExceptionManager;
import com.callalin.nexonanalyticssdk.feature.stage.NxInternalStage;
import com.callalin.nexonanalyticssdk.feature.summary.NxLogSummaryInfos;
import com.callalin.nexonanalyticssdk.log.NxLog;
import com.callalin.nexonanalyticssdk.util.NxLogcat;
import com.callalin.nexonanalyticssdk.util.NxUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Built once per process by getInstance. The batch-loading methods share its three builder and
 * list fields, so one load has to be read out through getBulkLog, getLogIds and getBulkNxLogType
 * before the next load replaces it.
 */
public class NxDatabase extends SQLiteOpenHelper
{
    // Sqlite sync level
    interface SyncLevel {
        int OFF = 0;
        int NORMAL = 1;
        int FULL = 2;
        int EXTRA = 3;
    }

    // Sqlite Journal mode
    interface JournalMode {
        String OFF = "OFF";
        String PERSIST = "PERSIST";
        String TRUNCATE = "TRUNCATE";
        String WAL = "WAL";
    }

    // Query Prefix
    private final String QUERY_PRAGMA_SYNC = "PRAGMA synchronous=";
    /**
     * The table and column constants below are static, so they are set when the class is
     * initialized, before these instance strings are built from them.
     */
    private final String QUERY_PRAGMA_JOURNA = "PRAGMA journal_mode=";

    // Create Queries
    private final String QUERY_CREATE_LOG_TABLE = "CREATE TABLE " + TABLE_NAME_LOG + "(" + COLUMN_LOGID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_CONTENTS + " TEXT, " + COLUMN_LOG_TIME + " INTEGER, " + COLUMN_LOG_KEY + " INTEGER, " + COLUMN_LOG_TYPE + " TEXT, " + COLUMN_IS_NXLOG_TYPE + " INTEGER, FOREIGN KEY(" + COLUMN_LOG_KEY + ") REFERENCES " + TABLE_NAME_LOG_COMMON_INFO + " (" + COLUMN_LOG_KEY + ")" + ");";
    /**
     * time_sync defaults to 0, so a batch created by insertTimeDiff counts as not synced until
     * updateTimeDiffAndTimeSync sets it.
     */
    private final String QUERY_CREATE_LOG_COMMON_INFO_TABLE = "CREATE TABLE " + TABLE_NAME_LOG_COMMON_INFO + "(" + COLUMN_LOG_KEY + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_TIME_DIFF + " INTEGER, " + COLUMN_TIMESYNC + " INTEGER DEFAULT 0)";
    /**
     * There is no key column: each outcome of each log is a separate row, and popSummaryInfo
     * counts them.
     */
    private final String QUERY_CREATE_SUMMARY_INFO_TABLE = "CREATE TABLE " + TABLE_NAME_SUMMARY_INFO + "(" + COLUMN_LOG_TYPE + " TEXT, " + COLUMN_SUMMARY_TYPE + " INTEGER " + ");";
    /**
     * Only the row with rowid 1 is read or updated (see getSummaryBeginTime), so this table is
     * meant to hold a single row.
     */
    private final String QUERY_CREATE_SUMMARY_SUB_INFO_TABLE = "CREATE TABLE " + TABLE_NAME_SUMMARY_SUB_INFO + "(" + COLUMN_SUMMARY_BEGIN_TIME + " INTEGER " +  ");";

    // Drop Queries
    private final String QUERY_DROP_TABLE = "DROP TABLE IF EXISTS '%s'";

    // Select Queries
    private final String QUERY_SELECT_TIME_DIFF = "SELECT " + COLUMN_TIME_DIFF + " FROM " + TABLE_NAME_LOG_COMMON_INFO + " WHERE " + COLUMN_LOG_KEY + " = %d ";
    /**
     * Counts rows across every batch, not just one log_key.
     */
    private final String QUERY_SELECT_COUNT = "SELECT COUNT(" + COLUMN_LOGID + ") FROM " + TABLE_NAME_LOG;
    /**
     * The ascending order picks the smallest key, which is the oldest batch because keys come from
     * AUTOINCREMENT.
     */
    private final String QUERY_SELECT_LOG_KEY = "SELECT " + COLUMN_LOG_KEY + " FROM " + TABLE_NAME_LOG_COMMON_INFO + " ORDER BY " + COLUMN_LOG_KEY + " ASC LIMIT 1;";
    private final String QUERY_SELECT_LAST_LOG_KEY = "SELECT " + COLUMN_LOG_KEY + " FROM " + TABLE_NAME_LOG_COMMON_INFO + " ORDER BY " + COLUMN_LOG_KEY + " DESC LIMIT 1";
    /**
     * There is no ORDER BY, so which rows fill the limit is left to SQLite.
     */
    private final String QUERY_SELECT_LOG_INFO_WITH_LIMIT = "SELECT " + COLUMN_LOGID + ", " + COLUMN_LOG_TYPE + ", " + COLUMN_IS_NXLOG_TYPE + " FROM " + TABLE_NAME_LOG + " LIMIT %d;";

    /**
     * Joins each log row to its batch so that one row carries both log_time and the batch's
     * time_diff and time_sync. Only the given key is selected, in log_id order, up to the given
     * count.
     */
    private final String QUERY_SELECT_LOG =
            "SELECT log.log_id, log.contents, log.log_time, log.log_type, log.is_nxlog_type, log_common_info.time_diff, log_common_info.time_sync" +
            " FROM " + TABLE_NAME_LOG + " INNER JOIN " + TABLE_NAME_LOG_COMMON_INFO +
            " ON log.log_key = log_common_info.log_key" +
            " WHERE " + TABLE_NAME_LOG_COMMON_INFO + "." + COLUMN_LOG_KEY + " = %d" +
            " ORDER BY " + TABLE_NAME_LOG + "." + COLUMN_LOGID + " ASC LIMIT %d ;";

    /**
     * Has no WHERE clause: popSummaryInfo reads every summary row and then deletes them all.
     */
    private final String QUERY_SELECT_SUMMARY_INFO = "SELECT " + COLUMN_LOG_TYPE + ", " + COLUMN_SUMMARY_TYPE + " FROM " + TABLE_NAME_SUMMARY_INFO;
    private final String QUERY_SELECT_SUMMARY_BEGIN_TIME = "SELECT " + COLUMN_SUMMARY_BEGIN_TIME + " FROM " + TABLE_NAME_SUMMARY_SUB_INFO + " WHERE ROWID = 1";

    // Insert Queries
    private final String QUERY_INSERT_TIME_DIFF = "INSERT INTO " + TABLE_NAME_LOG_COMMON_INFO + " (" + COLUMN_TIME_DIFF + ") VALUES ( %d );";
    /**
     * Text values go inside quotes, so callers pass them through escapeQuote first.
     */
    private final String QUERY_INSERT_LOG = "INSERT INTO " + TABLE_NAME_LOG + " ( " + COLUMN_CONTENTS + ", " + COLUMN_LOG_TIME + ", " + COLUMN_LOG_KEY + ", " + COLUMN_LOG_TYPE + ", " + COLUMN_IS_NXLOG_TYPE + ") VALUES ( '%s', %d, %d, '%s', %d );";
    private final String QUERY_INSERT_SUMMARY_INFO = "INSERT INTO " + TABLE_NAME_SUMMARY_INFO + " ( " + COLUMN_LOG_TYPE + ", " + COLUMN_SUMMARY_TYPE + " ) VALUES ( '%s', %d )";
    private final String QUERY_INSERT_SUMMARY_BEGIN_TIME = "INSERT INTO " + TABLE_NAME_SUMMARY_SUB_INFO + " ( " + COLUMN_SUMMARY_BEGIN_TIME + " ) VALUES ( %d )";
    /**
     * The %s gets a list of "('type',n)" tuples built by insertBulkSummaryInfo; the tuples match
     * the table's column order (log_type, summary_type).
     */
    private final String QUERY_INSERT_BULK_SUMMARY_INFO = "INSERT INTO " + TABLE_NAME_SUMMARY_INFO + " VALUES %s;";

    // Update Queries
    private final String QUERY_UPDATE_TIME_DIFF_AND_TIMESYNC = "UPDATE " + TABLE_NAME_LOG_COMMON_INFO + " SET " + COLUMN_TIME_DIFF + " = %d, " + COLUMN_TIMESYNC + " = %d  WHERE log_key = %d;";
    /**
     * Changes nothing while the table is empty, so insertSummaryBeginTime must have run once
     * before.
     */
    private final String QUERY_UPDATE_SUMMARY_BEGIN_TIME = "UPDATE " + TABLE_NAME_SUMMARY_SUB_INFO + " SET " + COLUMN_SUMMARY_BEGIN_TIME + " = %d WHERE rowid = 1";

    // Delete Queries
    private final String QUERY_DELETE_SUMMARY_INFO = "DELETE FROM " + TABLE_NAME_SUMMARY_INFO;
    /**
     * Passed as the WHERE argument of SQLiteDatabase.delete, so it holds no "WHERE" keyword.
     */
    private final String QUERY_DELETE_LOG_COMMON_WHERE_LOG_KEY = COLUMN_LOG_KEY + " = %d";
    /**
     * The %s takes a comma-separated id list such as "3,4,5 " from getLogIds or deleteLog(List).
     */
    private final String QUERY_DELETE_LOG_WHERE_SELECTED_LOGID = COLUMN_LOGID + " IN ( %s )";

    public static final String DATABASE_NAME = "nxlog";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade; lowering it leads to onDowngrade, which
     * wipes all data.
     */
    private static final int   DATABASE_VERSION = 5;

    /**
     * Set by the first getInstance call that has a non-null context. The check is not
     * synchronized.
     */
    private static NxDatabase instance = null;

    /**
     * No longer created by onCreate; it is only dropped, during upgrades and in removeAllTables.
     */
    private static final String TABLE_NAME_FUNNELS = "funnels";
    private static final String TABLE_NAME_LOG = "log";
    private static final String TABLE_NAME_LOG_COMMON_INFO = "log_common_info";
    private static final String TABLE_NAME_SUMMARY_INFO = "summary_info";
    private static final String TABLE_NAME_SUMMARY_SUB_INFO = "summary_sub_info";

    private static final String COLUMN_LOGID       = "log_id";
    private static final String COLUMN_CONTENTS    = "contents";
    private static final String COLUMN_LOG_TIME    = "log_time";
    private static final String COLUMN_LOG_KEY     = "log_key";
    private static final String COLUMN_TIME_DIFF   = "time_diff";
    private static final String COLUMN_TIMESYNC   = "time_sync";
    private static final String COLUMN_LOG_TYPE    = "log_type";
    private static final String COLUMN_IS_NXLOG_TYPE    = "is_nxlog_type";
    private static final String COLUMN_SUMMARY_TYPE = "summary_type";
    private static final String COLUMN_SUMMARY_BEGIN_TIME = "summary_begin_time";

    /**
     * Holds the ids of the rows from the last loadNxLogInfo, for deleteLog(String).
     */
    private StringBuilder logIdCounterBuilder;
    /**
     * Holds the bracketed contents array from the last loadNxLogInfo; it starts at 40960
     * characters so a typical batch does not force it to grow.
     */
    private StringBuilder logContentBuilder;
    /**
     * Holds the rows from the last load whose is_nxlog_type is 1; getBulkNxLogType hands out this
     * same list.
     */
    private ArrayList<NxDatabaseLogData> loadedNxLogType;
    private SQLiteDatabase dbConnection;
    /**
     * Only stored and returned here; the setter ignores values of zero or less.
     */
    private int storageLimitCount;

    private NxDatabase(Context context)
    {
        // The null cursor factory gives the default cursors. The database file is not opened here;
        // connect opens it.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        logIdCounterBuilder = new StringBuilder(2048);
        logContentBuilder = new StringBuilder(10240 * 4);
        loadedNxLogType = new ArrayList<NxDatabaseLogData>();

        dbConnection = null;
        storageLimitCount = 1000;
    }

    public static NxDatabase getInstance(Context context)
    {
        // Returns null with no instance created, so callers must check before use.
        if(context == null)
            return null;

        // A later call with another context still gets the instance built from the first one.
        if(instance == null)
            instance = new NxDatabase(context);

        return instance;
    }

    public int getStorageLimitCount() {
        return storageLimitCount;
    }

    public void setStorageLimitCount(int storageLimitCount) {
        if(storageLimitCount <= 0)
            return;

        this.storageLimitCount = storageLimitCount;
    }

    public void connect() throws NxDatabaseException
    {
        try
        {
            // The first call may run onConfigure, then onCreate, onUpgrade or onDowngrade, before
            // the handle is returned.
            dbConnection  = getWritableDatabase();
        }
        catch (Exception e)
        {
            NxLogcat.e("DB connection Exception :"+ e.toString());
            // Any failure, including one thrown from an upgrade callback, reaches the caller as
            // NxDatabaseException, and dbConnection keeps its previous value.
            throw NxExceptionManager.getInstance().createNxDatabaseException(e);
        }
    }

    /**
     * Only called for a new file. The batch table is created first because the log table's foreign
     * key names it.
     */
    public void onCreate(SQLiteDatabase db)
    {
        NxLogcat.i("DB tables are created.");

        db.execSQL(QUERY_CREATE_LOG_COMMON_INFO_TABLE);
        db.execSQL(QUERY_CREATE_LOG_TABLE);
        db.execSQL(QUERY_CREATE_SUMMARY_INFO_TABLE);
        db.execSQL(QUERY_CREATE_SUMMARY_SUB_INFO_TABLE);
    }

    /**
     * Runs on every open, before onCreate or onUpgrade. It turns off the rollback journal and
     * fsync waits, trading crash safety for faster writes.
     */
    public void onConfigure(SQLiteDatabase db)
    {
        setJournalMode(db, JournalMode.OFF);
        setSynchronous(db, SyncLevel.OFF);
    }

    /**
     * Each version step below 5 has its own case, and version 5 always rebuilds the log tables. If
     * the outcome is false, every table is dropped and made again, so stored logs are lost.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        boolean result = true;

        NxLogcat.i("DB Upgrade, Old DB Version : "+ oldVersion +", Current DB version : " + DATABASE_VERSION);

        if(oldVersion < 5) {
            // Only one case runs, picked by oldVersion. An upgrade from 1 adds the summary tables
            // and columns; an upgrade from 3 drops the funnels table; versions 2 and 4 have
            // nothing to add.
            switch (oldVersion) {
                case 1:
                    result = addSummaryDB(db);
                    break;
                case 2:
                    break;
                case 3:
                    result = removeFunnelDB(db);
                    break;
                case 4:
                    break;
            }
        }

        // newVersion is always DATABASE_VERSION, which is 5, so this step runs on every upgrade,
        // and its result replaces whatever the switch set.
        if(newVersion == 5) {
            result = renameColumn(db);
        }

        if(result == true) {
            // The numbers 32, 33 and 31 (in onDowngrade) tell the internal stage log which outcome
            // happened.
            NxInternalStage.getInstance().sendInternalStageLog(32, "The Database Upgrade succeeded.");
        }
        else {
            removeAllTables(db);

            onCreate(db);
            NxInternalStage.getInstance().sendInternalStageLog(33, "The DB is recreated after removal, due to DB upgrade failure.");
        }

        NxLogcat.i("DB New Version : "+ newVersion +", Upgrade Success : " + result );
    }

    /**
     * Rebuilds log and log_common_info by renaming the old tables, creating fresh ones and copying
     * the rows across. Along the way base_time is renamed to time_diff and passing_time to
     * log_time. On success the temporary tables are dropped and true is returned.
     */
    public boolean renameColumn(SQLiteDatabase db) {
        try {
            // After the renames the old data lives only in the tmp_ tables until the copies below
            // finish.
            db.execSQL(String.format("ALTER TABLE %s RENAME TO %s;", TABLE_NAME_LOG, "tmp_log"));
            db.execSQL(String.format("ALTER TABLE %s RENAME TO %s;", TABLE_NAME_LOG_COMMON_INFO, "tmp_log_common_info"));

            db.execSQL("CREATE TABLE " + TABLE_NAME_LOG_COMMON_INFO + "(" + COLUMN_LOG_KEY + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_TIME_DIFF + " INTEGER, " + COLUMN_TIMESYNC + " INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE " + TABLE_NAME_LOG + "(" + COLUMN_LOGID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_CONTENTS + " TEXT, " + COLUMN_LOG_TIME + " INTEGER, " + COLUMN_LOG_KEY + " INTEGER, " + COLUMN_LOG_TYPE + " TEXT, " + COLUMN_IS_NXLOG_TYPE + " INTEGER, FOREIGN KEY(" + COLUMN_LOG_KEY + ") REFERENCES " + TABLE_NAME_LOG_COMMON_INFO + " (" + COLUMN_LOG_KEY + ")" + ");");

            long tmpLogId = 0, tmpLogKey = 0;

            // Carry the sequence numbers of the old tables over to the new ones.
            try (Cursor logCursor = db.rawQuery(String.format("SELECT %s FROM %s LIMIT 1", COLUMN_LOGID, "tmp_log"), null);
                 Cursor keyCursor = db.rawQuery(String.format("SELECT %s FROM %s LIMIT 1", "log_key", "tmp_log_common_info"), null))
            {
                // Takes the log_id of the first row returned, or, when the old table is empty, its
                // last sequence number, so that new ids do not start again at 1. For example, an
                // emptied tmp_log whose sequence reached 120 passes on 120.
                tmpLogId = logCursor.moveToFirst() ? logCursor.getLong(0) : getTableSequenceNo("tmp_log", db);
                tmpLogKey = keyCursor.moveToFirst() ? keyCursor.getLong(0) : getTableSequenceNo("tmp_log_common_info", db);
            } catch (Exception e) {
                // Rethrown so that the outer catch makes this method return false.
                throw NxExceptionManager.getInstance().createNxDatabaseException(e);
            }

            // The new tables have no sqlite_sequence row until their first insert, so it is added.
            db.execSQL("INSERT INTO sqlite_sequence (name, seq) VALUES (?, ?)", new Object[]{TABLE_NAME_LOG, tmpLogId});
            db.execSQL("INSERT INTO sqlite_sequence (name, seq) VALUES (?, ?)", new Object[]{TABLE_NAME_LOG_COMMON_INFO, tmpLogKey});

            // Copies log_key as an explicit value, so existing log rows still point to their own
            // batch after the move.
            db.execSQL(
                    String.format("INSERT INTO %s(%s, %s, %s) SELECT %s, %s, %s FROM %s", TABLE_NAME_LOG_COMMON_INFO, COLUMN_LOG_KEY, COLUMN_TIME_DIFF, COLUMN_TIMESYNC,
                            COLUMN_LOG_KEY,
                            "base_time",
                            COLUMN_TIMESYNC,
                            "tmp_log_common_info"));

            // log_id is copied as an explicit value as well, so ids the caller already holds stay
            // valid.
            db.execSQL(
                    String.format("INSERT INTO %s(%s, %s, %s, %s, %s, %s) SELECT %s, %s, %s, %s, %s, %s FROM %s", TABLE_NAME_LOG, COLUMN_LOGID, COLUMN_CONTENTS, COLUMN_LOG_TIME, COLUMN_LOG_KEY, COLUMN_LOG_TYPE, COLUMN_IS_NXLOG_TYPE,
                            COLUMN_LOGID,
                            COLUMN_CONTENTS,
                            "passing_time",
                            COLUMN_LOG_KEY,
                            COLUMN_LOG_TYPE,
                            COLUMN_IS_NXLOG_TYPE,
                            "tmp_log"));

            // QUERY_DROP_TABLE quotes the name and uses IF EXISTS, so a table that is already gone
            // does not raise an error.
            db.execSQL(String.format(QUERY_DROP_TABLE, "tmp_log"));
            db.execSQL(String.format(QUERY_DROP_TABLE, "tmp_log_common_info"));

            return true;

        } catch (Exception ex) {
            // Any failure, an SQL error included, lets onUpgrade recreate the tables.
            NxExceptionManager.getInstance().writeException(ex);
        }

        return false;
    }

    /**
     * Reads the AUTOINCREMENT counter SQLite keeps for a table. It returns 0 when the table has no
     * sqlite_sequence row, which is the case before its first insert.
     */
    public long getTableSequenceNo(String tableName, SQLiteDatabase db) throws Exception
    {
        try (Cursor cur = db.rawQuery(String.format("SELECT * from sqlite_sequence where name = '%s';", tableName), null))
        {
            // Columns are name, seq.
            if (cur.moveToFirst())
                return cur.getLong(1);
        }

        return 0;
    }

    /**
     * Drops every table and rebuilds an empty schema, so all stored logs and summaries are lost.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        NxLogcat.i("DB downgrade, Old DB Version : "+ oldVersion +", Current DB version : " + DATABASE_VERSION);

        removeAllTables(db);
        onCreate(db);

        NxInternalStage.getInstance().sendInternalStageLog(31, "The Database Downgrade is completed.");
    }

    /**
     * Returns false only when the DROP throws an SQLException; IF EXISTS makes a missing table
     * count as success.
     */
    public boolean removeFunnelDB(SQLiteDatabase db)
    {
        NxLogcat.i("Sqlite table funnel Remove.");

        try {
            db.execSQL(String.format(QUERY_DROP_TABLE, TABLE_NAME_FUNNELS));
            return true;
        } catch (SQLException e) {
            NxLogcat.e(e.toString());
            return false;
        }
    }

    /**
     * Drops in a fixed order. The first SQLException is logged and skips the remaining drops, and
     * the caller is not told.
     */
    public void removeAllTables(SQLiteDatabase db)
    {
        NxLogcat.w("Sqlite All table Remove.");

        try {

            db.execSQL(String.format(QUERY_DROP_TABLE, TABLE_NAME_FUNNELS));
            db.execSQL(String.format(QUERY_DROP_TABLE, TABLE_NAME_SUMMARY_INFO));
            db.execSQL(String.format(QUERY_DROP_TABLE, TABLE_NAME_SUMMARY_SUB_INFO));
            // The log table goes before log_common_info because its foreign key refers to
            // log_common_info.
            db.execSQL(String.format(QUERY_DROP_TABLE, TABLE_NAME_LOG));
            db.execSQL(String.format(QUERY_DROP_TABLE, TABLE_NAME_LOG_COMMON_INFO));
        } catch (SQLException e) {
            NxLogcat.e(e.toString());
        }
    }

    /**
     * Makes the version 1 upgrade repeatable: when summary_info already exists it returns true and
     * changes nothing; otherwise it adds the two log columns and creates both summary tables.
     */
    public boolean addSummaryDB(SQLiteDatabase db)
    {
        String selectQuery = "SELECT name FROM sqlite_master WHERE type='table' AND name ='"+ TABLE_NAME_SUMMARY_INFO +"'";

        try (Cursor cursor = db.rawQuery(selectQuery, null))
        {
            cursor.moveToFirst();
            // isAfterLast right after moveToFirst means the sqlite_master query found no table
            // with that name.
            if(cursor.isAfterLast()) {
                db.execSQL("ALTER TABLE "+ TABLE_NAME_LOG +" ADD COLUMN "+ COLUMN_LOG_TYPE +" TEXT ");
                db.execSQL("ALTER TABLE "+ TABLE_NAME_LOG +" ADD COLUMN "+ COLUMN_IS_NXLOG_TYPE +" INTEGER ");

                db.execSQL(QUERY_CREATE_SUMMARY_INFO_TABLE);
                db.execSQL(QUERY_CREATE_SUMMARY_SUB_INFO_TABLE);
            }
            else {
                return true;
            }
        } catch (Exception e) {
            NxLogcat.e(e.getMessage());
            return false;
        }

        return true;
    }
    public void setJournalMode(SQLiteDatabase db, String mode)
    {
        String selectQuery = QUERY_PRAGMA_JOURNA + mode;
        try (Cursor cursor = db.rawQuery(selectQuery, null))
        {
            cursor.moveToFirst();
        } catch (Exception e) {
            NxLogcat.e(e.getMessage());
        }
    }


    public void setSynchronous(SQLiteDatabase db, int level)
    {
        // Values outside 0 to 3 are refused with a warning, and the current level stays as it is.
        if(level < SyncLevel.OFF || level > SyncLevel.EXTRA)
        {
            NxLogcat.w("Sqlite Sync level Out of range.");
            return;
        }

        // Unlike setJournalMode, an SQL error here is not caught and goes on to the caller.
        db.execSQL(QUERY_PRAGMA_SYNC + level);
    }

    // Doubles single quotes so a value can be placed inside a quoted SQL literal.
    private static String escapeQuote(String value)
    {
        // Example: it's becomes it''s, which SQLite reads back as it's inside '...'. A null stays
        // null and is later written as the text null by String.format.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * All write statements go through here, so every SQL failure reaches callers as
     * NxDatabaseException and the failing query is logged.
     */
    private void executeSqlQuery(String query) throws NxDatabaseException
    {
        try
        {
            dbConnection.execSQL(query);
        }
        catch (Exception e)
        {
            NxLogcat.e("Exception " + e.toString() + ", Query : "+ query);
            throw NxExceptionManager.getInstance().createNxDatabaseException(e);
        }
    }

    /**
     * Throws a plain exception when dbConnection is null or the SQL is bad. Each caller wraps this
     * call in try-with-resources, so the cursor is always closed.
     */
    private Cursor executeSqlQueryForCursor(String query) throws Exception
    {
        return dbConnection.rawQuery(query, null);
    }

    /**
     * Returns 0 when no batch has this key, which callers cannot tell apart from a stored value of
     * 0.
     */
    public synchronized long getTimeDiff(long logKey) throws NxDatabaseException
    {
        String query = String.format(Locale.US, QUERY_SELECT_TIME_DIFF, logKey);
        long timeDiff = 0;

        try (Cursor cursor = executeSqlQueryForCursor(query))
        {
            cursor.moveToFirst();
            if(cursor.isAfterLast() == false)
                timeDiff = cursor.getLong(0);

        } catch (Exception e) {
            NxLogcat.e("Exception : " +e.toString() + ", Query : "+ query);
            throw NxExceptionManager.getInstance().createNxDatabaseException(e);
        }
        return timeDiff;
    }

    /**
     * Gives the highest key, which is the batch most recently opened by insertTimeDiff, or 0 when
     * there are no batches.
     */
    public synchronized long getLatestLogKey() throws NxDatabaseException
    {
        long latestLogKey = 0;

        try (Cursor cursor = executeSqlQueryForCursor(QUERY_SELECT_LAST_LOG_KEY))
        {
            cursor.moveToFirst();
            if(cursor.isAfterLast() == false)
                latestLogKey = cursor.getLong(0);

        } catch (Exception e) {
            NxLogcat.e("Exception : " + e.toString() + ", Query : " + QUERY_SELECT_LAST_LOG_KEY);
            throw NxExceptionManager.getInstance().createNxDatabaseException(e);
        }
        return latestLogKey;

    }

    public synchronized long getOldestLogKey() throws NxDatabaseException
    {
        long oldestKey = 0;

        try (Cursor cursor = executeSqlQueryForCursor(QUERY_SELECT_LOG_KEY))
        {
            cursor.moveToFirst();
            // The column is read with getInt, so the key comes back as a 32-bit value widened to
            // long.
            if(cursor.isAfterLast() == false)
                oldestKey = cursor.getInt(0);

        } catch (Exception e) {
            NxLogcat.e("Exception : " + e.toString() + ", Query : " + QUERY_SELECT_LOG_KEY);
            throw NxExceptionManager.getInstance().createNxDatabaseException(e);
        }

        return oldestKey;
    }

    /**
     * Returns 0 for an empty table; COUNT always yields one row, so the isAfterLast check only
     * guards a failed step.
     */
    public synchronized int getLogCount() throws NxDatabaseException
    {
        int ret = 0;

        try (Cursor cursor = executeSqlQueryForCursor(QUERY_SELECT_COUNT))
        {
            cursor.moveToFirst();

            if(cursor.isAfterLast() == false)
                ret = cursor.getInt(0);

        }catch (Exception e) {
            NxLogcat.e("Exception : " + e.toString() + ", Query : " + QUERY_SELECT_COUNT);
            throw NxExceptionManager.getInstance().createNxDatabaseException(e);
        }
        return ret;
    }

    /**
     * Hands over the array built by loadNxLogInfo and clears the builder, so a second call before
     * the next load returns an empty string.
     */
    public String getBulkLog() {
        String str = logContentBuilder.toString();

        logContentBuilder.setLength(0);

        return str;
    }

    /**
     * Returns the live list, not a copy; the next loadNxLogInfo that finds rows clears it.
     */
    public List<NxDatabaseLogData> getBulkNxLogType() {
        return loadedNxLogType;
    }

    /**
     * Hands over the id list and clears the builder, the same way getBulkLog does.
     */
    public String getLogIds(){
        String str = logIdCounterBuilder.toString();

        logIdCounterBuilder.setLength(0);

        return str;
    }

    /**
     * Opens a new batch; SQLite assigns its key, which getLatestLogKey then reads back. The value
     * is stored as the batch's time_diff.
     */
    public synchronized void insertTimeDiff(long serverTime) throws NxDatabaseException
    {
        String query = String.format(Locale.US, QUERY_INSERT_TIME_DIFF, serverTime);

        executeSqlQuery(query);
    }

    public synchronized void insertLog(String contents, long logKey, long monoTime, String logType, boolean isNxLog) throws NxDatabaseException
    {
        // The format order is contents, monoTime, logKey, which differs from the order of the
        // parameters but matches the column order of QUERY_INSERT_LOG.
        String query = String.format(Locale.US, QUERY_INSERT_LOG, escapeQuote(contents), monoTime, logKey, escapeQuote(logType), isNxLog ? 1 : 0);
        executeSqlQuery(query);
    }

    public synchronized void updateTimeDiffAndTimeSync(long timeDiff, boolean isTimeSynced, long logKey) throws NxDatabaseException
    {
        // The flag is stored as 1 or 0; loadNxLogInfo treats only a stored 1 as synced.
        String query = String.format(Locale.US, QUERY_UPDATE_TIME_DIFF_AND_TIMESYNC, timeDiff, isTimeSynced ? 1 : 0, logKey);
        executeSqlQuery(query);
    }

    /**
     * Loads up to loadCount rows of one batch into the shared builders and returns how many rows
     * the query gave back, including those without contents. With zero rows it returns 0 and
     * leaves the builders and the list as they were.
     */
    public synchronized int loadNxLogInfo(long logKey, int loadCount) throws NxDatabaseException
    {
        String query = String.format(Locale.US, QUERY_SELECT_LOG, logKey ,loadCount);

        try (Cursor cursor = executeSqlQueryForCursor(query)){
            cursor.moveToFirst();
            int rowCount = cursor.getCount();

            if(rowCount == 0)
                return 0;

            // Clearing happens only after a non-empty result is confirmed, so an empty load keeps
            // the previous load's data readable.
            loadedNxLogType.clear();
            logIdCounterBuilder.setLength(0);
            logContentBuilder.setLength(0);
            logContentBuilder.append("[");

            // Content, logTime, TimeSync, timeDiff
            long logId, logTime, timeDiff;
            String contents, logType;
            boolean isTimeSynced;
            int nxlogType;

            while(cursor.isAfterLast() == false)
            {
                logId = cursor.getLong(0);

                // A row with null contents still gets its id recorded, so it is deleted with the
                // rest, but it adds nothing to the array.
                if((contents = cursor.getString(1)) == null) {
                    logIdCounterBuilder.append(logId + ",");
                    cursor.moveToNext();
                    continue;
                }

                logTime = cursor.getLong(2);
                logType = cursor.getString(3);
                nxlogType = cursor.getInt(4);

                timeDiff = cursor.getLong(5);
                isTimeSynced = cursor.getInt(6) == 1;

                // The offset lets fillInLogContents search only within this row's text, so
                // placeholders already filled in for earlier rows are not touched.
                int prevLogContentLength = logContentBuilder.length();
                logContentBuilder.append(contents);
                // The absolute time is the stored time plus the batch's offset. For example,
                // log_time 1500 and time_diff 1000000 give 1001500, which is passed to
                // NxUtils.convertToTimeString.
                fillInLogContents(prevLogContentLength, logContentBuilder, logTime + timeDiff, isTimeSynced);
                logContentBuilder.append(",");

                logIdCounterBuilder.append(logId + ",");

                // Only rows flagged 1 go into the list that getBulkNxLogType returns.
                if (nxlogType == 1){
                    NxDatabaseLogData dbLogData = new NxDatabaseLogData();
                    dbLogData.setNxlogFlag(nxlogType);
                    dbLogData.setLogType(logType);

                    loadedNxLogType.add(dbLogData);
                }

                cursor.moveToNext();
            }

            // Turns the trailing comma into a space for the IN clause, and into the closing
            // bracket for the content array. A batch of rows without contents gets a comma to
            // turn, so that it is sent as "[]".
            logIdCounterBuilder.setCharAt(logIdCounterBuilder.length() - 1, ' ');
            if (logContentBuilder.charAt(logContentBuilder.length() - 1) == '[')
                logContentBuilder.append(",");
            logContentBuilder.setCharAt(logContentBuilder.length() - 1, ']');
            return rowCount;

        } catch (Exception e) {
            // This also catches a StringIndexOutOfBoundsException from fillInLogContents when a
            // row has no placeholder. The builders are then left half built.
            throw NxExceptionManager.getInstance().createNxDatabaseException(e);
        }
    }



    /**
     * Returns the number of deleted rows, as reported by SQLiteDatabase.delete; a where of null
     * would delete every row.
     */
    public synchronized int deleteSqlQuery(String table, String where) throws NxDatabaseException
    {
        try {
            return dbConnection.delete(table, where, null);
        } catch (Exception e) {
            NxLogcat.e("Exception " + e.toString());
            throw NxExceptionManager.getInstance().createNxDatabaseException(e);
        }
    }

    public synchronized boolean deleteLogKey(long logKey) throws NxDatabaseException
    {
        int affectedRows = deleteSqlQuery(TABLE_NAME_LOG_COMMON_INFO, String.format(Locale.US, QUERY_DELETE_LOG_COMMON_WHERE_LOG_KEY, logKey));
        // Returns true only when exactly one row was deleted, so an unknown key gives false.
        return affectedRows == 1;

    }

    /**
     * Turns the list into an id string such as "7,8,9 ", where the last comma becomes a space, and
     * deletes those log rows. It returns 0 without touching the database when the list is null or
     * empty.
     */
    public int deleteLog(List<NxDatabaseLogData> list) throws NxDatabaseException{

        if(list == null || list.isEmpty() == true)
        {
            NxLogcat.w("delete DataList null or empty : " + list);
            return 0;
        }

        StringBuilder logIdBuilder = new StringBuilder();

        for(NxDatabaseLogData dbLogData : list) {
            logIdBuilder.append(dbLogData.getLogId());
            logIdBuilder.append(",");
        }
        logIdBuilder.setCharAt(logIdBuilder.length() - 1, ' ');

        return deleteLog(logIdBuilder.toString());
    }

    /**
     * logIds is placed into the IN clause as-is, so it must be a comma-separated list of numbers.
     */
    public int deleteLog(String logIds) throws NxDatabaseException
    {
        return deleteSqlQuery(TABLE_NAME_LOG, String.format(QUERY_DELETE_LOG_WHERE_SELECTED_LOGID, logIds));
    }

    public synchronized void insertSummaryInfo(String logType, int summaryType) throws NxDatabaseException {
        String query = String.format(Locale.US, QUERY_INSERT_SUMMARY_INFO, escapeQuote(logType), summaryType);
        executeSqlQuery(query);
    }

    /**
     * Returns null when the count is zero or less, and an empty list when the table has no rows.
     * The results feed deleteLog(List) and insertBulkSummaryInfo.
     */
    public synchronized  List<NxDatabaseLogData> getLogToDelete(int deleteCount) throws NxDatabaseException{
        if(deleteCount <= 0)
        {
            NxLogcat.e("Delete count less than 0.");
            return null;
        }

        String query = String.format(Locale.US, QUERY_SELECT_LOG_INFO_WITH_LIMIT, deleteCount);

        try (Cursor cursor = executeSqlQueryForCursor(query)){
            cursor.moveToFirst();

            List<NxDatabaseLogData> list =new ArrayList<NxDatabaseLogData>();
            while(cursor.isAfterLast() == false)
            {
                NxDatabaseLogData dbLogData = new NxDatabaseLogData();
                dbLogData.setLogId(cursor.getLong(0));
                dbLogData.setLogType(cursor.getString(1));
                dbLogData.setNxlogFlag(cursor.getInt(2));

                list.add(dbLogData);
                cursor.moveToNext();
            }

            return list;
        } catch (Exception e) {
            NxLogcat.e("Exception : "+ e.toString() + ", Query : "+ query);
            throw NxExceptionManager.getInstance().createNxDatabaseException(e);
        }
    }

    /**
     * Reads only rowid 1, and returns 0 when that row does not exist.
     */
    public synchronized long getSummaryBeginTime() throws NxDatabaseException
    {
        long summaryBeginTime = 0;

        try (Cursor cursor = executeSqlQueryForCursor(QUERY_SELECT_SUMMARY_BEGIN_TIME))
        {
            cursor.moveToFirst();
            if(cursor.isAfterLast() == false)
                summaryBeginTime = cursor.getLong(0);

        } catch (Exception e) {
            NxLogcat.e("Exception : "+ e.toString()+QUERY_SELECT_SUMMARY_BEGIN_TIME);
            throw NxExceptionManager.getInstance().createNxDatabaseException(e);
        }
        return summaryBeginTime;
    }

    public synchronized void updateSummaryBeginTime(long time) throws NxDatabaseException
    {
        String query = String.format(Locale.US, QUERY_UPDATE_SUMMARY_BEGIN_TIME, time);
        executeSqlQuery(query);
    }

    public synchronized void insertSummaryBeginTime(long time) throws NxDatabaseException
    {
        String query = String.format(Locale.US, QUERY_INSERT_SUMMARY_BEGIN_TIME, time);
        executeSqlQuery(query);
    }

    /**
     * Writes one summary row for each entry flagged 1, at most 500 rows per INSERT. For example,
     * 1200 flagged entries give statements of 500, 500 and 200 rows. Entries with another flag are
     * skipped.
     */
    public synchronized void insertBulkSummaryInfo(List<NxDatabaseLogData> logList, int summaryType) throws NxDatabaseException
    {
        if(logList == null || logList.size() == 0) return;

        final int bulkInsertCount = 500;

        StringBuilder summaryInfoQueryBuilder = new StringBuilder();
        String logType;
        int dataCnt = 0;

        for(NxDatabaseLogData dbLogData : logList){
            if (dbLogData.getNxlogFlag() != 1)
                continue;

            logType = dbLogData.getLogType();
            summaryInfoQueryBuilder.append("('");
            summaryInfoQueryBuilder.append(escapeQuote(logType));
            summaryInfoQueryBuilder.append("',");
            summaryInfoQueryBuilder.append(summaryType);
            summaryInfoQueryBuilder.append("),");
            ++dataCnt;

            if(dataCnt >= bulkInsertCount) {
                // The trailing comma after the last tuple is replaced with a space so the VALUES
                // list is valid SQL.
                summaryInfoQueryBuilder.setCharAt(summaryInfoQueryBuilder.length() - 1, ' ');

                executeSqlQuery(String.format(QUERY_INSERT_BULK_SUMMARY_INFO, summaryInfoQueryBuilder.toString()));

                // The builder is reset so the next statement starts with an empty tuple list.
                summaryInfoQueryBuilder.setLength(0);

                NxLogcat.i("Do insert Bulk Summary Log .. " + bulkInsertCount + " count upper, dataCnt : " + dataCnt);
                dataCnt = 0;
            }
        }

        NxLogcat.i("Bulk insert dataCnt : " + dataCnt);
        // When nothing is left over, such as exactly 500 flagged entries or none at all, no extra
        // statement is run.
        if(dataCnt == 0) return;

        summaryInfoQueryBuilder.setCharAt(summaryInfoQueryBuilder.length() - 1, ' ');
        executeSqlQuery(String.format(QUERY_INSERT_BULK_SUMMARY_INFO, summaryInfoQueryBuilder.toString()));
    }

    /**
     * Counts every summary row by outcome and log type, then deletes them all in one transaction,
     * so each row is reported only once. It returns null when NxLogSummaryInfos adds nothing to
     * the result map.
     */
    public synchronized Map<String, Object> popSummaryInfo() throws NxDatabaseException {
        int failedCount = 0, requestedCount = 0, sentCount = 0, deletedCount = 0;
        Map<String, Integer> failedMap = new HashMap<String, Integer>(),
                requestedMap = new HashMap<String, Integer>(),
                sentMap = new HashMap<String, Integer>(),
                deletedMap = new HashMap<String, Integer>();

        try (Cursor cursor = executeSqlQueryForCursor(QUERY_SELECT_SUMMARY_INFO))
        {
            // The transaction starts before moveToFirst, and the cursor's query only runs on that
            // move, so the read and the delete fall in the same transaction.
            dbConnection.beginTransaction();
            cursor.moveToFirst();

            if (cursor.isAfterLast() == false){
                String logType;
                int summaryType;
                do {
                    logType = cursor.getString(0);
                    summaryType = cursor.getInt(1);

                    // Types 3 and 4 stand for sent and deleted, as the keys below show. Any other
                    // value is counted nowhere, but its row is still deleted.
                    switch (summaryType) {
                        case NxLog.SUMMARY_TYPE_FAILED:
                            failedCount += 1;
                            failedMap.put(logType, (failedMap.containsKey(logType)? failedMap.get(logType) + 1 : 1));
                            break;
                        case NxLog.SUMMARY_TYPE_REQUESTED:
                            requestedCount += 1;
                            requestedMap.put(logType, (requestedMap.containsKey(logType)? requestedMap.get(logType) + 1 : 1));
                            break;
                        case 3:
                            sentCount += 1;
                            sentMap.put(logType, (sentMap.containsKey(logType)? sentMap.get(logType) + 1 : 1));
                            break;
                        case 4:
                            deletedCount += 1;
                            deletedMap.put(logType, (deletedMap.containsKey(logType)? deletedMap.get(logType) + 1 : 1));
                            break;
                    }

                    cursor.moveToNext();
                }while(cursor.isAfterLast() == false);
            }

            // Goes through executeSqlQuery, which uses the same dbConnection, so the delete is
            // part of the open transaction.
            executeSqlQuery(QUERY_DELETE_SUMMARY_INFO);

            dbConnection.setTransactionSuccessful();
            dbConnection.endTransaction();
        } catch (Exception e) {
            NxLogcat.e("Exception : "+ e.getMessage());
            throw NxExceptionManager.getInstance().createNxDatabaseException(e);
        }

        NxLogSummaryInfos summaryInfos = NxLogSummaryInfos.getInstance();
        Map<String, Object> map = new HashMap<>();

        // Each call is given the per-type map, the result map, a key and a total;
        // checkAndSetSummary decides what goes into the result map.
        summaryInfos.checkAndSetSummary(failedMap, map, "failed_messages", failedCount);
        summaryInfos.checkAndSetSummary(requestedMap, map, "requested_messages", requestedCount);
        summaryInfos.checkAndSetSummary(sentMap, map, "sent_messages", sentCount);
        summaryInfos.checkAndSetSummary(deletedMap, map, "deleted_messages", deletedCount);
        if (map.isEmpty() == true)
            return null;
        return map;
    }

    /**
     * Replaces, starting at offset, the first 24-character time placeholder with the formatted
     * logTime, and the first five-character sync placeholder with true or false. If either
     * placeholder is missing, indexOf returns -1 and replace throws.
     */
    public void fillInLogContents(int offset, StringBuilder strBuilder, long logTime, boolean isTimeSynced){
        final int CREATED_TIME_LENGTH = 24;
        final int TIME_SYNC_LENGTH = 5;

        final String CREATED_TIME_STR = "YYYY-MM-DDTHH:MM:SS.SSSZ";
        final String TIME_SYNCED_STR = "XXXXX";

        int idx = strBuilder.indexOf(CREATED_TIME_STR, offset);
        // The replacement can be a different length from the placeholder, so the sync placeholder
        // is searched for only after this change.
        strBuilder.replace(idx, idx+CREATED_TIME_LENGTH, NxUtils.convertToTimeString(logTime));

        idx = strBuilder.indexOf(TIME_SYNCED_STR, offset);
        // String.valueOf gives "true" or "false", so the text keeps no quotes unless the
        // placeholder had them around it.
        strBuilder.replace(idx, idx+TIME_SYNC_LENGTH, String.valueOf(isTimeSynced));
    }
}
