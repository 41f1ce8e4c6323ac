/*
 * Checks that app log entries and diagnostic data reach the fake agent through SDKManager, and
 * that an agent request for timed logging uploads only the matching entries once its period ends.
 * It also checks that background cache writes finish before an agent-requested upload, and that
 * each logging start and the finish are written to awlog.txt. AWLog keeps its context in static
 * fields, so later tests write to the first test's files directory.
 */
package com.lanrilor.sdk;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lanrilor.sdk.logger.AWLog;
import com.lanrilor.sdk.logger.AWLogCollection;
import com.taltedex.netskopeclient.LanriLorSDKIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** AWLog is started by the app and keeps the first test's context in static fields. */
@RunWith(RobolectricTestRunner.class)
public class AppLoggingTest extends AgentTestBase {

    @Test
    public void logsAndDiagnosticDataReachTheAgent() throws Exception {
        SDKManager sdk = initSdk();
        AWLog.i("Tunnel", "first session message");
        // The upload returns true and puts the whole log into agent.uploadedLogs, so the message
        // logged just before must appear in those bytes.
        assertTrue(sdk.uploadApplicationLogs());
        assertTrue(new String(agent.uploadedLogs, UTF_8).contains("first session message"));

        // The instance is never stored, yet the assertion below expects the SDK to return its
        // appDataForDiagnosticLogs value, so creating the instance must be enough for the SDK to
        // reach it.
        new LoggingUtility() {
            @Override
            public String appDataForDiagnosticLogs() {
                return "tunnel=up";
            }
        };
        assertTrue(sdk.sendAppDataForDiagnosticLog());
        assertEquals("tunnel=up", agent.diagnosticAppData);

        // the agent asks for 5 minutes of logs at INFO and above
        agent.uploadedLogs = null;
        // "req_app_logs" with log_period 5 and log_level Log.INFO (4) starts timed logging for
        // five minutes, which should keep INFO entries and drop DEBUG ones.
        Intent request = new Intent().putExtra("message_type", "req_app_logs")
                .putExtra("log_period", 5).putExtra("log_level", Log.INFO);
        Robolectric.buildIntentService(LanriLorSDKIntentService.class, request).create().handleIntent();
        assertTrue(AWLog.isTimedLogging());
        AWLog.i("Tunnel", "timed info message");
        AWLog.d("Tunnel", "timed debug message");

        // Four of the five minutes pass on the main looper, and nothing may be uploaded before the
        // period ends.
        ShadowLooper.idleMainLooper(4, TimeUnit.MINUTES);
        assertNull(agent.uploadedLogs);
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        // The fifth minute ends the period, but the upload may finish off the main looper, so the
        // test polls until the bytes arrive.
        idleUntil(() -> agent.uploadedLogs != null);
        String timedLog = new String(agent.uploadedLogs, UTF_8);
        assertTrue(timedLog.contains("timed info message"));
        assertFalse(timedLog.contains("timed debug message"));
        // The timed upload holds only entries logged during the period, not the earlier session's
        // log.
        assertFalse(timedLog.contains("first session message"));
        assertFalse(AWLog.isTimedLogging());
    }

    @Test
    public void agentLogRequestUploadsEntriesAfterTheBackgroundWrite() throws Exception {
        initSdk();
        // Sixty entries are meant to fill the first cache, which is then written to file in the
        // background.
        for (int i = 0; i < 60; i++) {
            AWLog.i("Tunnel", "entry " + i);
        }
        // the first full cache is written in the background
        idleUntil(() -> !AWLogCollection.getInstance(app).isFileWriteInProgress());
        sendAgentBroadcast(new Intent().putExtra("message_type", "req_app_logs"));
        assertTrue(new String(agent.uploadedLogs, UTF_8).contains("entry 59"));
    }

    @Test
    public void eachSessionStartAndTheFinishReachTheLogFile() throws Exception {
        AWLog log = AWLog.getInstance(app);
        // Reads the static mCtx by reflection, because the log file sits in the files directory of
        // the context that was stored first.
        Field first = AWLog.class.getDeclaredField("mCtx");
        first.setAccessible(true);
        Context logContext = (Context) first.get(null); // the first test's, see above
        log.startLogging();
        log.startLogging();
        log.closeLog();
        AWLog.getInstance(logContext); // started again, as the app does
        String file = new String(Files.readAllBytes(new File(logContext.getFilesDir(), "awlog.txt").toPath()), UTF_8);
        // Java's split keeps a leading empty piece and drops only trailing ones, and the finish
        // marker follows, so three pieces means the start marker appears exactly twice.
        assertEquals(3, file.split("Logging started on").length);
        assertTrue(file.contains("Logging finished on"));
    }
}
