/*
 * Keeps a local SQLite table of card transaction records and maps each row to and from a
 * TransactionItem. Writes go through addItem and updateItem, which copy the item's fields into a
 * ContentValues set by column name and always store NULL for the PIN block and card security code
 * columns. Every read method builds a TransactionItem from a cursor by fixed positions 0 to 47, so
 * the column arrays, the CREATE TABLE order and the index-based reads must stay in step. Each
 * public method gets the database from the helper, runs one statement and closes it before
 * returning normally. The reference-data lookups return the newest matching row, while
 * getPendingTransactions returns the oldest unprocessed one.
 */
package com.dravator.paycorptransactlib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The framework calls onCreate the first time the database file is opened, and onUpgrade when the
 * version stored in the file is lower than DATABASE_VERSION. One instance can serve many calls
 * because each method fetches the database again itself rather than holding it in a field.
 */
public class TransactionDBHandler extends SQLiteOpenHelper {

    /**
     * File name given to the helper; the framework creates the database under the app's private
     * databases directory with this name.
     */
    public static final String DATABASE_NAME = "History";
    /**
     * Concatenated straight into the DDL and SELECT text rather than bound as an argument, which
     * works only because it is a fixed constant.
     */
    public static final String TABLE_TRANS = "Transactions";
    /**
     * Primary key column used in the WHERE clauses of getItemById, updateItem and deleteItem.
     */
    private static final String KEY_ID = "Id";
    /**
     * Schema version stored inside the database file. Raising it makes the helper call onUpgrade,
     * which discards every stored transaction. Lowering it below the version already on a device
     * makes the framework's default onDowngrade throw when the database is opened.
     */
    public static final int DATABASE_VERSION = 10;

