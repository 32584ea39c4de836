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
import java.util.Locale;

/**
 * The library's log: each line goes to android.util.Log and, once a Context has opened the log database,
 * into one row of its table.
 */
public class TSLog {
    private static final String TAG = "TSLog";

    static final String DATABASE_NAME = "dorbefen_log.db";
    static final String TABLE = "log";

    // Log levels, 0 being off: a line above the current level is not written.
    public static final int LOG_LEVEL_ERROR = 1;
    public static final int LOG_LEVEL_WARNING = 2;
    public static final int LOG_LEVEL_INFO = 3;
    public static final int LOG_LEVEL_DEBUG = 4;
    public static final int LOG_LEVEL_VERBOSE = 5;

    private static final String[] LEVEL_NAMES = {"", "ERROR", "WARN", "INFO", "DEBUG"};
    private static final int[] PRIORITIES = {0, Log.ERROR, Log.WARN, Log.INFO, Log.DEBUG};

    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static final String BOX_LINE = "+--------------------------------------------------------------";

    public static final Logger logger = new Logger();

    private static volatile int logLevel = LOG_LEVEL_VERBOSE;
    private static volatile int maxHistory = 3;

    private static Context appContext;
    static volatile LogDatabase database;

    public static class Logger {
        public void error(String message) {
            write(LOG_LEVEL_ERROR, message, null);
        }

        public void error(String message, Throwable e) {
            write(LOG_LEVEL_ERROR, message, e);
        }

        public void warn(String message) {
            write(LOG_LEVEL_WARNING, message, null);
        }

        public void info(String message) {
            write(LOG_LEVEL_INFO, message, null);
        }

        public void debug(String message, Throwable e) {
            write(LOG_LEVEL_DEBUG, message, e);
        }
    }

    static class LogDatabase extends SQLiteOpenHelper {
        LogDatabase(Context context) {
            super(context, DATABASE_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER, level TEXT, message TEXT, exception TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
    }

    /**
     * Opens the log database of the app that the context belongs to.
     */
    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext();
        if (database == null || appContext != app) {
            appContext = app;
            database = new LogDatabase(app);
            prune();
        }
    }

    public static String error(String message) {
        return "ERROR: " + message;
    }

    public static String warn(String message) {
        return "WARN: " + message;
    }

    public static String header(String title) {
        return "\n" + BOX_LINE + "\n| " + title + "\n" + BOX_LINE + "\n";
    }

    public static String boxRow(String row) {
        return "| " + row + "\n";
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    /**
     * Deletes the rows older than that many days.
     */
    public static void setMaxHistory(int days) {
        maxHistory = days;
        prune();
    }

    /**
     * Deletes every row.
     */
    public static void destroyLog() {
        database.getWritableDatabase().delete(TABLE, null, null);
    }

    /**
     * POSTs the rows that the query selects to the url, as text, on the calling thread.
     */
    public static void uploadLog(Context context, String url, SQLQuery query, TSCallback callback) {
        init(context);
        HttpURLConnection connection = null;
        try {
            byte[] body = readLog(query).getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            if (status >= 200 && status < 300) {
                callback.onSuccess();
            } else {
                callback.onFailure(String.valueOf(status));
            }
        } catch (IOException | SQLiteException e) {
            callback.onFailure(e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readLog(SQLQuery query) {
        StringBuilder sb = new StringBuilder();
        String[] columns = {"timestamp", "level", "message", "exception"};
        try (Cursor cursor = database.getReadableDatabase().query(TABLE, columns, null, null, null, null, "id " + query.getOrder())) {
            while (cursor.moveToNext()) {
                sb.append(String.format(Locale.US, "%tF %<tT.%<tL %s %s%n", cursor.getLong(0), cursor.getString(1), cursor.getString(2)));
                if (!cursor.isNull(3)) {
                    sb.append(cursor.getString(3)).append('\n');
                }
            }
        }
        return sb.toString();
    }

    private static void prune() {
        LogDatabase db = database;
        if (db != null) {
            String cutoff = String.valueOf(System.currentTimeMillis() - maxHistory * DAY_MS);
            db.getWritableDatabase().delete(TABLE, "timestamp < ?", new String[]{cutoff});
        }
    }

    private static void write(int level, String message, Throwable e) {
        if (level > logLevel) {
            return;
        }
        String exception = (e == null) ? null : Log.getStackTraceString(e);
        Log.println(PRIORITIES[level], TAG, (exception == null) ? message : message + "\n" + exception);
        LogDatabase db = database;
        if (db == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("timestamp", System.currentTimeMillis());
        values.put("level", LEVEL_NAMES[level]);
        values.put("message", message);
        values.put("exception", exception);
        try {
            db.getWritableDatabase().insert(TABLE, null, values);
        } catch (SQLiteException ex) {
            Log.w(TAG, ex);
        }
    }
}
