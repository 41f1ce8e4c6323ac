package com.taltedex.netskopeclient.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Looper;
import android.view.Menu;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the Android host under Robolectric: plays the part that Android itself plays for
 * the app (creating the services it starts or binds, delivering their start intents, running the
 * main looper) with Robolectric's own API, and nothing more.
 */
public final class Host {
    private static Application sApplication;
    private static final Map<Class<?>, ServiceController<?>> sServices = new HashMap<>();
    private static final Set<Intent.FilterComparison> sBindIntents = new HashSet<>();
    private static int sStartId = 0;

    private Host() {
    }

    private static Application application() {
        // Robolectric makes a new application for every test; the services of the last one go.
        if (sApplication != RuntimeEnvironment.getApplication()) {
            sApplication = RuntimeEnvironment.getApplication();
            sServices.clear();
            sBindIntents.clear();
            forgetFileProviderRoots();
            // Android keeps the connectivity broadcast sticky: a receiver registered for it gets it
            sApplication.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        return sApplication;
    }

    /**
     * FileProvider keeps in a static the roots it resolved in the first data dir it saw; on a
     * device that dir never changes, here every test has a new one.
     */
    private static void forgetFileProviderRoots() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The app's service of that class, created (onCreate) the first time, with its binder handed
     * to whoever binds it.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> cls) {
        Application app = application();
        ServiceController<T> controller = (ServiceController<T>) sServices.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            sServices.put(cls, controller);
            Intent intent = new Intent(app, cls);
            IBinder binder = controller.get().onBind(intent);
            if (binder != null) {
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), binder);
                sBindIntents.add(new Intent.FilterComparison(intent));
            }
        }
        return controller.get();
    }

    /**
     * Delivers every service start the app asked for, in order, creating each service on its
     * first start; returns the intents delivered. Robolectric also lists each bindService intent
     * among the started services: those are binds, not starts, and so are not delivered; nor are
     * starts of other packages' services.
     */
    public static List<Intent> deliverStartedServices() throws ClassNotFoundException {
        Application app = application();
        List<Intent> delivered = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            if (component == null || !app.getPackageName().equals(component.getPackageName())
                    || (intent.getExtras() == null && sBindIntents.contains(new Intent.FilterComparison(intent)))) {
                continue;
            }
            Class<? extends Service> cls = Class.forName(component.getClassName()).asSubclass(Service.class);
            service(cls);
            sServices.get(cls).withIntent(intent).startCommand(0, ++sStartId);
            delivered.add(intent);
        }
        return delivered;
    }

    /**
     * The options menu as the system builds it for the action bar: created by the activity, then
     * prepared.
     */
    public static Menu optionsMenu(Activity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Plays the host until the condition holds (delivering service starts and running the main
     * looper while the app's threads work), or fails after ten seconds.
     */
    public static void await(BooleanSupplier condition) throws Exception {
        await(condition, new ArrayList<>());
    }

    /** Like await(condition), adding the service starts it delivers to the list as it goes. */
    public static void await(BooleanSupplier condition, List<Intent> delivered) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            delivered.addAll(deliverStartedServices());
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached within 10 s");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Opens the activity that the manifest names as the launcher, as the home screen does, with
     * the agent service ready for the bind it makes.
     */
    public static ActivityController<? extends Activity> launch() throws Exception {
        Application app = application();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        service(Class.forName(app.getPackageName() + ".NSAgentService").asSubclass(Service.class));
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(main, launch).setup();
        deliverStartedServices();
        idle();
        return controller;
    }
}
