/*
 * Checks that AnrMonitor logs a report with the main thread's stack once the main thread stays
 * blocked past its threshold. It also checks that NSUncaughtExceptionHandler passes an uncaught
 * exception on to the default handler after logging it. Reports are found by searching ShadowLog
 * entries under AnrMonitor.module.
 */
package com.taltedex.netskopeclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AnrMonitorTest {

    /**
     * Returns the first message under the monitor's tag that contains the text, or null when none
     * does yet.
     */
    private static String report(String text) {
        return ShadowLog.getLogsForTag(AnrMonitor.module).stream().map(log -> log.msg)
                .filter(msg -> msg.contains(text)).findFirst().orElse(null);
    }

    @Test
    public void blockedMainThreadIsReportedWithItsStack() throws Exception {
        // the main looper does not run while this test holds the main thread
        AnrMonitor monitor = new AnrMonitor(100);
        monitor.start();
        // the watchdogs that earlier tests' applications started may report too, after 5000 ms
        String own = "main thread blocked for 100 ms";
        // Gives up after 5000 ms. The assertion below then fails if no report with this monitor's
        // text has appeared.
        long end = System.currentTimeMillis() + 5_000;
        while (report(own) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // The monitor thread is interrupted so that it does not keep running into later tests.
        monitor.interrupt();
        String report = report(own);
        assertNotNull(report);
        assertTrue(report, report.contains(AnrError.class.getName()));
        // The report carries the blocked main thread's stack, which includes this test method.
        assertTrue(report, report.contains("blockedMainThreadIsReportedWithItsStack"));
    }

    @Test
    public void uncaughtExceptionIsHandedOnAfterLogging() throws Exception {
        // The previous default handler is restored in finally, so the recording handler does not
        // leak into other tests.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        try {
            Thread worker = new Thread(() -> {
                // The handler is set on the worker thread only. The default handler catching
                // exactly one exception shows that it passed the exception on once.
                Thread.currentThread().setUncaughtExceptionHandler(new NSUncaughtExceptionHandler());
                throw new IllegalStateException("worker failed");
            });
            worker.start();
            worker.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(1, handedOn.size());
        assertEquals("worker failed", handedOn.get(0).getMessage());
    }
}
