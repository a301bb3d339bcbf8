/*
 * Stores queued request payloads in a SQLite table of id, priority, type and payload text, and can
 * merge many small payloads of one type into fewer, larger rows. All work goes through
 * getDatabase, which opens the writable database on demand with a size cap and a journal setting
 * chosen by API level. consolidatePayloads closes the database when it is done, so the next call
 * reopens it.
 */
package com.ralnevan.android.network.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;

import com.ralnevan.android.utils.Logger;

/**
 * Request database helper
 */
public final class RequestDatabase extends SQLiteOpenHelper {
    /**
     * Database instance.
     */
    private SQLiteDatabase database;

    /**
     * Defines the current maximum program size
     */
    private static final int MAX_PROGRAM_SIZE = 768 * 1024;

    private int count = 0;

    /**
     * Update statement that is reused
     */
    SQLiteStatement updateStatement;

    public RequestDatabase(Context context) {
        super(context, "requests", null, 1);
        // The statement appends text to the payload of rows of a given type whose payload is
        // shorter than a given length.
        updateStatement = getDatabase().compileStatement("UPDATE requests SET payload=payload||? WHERE type=? AND length(payload) < ?");
        
        getDatabase().close();
    }

    /**
     * Consolidate several entries of the given request type into fewer, larger ones.
     * 
     * @param type Request type of the entries to be consolidated.
     * 
     * @return true once consolidation has ended.
     */
    public synchronized boolean consolidatePayloads(final String type) {
        // This is one string holding three names; SQLite takes it as the column list, so cursor
        // indexes 0, 1 and 2 are id, priority and payload.
        final String[] columns = { "id, priority, payload" };
        final String where = "length(payload) < 32768 AND type=?";
        final String[] selectionArgs = { type };
        final String groupBy = null;
        final String having = null;
        // LIMIT 512 rides inside the ORDER BY clause, so each query returns at most the 512 oldest
        // small rows.
        final String orderBy = "id ASC LIMIT 512";

        final SQLiteDatabase db = getDatabase();

        try {
            db.beginTransaction();

            while (true) {
                final Cursor cursor = db.query("requests", columns, where, selectionArgs, groupBy, having, orderBy);
                try {
                    // 1 or fewer entries left to consolidate
                    if (cursor.getCount() < 2) {
                        break;
                    }

                    String buffer = "";
                    boolean hasNext = cursor.moveToNext();
                    int priority = 0;
                    int programSize = 0;
                    while (hasNext) {
                        final int id = cursor.getInt(0);
                        // Each merged row takes the priority of the last source row in its batch.
                        priority = cursor.getInt(1);

                        // delete() returns number of rows deleted
                        final int deleted = db.delete("requests", "id=" + id, new String[0]); 
                        if (deleted == 1) {
                            Logger.info("RequestDatabaseHelper", "Removed id: " + id);
                        } else {
                            Logger.error("RequestDatabaseHelper", "Couldn't remove id " + id);
                        }
                        // Source rows are deleted as they are read and their payloads joined with
                        // CRLF, all inside the transaction, so a failure rolls back both the
                        // deletes and the inserts.
                        buffer += cursor.getString(2) + "\r\n";

                        hasNext = cursor.moveToNext();
                        // Adds the running buffer length, not the single payload: three
                        // 10-character payloads add 12, 24 and 36, for 72 in total.
                        programSize += buffer.length();

                        // A batch is written once it exceeds 32768 characters or the cursor is
                        // exhausted; rows that large drop out of the where clause, while a smaller
                        // last batch can be merged again on the next query.
                        if ((buffer.length() > 32768) || !hasNext) {
                            final ContentValues values = new ContentValues();
                            values.put("priority", priority);
                            values.put("type", type);
                            values.put("payload", buffer);
                            final long inserted = db.insert("requests", null, values);
                            Logger.info("RequestDatabaseHelper", "Inserted id: " + inserted);
                            buffer = "";

                            // MAX_PROGRAM_SIZE is 768 * 1024 = 786432; reaching it ends only the
                            // current cursor, and the outer loop queries again until fewer than
                            // two small rows remain.
                            if (programSize >= MAX_PROGRAM_SIZE) {
                                // !hasNext -> break
                                hasNext = false; 
                            }
                        }
                    }
                } finally {
                    cursor.close();
                }
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            // The database is closed after every consolidation, and getDatabase reopens it because
            // isOpen is then false.
            db.close();
        }

        return true;
    }

    @Override
    public synchronized void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE requests (id INTEGER PRIMARY KEY AUTOINCREMENT, priority INTEGER, type TEXT, payload TEXT);");
        db.execSQL("CREATE INDEX idx1 ON requests(id, priority);");
    }

    @Override
    public synchronized void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns current SQLiteDatabase instance and initializes it if necessary.
     * @return SQLiteDatabase instance of the database
     */
    private synchronized SQLiteDatabase getDatabase() {
        if ((database == null) || !database.isOpen()) {
            database = getWritableDatabase();
            // Caps the file at 100 MiB; API level 11 and above request WAL journaling, and older
            // levels turn off synchronous writes.
            database.setMaximumSize(100 * 1024 * 1024);

            if (Build.VERSION.SDK_INT >= 11) {
                final Cursor walCursor = database.rawQuery("PRAGMA journal_mode = WAL", null);
                try {
                    walCursor.moveToFirst();
                } finally {
                    walCursor.close();
                }
            } else {
                database.execSQL("PRAGMA synchronous = 0");
            }
        }
        return database;
    }
}
