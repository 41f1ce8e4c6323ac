package com.taltedex.netskopeclient;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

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
}