    /**
     * Only records the name and version; no file is opened or created until the first
     * getReadableDatabase or getWritableDatabase call.
     */
    public TransactionDBHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Builds the single table of 48 columns. Id is declared INTEGER PRIMARY KEY, so it aliases
     * SQLite's rowid and is filled in automatically whenever an insert leaves it out. Columns
     * declared INT get integer affinity and the rest text affinity, which decides how values bound
     * as strings are compared in the later queries.
     */
    public void onCreate(SQLiteDatabase db) {
        // The column order here is the order SELECT * returns in getAllItems, which reads by
        // position. A new column has to be appended after AdditionalData and added at the same
        // place in every column array and every read block, or each later index shifts by one.
        String CREATE_TRANSACTIONS_TABLE = "CREATE TABLE " + TABLE_TRANS + "("
                    + "Id INTEGER PRIMARY KEY" + ","
                    + "TransactionDateTime TEXT" + ","
                    + "SequenceNumber INT" + ","
                    + "Description TEXT" + ","
                    + "TransactionType TEXT" + ","
                    + "Amount TEXT" + ","
                    + "TipAmount TEXT" + ","
                    + "MaskedPan TEXT" + ","
                    + "Account TEXT" + ","
                    + "BudgetPeriod TEXT" + ","
                    + "ProccessedOnline TEXT" + ","
                    + "RetryAttempts INT" + ","
                    + "CardDataInputMode TEXT" + ","
                    + "DeviceType TEXT" + ","
                    + "ApplicationCryptogram TEXT" + ","
                    + "ApplicationIdentifier TEXT" + ","
                    + "ApplicationTransactionCounter TEXT" + ","
                    + "CryptogramInformationData TEXT" + ","
                    + "IssuerApplicationData TEXT" + ","
                    + "TerminalApplicationVersionNumber TEXT" + ","
                    + "TerminalVerificationResult TEXT" + ","
                    + "UnpredictableNumber TEXT" + ","
                    + "IssuerAuthenticationData TEXT" + ","
                    + "Authorised TEXT" + ","
                    + "PinData TEXT" + ","
                    + "PinKsn TEXT" + ","
                    + "SredData TEXT" + ","
                    + "SredKsn TEXT" + ","
                    + "ResponseCode TEXT" + ","
                    + "ResponseMessage TEXT" + ","
                    + "RetrievalReferenceNumber TEXT" + ","
                    + "IssuerScriptTemplate1 TEXT" + ","
                    + "IssuerScriptTemplate2 TEXT" + ","
                    + "CardholderVerificationMethodResults TEXT" + ","
                    + "IssuerActionCodeOnline TEXT" + ","
                    + "Cvv TEXT" + ","
                    + "ExpiryDate TEXT" + ","
                    + "TerminalCapabilities TEXT" + ","
                    + "TerminalCountryCode TEXT" + ","
                    + "ApplicationInterchangeProfile TEXT" + ","
                    + "DataAuthenticationCode TEXT" + ","
                    + "ApplicationUsageControl TEXT" + ","
                    + "CardSequenceNumber TEXT" + ","
                    + "TransactionStatusInformation TEXT" + ","
                    + "PreviousTransaction INT" + ","
                    + "MerchantId TEXT" + ","
                    + "TerminalId TEXT" + ","
                    + "AdditionalData TEXT" + ""
                    + ")";

            // A failure is printed and not rethrown, so the helper's open still completes and
            // stores DATABASE_VERSION in the file.
            try {
                db.execSQL(CREATE_TRANSACTIONS_TABLE);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
    }

    /**
     * Whatever oldVersion and newVersion are, any upgrade discards the table and all of its rows,
     * then rebuilds the current schema; stored transactions are not carried over.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // IF EXISTS keeps this statement from failing when the table is absent, for example when
        // an earlier onCreate printed an error instead of creating it.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRANS);
        // Recreating through the same DDL means a fresh install and an upgraded install end with
        // an identical schema.
        onCreate(db);
    }

    /**
     * Inserts one new row from the item's fields. item.Id is never put, so SQLite chooses the
     * rowid as one more than the current largest Id: with rows 1 to 5 the new row gets 6. Because
     * AUTOINCREMENT is not declared, deleting row 6 and inserting again hands out 6 a second time.
     * The item passed in keeps its old Id.
     */
    public void addItem(TransactionItem item) {
        // The helper opens the file on first use and creates or upgrades it if needed; this method
        // closes it again at the end of the call.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Every key must match a column name in onCreate exactly, including the ProccessedOnline
        // spelling, or the insert fails for the whole row.
        values.put("TransactionDateTime", item.TransactionDateTime);
        // SequenceNumber and RetryAttempts are put as integers to match their INT columns; the
        // readers get them back as text and parse them with Integer.parseInt.
        values.put("SequenceNumber", item.SequenceNumber);
        values.put("Description", item.Description);
        values.put("TransactionType", item.TransactionType);
        values.put("Amount", item.Amount);
        values.put("TipAmount", item.TipAmount);
        values.put("MaskedPan", item.MaskedPan);
        values.put("Account", item.Account);
        values.put("BudgetPeriod", item.BudgetPeriod);
        // Stored exactly as the item holds it. getPendingTransactions and
        // getTransactionsPendingStatus compare this column with the text false or true, so any
        // other spelling or letter case is never picked up by them.
        values.put("ProccessedOnline", item.ProccessedOnline);
        values.put("RetryAttempts", item.RetryAttempts);
        values.put("CardDataInputMode", item.CardDataInputMode);
        values.put("DeviceType", item.DeviceType);
        values.put("ApplicationCryptogram", item.ApplicationCryptogram);
        values.put("ApplicationIdentifier", item.ApplicationIdentifier);
        values.put("ApplicationTransactionCounter", item.ApplicationTransactionCounter);
        values.put("CryptogramInformationData", item.CryptogramInformationData);
        values.put("IssuerApplicationData", item.IssuerApplicationData);
        values.put("TerminalApplicationVersionNumber", item.TerminalApplicationVersionNumber);
        values.put("TerminalVerificationResult", item.TerminalVerificationResult);
        values.put("UnpredictableNumber", item.UnpredictableNumber);
        values.put("IssuerAuthenticationData", item.IssuerAuthenticationData);
        values.put("Authorised", item.Authorised);
        // The PIN block and the card security code are not kept once the card has been used.
        values.putNull("PinData");
        values.put("PinKsn", item.PinKsn);
        values.put("SredData", item.SredData);
        values.put("SredKsn", item.SredKsn);
        values.put("ResponseCode", item.ResponseCode);
        values.put("ResponseMessage", item.ResponseMessage);
        values.put("RetrievalReferenceNumber", item.RetrievalReferenceNumber);
        values.put("IssuerScriptTemplate1", item.IssuerScriptTemplate1);
        values.put("IssuerScriptTemplate2", item.IssuerScriptTemplate2);
        values.put("CardholderVerificationMethodResults", item.CardholderVerificationMethodResults);
        values.put("IssuerActionCodeOnline", item.IssuerActionCodeOnline);
        // Cleared the same way as PinData, so whatever item.Cvv holds has no effect on the stored
        // row.
        values.putNull("Cvv");
        values.put("ExpiryDate", item.ExpiryDate);
        values.put("TerminalCapabilities", item.TerminalCapabilities);
        values.put("TerminalCountryCode", item.TerminalCountryCode);
        values.put("ApplicationInterchangeProfile", item.ApplicationInterchangeProfile);
        values.put("DataAuthenticationCode", item.DataAuthenticationCode);
        values.put("ApplicationUsageControl", item.ApplicationUsageControl);
        values.put("CardSequenceNumber", item.CardSequenceNumber);
        values.put("TransactionStatusInformation", item.TransactionStatusInformation);
        // An int; getPendingTransactions skips rows whose value here is -1.
        values.put("PreviousTransaction", item.PreviousTransaction);
        values.put("MerchantId", item.MerchantId);
        values.put("TerminalId", item.TerminalId);
        values.put("AdditionalData", item.AdditionalData);

        // SQLiteDatabase.insert catches SQL errors itself and returns -1, so a constraint or
        // column error is logged by the platform instead of reaching this catch block.
        try {
            db.insert(TABLE_TRANS, null, values);
            // Closing in both the try and the catch releases the connection whether or not the
            // insert throws.
            db.close(); // Closing database connection
        } catch (Exception ex) {
            // The exception is printed and swallowed, so addItem gives its caller no sign of
            // failure.
            ex.printStackTrace();
            db.close(); // Closing database connection
        }
    }

    /**
     * Returns the row whose Id equals the argument, or null if there is none; since Id is the
     * primary key at most one row can match. The id is bound as decimal text, and SQLite converts
     * it to a number before comparing it with the integer key.
     */
    public TransactionItem getItemById(int Id) {
        SQLiteDatabase db = this.getReadableDatabase();
        TransactionItem item;

        // The explicit column list fixes the cursor positions used below, index 0 for Id up to
        // index 47 for AdditionalData, regardless of how the table itself is ordered.
        String[] columns = new String[] { "Id", "TransactionDateTime", "SequenceNumber", "Description",
                    "TransactionType", "Amount", "TipAmount", "MaskedPan", "Account", "BudgetPeriod",
                    "ProccessedOnline", "RetryAttempts", "CardDataInputMode", "DeviceType", "ApplicationCryptogram",
                    "ApplicationIdentifier",
                    "ApplicationTransactionCounter", "CryptogramInformationData", "IssuerApplicationData",
                    "TerminalApplicationVersionNumber", "TerminalVerificationResult", "UnpredictableNumber",
                    "IssuerAuthenticationData", "Authorised", "PinData", "PinKsn", "SredData", "SredKsn",
                    "ResponseCode", "ResponseMessage", "RetrievalReferenceNumber", "IssuerScriptTemplate1",
                    "IssuerScriptTemplate2", "CardholderVerificationMethodResults", "IssuerActionCodeOnline", "Cvv",
                    "ExpiryDate", "TerminalCapabilities", "TerminalCountryCode", "ApplicationInterchangeProfile",
                    "DataAuthenticationCode", "ApplicationUsageControl", "CardSequenceNumber",
                    "TransactionStatusInformation", "PreviousTransaction",
                    "MerchantId", "TerminalId",
                    "AdditionalData"
        };

        // The ? placeholder binds the id as an argument rather than pasting it into the SQL text.
        Cursor cursor = db.query(TABLE_TRANS, columns, KEY_ID + "=?",
                    new String[] { String.valueOf(Id) }, null, null, null, null);

        // The cursor and database are both closed before returning null, so a caller must check
        // for null before using the result.
        if (cursor.getCount() == 0) {
            cursor.close();
            db.close();
            return null;
        }
        // Moves from before-first onto the single matching row, which the count check above
        // guarantees exists.
        cursor.moveToFirst();

        item = new TransactionItem();
        // Id is the rowid and can never be NULL, so it is parsed without a null check.
        item.Id = Integer.parseInt(cursor.getString(0));
        item.TransactionDateTime = cursor.getString(1);
        // A NULL SequenceNumber reads back as 0; non-numeric text in this column would make
        // Integer.parseInt throw NumberFormatException out of the method.
        item.SequenceNumber = ((cursor.getString(2) != null) ? Integer.parseInt(cursor.getString(2)) : 0);
        item.Description = cursor.getString(3);
        item.TransactionType = cursor.getString(4);
        item.Amount = cursor.getString(5);
        item.TipAmount = cursor.getString(6);
        item.MaskedPan = cursor.getString(7);
        item.Account = cursor.getString(8);
        item.BudgetPeriod = cursor.getString(9);
        // A NULL ProccessedOnline is reported as the text false, so such a row looks unprocessed
        // to callers, while the SQL filters on ProccessedOnline=? never select it because NULL
        // equals nothing.
        item.ProccessedOnline = ((cursor.getString(10) != null) ? cursor.getString(10) : "false");
        item.RetryAttempts = ((cursor.getString(11) != null) ? Integer.parseInt(cursor.getString(11)) : 0);
        item.CardDataInputMode = cursor.getString(12);
        item.DeviceType = cursor.getString(13);
        item.ApplicationCryptogram = cursor.getString(14);
        item.ApplicationIdentifier = cursor.getString(15);
        item.ApplicationTransactionCounter = cursor.getString(16);
        item.CryptogramInformationData = cursor.getString(17);
        item.IssuerApplicationData = cursor.getString(18);
        item.TerminalApplicationVersionNumber = cursor.getString(19);
        item.TerminalVerificationResult = cursor.getString(20);
        item.UnpredictableNumber = cursor.getString(21);
        item.IssuerAuthenticationData = cursor.getString(22);
        // Same defaulting as ProccessedOnline: a NULL Authorised becomes the text false.
        item.Authorised = ((cursor.getString(23) != null) ? cursor.getString(23) : "false");
        // For rows written by addItem or updateItem this column is always NULL, so PinData comes
        // back null.
        item.PinData = cursor.getString(24);
        item.PinKsn = cursor.getString(25);
        item.SredData = cursor.getString(26);
        item.SredKsn = cursor.getString(27);
        item.ResponseCode = cursor.getString(28);
        item.ResponseMessage = cursor.getString(29);
        item.RetrievalReferenceNumber = cursor.getString(30);
        item.IssuerScriptTemplate1 = cursor.getString(31);
        item.IssuerScriptTemplate2 = cursor.getString(32);
        item.CardholderVerificationMethodResults = cursor.getString(33);
        item.IssuerActionCodeOnline = cursor.getString(34);
        // As with PinData, rows written through addItem or updateItem give a null Cvv here.
        item.Cvv = cursor.getString(35);
        item.ExpiryDate = cursor.getString(36);
        item.TerminalCapabilities = cursor.getString(37);
        item.TerminalCountryCode = cursor.getString(38);
        item.ApplicationInterchangeProfile = cursor.getString(39);
        item.DataAuthenticationCode = cursor.getString(40);
        item.ApplicationUsageControl = cursor.getString(41);
        item.CardSequenceNumber = cursor.getString(42);
        item.TransactionStatusInformation = cursor.getString(43);
        // A NULL PreviousTransaction becomes 0, which getPendingTransactions treats like any value
        // other than -1.
        item.PreviousTransaction = ((cursor.getString(44) != null) ? Integer.parseInt(cursor.getString(44)) : 0);
        item.MerchantId = cursor.getString(45);
        item.TerminalId = cursor.getString(46);
        item.AdditionalData = cursor.getString(47);

        // The cursor is closed before the database so it is never left reading from a closed
        // connection.
        cursor.close();
        db.close();
        return item;
    }

    /**
     * Returns every row as a new list; an empty table yields an empty list, never null. There is
     * no ORDER BY, so the order is whatever SQLite returns and callers must not assume it follows
     * Id.
     */
    public List<TransactionItem> getAllItems() {
        List<TransactionItem> items = new ArrayList<TransactionItem>();
        SQLiteDatabase db = this.getWritableDatabase();

        // SELECT * returns columns in CREATE TABLE order, which is why the positional reads below
        // can use the same indexes as the methods with explicit column arrays.
        String selectQuery = "SELECT * FROM " + TABLE_TRANS;
        Cursor cursor = db.rawQuery(selectQuery, null);

        // Releases the cursor and connection early for an empty table; moveToFirst would also
        // return false here, so the result is the same empty list either way.
        if (cursor.getCount() == 0) {
            cursor.close();
            db.close();
            return items;
        }

        // The do-while reads the current row before advancing, so the first row is not skipped;
        // moveToNext returns false after the last row and ends the loop.
        if (cursor.moveToFirst()) {
            do {
                // A fresh TransactionItem per row, so the items in the list share no state.
                TransactionItem item = new TransactionItem();
                item.Id = Integer.parseInt(cursor.getString(0));
                item.TransactionDateTime = cursor.getString(1);
                // Numeric and flag columns get the same NULL defaults as in getItemById: 0 for the
                // INT columns and the text false for ProccessedOnline and Authorised.
                item.SequenceNumber = ((cursor.getString(2) != null) ? Integer.parseInt(cursor.getString(2)) : 0);
                item.Description = cursor.getString(3);
                item.TransactionType = cursor.getString(4);
                item.Amount = cursor.getString(5);
                item.TipAmount = cursor.getString(6);
                item.MaskedPan = cursor.getString(7);
                item.Account = cursor.getString(8);
                item.BudgetPeriod = cursor.getString(9);
                item.ProccessedOnline = ((cursor.getString(10) != null) ? cursor.getString(10) : "false");
                item.RetryAttempts = ((cursor.getString(11) != null) ? Integer.parseInt(cursor.getString(11)) : 0);
                item.CardDataInputMode = cursor.getString(12);
                item.DeviceType = cursor.getString(13);
                item.ApplicationCryptogram = cursor.getString(14);
                item.ApplicationIdentifier = cursor.getString(15);
                item.ApplicationTransactionCounter = cursor.getString(16);
                item.CryptogramInformationData = cursor.getString(17);
                item.IssuerApplicationData = cursor.getString(18);
                item.TerminalApplicationVersionNumber = cursor.getString(19);
                item.TerminalVerificationResult = cursor.getString(20);
                item.UnpredictableNumber = cursor.getString(21);
                item.IssuerAuthenticationData = cursor.getString(22);
                item.Authorised = ((cursor.getString(23) != null) ? cursor.getString(23) : "false");
                item.PinData = cursor.getString(24);
                item.PinKsn = cursor.getString(25);
                item.SredData = cursor.getString(26);
                item.SredKsn = cursor.getString(27);
                item.ResponseCode = cursor.getString(28);
                item.ResponseMessage = cursor.getString(29);
                item.RetrievalReferenceNumber = cursor.getString(30);
                item.IssuerScriptTemplate1 = cursor.getString(31);
                item.IssuerScriptTemplate2 = cursor.getString(32);
                item.CardholderVerificationMethodResults = cursor.getString(33);
                item.IssuerActionCodeOnline = cursor.getString(34);
                item.Cvv = cursor.getString(35);
                item.ExpiryDate = cursor.getString(36);
                item.TerminalCapabilities = cursor.getString(37);
                item.TerminalCountryCode = cursor.getString(38);
                item.ApplicationInterchangeProfile = cursor.getString(39);
                item.DataAuthenticationCode = cursor.getString(40);
                item.ApplicationUsageControl = cursor.getString(41);
                item.CardSequenceNumber = cursor.getString(42);
                item.TransactionStatusInformation = cursor.getString(43);
                item.PreviousTransaction = ((cursor.getString(44) != null) ? Integer.parseInt(cursor.getString(44)) : 0);
                item.MerchantId = cursor.getString(45);
                item.TerminalId = cursor.getString(46);
                item.AdditionalData = cursor.getString(47);

                // Items are appended in cursor order, so the list keeps whatever order SQLite
                // returned.
                items.add(item);
            } while (cursor.moveToNext());
        }

        // Reached only after the loop has read every row.
        cursor.close();
        db.close();
        return items;
    }

    /**
     * Overwrites every column of the row whose Id equals item.Id with the item's current fields,
     * and returns the number of rows changed: 1 when that Id exists, 0 when it does not or when
     * the update throws. Fields left null in the item become NULL in the row, so callers pass a
     * fully filled item, such as one read by a get method. Id is not in the values set, so it
     * never changes.
     */
    public int updateItem(TransactionItem item) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("TransactionDateTime", item.TransactionDateTime);
        values.put("SequenceNumber", item.SequenceNumber);
        values.put("Description", item.Description);
        values.put("TransactionType", item.TransactionType);
        values.put("Amount", item.Amount);
        values.put("TipAmount", item.TipAmount);
        values.put("MaskedPan", item.MaskedPan);
        values.put("Account", item.Account);
        values.put("BudgetPeriod", item.BudgetPeriod);
        values.put("ProccessedOnline", item.ProccessedOnline);
        values.put("RetryAttempts", item.RetryAttempts);
        values.put("CardDataInputMode", item.CardDataInputMode);
        values.put("DeviceType", item.DeviceType);
        values.put("ApplicationCryptogram", item.ApplicationCryptogram);
        values.put("ApplicationIdentifier", item.ApplicationIdentifier);
        values.put("ApplicationTransactionCounter", item.ApplicationTransactionCounter);
        values.put("CryptogramInformationData", item.CryptogramInformationData);
        values.put("IssuerApplicationData", item.IssuerApplicationData);
        values.put("TerminalApplicationVersionNumber", item.TerminalApplicationVersionNumber);
        values.put("TerminalVerificationResult", item.TerminalVerificationResult);
        values.put("UnpredictableNumber", item.UnpredictableNumber);
        values.put("IssuerAuthenticationData", item.IssuerAuthenticationData);
        values.put("Authorised", item.Authorised);
        // The PIN block and the card security code are not kept once the card has been used.
        values.putNull("PinData");
        values.put("PinKsn", item.PinKsn);
        values.put("SredData", item.SredData);
        values.put("SredKsn", item.SredKsn);
        values.put("ResponseCode", item.ResponseCode);
        values.put("ResponseMessage", item.ResponseMessage);
        values.put("RetrievalReferenceNumber", item.RetrievalReferenceNumber);
        values.put("IssuerScriptTemplate1", item.IssuerScriptTemplate1);
        values.put("IssuerScriptTemplate2", item.IssuerScriptTemplate2);
        values.put("CardholderVerificationMethodResults", item.CardholderVerificationMethodResults);
        values.put("IssuerActionCodeOnline", item.IssuerActionCodeOnline);
        // As in addItem, every update clears Cvv, so a value still held in item.Cvv is not written
        // back.
        values.putNull("Cvv");
        values.put("ExpiryDate", item.ExpiryDate);
        values.put("TerminalCapabilities", item.TerminalCapabilities);
        values.put("TerminalCountryCode", item.TerminalCountryCode);
        values.put("ApplicationInterchangeProfile", item.ApplicationInterchangeProfile);
        values.put("DataAuthenticationCode", item.DataAuthenticationCode);
        values.put("ApplicationUsageControl", item.ApplicationUsageControl);
        values.put("CardSequenceNumber", item.CardSequenceNumber);
        values.put("TransactionStatusInformation", item.TransactionStatusInformation);
        values.put("PreviousTransaction", item.PreviousTransaction);
        values.put("MerchantId", item.MerchantId);
        values.put("TerminalId", item.TerminalId);
        values.put("AdditionalData", item.AdditionalData);

        // update returns how many rows matched the Id clause; with Id as primary key that is 0 or
        // 1.
        try {
            // updating row
            int status = db.update(TABLE_TRANS, values, KEY_ID + " = ?",
                        new String[] { String.valueOf(item.Id) });
            // Closed before the count is returned so the connection is released on success too.
            db.close();
            return status;
        } catch (Exception ex) {
            ex.printStackTrace();
            db.close(); // Closing database connection
        }

        // Reached only after an exception, so a result of 0 covers both a missing Id and a failed
        // update, and the caller cannot tell which.
        return 0;
    }

