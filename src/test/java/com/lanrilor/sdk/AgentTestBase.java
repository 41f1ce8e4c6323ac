package com.lanrilor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.lanrilor.androidagent.AgentHost;
import com.lanrilor.androidagent.AgentService;

import org.junit.After;
import org.junit.Before;
import org.junit.function.ThrowingRunnable;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

/**
 * Installs the agent stand-in before each test and unbinds the SDK after it, because SDKManager
 * keeps its binding in static fields that outlive the test's application.
 */
public abstract class AgentTestBase {
    protected Application app;
    protected AgentService agent;

    @Before
    public void installAgent() {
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

    /**
     * Runs the call on a worker thread while the main looper is idled: SDKManager.init waits for
     * onServiceConnected, which Robolectric delivers on the main looper.
     */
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

    /** The next service started (or bound) with this class, skipping the others. */
    protected Intent nextStartedService(Class<?> serviceClass) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (serviceClass.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }
}
