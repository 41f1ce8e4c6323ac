package com.lanrilor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.lanrilor.androidagent.AgentHost;
import com.lanrilor.androidagent.AgentService;
import com.taltedex.netskopeclient.LanriLorSDKIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.function.ThrowingRunnable;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

/** Installs the agent stand-in for each test; the SDK's static binding is dropped around it. */
public abstract class AgentTestBase {
    protected Application app;
    protected AgentService agent;

    @Before
    public void installAgent() throws LanriLorSDKException {
        SDKManager.deinit();
        app = RuntimeEnvironment.getApplication();
        agent = AgentHost.install(app);
    }

    @After
    public void unbindSdk() throws LanriLorSDKException {
        SDKManager.deinit();
    }

    /** Idles the main looper until the condition holds; gives up after 2000 steps of 5 ms. */
    protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 2000 && !met; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
            met = condition.getAsBoolean();
        }
        assertTrue("condition not met", met);
    }

    /** Runs the call off the main thread, whose looper delivers onServiceConnected meanwhile. */
    protected static <T> T offMainThread(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<T>(call);
        new Thread(task).start();
        idleUntil(task::isDone);
        try {
            return task.get();
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    protected SDKManager initSdk() throws Exception {
        return offMainThread(() -> SDKManager.init(app));
    }

    protected static void assertFails(SDKStatusCode code, ThrowingRunnable call) {
        assertEquals(code, assertThrows(LanriLorSDKException.class, call).getErrorCode());
    }

    /** Sends the agent's broadcast and runs the intent service the SDK receiver started with it. */
    protected void sendAgentBroadcast(Intent message) {
        app.sendBroadcast(message.setAction(app.getPackageName() + LanriLorSDKConstants.DEFAULT_INTENT_ACTION_NAME));
        ShadowLooper.idleMainLooper();
        Intent started = nextStartedService(LanriLorSDKIntentService.class);
        assertFalse(started.getBooleanExtra("is_local_broadcast", true));
        Robolectric.buildIntentService(LanriLorSDKIntentService.class, started).create().handleIntent();
    }

    /** The next service started or bound with this class; the others are skipped. */
    protected Intent nextStartedService(Class<?> serviceClass) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && serviceClass.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }
}
