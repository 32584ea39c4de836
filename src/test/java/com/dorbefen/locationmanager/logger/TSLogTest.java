/*
 * Robolectric tests that write log rows through TSLog, upload them to a throwaway local HTTP
 * server, and check the posted body, the failure handed to the Recorder, and how log level and max
 * history prune rows. The upload helper starts a fresh server for each call, records the request
 * body into a field, and stops the server afterwards. The status field sets the reply code for the
 * next upload.
 */
package com.dorbefen.locationmanager.logger;

import static org.junit.Assert.*;

import android.content.Context;

import com.dorbefen.locationmanager.Recorder;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TSLogTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
    private final Recorder recorder = new Recorder();
    private HttpServer server;
    private int status = 200;
    private String body;
    private String url;

    @After
    public void reset() {
        // The level is set through a static call, so it is put back after each test so that one
        // test's level cannot carry into the next.
        TSLog.setLogLevel(5);
    }

    private String upload() throws Exception {
        // Port 0 lets the system pick a free port, and the port actually bound is read back when
        // building the url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            body = new String(exchange.getRequestBody().readAllBytes());
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        TSLog.uploadLog(context, url, SQLQuery.create(), recorder);
        server.stop(0);
        return body;
    }

    @Test
    public void uploadPostsTheRowsOldestFirstNoneAfterDestroyAndFailsOnErrors() throws Exception {
        TSLog.logger.info("first line");
        TSLog.logger.error("second line", new IllegalStateException("boom"));
        String sent = upload();
        assertNull(recorder.failure);
        assertTrue(sent.indexOf("INFO first line") < sent.indexOf("ERROR second line"));
        assertTrue(sent.contains("IllegalStateException: boom"));

        bgGeo.destroyLog(recorder);
        // After destroyLog the upload still reaches the server, but it posts an empty body.
        assertEquals("", upload());

        status = 500;
        upload();
        assertEquals("500", recorder.failure);
        // The server was stopped inside the previous upload, so this call to the same url gets its
        // connection refused.
        TSLog.uploadLog(context, url, SQLQuery.create(), recorder);
        assertTrue(recorder.failure.contains("refused"));
    }

    @Test
    public void levelAndHistoryLimitTheRowsKept() throws Exception {
        TSLog.logger.info("old line");
        long fourDaysAgo = System.currentTimeMillis() - 4L * 24 * 60 * 60 * 1000;
        // All existing rows are backdated four days, so the history limit of 3 set next must drop
        // "old line".
        TSLog.database.getWritableDatabase().execSQL("UPDATE log SET timestamp = ?", new Object[]{fourDaysAgo});
        TSLog.setMaxHistory(3);
        // Level 2 keeps warn rows and drops info rows, as the assertions below expect.
        TSLog.setLogLevel(2);
        TSLog.logger.info("quiet line");
        TSLog.logger.warn("loud line");
        String sent = upload();
        assertFalse(sent.contains("old line") || sent.contains("quiet line"));
        assertTrue(sent.contains("loud line"));
    }
}
