package com.dorbefen.locationmanager.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorbefen.locationmanager.Recorder;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TSLogTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String url;
    private int status = 200;
    private String body;
    private Recorder recorder = new Recorder();

    @Before
    public void startServer() throws Exception {
        BackgroundGeolocation.getInstance(context);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/log", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                body = out.toString(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/log";
    }

    @After
    public void stopServer() {
        server.stop(0);
        TSLog.setLogLevel(TSLog.LOG_LEVEL_VERBOSE);
        TSLog.setMaxHistory(3);
    }

    private String upload() {
        body = null;
        recorder = new Recorder();
        TSLog.uploadLog(context, url, SQLQuery.create(), recorder);
        return body;
    }

    @Test
    public void uploadPostsLoggedLinesOldestFirst() {
        TSLog.logger.info("first line");
        TSLog.logger.error("second line", new IllegalStateException("boom"));
        String sent = upload();
        assertNull(recorder.failure);
        assertTrue(sent.indexOf("INFO first line") < sent.indexOf("ERROR second line"));
        assertTrue(sent.contains("IllegalStateException: boom"));
    }

    @Test
    public void uploadFailsOnErrorStatusAndOnIOError() {
        status = 500;
        upload();
        assertEquals("500", recorder.failure);

        server.stop(0);
        assertNull(upload());
        assertNotNull(recorder.failure);
    }

    @Test
    public void destroyLogDeletesEveryRow() {
        TSLog.logger.info("to be deleted");
        BackgroundGeolocation.getInstance(context).destroyLog(recorder);
        assertEquals("", upload());
    }

    @Test
    public void linesAboveTheLevelAreNotWritten() {
        TSLog.setLogLevel(TSLog.LOG_LEVEL_WARNING);
        TSLog.logger.info("quiet");
        TSLog.logger.warn("loud");
        String sent = upload();
        assertFalse(sent.contains("quiet"));
        assertTrue(sent.contains("loud"));
    }

    @Test
    public void rowsOlderThanTheHistoryAreDeleted() {
        TSLog.logger.info("old line");
        long fourDaysAgo = System.currentTimeMillis() - 4L * 24 * 60 * 60 * 1000;
        TSLog.database.getWritableDatabase().execSQL("UPDATE " + TSLog.TABLE + " SET timestamp = ?", new Object[]{fourDaysAgo});
        TSLog.logger.info("new line");
        TSLog.setMaxHistory(3);
        String sent = upload();
        assertFalse(sent.contains("old line"));
        assertTrue(sent.contains("new line"));
    }
}
