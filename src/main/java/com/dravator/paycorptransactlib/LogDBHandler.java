/*
 * Stores log entries in a local SQLite table and reads, trims and deletes them. The write helpers
 * build a LogItem with the current time and a level name and pass it to addItem. getAllItems and
 * getAll turn rows back into LogItem objects by column position. minimizeLog and deleteLogs first
 * read every row, then delete the chosen rows one by one through deleteItem. Each method opens the
 * database through SQLiteOpenHelper and closes it before returning, so no connection is kept
 * between calls; LogRepository wraps these calls behind a lock.
 */
package com.dravator.paycorptransactlib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class LogDBHandler extends SQLiteOpenHelper {

    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade, which discards every stored log
     * row.
     */
    public static final int DATABASE_VERSION = 10;

    public static final String DATABASE_NAME = "Logging";

    public static final String TABLE_LOGS = "Logs";

    private static final String KEY_ID = "Id";

    private int _logSize = 4000;

    public LogDBHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Always stamps the entry with the current time, replacing the default set when the LogItem
     * was built, and stores the level as the constant name, for example "Warning", not its
     * ordinal.
     */
    private void addLogItem(String tag, String text, LogTypeEnum logType){
        LogItem li = new LogItem();
        li.CreateDate = DbHelpers.dateTimeToDbString(DbHelpers.getCurrentDate());
        li.Tag = tag;
        li.Text = text;
        li.Level = logType.name();
        this.addItem(li);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // Id is an INTEGER PRIMARY KEY, so SQLite assigns it when addItem leaves it out; this
            // column order fixes the indexes getAllItems reads from its SELECT *.
            String CREATE_LOG_TABLE = "CREATE TABLE " + TABLE_LOGS + "("
                    + KEY_ID + " INTEGER PRIMARY KEY, "
                    + "CreateDate" + " TEXT,"
                    + "Level" + " INT,"
                    + "ThreadId" + " TEXT,"
                    + "ProcessId" + " TEXT,"
                    + "Tag" + " TEXT,"
                    + "Text" + " TEXT"
                    + ")";
            db.execSQL(CREATE_LOG_TABLE);
        }
        catch (Exception ex){
            // A failure to create the table is only printed, not rethrown.
            ex.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Logs are not migrated on a version change; the table is rebuilt empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOGS);
        onCreate(db);
    }

    public void writeLowPriorityItem(String tag, String text){
        this.addLogItem(tag, text, LogTypeEnum.Verbose);
    }

    public void writeInformation(String tag, String text){
        this.addLogItem(tag, text, LogTypeEnum.Info);
    }

    public void writeWarning(String tag, String text){
        this.addLogItem(tag, text, LogTypeEnum.Warning);
    }

    public void writeError(String tag, String text){
        this.addLogItem(tag, text, LogTypeEnum.Error);
    }

    /**
     * Id is not written, so the database assigns a new one, and a null CreateDate is filled with
     * the current time. Insert failures are printed and swallowed, and the database is closed on
     * both paths.
     */
    public void addItem(LogItem item) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        if(item.CreateDate == null)
            item.CreateDate = DbHelpers.dateTimeToDbString(DbHelpers.getCurrentDate());
        values.put("CreateDate", item.CreateDate);
        values.put("Level", item.Level);
        values.put("ProcessId", item.ProcessId);
        values.put("Tag", item.Tag);
        values.put("Text", item.Text);
        values.put("ThreadId", item.ThreadId);
        try{
            db.insert(TABLE_LOGS, null, values);
            db.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            db.close();
        }
    }

    public List<LogItem> getAllItems(){
        List<LogItem> logList = new ArrayList<LogItem>();
        String selectQuery = "SELECT * FROM " + TABLE_LOGS;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // An empty table gives an empty list, never null.
        if (cursor.getCount()==0) {
            cursor.close();
            db.close();
            return logList;
        }
        if (cursor.moveToFirst()) {
            do {
                LogItem item = new LogItem();
                // Id comes back as text and is parsed; indexes 0 to 6 follow the column order of
                // the CREATE TABLE in onCreate.
                item.Id = Integer.parseInt(cursor.getString(0));
                item.CreateDate = cursor.getString(1);
                item.Level = cursor.getString(2);
                item.ThreadId = cursor.getString(3);
                item.ProcessId = cursor.getString(4);
                item.Tag = cursor.getString(5);
                item.Text = cursor.getString(6);
                logList.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return logList;
    }

    public void minimizeLog(int logSize){
        // Keeps the newest logSize entries and deletes the older ones.
        List<LogItem> logs = this.getAllItems();
        // With no rows there is nothing to trim, and the last element below would not exist.
        if (logs.isEmpty())
            return;
        // Example: the last Id is 5000 and logSize is 4000, so deleteUntil is 1000. Ids up to 1000
        // are deleted and Ids 1001 through 5000 stay. Gaps in Ids left by earlier deletions mean
        // fewer rows can remain.
        int deleteUntil = logs.get(logs.size() - 1).Id - logSize;
        // Each matching row is removed in its own deleteItem call, which opens and closes the
        // database every time.
        for (LogItem item:logs) {
            if (item.Id <= deleteUntil){
                this.deleteItem(item);
            }
        }
    }

    public void deleteLogs()
    {
        // Deletes only the Ids read here, so a row added after this read stays.
        List<LogItem> items = this.getAllItems();
        for (LogItem item: items) {
            this.deleteItem(item);
        }
    }

    public boolean deleteItem(LogItem item){
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            // True only when at least one row had this Id; an unknown Id gives false, and an
            // exception is printed and also gives false.
            boolean result = (db.delete(TABLE_LOGS, "Id=" + item.Id, null) > 0);
            db.close();
            return result;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            db.close();
            return false;
        }
    }

    /**
     * A null level leaves the where clause empty and selects every row; otherwise only rows whose
     * Level equals the given name match, bound as a query argument.
     */
    public List<LogItem> getAll(String level) {
        List<LogItem> logItems = new ArrayList<LogItem>();
        String whereClause = "";
        String[] whereArgs = null;
        if (level != null) {
            whereClause += "Level = ?";
            whereArgs = new String[] { level };
        }
        SQLiteDatabase db = this.getReadableDatabase();
        // The columns are listed explicitly, so the indexes below follow this list rather than the
        // table layout.
        Cursor cursor = db.query(TABLE_LOGS, new String[] {
                        "Id","CreateDate","Level","ThreadId","ProcessId","Tag", "Text"
                },
                whereClause, whereArgs, null, null, null);
        if (cursor.getCount() == 0) {
            cursor.close();
            db.close();
            return logItems;
        }
        if (cursor.moveToFirst()) {
            do {
                LogItem item = new LogItem();
                item.Id = Integer.parseInt(cursor.getString(0));
                item.CreateDate = cursor.getString(1);
                item.Level = cursor.getString(2);
                item.ThreadId = cursor.getString(3);
                item.ProcessId = cursor.getString(4);
                item.Tag = cursor.getString(5);
                item.Text = cursor.getString(6);

                logItems.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return logItems;
    }
}
