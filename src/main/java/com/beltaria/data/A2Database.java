/*
 * Defines the local SQLite schema through an SQLiteOpenHelper opened under a fixed file name at
 * schema version 1. The framework calls onCreate on the first open of a file with no stored
 * version. onCreate builds three knowledge tables for categories, documents and events, and one
 * history table of sensor readings, each followed by ascending single-column indexes. The
 * knowledge tables share an id, title, description, orderIndex, status and two datetime columns,
 * and link to a parent or category by an id that defaults to -1. onUpgrade acts only when the
 * stored and requested versions differ.
 */
package com.beltaria.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class A2Database extends SQLiteOpenHelper
{
    private static final Logger LOG = LoggerFactory.getLogger(A2Database.class);

    //******************************************************************************************************************
    // PRIVATE DATA MEMBERS
    //******************************************************************************************************************
    private static final String DATABASE_NAME = "R2Database.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file: a file with none gets
     * onCreate, and a lower stored version gets onUpgrade, which in this class leaves the tables
     * as they are when the number goes up.
     */
    private static final int DATABASE_VERSION = 1;


    //******************************************************************************************************************
    // PUBLICS
    //******************************************************************************************************************
    public A2Database(Context context)
    {
        // Opening is deferred here. The null factory selects the default cursor factory, and the
        // file is only created or opened, running onCreate if needed, on the first
        // getReadableDatabase or getWritableDatabase call.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        LOG.info("R2Database");
    }


    // Creates all tables and indexes
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        LOG.info("onCreate");

        // A failure is logged and thrown on, so SQLiteOpenHelper rolls the schema back, leaves the
        // version unset and runs onCreate again on the next open.
        try
        {
            // Create tables
            db.execSQL("CREATE TABLE 'tblKnowledgeCategory' (" +
                    "'_id'	INTEGER NOT NULL PRIMARY KEY," +
                    "'parent_id'	INTEGER NOT NULL DEFAULT -1," +
                    "'title'	TEXT," +
                    "'description'	TEXT," +

                    "'orderIndex'	INTEGER NOT NULL DEFAULT 99999," +

                    "'status'	TEXT," +

                    "'updateDatetime' INTEGER," +
                    "'createDatetime' INTEGER" +
                    ")");
            // Rows inserted without a parent_id get -1; this index lets lookups by parent_id avoid
            // scanning the whole table.
            db.execSQL("CREATE INDEX `tblKnowledgeCategory_parentId` ON `tblKnowledgeCategory` (`parent_id` ASC);");
            // orderIndex defaults to 99999, so when sorted ascending, rows given no order come
            // after any row given a smaller value.
            db.execSQL("CREATE INDEX `tblKnowledgeCategory_orderIndex` ON `tblKnowledgeCategory` (`orderIndex` ASC);");
            db.execSQL("CREATE INDEX `tblKnowledgeCategory_status` ON `tblKnowledgeCategory` (`status` ASC);");

            // Document rows carry a category_id (default -1) plus text columns for an attribute
            // and a binary type, path and thumbnail. SQLite accepts the single-quoted names here
            // as identifiers, so the table and columns are created with plain names.
            db.execSQL("CREATE TABLE 'tblKnowledgeDocument' (" +
                    "'_id'	INTEGER NOT NULL PRIMARY KEY," +
                    "'category_id'	INTEGER NOT NULL DEFAULT -1," +
                    "'attribute'	TEXT," +
                    "'title'	TEXT," +
                    "'description'	TEXT," +
                    "'binaryType'	TEXT," +
                    "'binaryPath'	TEXT," +
                    "'binaryThumbnail'	TEXT," +
                    "'creatorName'	TEXT," +

                    "'orderIndex'	INTEGER NOT NULL DEFAULT 99999," +

                    "'status'	TEXT," +

                    "'updateDatetime' INTEGER," +
                    "'createDatetime' INTEGER" +
                    ")");
            db.execSQL("CREATE INDEX `tblKnowledgeDocument_categoryId` ON `tblKnowledgeDocument` (`category_id` ASC);");
            db.execSQL("CREATE INDEX `tblKnowledgeDocument_orderIndex` ON `tblKnowledgeDocument` (`orderIndex` ASC);");
            db.execSQL("CREATE INDEX `tblKnowledgeDocument_status` ON `tblKnowledgeDocument` (`status` ASC);");

            // Events follow the document layout with a type column in place of attribute, and add
            // six INTEGER score columns that have no NOT NULL rule and so may hold NULL.
            db.execSQL("CREATE TABLE 'tblKnowledgeEvent' (" +
                    "'_id'	INTEGER NOT NULL PRIMARY KEY," +
                    "'category_id'	INTEGER NOT NULL DEFAULT -1," +
                    "'type'	TEXT," +
                    "'title'	TEXT," +
                    "'description'	TEXT," +
                    "'binaryType'	TEXT," +
                    "'binaryPath'	TEXT," +
                    "'binaryThumbnail'	TEXT," +
                    "'creatorName'	TEXT," +

                    "'score'	INTEGER," +
                    "'pmScore'	INTEGER," +
                    "'vocScore'	INTEGER," +
                    "'co2Score'	INTEGER," +
                    "'temperatureScore'	INTEGER," +
                    "'humidityScore'	INTEGER," +

                    "'orderIndex'	INTEGER NOT NULL DEFAULT 99999," +

                    "'status'	TEXT," +

                    "'updateDatetime' INTEGER," +
                    "'createDatetime' INTEGER" +
                    ")");
            // Each score gets its own single-column index rather than one combined index.
            db.execSQL("CREATE INDEX `tblKnowledgeEvent_score` ON `tblKnowledgeEvent` (`score` ASC);");
            db.execSQL("CREATE INDEX `tblKnowledgeEvent_pmScore` ON `tblKnowledgeEvent` (`pmScore` ASC);");
            db.execSQL("CREATE INDEX `tblKnowledgeEvent_vocScore` ON `tblKnowledgeEvent` (`vocScore` ASC);");
            db.execSQL("CREATE INDEX `tblKnowledgeEvent_co2Score` ON `tblKnowledgeEvent` (`co2Score` ASC);");
            db.execSQL("CREATE INDEX `tblKnowledgeEvent_temperatureScore` ON `tblKnowledgeEvent` (`temperatureScore` ASC);");
            db.execSQL("CREATE INDEX `tblKnowledgeEvent_humidityScore` ON `tblKnowledgeEvent` (`humidityScore` ASC);");

            db.execSQL("CREATE INDEX `tblKnowledgeEvent_type` ON `tblKnowledgeEvent` (`type` ASC);");
            db.execSQL("CREATE INDEX `tblKnowledgeEvent_categoryId` ON `tblKnowledgeEvent` (`category_id` ASC);");
            db.execSQL("CREATE INDEX `tblKnowledgeEvent_orderIndex` ON `tblKnowledgeEvent` (`orderIndex` ASC);");
            db.execSQL("CREATE INDEX `tblKnowledgeEvent_status` ON `tblKnowledgeEvent` (`status` ASC);");

            // History rows use AUTOINCREMENT, so SQLite never hands out an _id again even after
            // rows are deleted. tick is NOT NULL, so an insert without it fails, while every
            // reading is a nullable REAL that stays NULL when not supplied.
            db.execSQL("CREATE TABLE 'tblAQXHistory' (" +
                    "'_id'	INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                    "'macAddress' TEXT DEFAULT ''," +
                    "'tick' INTEGER NOT NULL," +
                    "'pm100' REAL," +
                    "'pm25'	REAL," +
                    "'co2' REAL," +
                    "'temperature' REAL," +
                    "'humidity' REAL," +
                    "'voc' REAL," +
                    "'no2' REAL  DEFAULT NULL," +
                    "'so2' REAL  DEFAULT NULL," +
                    "'co' REAL  DEFAULT NULL," +
                    "'o3' REAL  DEFAULT NULL" +
                    ")");
            // Device address and tick are indexed separately, so a filter on either column alone
            // can use an index.
            db.execSQL("CREATE INDEX `tblAQXHistory_macAddress` ON `tblAQXHistory` (`macAddress` ASC);");
            db.execSQL("CREATE INDEX `tblAQXHistory_tick` ON `tblAQXHistory` (`tick` ASC);");


        }
        catch (Exception e)
        {
            LOG.error("onCreate exception" + e.toString());
            // Rethrowing the caught Exception compiles without a throws clause because the try
            // block throws only unchecked exceptions, so callers receive the original exception.
            throw e;
        }
    }


    // Does nothing for equal versions; otherwise recreates the schema unless the version went up
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        if (oldVersion == newVersion)
        {
            return;
        }
        LOG.info("onUpgrade");

        // Only a downgrade reaches onCreate; an upgrade falls through and leaves the tables
        // untouched. onCreate uses plain CREATE TABLE, so on existing tables it throws.
        if (newVersion <= oldVersion)
        {
            // Downgrade
            onCreate(db);
        }
    }
}
