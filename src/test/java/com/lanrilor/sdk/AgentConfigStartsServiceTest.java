package com.lanrilor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.taltedex.netskopeclient.NSAgentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Without other configuration NSAgentService takes its values from the agent. */
@RunWith(RobolectricTestRunner.class)
public class AgentConfigStartsServiceTest extends AgentTestBase {

    @Test
    public void agentConfigurationRestartsTheService() throws Exception {
        agent.appConfig.put("User Email Address", "jdoe@corp.example");
        agent.appConfig.put("token", "tok-42");
        agent.appConfig.put("host", "tenant.vendor.example");
        agent.appConfig.put("enrollauthtoken", "auth-7");
        agent.appConfig.put("installtag", "floor-3");
        Robolectric.buildService(NSAgentService.class, new Intent(app, NSAgentService.class))
                .create().startCommand(0, 1);

        Intent[] restart = new Intent[1];
        idleUntil(() -> (restart[0] = nextStartedService(NSAgentService.class)) != null);
        assertTrue(restart[0].hasExtra("LanrilorConfig"));
        assertEquals("jdoe@corp.example", restart[0].getStringExtra("emailid"));
        assertEquals("tok-42", restart[0].getStringExtra("token"));
        assertEquals("tenant.vendor.example", restart[0].getStringExtra("host"));
        assertEquals("auth-7", restart[0].getStringExtra("enrollauthtoken"));
        assertEquals("floor-3", restart[0].getStringExtra("installtag"));
    }
}