    /**
     * Deletes the row whose Id equals item.Id; every other field of the item is ignored. Deleting
     * an Id that does not exist changes nothing and reports nothing, and errors are only printed.
     */
    public void deleteItem(TransactionItem item) {
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            // The Id is bound as text and converted by SQLite to match the integer key, as in
            // getItemById.
            db.delete(TABLE_TRANS, KEY_ID + " = ?",
                        new String[] { String.valueOf(item.Id) });
            db.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            db.close(); // Closing database connection
        }
    }

    /**
     * Finds the newest row carrying the given retrieval reference number, or null when none
     * matches. A null argument selects rows whose reference is NULL rather than matching nothing.
     * Example: if rows 3 and 7 both carry reference R, the descending Id order puts 7 first and
     * row 7 is returned.
     */
    public TransactionItem getByReferenceData(String RetrievalReferenceNumber) {
        SQLiteDatabase db = this.getReadableDatabase();
        TransactionItem item;

        // The WHERE text and its argument list are built side by side, so each ? has exactly one
        // bound value in the same position.
        String selectionText = "";
        List<String> selectionArgs = new ArrayList<String>();
        if (RetrievalReferenceNumber != null) {
            selectionText = selectionText + "RetrievalReferenceNumber = ?";
            selectionArgs.add(RetrievalReferenceNumber);
        } else {
            // A comparison with NULL is never true in SQL, so a null cannot be bound with = here;
            // IS NULL matches rows without a reference and needs no argument.
            selectionText = selectionText + "RetrievalReferenceNumber IS NULL";
        }
        // Same 48-column order as getItemById, which the positional reads below rely on.
        String[] columns = new String[] { "Id", "TransactionDateTime", "SequenceNumber", "Description",
                    "TransactionType", "Amount", "TipAmount", "MaskedPan", "Account", "BudgetPeriod",
                    "ProccessedOnline", "RetryAttempts", "CardDataInputMode", "DeviceType", "ApplicationCryptogram",
                    "ApplicationIdentifier",
                    "ApplicationTransactionCounter", "CryptogramInformationData", "IssuerApplicationData",
                    "TerminalApplicationVersionNumber", "TerminalVerificationResult", "UnpredictableNumber",
                    "IssuerAuthenticationData", "Authorised", "PinData", "PinKsn", "SredData", "SredKsn",
                    "ResponseCode", "ResponseMessage", "RetrievalReferenceNumber", "IssuerScriptTemplate1",
                    "IssuerScriptTemplate2", "CardholderVerificationMethodResults", "IssuerActionCodeOnline", "Cvv",
                    "ExpiryDate", "TerminalCapabilities", "TerminalCountryCode", "ApplicationInterchangeProfile",
                    "DataAuthenticationCode", "ApplicationUsageControl", "CardSequenceNumber",
                    "TransactionStatusInformation", "PreviousTransaction",
                    "MerchantId", "TerminalId",
                    "AdditionalData"
        };

        // Sorting by Id DESC puts the most recently inserted match first, since new rows get the
        // highest rowid.
        Cursor cursor = db.query(TABLE_TRANS, columns, selectionText,
                    selectionArgs.toArray(new String[0]), null, null, "Id DESC");

        // No match closes both resources and returns null.
        if (cursor.getCount() == 0) {
            cursor.close();
            db.close();
            return null;
        }
        // Only this first row is read; any older rows with the same reference are ignored.
        cursor.moveToFirst();

        item = new TransactionItem();
        item.Id = Integer.parseInt(cursor.getString(0));
        item.TransactionDateTime = cursor.getString(1);
        item.SequenceNumber = ((cursor.getString(2) != null) ? Integer.parseInt(cursor.getString(2)) : 0);
        item.Description = cursor.getString(3);
        item.TransactionType = cursor.getString(4);
        item.Amount = cursor.getString(5);
        item.TipAmount = cursor.getString(6);
        item.MaskedPan = cursor.getString(7);
        item.Account = cursor.getString(8);
        item.BudgetPeriod = cursor.getString(9);
        item.ProccessedOnline = ((cursor.getString(10) != null) ? cursor.getString(10) : "false");
        item.RetryAttempts = ((cursor.getString(11) != null) ? Integer.parseInt(cursor.getString(11)) : 0);
        item.CardDataInputMode = cursor.getString(12);
        item.DeviceType = cursor.getString(13);
        item.ApplicationCryptogram = cursor.getString(14);
        item.ApplicationIdentifier = cursor.getString(15);
        item.ApplicationTransactionCounter = cursor.getString(16);
        item.CryptogramInformationData = cursor.getString(17);
        item.IssuerApplicationData = cursor.getString(18);
        item.TerminalApplicationVersionNumber = cursor.getString(19);
        item.TerminalVerificationResult = cursor.getString(20);
        item.UnpredictableNumber = cursor.getString(21);
        item.IssuerAuthenticationData = cursor.getString(22);
        item.Authorised = ((cursor.getString(23) != null) ? cursor.getString(23) : "false");
        item.PinData = cursor.getString(24);
        item.PinKsn = cursor.getString(25);
        item.SredData = cursor.getString(26);
        item.SredKsn = cursor.getString(27);
        item.ResponseCode = cursor.getString(28);
        item.ResponseMessage = cursor.getString(29);
        item.RetrievalReferenceNumber = cursor.getString(30);
        item.IssuerScriptTemplate1 = cursor.getString(31);
        item.IssuerScriptTemplate2 = cursor.getString(32);
        item.CardholderVerificationMethodResults = cursor.getString(33);
        item.IssuerActionCodeOnline = cursor.getString(34);
        item.Cvv = cursor.getString(35);
        item.ExpiryDate = cursor.getString(36);
        item.TerminalCapabilities = cursor.getString(37);
        item.TerminalCountryCode = cursor.getString(38);
        item.ApplicationInterchangeProfile = cursor.getString(39);
        item.DataAuthenticationCode = cursor.getString(40);
        item.ApplicationUsageControl = cursor.getString(41);
        item.CardSequenceNumber = cursor.getString(42);
        item.TransactionStatusInformation = cursor.getString(43);
        item.PreviousTransaction = ((cursor.getString(44) != null) ? Integer.parseInt(cursor.getString(44)) : 0);
        item.MerchantId = cursor.getString(45);
        item.TerminalId = cursor.getString(46);
        item.AdditionalData = cursor.getString(47);

        cursor.close();
        db.close();
        return item;
    }

    /**
     * Narrows the reference lookup with optional Amount and MaskedPan filters. A null Amount or
     * MaskedPan leaves that column out of the WHERE clause, while a null reference still becomes
     * IS NULL. The newest match by Id is returned, or null when nothing matches.
     */
    public TransactionItem getByReferenceData(String RetrievalReferenceNumber, String Amount, String MaskedPan) {
        SQLiteDatabase db = this.getReadableDatabase();
        TransactionItem item;

        String selectionText = "";
        List<String> selectionArgs = new ArrayList<String>();
        if (RetrievalReferenceNumber != null) {
            selectionText = selectionText + "RetrievalReferenceNumber = ?";
            selectionArgs.add(RetrievalReferenceNumber);
        } else {
            selectionText = selectionText + "RetrievalReferenceNumber IS NULL";
        }
        // Amount is compared as text against a TEXT column, so the strings must be identical;
        // 10.00 does not match 10.0.
        if (Amount != null) {
            // By this point selectionText always holds the reference clause, so the filter is
            // appended with AND; reference R and amount A give RetrievalReferenceNumber = ? AND
            // Amount = ? with arguments R then A.
            if (selectionText.length() > 1) {
                selectionText = selectionText + " AND Amount = ?";
            } else {
                selectionText = selectionText + "Amount = ?";
            }
            selectionArgs.add(Amount);
        }
        if (MaskedPan != null) {
            if (selectionText.length() > 1) {
                selectionText = selectionText + " AND MaskedPan = ?";
            } else {
                selectionText = selectionText + "MaskedPan = ?";
            }
            // The card number is lower-cased with a fixed locale, so the result does not depend on
            // the device language, and each f is replaced by a space before binding: 1234FFFF5678
            // becomes 1234    5678. The match succeeds only against stored MaskedPan values
            // already in that form, since addItem stores the field unchanged.
            selectionArgs.add(MaskedPan.toLowerCase(Locale.ENGLISH).replace("f", " "));
        }

        // Identical column order to the other lookups; the index-based reads below depend on it.
        String[] columns = new String[] { "Id", "TransactionDateTime", "SequenceNumber", "Description",
                    "TransactionType", "Amount", "TipAmount", "MaskedPan", "Account", "BudgetPeriod",
                    "ProccessedOnline", "RetryAttempts", "CardDataInputMode", "DeviceType", "ApplicationCryptogram",
                    "ApplicationIdentifier",
                    "ApplicationTransactionCounter", "CryptogramInformationData", "IssuerApplicationData",
                    "TerminalApplicationVersionNumber",
                    "TerminalVerificationResult", "UnpredictableNumber",
                    "IssuerAuthenticationData", "Authorised", "PinData", "PinKsn", "SredData", "SredKsn",
                    "ResponseCode", "ResponseMessage", "RetrievalReferenceNumber", "IssuerScriptTemplate1",
                    "IssuerScriptTemplate2", "CardholderVerificationMethodResults", "IssuerActionCodeOnline", "Cvv",
                    "ExpiryDate", "TerminalCapabilities", "TerminalCountryCode", "ApplicationInterchangeProfile",
                    "DataAuthenticationCode", "ApplicationUsageControl", "CardSequenceNumber",
                    "TransactionStatusInformation", "PreviousTransaction",
                    "MerchantId", "TerminalId",
                    "AdditionalData"
        };

        // Id DESC again returns the latest of several matching rows first.
        Cursor cursor = db.query(TABLE_TRANS, columns, selectionText,
                    selectionArgs.toArray(new String[0]), null, null, "Id DESC");

        if (cursor.getCount() == 0) {
            cursor.close();
            db.close();
            return null;
        }
        // Only the newest match is mapped; older matches stay unread.
        cursor.moveToFirst();

        item = new TransactionItem();
        item.Id = Integer.parseInt(cursor.getString(0));
        item.TransactionDateTime = cursor.getString(1);
        item.SequenceNumber = ((cursor.getString(2) != null) ? Integer.parseInt(cursor.getString(2)) : 0);
        item.Description = cursor.getString(3);
        item.TransactionType = cursor.getString(4);
        item.Amount = cursor.getString(5);
        item.TipAmount = cursor.getString(6);
        item.MaskedPan = cursor.getString(7);
        item.Account = cursor.getString(8);
        item.BudgetPeriod = cursor.getString(9);
        item.ProccessedOnline = ((cursor.getString(10) != null) ? cursor.getString(10) : "false");
        item.RetryAttempts = ((cursor.getString(11) != null) ? Integer.parseInt(cursor.getString(11)) : 0);
        item.CardDataInputMode = cursor.getString(12);
        item.DeviceType = cursor.getString(13);
        item.ApplicationCryptogram = cursor.getString(14);
        item.ApplicationIdentifier = cursor.getString(15);
        item.ApplicationTransactionCounter = cursor.getString(16);
        item.CryptogramInformationData = cursor.getString(17);
        item.IssuerApplicationData = cursor.getString(18);
        item.TerminalApplicationVersionNumber = cursor.getString(19);
        item.TerminalVerificationResult = cursor.getString(20);
        item.UnpredictableNumber = cursor.getString(21);
        item.IssuerAuthenticationData = cursor.getString(22);
        item.Authorised = ((cursor.getString(23) != null) ? cursor.getString(23) : "false");
        item.PinData = cursor.getString(24);
        item.PinKsn = cursor.getString(25);
        item.SredData = cursor.getString(26);
        item.SredKsn = cursor.getString(27);
        item.ResponseCode = cursor.getString(28);
        item.ResponseMessage = cursor.getString(29);
        item.RetrievalReferenceNumber = cursor.getString(30);
        item.IssuerScriptTemplate1 = cursor.getString(31);
        item.IssuerScriptTemplate2 = cursor.getString(32);
        item.CardholderVerificationMethodResults = cursor.getString(33);
        item.IssuerActionCodeOnline = cursor.getString(34);
        item.Cvv = cursor.getString(35);
        item.ExpiryDate = cursor.getString(36);
        item.TerminalCapabilities = cursor.getString(37);
        item.TerminalCountryCode = cursor.getString(38);
        item.ApplicationInterchangeProfile = cursor.getString(39);
        item.DataAuthenticationCode = cursor.getString(40);
        item.ApplicationUsageControl = cursor.getString(41);
        item.CardSequenceNumber = cursor.getString(42);
        item.TransactionStatusInformation = cursor.getString(43);
        item.PreviousTransaction = ((cursor.getString(44) != null) ? Integer.parseInt(cursor.getString(44)) : 0);
        item.MerchantId = cursor.getString(45);
        item.TerminalId = cursor.getString(46);
        item.AdditionalData = cursor.getString(47);

        cursor.close();
        db.close();
        return item;
    }

    /**
     * Same as the three-argument lookup plus one more optional filter on TransactionType; a null
     * transactionType leaves that column unfiltered. The stored TransactionType is whatever string
     * the item carried when written, so this filter matches only rows whose text equals the
     * converted enum value exactly.
     */
    public TransactionItem getByReferenceData(String RetrievalReferenceNumber, String Amount, String MaskedPan,
                TransactionTypesEnum transactionType) {
        SQLiteDatabase db = this.getReadableDatabase();
        TransactionItem item;

        String selectionText = "";
        List<String> selectionArgs = new ArrayList<String>();
        if (RetrievalReferenceNumber != null) {
            selectionText = selectionText + "RetrievalReferenceNumber = ?";
            selectionArgs.add(RetrievalReferenceNumber);
        } else {
            selectionText = selectionText + "RetrievalReferenceNumber IS NULL";
        }
        if (Amount != null) {
            if (selectionText.length() > 1) {
                selectionText = selectionText + " AND Amount = ?";
            } else {
                selectionText = selectionText + "Amount = ?";
            }
            selectionArgs.add(Amount);
        }
        if (MaskedPan != null) {
            if (selectionText.length() > 1) {
                selectionText = selectionText + " AND MaskedPan = ?";
            } else {
                selectionText = selectionText + "MaskedPan = ?";
            }
            selectionArgs.add(MaskedPan.toLowerCase(Locale.ENGLISH).replace("f", " "));
        }
        // The enum is turned into text through ConversionHelpers before binding, because the
        // TransactionType column holds text rather than enum values.
        String transTypeString = ConversionHelpers.transactionTypesToString(transactionType);
        if (transactionType != null) {
            // As in the other overloads, the reference clause is already present, so this
            // condition is joined with AND and its argument appended last, keeping placeholders
            // and arguments in the same order.
            if (selectionText.length() > 1) {
                selectionText = selectionText + " AND TransactionType = ?";
            } else {
                selectionText = selectionText + "TransactionType = ?";
            }
            selectionArgs.add(String.valueOf(transTypeString));
        }

        String[] columns = new String[] { "Id", "TransactionDateTime", "SequenceNumber", "Description",
                    "TransactionType", "Amount", "TipAmount", "MaskedPan", "Account", "BudgetPeriod",
                    "ProccessedOnline", "RetryAttempts", "CardDataInputMode", "DeviceType", "ApplicationCryptogram",
                    "ApplicationIdentifier",
                    "ApplicationTransactionCounter", "CryptogramInformationData", "IssuerApplicationData",
                    "TerminalApplicationVersionNumber",
                    "TerminalVerificationResult", "UnpredictableNumber",
                    "IssuerAuthenticationData", "Authorised", "PinData", "PinKsn", "SredData", "SredKsn",
                    "ResponseCode", "ResponseMessage", "RetrievalReferenceNumber", "IssuerScriptTemplate1",
                    "IssuerScriptTemplate2", "CardholderVerificationMethodResults", "IssuerActionCodeOnline", "Cvv",
                    "ExpiryDate", "TerminalCapabilities", "TerminalCountryCode", "ApplicationInterchangeProfile",
                    "DataAuthenticationCode", "ApplicationUsageControl", "CardSequenceNumber",
                    "TransactionStatusInformation", "PreviousTransaction",
                    "MerchantId", "TerminalId",
                    "AdditionalData"
        };

        // Ordered by Id DESC so the newest row matching all given filters comes first.
        Cursor cursor = db.query(TABLE_TRANS, columns, selectionText,
                    selectionArgs.toArray(new String[0]), null, null, "Id DESC");

        if (cursor.getCount() == 0) {
            cursor.close();
            db.close();
            return null;
        }
        // The count check guarantees a first row exists here.
        cursor.moveToFirst();

        item = new TransactionItem();
        item.Id = Integer.parseInt(cursor.getString(0));
        item.TransactionDateTime = cursor.getString(1);
        item.SequenceNumber = ((cursor.getString(2) != null) ? Integer.parseInt(cursor.getString(2)) : 0);
        item.Description = cursor.getString(3);
        item.TransactionType = cursor.getString(4);
        item.Amount = cursor.getString(5);
        item.TipAmount = cursor.getString(6);
        item.MaskedPan = cursor.getString(7);
        item.Account = cursor.getString(8);
        item.BudgetPeriod = cursor.getString(9);
        item.ProccessedOnline = ((cursor.getString(10) != null) ? cursor.getString(10) : "false");
        item.RetryAttempts = ((cursor.getString(11) != null) ? Integer.parseInt(cursor.getString(11)) : 0);
        item.CardDataInputMode = cursor.getString(12);
        item.DeviceType = cursor.getString(13);
        item.ApplicationCryptogram = cursor.getString(14);
        item.ApplicationIdentifier = cursor.getString(15);
        item.ApplicationTransactionCounter = cursor.getString(16);
        item.CryptogramInformationData = cursor.getString(17);
        item.IssuerApplicationData = cursor.getString(18);
        item.TerminalApplicationVersionNumber = cursor.getString(19);
        item.TerminalVerificationResult = cursor.getString(20);
        item.UnpredictableNumber = cursor.getString(21);
        item.IssuerAuthenticationData = cursor.getString(22);
        item.Authorised = ((cursor.getString(23) != null) ? cursor.getString(23) : "false");
        item.PinData = cursor.getString(24);
        item.PinKsn = cursor.getString(25);
        item.SredData = cursor.getString(26);
        item.SredKsn = cursor.getString(27);
        item.ResponseCode = cursor.getString(28);
        item.ResponseMessage = cursor.getString(29);
        item.RetrievalReferenceNumber = cursor.getString(30);
        item.IssuerScriptTemplate1 = cursor.getString(31);
        item.IssuerScriptTemplate2 = cursor.getString(32);
        item.CardholderVerificationMethodResults = cursor.getString(33);
        item.IssuerActionCodeOnline = cursor.getString(34);
        item.Cvv = cursor.getString(35);
        item.ExpiryDate = cursor.getString(36);
        item.TerminalCapabilities = cursor.getString(37);
        item.TerminalCountryCode = cursor.getString(38);
        item.ApplicationInterchangeProfile = cursor.getString(39);
        item.DataAuthenticationCode = cursor.getString(40);
        item.ApplicationUsageControl = cursor.getString(41);
        item.CardSequenceNumber = cursor.getString(42);
        item.TransactionStatusInformation = cursor.getString(43);
        item.PreviousTransaction = ((cursor.getString(44) != null) ? Integer.parseInt(cursor.getString(44)) : 0);
        item.MerchantId = cursor.getString(45);
        item.TerminalId = cursor.getString(46);
        item.AdditionalData = cursor.getString(47);

        cursor.close();
        db.close();
        return item;
    }

    /**
     * Returns a single TransactionItem, not a list: the row with the smallest Id whose
     * ProccessedOnline is exactly the text false and whose PreviousTransaction is not -1, or null
     * when none qualifies. Rows with NULL in either column are never selected, since both
     * comparisons yield NULL for them. Example: with unprocessed rows 4 and 9, row 4 comes back;
     * once updateItem stores a value other than false for it, the next call returns 9.
     */
    public TransactionItem getPendingTransactions() {
        SQLiteDatabase db = this.getReadableDatabase();
        TransactionItem item;

        String[] columns = new String[] { "Id", "TransactionDateTime", "SequenceNumber", "Description",
                    "TransactionType", "Amount", "TipAmount", "MaskedPan", "Account", "BudgetPeriod",
                    "ProccessedOnline", "RetryAttempts", "CardDataInputMode", "DeviceType", "ApplicationCryptogram",
                    "ApplicationIdentifier",
                    "ApplicationTransactionCounter", "CryptogramInformationData", "IssuerApplicationData",
                    "TerminalApplicationVersionNumber", "TerminalVerificationResult", "UnpredictableNumber",
                    "IssuerAuthenticationData", "Authorised", "PinData", "PinKsn", "SredData", "SredKsn",
                    "ResponseCode", "ResponseMessage", "RetrievalReferenceNumber", "IssuerScriptTemplate1",
                    "IssuerScriptTemplate2", "CardholderVerificationMethodResults", "IssuerActionCodeOnline", "Cvv",
                    "ExpiryDate", "TerminalCapabilities", "TerminalCountryCode", "ApplicationInterchangeProfile",
                    "DataAuthenticationCode", "ApplicationUsageControl", "CardSequenceNumber",
                    "TransactionStatusInformation", "PreviousTransaction",
                    "MerchantId", "TerminalId",
                    "AdditionalData"
        };

        // The -1 is bound as text but compared with the INT column PreviousTransaction; SQLite
        // applies the column's numeric affinity to the bound value, so it compares as the integer
        // -1. Ordering by Id ascending puts the oldest qualifying row first.
        Cursor cursor = db.query(TABLE_TRANS, columns, "ProccessedOnline=? AND PreviousTransaction<>?",
                    new String[] { "false", "-1" }, null, null, "Id", null);

        // No qualifying row closes both resources and returns null rather than an empty item.
        if (cursor.getCount() == 0) {
            cursor.close();
            db.close();
            return null;
        }
        // Only this first, oldest row is mapped; reaching the next one takes another call after
        // this row's status has changed.
        cursor.moveToFirst();

        item = new TransactionItem();
        item.Id = Integer.parseInt(cursor.getString(0));
        item.TransactionDateTime = cursor.getString(1);
        item.SequenceNumber = ((cursor.getString(2) != null) ? Integer.parseInt(cursor.getString(2)) : 0);
        item.Description = cursor.getString(3);
        item.TransactionType = cursor.getString(4);
        item.Amount = cursor.getString(5);
        item.TipAmount = cursor.getString(6);
        item.MaskedPan = cursor.getString(7);
        item.Account = cursor.getString(8);
        item.BudgetPeriod = cursor.getString(9);
        item.ProccessedOnline = ((cursor.getString(10) != null) ? cursor.getString(10) : "false");
        item.RetryAttempts = ((cursor.getString(11) != null) ? Integer.parseInt(cursor.getString(11)) : 0);
        item.CardDataInputMode = cursor.getString(12);
        item.DeviceType = cursor.getString(13);
        item.ApplicationCryptogram = cursor.getString(14);
        item.ApplicationIdentifier = cursor.getString(15);
        item.ApplicationTransactionCounter = cursor.getString(16);
        item.CryptogramInformationData = cursor.getString(17);
        item.IssuerApplicationData = cursor.getString(18);
        item.TerminalApplicationVersionNumber = cursor.getString(19);
        item.TerminalVerificationResult = cursor.getString(20);
        item.UnpredictableNumber = cursor.getString(21);
        item.IssuerAuthenticationData = cursor.getString(22);
        item.Authorised = ((cursor.getString(23) != null) ? cursor.getString(23) : "false");
        item.PinData = cursor.getString(24);
        item.PinKsn = cursor.getString(25);
        item.SredData = cursor.getString(26);
        item.SredKsn = cursor.getString(27);
        item.ResponseCode = cursor.getString(28);
        item.ResponseMessage = cursor.getString(29);
        item.RetrievalReferenceNumber = cursor.getString(30);
        item.IssuerScriptTemplate1 = cursor.getString(31);
        item.IssuerScriptTemplate2 = cursor.getString(32);
        item.CardholderVerificationMethodResults = cursor.getString(33);
        item.IssuerActionCodeOnline = cursor.getString(34);
        item.Cvv = cursor.getString(35);
        item.ExpiryDate = cursor.getString(36);
        item.TerminalCapabilities = cursor.getString(37);
        item.TerminalCountryCode = cursor.getString(38);
        item.ApplicationInterchangeProfile = cursor.getString(39);
        item.DataAuthenticationCode = cursor.getString(40);
        item.ApplicationUsageControl = cursor.getString(41);
        item.CardSequenceNumber = cursor.getString(42);
        item.TransactionStatusInformation = cursor.getString(43);
        item.PreviousTransaction = ((cursor.getString(44) != null) ? Integer.parseInt(cursor.getString(44)) : 0);
        item.MerchantId = cursor.getString(45);
        item.TerminalId = cursor.getString(46);
        item.AdditionalData = cursor.getString(47);

        cursor.close();
        db.close();
        return item;
    }

    /**
     * Returns every row whose ProccessedOnline text equals String.valueOf(pendingStatus): passing
     * false lists rows stored with false and true lists rows stored with true. Unlike
     * getPendingTransactions it ignores PreviousTransaction and returns every match, and it has no
     * ORDER BY, so the list order is not guaranteed. Rows with NULL ProccessedOnline appear in
     * neither list.
     */
    public List<TransactionItem> getTransactionsPendingStatus(boolean pendingStatus) {
        List<TransactionItem> items = new ArrayList<TransactionItem>();
        SQLiteDatabase db = this.getReadableDatabase();

        String[] columns = new String[] { "Id", "TransactionDateTime", "SequenceNumber", "Description",
                    "TransactionType", "Amount", "TipAmount", "MaskedPan", "Account", "BudgetPeriod",
                    "ProccessedOnline", "RetryAttempts", "CardDataInputMode", "DeviceType", "ApplicationCryptogram",
                    "ApplicationIdentifier",
                    "ApplicationTransactionCounter", "CryptogramInformationData", "IssuerApplicationData",
                    "TerminalApplicationVersionNumber", "TerminalVerificationResult", "UnpredictableNumber",
                    "IssuerAuthenticationData", "Authorised", "PinData", "PinKsn", "SredData", "SredKsn",
                    "ResponseCode", "ResponseMessage", "RetrievalReferenceNumber", "IssuerScriptTemplate1",
                    "IssuerScriptTemplate2", "CardholderVerificationMethodResults", "IssuerActionCodeOnline", "Cvv",
                    "ExpiryDate", "TerminalCapabilities", "TerminalCountryCode", "ApplicationInterchangeProfile",
                    "DataAuthenticationCode", "ApplicationUsageControl", "CardSequenceNumber",
                    "TransactionStatusInformation", "PreviousTransaction",
                    "MerchantId", "TerminalId",
                    "AdditionalData"
        };

        // String.valueOf on a boolean yields lower-case true or false; the TEXT comparison is
        // case-sensitive, so a stored True or FALSE would not match either value.
        Cursor cursor = db.query(TABLE_TRANS, columns, "ProccessedOnline=?",
                    new String[] { String.valueOf(pendingStatus) }, null, null, null, null);

        // An empty result returns the empty list, never null.
        if (cursor.getCount() == 0) {
            cursor.close();
            db.close();
            return items;
        }

        // Same do-while pattern as getAllItems, so the first row is read before the cursor
        // advances.
        if (cursor.moveToFirst()) {
            do {
                // Each matching row gets its own TransactionItem, built with the same index
                // mapping and NULL defaults as the other reads.
                TransactionItem item = new TransactionItem();
                item.Id = Integer.parseInt(cursor.getString(0));
                item.TransactionDateTime = cursor.getString(1);
                item.SequenceNumber = ((cursor.getString(2) != null) ? Integer.parseInt(cursor.getString(2)) : 0);
                item.Description = cursor.getString(3);
                item.TransactionType = cursor.getString(4);
                item.Amount = cursor.getString(5);
                item.TipAmount = cursor.getString(6);
                item.MaskedPan = cursor.getString(7);
                item.Account = cursor.getString(8);
                item.BudgetPeriod = cursor.getString(9);
                item.ProccessedOnline = ((cursor.getString(10) != null) ? cursor.getString(10) : "false");
                item.RetryAttempts = ((cursor.getString(11) != null) ? Integer.parseInt(cursor.getString(11)) : 0);
                item.CardDataInputMode = cursor.getString(12);
                item.DeviceType = cursor.getString(13);
                item.ApplicationCryptogram = cursor.getString(14);
                item.ApplicationIdentifier = cursor.getString(15);
                item.ApplicationTransactionCounter = cursor.getString(16);
                item.CryptogramInformationData = cursor.getString(17);
                item.IssuerApplicationData = cursor.getString(18);
                item.TerminalApplicationVersionNumber = cursor.getString(19);
                item.TerminalVerificationResult = cursor.getString(20);
                item.UnpredictableNumber = cursor.getString(21);
                item.IssuerAuthenticationData = cursor.getString(22);
                item.Authorised = ((cursor.getString(23) != null) ? cursor.getString(23) : "false");
                item.PinData = cursor.getString(24);
                item.PinKsn = cursor.getString(25);
                item.SredData = cursor.getString(26);
                item.SredKsn = cursor.getString(27);
                item.ResponseCode = cursor.getString(28);
                item.ResponseMessage = cursor.getString(29);
                item.RetrievalReferenceNumber = cursor.getString(30);
                item.IssuerScriptTemplate1 = cursor.getString(31);
                item.IssuerScriptTemplate2 = cursor.getString(32);
                item.CardholderVerificationMethodResults = cursor.getString(33);
                item.IssuerActionCodeOnline = cursor.getString(34);
                item.Cvv = cursor.getString(35);
                item.ExpiryDate = cursor.getString(36);
                item.TerminalCapabilities = cursor.getString(37);
                item.TerminalCountryCode = cursor.getString(38);
                item.ApplicationInterchangeProfile = cursor.getString(39);
                item.DataAuthenticationCode = cursor.getString(40);
                item.ApplicationUsageControl = cursor.getString(41);
                item.CardSequenceNumber = cursor.getString(42);
                item.TransactionStatusInformation = cursor.getString(43);
                item.PreviousTransaction = ((cursor.getString(44) != null) ? Integer.parseInt(cursor.getString(44)) : 0);
                item.MerchantId = cursor.getString(45);
                item.TerminalId = cursor.getString(46);
                item.AdditionalData = cursor.getString(47);

                // Matches are appended in the order the cursor returns them.
                items.add(item);
            } while (cursor.moveToNext());
        }

        // Both resources are released only after every matching row has been read into the list.
        cursor.close();
        db.close();
        return items;
    }
}
