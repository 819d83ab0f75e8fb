/*
 * Runs queries, history inserts and raw SQL against one shared A2Database on AsyncTask background
 * threads, and hands each outcome back on the UI thread through small callback interfaces.
 * asyncQuery (in cursor and JSON forms), saveHistory, saveOutdoorHistory and asyncSQLCommand each
 * make sure the static database exists via init. Each then passes its arguments to execute as a
 * positional Object array that doInBackground unpacks by index. doInBackground returns another
 * array holding a success flag, the callback and any payload, which onPostExecute unpacks to call
 * success or failure. The database and context are static fields shared by every caller, set on
 * first use from the given context or the one kept from an earlier call.
 */
package com.beltaria.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.beltaria.util.Utils;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class A2DatabaseHelper
{
    private static final Logger LOG = LoggerFactory.getLogger(A2DatabaseHelper.class);

    /**
     * Tag for android.util.Log in logHelper; the slf4j logger above receives the same messages.
     */
    private static final String TAG = "R2DatabaseHelper";

    //******************************************************************************************************************
    // PRIVATE DATA MEMBERS
    //******************************************************************************************************************
    private static Context mContext = null;
    /**
     * Created once, on the first call to init or getR2Database, and reused by all later calls.
     * mContext is only updated while this is still null, so contexts passed afterwards are
     * ignored.
     */
    private static A2Database mDatabase = null;


    //******************************************************************************************************************
    // PRIVATES
    //******************************************************************************************************************
    private static void init(Context context)
    {
        // Lazily builds the shared database; a null context falls back to the one stored by an
        // earlier call. Constructing A2Database does not open the file, so no disk work happens
        // here.
        if (mDatabase == null)
        {
            if (context != null) mContext = context;
            mDatabase = new A2Database(mContext);
        }
    }


    //******************************************************************************************************************
    // PUBLICS
    //******************************************************************************************************************
    public static A2Database getR2Database(Context context)
    {
        // Same lazy creation as init, but returns the shared instance for direct use.
        if (mDatabase == null)
        {
            if (context != null) mContext = context;
            mDatabase = new A2Database(mContext);
        }
        return mDatabase;
    }


    //******************************************************************************************************************
    // PUBLICS: R2Database Wrapper
    //******************************************************************************************************************
    public static String makePlaceholders(int num) {
        // Builds a comma-separated list of bind markers. For num 3 the loop appends two ",?" after
        // the first "?", giving "?,?,?", exactly the 2*3-1 = 5 characters reserved. Zero or
        // negative counts still return a single "?", so the statement then expects exactly one
        // bound argument.
        if (num < 1) {
            return "?";
        } else {
            StringBuilder s = new StringBuilder((num*2)-1);
            s.append("?");
            for (int i = 1; i < num; i++) {
                s.append(",?");
            }
            return s.toString();
        }
    }

    /**
     * Receives the raw query cursor on the UI thread. Returning true from success tells the helper
     * to close the cursor afterwards; returning false leaves the callback owning it and
     * responsible for closing it.
     */
    public interface AsyncQueryCursorCallback
    {
        public boolean success(Cursor cursor);
        public void failure();
    }


    /**
     * Runs a query taking the same arguments as SQLiteDatabase.query and hands the open cursor to
     * the callback. Returns true once the task is started, which says nothing about whether the
     * query succeeds; the outcome arrives only through the callback.
     */
    public static boolean asyncQuery(
            Context context,
            String table,
            String[] columns,
            String selection,
            String[] selectionArgs,
            String groupBy,
            String having,
            String orderBy,
            String limit,
            final AsyncQueryCursorCallback callback)
    {
        LOG.info("asyncQuery");

        init(context);
        if (mDatabase == null)
            return false;

        // The ten arguments passed to execute are read back by position in doInBackground, so
        // their order there and at the execute call must stay in step.
        new AsyncTask<Object, Void, Object[]>()
        {
            @Override
            protected void onPostExecute(Object result[])   // This method is run in UI thread: you can update UI
            {
                if (result == null||result.length < 2)
                    return;

                Boolean success = (Boolean) result[0];
                final AsyncQueryCursorCallback callback = (AsyncQueryCursorCallback)result[1];
                if (callback == null) return;

                // A failed query arrives as {false, callback, null} and goes to failure(); a
                // successful one arrives as {true, callback, cursor}.
                if (success && result.length >= 3)
                {
                    Cursor cursor = (Cursor)result[2];
                    // The cursor is closed here only when the callback returns true; on false it
                    // stays open for the callback to keep.
                    if (callback.success(cursor) && cursor != null)
                    {
                        cursor.close();
                    }
                }
                else
                {
                    callback.failure();
                }
            }

            @Override
            protected Object[] doInBackground(Object... params)     // This method is run in background thread: heavy jobs here
            {
                LOG.info("asyncQuery" + ":doInBackground");

                // With the ten arguments execute always passes, this guard does not trigger; if it
                // did, the null callback would make onPostExecute return without calling anything.
                if (params.length < 3) return new Object[]{false, null, null};

                A2Database db = (A2Database) params[0];
                String table = (String)params[1];
                String[] columns = (String[])params[2];
                String selection = (String)params[3];
                String[] selectionArgs = (String[])params[4];
                String groupBy = (String)params[5];
                String having = (String)params[6];
                String orderBy = (String)params[7];
                String limit = (String)params[8];
                final AsyncQueryCursorCallback callback = (AsyncQueryCursorCallback)params[9];

                Cursor cursor = null;

                try {
                    // getReadableDatabase opens the file on this background thread, running
                    // onCreate on first use. Android's SQLite cursor fills its row window on first
                    // access, so rows are read wherever the callback first moves it.
                    cursor = db.getReadableDatabase().query(
                            table,
                            columns,
                            selection,
                            selectionArgs,
                            groupBy,
                            having,
                            orderBy,
                            limit
                    );
                }
                catch (Exception e)
                {
                    LOG.error("asyncQuery" + "--Exceptioon:" + e.toString());
                    return new Object[]{false, callback, null};
                }

                return new Object[]{true, callback, cursor};
            }
        }.execute(mDatabase, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit, callback);

        return true;
    }


    /**
     * Receives every queried row as a JSONObject keyed by column name, collected into a JSONArray;
     * the cursor is already closed by then.
     */
    public interface AsyncQueryCallback
    {
        public void success(JSONArray result);
        public void failure();
    }

    /**
     * JSON variant of asyncQuery. The same query runs in the background, but the rows are copied
     * into JSON there and the cursor is closed before the callback runs, so the callback has
     * nothing to clean up.
     */
    public static boolean asyncQuery(
            Context context,
            String table,
            String[] columns,
            String selection,
            String[] selectionArgs,
            String groupBy,
            String having,
            String orderBy,
            String limit,
            final AsyncQueryCallback callback)
    {
        LOG.info("asyncQuery");

        init(context);
        if (mDatabase == null)
            return false;

        new AsyncTask<Object, Void, Object[]>()
        {
            @Override
            protected void onPostExecute(Object result[])   // This method is run in UI thread: you can update UI
            {
                if (result == null||result.length < 2)
                    return;

                Boolean success = (Boolean) result[0];
                final AsyncQueryCallback callback = (AsyncQueryCallback)result[1];
                if (callback == null) return;

                // failure() is called both when the query throws and when copying the rows throws.
                if (success && result.length >= 3)
                {
                    JSONArray jsonArray = (JSONArray)result[2];
                    if (callback != null && jsonArray != null)
                    {
                        callback.success(jsonArray);
                    }
                }
                else
                {
                    if (callback != null) callback.failure();
                }
            }

            @Override
            protected Object[] doInBackground(Object... params)     // This method is run in background thread: heavy jobs here
            {
                LOG.info("asyncQuery" + ":doInBackground");

                if (params.length < 3) return new Object[]{false, null, null};

                A2Database db = (A2Database) params[0];
                String table = (String)params[1];
                String[] columns = (String[])params[2];
                String selection = (String)params[3];
                String[] selectionArgs = (String[])params[4];
                String groupBy = (String)params[5];
                String having = (String)params[6];
                String orderBy = (String)params[7];
                String limit = (String)params[8];
                final AsyncQueryCallback callback = (AsyncQueryCallback)params[9];

                JSONArray resultJSONArray = new JSONArray();

                Cursor cursor = null;

                try {
                    cursor = db.getReadableDatabase().query(
                            table,
                            columns,
                            selection,
                            selectionArgs,
                            groupBy,
                            having,
                            orderBy,
                            limit
                    );
                }
                catch (Exception e)
                {
                    LOG.error("asyncQuery" + "--Exceptioon:" + e.toString());
                    return new Object[]{false, callback, null};
                }

                try
                {
                    // JSON Array: This cursor operation enables us to make array of rows queried from db.
                    int columnCount = cursor.getColumnCount();
                    // Walks every row from the start. An empty result leaves the array empty,
                    // which still counts as success.
                    while (cursor.moveToNext())
                    {
                        JSONObject object = new JSONObject();
                        for (int i = 0; i < columnCount; i++)
                        {
                            try
                            {
                                // Each cell is stored by its SQLite type: INTEGER via getInt as a
                                // Java int, REAL via getFloat so only float precision survives,
                                // BLOB as Base64 text with the DEFAULT flag's line breaks, and
                                // TEXT or NULL via getString.
                                switch (cursor.getType(i))
                                {
                                    case Cursor.FIELD_TYPE_INTEGER:
                                        object.put(cursor.getColumnName(i), cursor.getInt(i));
                                        break;
                                    case Cursor.FIELD_TYPE_FLOAT:
                                        object.put(cursor.getColumnName(i), cursor.getFloat(i));
                                        break;
                                    case Cursor.FIELD_TYPE_BLOB:
                                        object.put(cursor.getColumnName(i), Base64.encodeToString(cursor.getBlob(i), Base64.DEFAULT));
                                        break;
                                    default:
                                        // getString returns null for a NULL cell, and
                                        // JSONObject.put with a null value removes the key, so
                                        // NULL columns are absent from the row object rather than
                                        // present as null.
                                        object.put(cursor.getColumnName(i), cursor.getString(i));
                                }
                            }
                            catch (Exception e)
                            {
                                // A failure on one cell is logged and only that column is skipped;
                                // the row is still added.
                                LOG.error("asyncQuery" + "--Exceptioon:" + e.toString());
                            }
                        }

                        resultJSONArray.put(object);
                    }
                }
                catch (Exception e)
                {
                    LOG.error("asyncQuery" + "--Exceptioon:" + e.toString());
                    return new Object[]{false, callback, null};
                }
                finally
                {
                    // Runs on every path, including a failed row walk, so the cursor never
                    // outlives doInBackground here.
                    if (cursor != null)
                    {
                        cursor.close();
                    }
                }

                return new Object[]{true, callback, resultJSONArray};
            }
        }.execute(mDatabase, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit, callback);

        return true;
    }


    //--------------------------
    public interface AsyncSaveHistoryCallback
    {
        /**
         * Reports the smallest and largest tick among the rows actually inserted.
         */
        public void success(int firstTick, int lastTick);
        public void failure();
    }

    //--------------------------
    public interface AsyncPersistanceCallback
    {
        public void success();
        public void failure();
    }


    /**
     * Inserts one device's readings into tblAQXHistory inside one transaction and reports the tick
     * range written. Each record's tick comes from "tick" or, when present, from "PublishTime",
     * and the readings are copied under renamed columns. Bad records are logged and skipped
     * without failing the batch.
     */
    public static boolean saveHistory(
            Context context,
            final String macAddress,
            final JSONArray jsonArray,
            final AsyncSaveHistoryCallback callback
    )
    {
        logHelper(Log.DEBUG, "persistentAsync");

        init(context);
        mDatabase = getR2Database(context);
        if (mDatabase == null)
            return false;

        // Arguments reach doInBackground by index: 0 database, 1 address, 2 records, 3 callback.
        new AsyncTask<Object, Void, Object[]>()
        {
            @Override
            protected void onPostExecute(Object result[])   // This method is run in UI thread: you can proceed next task
            {
                // The short {false} array from the guard in doInBackground would fail this check,
                // and the callback would then not be called.
                if (result == null||result.length < 4)
                    return;

                Boolean success = (Boolean) result[0];
                AsyncSaveHistoryCallback callback = (AsyncSaveHistoryCallback)result[1];
                // Both full result arrays built in doInBackground hold Integers at indexes 2 and
                // 3, so these casts unbox safely; on failure they are -1 and are not passed on.
                int firstTick = (Integer)result[2];
                int lastTick = (Integer)result[3];
                if (callback == null) return;

                if (success)
                {
                    callback.success(firstTick, lastTick);
                }
                else
                {
                    callback.failure();
                }
            }

            @Override
            protected Object[] doInBackground(Object... params)     // This method is run in background thread: you can proceed heavy jobs here
            {
                logHelper(Log.DEBUG, "persistentAsync" + ":doInBackground");

                if (params.length < 3) return new Object[]{false};
                A2Database db = (A2Database) params[0];
                String macAddress = (String)params[1];
                JSONArray aqxHistory = (JSONArray)params[2];
                final AsyncSaveHistoryCallback callback = (AsyncSaveHistoryCallback)params[3];

                // Sentinels for the range. If the array is empty or no insert succeeds, success is
                // still reported with firstTick Integer.MAX_VALUE and lastTick Integer.MIN_VALUE,
                // so first greater than last means nothing was written.
                int firstTick = Integer.MAX_VALUE;
                int lastTick = Integer.MIN_VALUE;
                int targetTick;
                try
                {
                    int length = aqxHistory.length();
                    SQLiteDatabase historyBase = db.getWritableDatabase();
                    // One transaction covers the whole batch. Per-record errors are caught inside
                    // the loop, so the transaction is still committed with every row that did
                    // insert.
                    historyBase.beginTransaction();
                    ContentValues values;
                    for (int i = 0; i < length; i++)
                    {
                        logHelper(Log.DEBUG, "loop start");
                        try
                        {
                            // A non-object entry throws here and is skipped by the per-record
                            // catch.
                            JSONObject record = aqxHistory.getJSONObject(i);
                            values = new ContentValues();
                            // Get tick
                            if(record.has("tick"))
                            {
                                targetTick = record.getInt("tick");
                            }
                            else
                            {
                                // Without a tick key the value is -1 unless PublishTime follows;
                                // -1 still satisfies the column's NOT NULL rule.
                                targetTick = -1;
                            }
                            if(record.has("PublishTime"))
                            {
                                // PublishTime overrides tick. The parsed time in milliseconds is
                                // divided by 1000 and rounded to whole seconds, so 12345678 ms
                                // gives 12345.678 and then 12346. If parsing throws, the record is
                                // skipped.
                                Date dateFromISO8601 = Utils.ISO8601Format.parse(record.getString("PublishTime"));
                                targetTick = (int) Math.round(dateFromISO8601.getTime()/1000d);
                            }
                            values.put("tick", targetTick);
                            values.put("macAddress", macAddress);
                            // Get data from AQX Device

                            HashMap<String, String> valuesKeys = new HashMap<>();
                            // pm25 and pm100 keep their names, tvoc goes to voc, temp to
                            // temperature, hum to humidity and hcho to so2. Each target column is
                            // distinct, so the map's unordered iteration does not change the row.
                            valuesKeys.put("pm25", "pm25");
                            valuesKeys.put("pm100", "pm100");
                            valuesKeys.put("tvoc", "voc");
                            valuesKeys.put("co2", "co2");
                            valuesKeys.put("temp", "temperature");
                            valuesKeys.put("hum", "humidity");
                            valuesKeys.put("hcho", "so2");

                            String targetKey;
                            String tempValue;

                            for(String key : valuesKeys.keySet())
                            {
                                targetKey = valuesKeys.get(key);
                                try
                                {
                                    // getString also returns numbers as text, so both 12.5 and
                                    // "12.5" become 12.5. A missing key or non-numeric text throws
                                    // and leaves that column NULL in the row.
                                    tempValue = record.getString(key);
                                    values.put(targetKey, Double.valueOf(tempValue));
                                }
                                catch(Exception e)
                                {
                                    // Do nothing
                                }
                            }
                            try
                            {
                                logHelper(Log.DEBUG, "insertOrThrow start");
                                // insertOrThrow returns the new row id, which is only logged. On a
                                // constraint failure it throws, and the tick range below is not
                                // updated.
                                logHelper(Log.DEBUG, "Write tblAQXHistory done." + String.valueOf(historyBase.insertOrThrow("tblAQXHistory", null, values)));
                                // The range grows only after a successful insert. Ticks 30, 10 and
                                // 20 give first 10 and last 30, and a record tick of -1 would
                                // become firstTick.
                                if (targetTick > lastTick)
                                {
                                    lastTick = targetTick;
                                }
                                if (targetTick < firstTick)
                                {
                                    firstTick = targetTick;
                                }
                            }
                            catch (Exception e)
                            {
                                logHelper(Log.ERROR, "insertOrThrow:" + e.toString());
                            }
                        }
                        catch(Exception e)
                        {
                            logHelper(Log.ERROR, "write history faild:" + e.toString());
                        }
                    }

                    // Marks and ends the transaction, committing all inserted rows together.
                    historyBase.setTransactionSuccessful();
                    historyBase.endTransaction();
                }
                catch (Exception e)
                {
                    // Reached when the batch as a whole cannot run, for example a null array or a
                    // database that fails to open; the callback then gets failure().
                    logHelper(Log.ERROR, "persistentAsync" + "--Exceptioon:" + e.toString());
                    return new Object[]{false, callback, -1, -1};
                }
                return new Object[]{true, callback, firstTick, lastTick};
            }
        }.execute(mDatabase, macAddress, jsonArray, callback);  // params <--> doInBackground


        return true;
    }

    /**
     * Same batch insert as saveHistory, differing only in which record keys are read. Outdoor
     * records use upper-case and capitalised keys and also fill the co, no2 and o3 columns.
     */
    public static boolean saveOutdoorHistory(
            Context context,
            final String macAddress,
            final JSONArray jsonArray,
            final AsyncSaveHistoryCallback callback
    )
    {
        logHelper(Log.DEBUG, "persistentAsync");

        init(context);
        mDatabase = getR2Database(context);
        if (mDatabase == null)
            return false;

        new AsyncTask<Object, Void, Object[]>()
        {
            @Override
            protected void onPostExecute(Object result[])   // This method is run in UI thread: you can proceed next task
            {
                if (result == null||result.length < 4)
                    return;

                Boolean success = (Boolean) result[0];
                AsyncSaveHistoryCallback callback = (AsyncSaveHistoryCallback)result[1];
                int firstTick = (Integer)result[2];
                int lastTick = (Integer)result[3];
                if (callback == null) return;

                if (success)
                {
                    callback.success(firstTick, lastTick);
                }
                else
                {
                    callback.failure();
                }
            }

            @Override
            protected Object[] doInBackground(Object... params)     // This method is run in background thread: you can proceed heavy jobs here
            {
                logHelper(Log.DEBUG, "persistentAsync" + ":doInBackground");

                if (params.length < 3) return new Object[]{false};
                A2Database db = (A2Database) params[0];
                String macAddress = (String)params[1];
                JSONArray aqxHistory = (JSONArray)params[2];
                final AsyncSaveHistoryCallback callback = (AsyncSaveHistoryCallback)params[3];

                // As in saveHistory, an empty or wholly failed batch still succeeds with firstTick
                // Integer.MAX_VALUE and lastTick Integer.MIN_VALUE.
                int firstTick = Integer.MAX_VALUE;
                int lastTick = Integer.MIN_VALUE;
                int targetTick;
                try
                {
                    int length = aqxHistory.length();
                    SQLiteDatabase historyBase = db.getWritableDatabase();
                    historyBase.beginTransaction();
                    ContentValues values;
                    for (int i = 0; i < length; i++)
                    {
                        logHelper(Log.DEBUG, "loop start");
                        try
                        {
                            JSONObject record = aqxHistory.getJSONObject(i);
                            values = new ContentValues();
                            // Get tick
                            if(record.has("tick"))
                            {
                                targetTick = record.getInt("tick");
                            }
                            else
                            {
                                targetTick = -1;
                            }
                            if(record.has("PublishTime"))
                            {
                                Date dateFromISO8601 = Utils.ISO8601Format.parse(record.getString("PublishTime"));
                                targetTick = (int) Math.round(dateFromISO8601.getTime()/1000d);
                            }
                            values.put("tick", targetTick);
                            values.put("macAddress", macAddress);
                            // Get data from outdoor records

                            HashMap<String, String> valuesKeys = new HashMap<>();
                            // PM25, PM100, CO, NO2, O3 and SO2 go to their lower-case columns, and
                            // Temperature and Humidity go to temperature and humidity. JSON keys
                            // are case-sensitive, so lower-case variants in a record are not read.
                            valuesKeys.put("PM25", "pm25");
                            valuesKeys.put("PM100", "pm100");
                            valuesKeys.put("CO", "co");
                            valuesKeys.put("NO2", "no2");
                            valuesKeys.put("O3", "o3");
                            valuesKeys.put("SO2", "so2");
                            valuesKeys.put("Temperature", "temperature");
                            valuesKeys.put("Humidity", "humidity");

                            String targetKey;
                            String tempValue;

                            for(String key : valuesKeys.keySet())
                            {
                                targetKey = valuesKeys.get(key);
                                try
                                {
                                    tempValue = record.getString(key);
                                    values.put(targetKey, Double.valueOf(tempValue));
                                }
                                catch(Exception e)
                                {
                                    // Do nothing
                                }
                            }

                            try
                            {
                                logHelper(Log.DEBUG, "insertOrThrow start");
                                logHelper(Log.DEBUG, "Write tblAQXHistory done." + String.valueOf(historyBase.insertOrThrow("tblAQXHistory", null, values)));
                                if (targetTick > lastTick)
                                {
                                    lastTick = targetTick;
                                }
                                if (targetTick < firstTick)
                                {
                                    firstTick = targetTick;
                                }
                            }
                            catch (Exception e)
                            {
                                logHelper(Log.ERROR, "insertOrThrow:" + e.toString());
                            }
                        }
                        catch(Exception e)
                        {
                            logHelper(Log.ERROR, "write history faild:" + e.toString());
                        }
                    }

                    historyBase.setTransactionSuccessful();
                    historyBase.endTransaction();
                }
                catch (Exception e)
                {
                    logHelper(Log.ERROR, "persistentAsync" + "--Exceptioon:" + e.toString());
                    return new Object[]{false, callback, -1, -1};
                }
                return new Object[]{true, callback, firstTick, lastTick};
            }
        }.execute(mDatabase, macAddress, jsonArray, callback);  // params <--> doInBackground


        return true;
    }


    //--------------------------
    // Insert, Update, Delete, CreateTable
    public interface AsyncCommendCallback
    {
        /**
         * The boolean returned by success is ignored by asyncSQLCommand.
         */
        public boolean success();
        public void failure();
    }


    /**
     * Runs one SQL statement through execSQL on the writable database in the background, and the
     * callback gets success() or failure() on the UI thread. Returns true once the task is
     * started.
     */
    public static boolean asyncSQLCommand(
            Context context,
            String sqlCommand,
            final AsyncCommendCallback callback
    )
    {
        logHelper(Log.INFO, "asyncSQLCommand");

        init(context);
        if (mDatabase == null)
            return false;

        new AsyncTask<Object, Void, Object[]>()
        {
            @Override
            protected void onPostExecute(Object result[])   // This method is run in UI thread: you can proceed next task
            {
                logHelper(Log.INFO, "asyncSQLCommand" + "--onPostExecute");
                if (result == null||result.length < 2)
                    return;

                Boolean success = (Boolean) result[0];

                final AsyncCommendCallback callback = (AsyncCommendCallback)result[1];
                if (callback == null) return;

                if (success)
                {
                    callback.success();
                }
                else
                {
                    callback.failure();
                }
            }

            @Override
            protected Object[] doInBackground(Object... params)     // This method is run in background thread: you can proceed heavy jobs here
            {
                logHelper(Log.INFO, "asyncSQLCommand" + "--doInBackground");

                if (params.length < 3) return new Object[]{false, null};
                A2Database db = (A2Database) params[0];
                String sqlCommand = (String)params[1];
                final AsyncCommendCallback callback = (AsyncCommendCallback)params[2];

                // The full command text, including any literal values in it, goes to both logs.
                logHelper(Log.INFO, "asyncSQLCommand" + "--doInBackground" + sqlCommand);

                try
                {
                    // getWritableDatabase opens the file, running onCreate on first use. Any SQL
                    // error is caught below and turned into failure().
                    db.getWritableDatabase().execSQL(sqlCommand);
                }
                catch (Exception e)
                {
                    logHelper(Log.ERROR, "asyncSQLCommand" + "--Exceptioon:" + e.toString());
                    return new Object[]{false, callback};
                }
                return new Object[]{true, callback};
            }
        }.execute(mDatabase, sqlCommand, callback);  // params <--> doInBackground

        return true;
    }


    //******************************************************************************************************************
    // Helper
    //******************************************************************************************************************
    public static void logHelper(int logLevel, String message)
    {
        // Sends each message to android.util.Log under TAG and to slf4j at the matching level. A
        // level outside these five, such as Log.ASSERT, logs nothing.
        switch (logLevel)
        {
            case Log.VERBOSE:   Log.v(TAG, message); LOG.trace(message);    break;
            case Log.DEBUG:     Log.d(TAG, message); LOG.debug(message);    break;
            case Log.INFO:      Log.i(TAG, message); LOG.info(message);     break;
            case Log.WARN:      Log.w(TAG, message); LOG.warn(message);     break;
            case Log.ERROR:     Log.e(TAG, message); LOG.error(message);    break;
        }
    }


}
