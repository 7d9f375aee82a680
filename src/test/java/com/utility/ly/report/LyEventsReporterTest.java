/*
 * Checks the event reporter end to end. It covers intervals read from the config, events cached as
 * JSON in the eventcache directory, restoring from the cache on a fresh initialize, timed delivery
 * to a local EventServer, keeping the caches when delivery fails, the switch between background
 * and foreground, debug logging and server updates. The reporter's work runs on a handler read
 * from its private field, and runWorker drives that handler's looper clock, so timings are exact.
 * Each test calls initialize before it uses the reporter.
 */
package com.utility.ly.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.os.Handler;

import com.sun.net.httpserver.HttpServer;

import eventserver.EventServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LyEventsReporterTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final LyEventsReporter reporter = LyEventsReporter.getInstance();
    /**
     * Collects what the server prints, one JSON line for each delivered event, as the two lines
     * after one send show.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private HttpServer server;

    /**
     * Frees the fixed port so the next test can start its own server.
     */
    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void startServer() throws Exception {
        // An autoflushing stream, so received already holds each line when the test reads it.
        server = EventServer.start(EventServer.PORT, new PrintStream(received, true));
    }

    private void initialize(String config) throws Exception {
        // A null config leaves the defaults of 180 s in foreground and 600 s in background.
        reporter.initialize(application, config == null ? null : new JSONObject(config));
        // Duration.ZERO runs only what is due now, such as writing the sessionStart event.
        runWorker(Duration.ZERO);
    }

    /** Lets the reporter's worker run what is due after the given time. */
    private void runWorker(Duration duration) {
        Handler handler = ReflectionHelpers.getField(reporter, "handler");
        // The extra idle runs anything the due tasks queued for the present moment.
        shadowOf(handler.getLooper()).idleFor(duration);
        shadowOf(handler.getLooper()).idle();
    }

    private String cached() throws Exception {
        StringBuilder lines = new StringBuilder();
        // listFiles returns null when the directory doesn't exist, and that reads as an empty
        // cache.
        File[] files = new File(application.getCacheDir(), "eventcache").listFiles();
        for (File file : files == null ? new File[0] : files) {
            lines.append(Files.readString(file.toPath()));
        }
        return lines.toString();
    }

    private int interval(String name) {
        return ReflectionHelpers.getField(reporter, name);
    }

    @Test
    public void initializeTakesClampedIntervalsAndRecordsSessionStart() throws Exception {
        // Values below the limits are raised: a foreground value of 10 becomes 30, and a
        // background value of 100 becomes 300.
        initialize("{\"ips\":[\"127.0.0.1\"],\"fore\":10,\"back\":100}");
        assertEquals(30, interval("foreInterval"));
        assertEquals(300, interval("backInterval"));
        assertTrue(cached().contains("\"evtname\":\"sessionStart\""));

        initialize(null);
        assertEquals(180, interval("foreInterval"));
        assertEquals(600, interval("backInterval"));
    }

    @Test
    public void loggedEventIsCachedOnDiskAndRestoredOnAFreshStart() throws Exception {
        initialize("{\"ips\":[\"127.0.0.1\"]}");
        reporter.logEvent("level_up", Map.of("level", "3"));
        assertTrue(cached().contains("{\"evtname\":\"level_up\""));
        assertTrue(cached().contains("\"param\":{\"level\":\"3\"}"));

        ShadowLog.clear();
        // A second initialize reads the earlier cache back, which shows in the "restore counts 1"
        // log line.
        initialize("{\"ips\":[\"127.0.0.1\"]}");
        assertTrue(ShadowLog.getLogsForTag("LYEVENT").stream().anyMatch(log -> log.msg.equals("EventCache restore counts 1")));
    }

    @Test
    public void sendDeliversEventsEveryForeIntervalAndDeletesCaches() throws Exception {
        startServer();
        initialize("{\"ips\":[\"127.0.0.1\"],\"fore\":40}");
        reporter.logEvent("level_up", Map.of("level", "3"));
        // The foreground interval is 40 seconds, so nothing is sent at 39. The next second
        // delivers two lines, sessionStart and level_up, and empties the cache.
        runWorker(Duration.ofSeconds(39));
        assertEquals("", received.toString());

        runWorker(Duration.ofSeconds(1));
        String[] lines = received.toString().split("\n");
        assertEquals(2, lines.length);
        JSONObject last = new JSONObject(lines[1]);
        // The same id string that printDebugInfos logs as the device ADID.
        assertEquals("unknow-adid", last.getString("idfa"));
        assertEquals(application.getPackageName(), last.getString("app"));
        assertEquals("level_up", last.getJSONObject("event").getString("name"));
        assertEquals("3", last.getJSONObject("event").getJSONObject("params").getString("level"));
        assertEquals("", cached());
    }

    @Test
    public void refusedSendKeepsCachesForTheNextOne() throws Exception {
        initialize("{\"ips\":[\"127.0.0.1\"]}");
        reporter.logEvent("level_up", Map.of());
        // No server is listening yet, so the send at the default 180 seconds fails and the events
        // stay cached. Once the server runs, the next send delivers them and deletes the cache.
        runWorker(Duration.ofSeconds(180));
        assertTrue(cached().contains("level_up"));

        startServer();
        runWorker(Duration.ofSeconds(180));
        assertTrue(received.toString().contains("level_up"));
        assertEquals("", cached());
    }

    @Test
    public void backgroundSendsAtOnceAndForegroundStartsASession() throws Exception {
        startServer();
        initialize("{\"ips\":[\"127.0.0.1\"]}");
        application.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        // The second hide is ignored by the lifecycle tracker, so exactly one sessionEnd is sent,
        // and it goes at once.
        application.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        runWorker(Duration.ZERO);
        // A split with limit -1 keeps the trailing empty piece, so the number of pieces minus one
        // counts every occurrence.
        assertEquals(1, received.toString().split("\"name\":\"sessionEnd\"", -1).length - 1);
        assertEquals(600, interval("currentInterval"));

        // Starting a new activity after the hide counts as returning to foreground. That records a
        // new sessionStart and switches back to the 180-second interval.
        Robolectric.buildActivity(Activity.class).setup();
        assertTrue(cached().contains("\"evtname\":\"sessionStart\""));
        assertEquals(180, interval("currentInterval"));
    }

    @Test
    public void printDebugInfosLogsEachCache() throws Exception {
        initialize("{\"ips\":[\"127.0.0.1\"]}");
        reporter.logEvent("level_up", Map.of());
        reporter.printDebugInfos();
        String logs = ShadowLog.getLogsForTag("LYEVENT").stream().map(log -> log.msg).collect(Collectors.joining("\n"));
        assertTrue(logs, logs.contains("Device ADID unknow-adid"));
        assertTrue(logs, logs.contains("Sever IP in use 127.0.0.1"));
        // Two events: the sessionStart from initialize and the logged level_up.
        assertTrue(logs, logs.contains("EventCache 0: event count 2"));
    }

    @Test
    public void updateServerIpsTakesNewServerAndIntervals() throws Exception {
        startServer();
        initialize("{\"ips\":[\"127.0.0.2\"]}");
        reporter.updateServerIps(new JSONObject("{\"ips\":[\"127.0.0.1\"],\"fore\":45,\"back\":400}"));
        assertEquals(45, interval("foreInterval"));
        assertEquals(400, interval("backInterval"));
        application.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        runWorker(Duration.ZERO);
        assertTrue(received.toString().contains("sessionEnd"));
    }
}
