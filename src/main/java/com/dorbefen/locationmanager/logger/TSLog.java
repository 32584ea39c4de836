/*
 * A static logger shared by the library. Logger methods pass a level to write, which drops lines
 * above logLevel and prints the rest to the Android log. Once init has supplied a database helper,
 * write also stores each line in the log table with a timestamp. init opens one helper per
 * application context and prunes old rows, setMaxHistory and destroyLog delete rows, and uploadLog
 * reads every row back and posts it.
 */
package com.dorbefen.locationmanager.logger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.SQLQuery;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The library's log: android.util.Log and, once a Context has opened it, a table in the log database.
 */
public class TSLog {
    private static final String TAG = "TSLog";

    // Levels 0 off, 1 error, 2 warn, 3 info, 4 debug, 5 verbose: a line above the current level is not written.
    private static final String[] LEVELS = {"", "ERROR", "WARN", "INFO", "DEBUG"};
    private static final int[] PRIORITIES = {0, Log.ERROR, Log.WARN, Log.INFO, Log.DEBUG};
    /**
     * 86,400,000 ms. Declaring it long makes days * DAY_MS long arithmetic, so the product doesn't
     * overflow int.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static final String BOX_LINE = "\n+----------------------------------------\n";

    public static final Logger logger = new Logger();

    /**
     * 5 is above every level Logger uses, so by default every line is written; a level of 0 drops
     * them all.
     */
    private static volatile int logLevel = 5;
    private static volatile int maxHistory = 3;

    private static Context appContext;
    /**
     * Volatile, and copied to a local before use, so the null check and the call see the same
     * helper.
     */
    static volatile SQLiteOpenHelper database;

    public static class Logger {
        public void error(String message) { write(1, message, null); }

        public void error(String message, Throwable e) { write(1, message, e); }

        public void warn(String message) { write(2, message, null); }

        public void info(String message) { write(3, message, null); }

        public void debug(String message, Throwable e) { write(4, message, e); }
    }

    // Opens the log database of the context's app.
    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext();
        // The helper is rebuilt only when the application changes. setMaxHistory then opens the
        // database, creating the log table on first use, and prunes rows older than the stored
        // history.
        if (appContext != app) {
            appContext = app;
            database = new SQLiteOpenHelper(app, "dorbefen_log.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    db.execSQL("CREATE TABLE log (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER, level TEXT, message TEXT)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
            };
            setMaxHistory(maxHistory);
        }
    }

    public static String error(String message) { return "ERROR: " + message; }

    public static String warn(String message) { return "WARN: " + message; }

    /**
     * Produces a box: a dashed line, then "| " and the title, then another dashed line, each line
     * ending in a newline.
     */
    public static String header(String title) { return BOX_LINE + "| " + title + BOX_LINE; }

    public static String boxRow(String row) { return "| " + row + "\n"; }

    public static void setLogLevel(int level) { logLevel = level; }

    // Deletes the rows older than that many days.
    public static void setMaxHistory(int days) {
        maxHistory = days;
        SQLiteOpenHelper db = database;
        if (db != null) {
            // With days = 3 the cutoff is now minus 259,200,000 ms. Rows written afterwards stay
            // until the next call or the next init.
            String cutoff = String.valueOf(System.currentTimeMillis() - days * DAY_MS);
            db.getWritableDatabase().delete("log", "timestamp < ?", new String[]{cutoff});
        }
    }

    public static void destroyLog() {
        // Needs init to have run first, because database is dereferenced directly.
        database.getWritableDatabase().delete("log", null, null);
    }

    // POSTs the rows that the query selects to the url, as text, on the calling thread.
    public static void uploadLog(Context context, String url, SQLQuery query, TSCallback callback) {
        init(context);
        StringBuilder sb = new StringBuilder();
        try (Cursor cursor = database.getReadableDatabase().query("log", null, null, null, null, null, "id " + query.getOrder())) {
            while (cursor.moveToNext()) {
                // Columns 1, 2 and 3 are timestamp, level and message, in CREATE TABLE order, so
                // each row becomes "timestamp LEVEL message". A stack trace inside a message spans
                // several lines.
                sb.append(cursor.getLong(1)).append(' ').append(cursor.getString(2)).append(' ').append(cursor.getString(3)).append('\n');
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Any 2xx status counts as success. Other statuses fail with the number as text, and a
            // bad URL or connection error fails with its message.
            int status = connection.getResponseCode();
            if (status >= 200 && status < 300) {
                callback.onSuccess();
            } else {
                callback.onFailure(String.valueOf(status));
            }
        } catch (IOException | SQLiteException e) {
            callback.onFailure(e.getMessage());
        }
    }

    private static void write(int level, String message, Throwable e) {
        if (level > logLevel) {
            return;
        }
        String text = (e == null) ? message : message + "\n" + Log.getStackTraceString(e);
        Log.println(PRIORITIES[level], TAG, text);
        SQLiteOpenHelper db = database;
        if (db != null) {
            ContentValues values = new ContentValues();
            values.put("timestamp", System.currentTimeMillis());
            values.put("level", LEVELS[level]);
            values.put("message", text);
            try {
                db.getWritableDatabase().insert("log", null, values);
            } catch (SQLiteException ex) {
                Log.w(TAG, ex);
            }
        }
    }
}
