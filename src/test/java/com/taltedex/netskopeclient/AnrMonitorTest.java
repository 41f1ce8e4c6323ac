package com.taltedex.netskopeclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AnrMonitorTest {

    @Test
    public void blockedMainThreadIsReportedWithItsStack() throws Exception {
        // the main looper does not run while this test holds the main thread
        AnrMonitor monitor = new AnrMonitor(100);
        monitor.start();
        long end = System.currentTimeMillis() + 5_000;
        while (ShadowLog.getLogsForTag(AnrMonitor.module).isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        monitor.interrupt();
        String report = ShadowLog.getLogsForTag(AnrMonitor.module).get(0).msg;
        assertTrue(report, report.contains(AnrError.class.getName()));
        assertTrue(report, report.contains("blockedMainThreadIsReportedWithItsStack"));
    }

    @Test
    public void uncaughtExceptionIsHandedOnAfterLogging() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        try {
            Thread worker = new Thread(() -> {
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
