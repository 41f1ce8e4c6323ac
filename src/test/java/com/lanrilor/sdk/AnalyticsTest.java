package com.lanrilor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanrilor.sdk.profile.AnalyticsEvent;
import com.lanrilor.sdk.profile.AnalyticsEventQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest extends AgentTestBase {

    @Test
    public void reportedQueueReachesTheAgent() throws Exception {
        SDKManager sdk = initSdk();
        AnalyticsEventQueue queue = new AnalyticsEventQueue();
        queue.setBundleId(app.getPackageName());
        queue.queueAnalyticsEvent("tunnel", "connected");
        queue.queueAnalyticsEvent("gateway", "gw1.vendor.example");
        queue.getList().get(0).setDate(1700000000000L);
        assertTrue(sdk.reportAnalytics(queue));

        AnalyticsEventQueue received = AnalyticsEventQueue.formEventQueuefromJson(agent.analyticsJson);
        assertEquals(queue.getSessionUUID(), received.getSessionUUID());
        List<AnalyticsEvent> sent = queue.getList();
        assertEquals(2, received.getCount());
        for (int i = 0; i < sent.size(); i++) {
            AnalyticsEvent event = received.getList().get(i);
            assertEquals(sent.get(i).getAnalyticsKey(), event.getAnalyticsKey());
            assertEquals(sent.get(i).getAnalyticsValue(), event.getAnalyticsValue());
            assertEquals(sent.get(i).getDate(), event.getDate());
        }
    }
}
