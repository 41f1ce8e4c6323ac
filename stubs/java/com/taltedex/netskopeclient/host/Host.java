package com.taltedex.netskopeclient.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowService;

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
    private static final Map<Class<?>, Binding> sBindings = new HashMap<>();
    private static final Map<Class<?>, Integer> sLastStartIds = new HashMap<>();
    private static int sStartId = 0;

    /** A service with a binder, as Android sees it: bound to a client or not, and what onUnbind answered. */
    private static final class Binding {
        final Intent intent;
        boolean bound = true;
        boolean rebind;

        Binding(Intent intent) {
            this.intent = intent;
        }
    }

    private Host() {
    }

    private static Application application() {
        // Robolectric makes a new application for every test; the services of the last one go.
        if (sApplication != RuntimeEnvironment.getApplication()) {
            sApplication = RuntimeEnvironment.getApplication();
            sServices.clear();
            sBindIntents.clear();
            sBindings.clear();
            sLastStartIds.clear();
            forgetFileProviderRoots();
            // Android keeps the connectivity broadcast sticky: a receiver registered for it gets it
            sApplication.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        // The connectivity broadcast sent above carries no extras, unlike the one Android sends,
        // which carries extras about the network.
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
     * to whoever binds it. Robolectric needs that binder before the first bind, so Host takes it
     * from onBind here and, no client being bound yet, answers with onUnbind at once; from then on
     * {@link #bindings()} plays the bind calls.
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
                sBindings.put(cls, new Binding(intent));
                bindings();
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
        bindings();
        stopServices();
        List<Intent> delivered = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            // A start whose intent equals one of the bind intents and carries no extras is skipped
            // as well, though Android would deliver it.
            if (component == null || !app.getPackageName().equals(component.getPackageName())
                    || (intent.getExtras() == null && sBindIntents.contains(new Intent.FilterComparison(intent)))) {
                continue;
            }
            Class<? extends Service> cls = Class.forName(component.getClassName()).asSubclass(Service.class);
            service(cls);
            // Flags are always 0 here; Android passes START_FLAG_REDELIVERY or START_FLAG_RETRY
            // when it restarts a killed service, which this host never does.
            sServices.get(cls).withIntent(intent).startCommand(0, ++sStartId);
            sLastStartIds.put(cls, sStartId);
            delivered.add(intent);
        }
        return delivered;
    }

    /**
     * Destroys, as Android does, each service that stopped itself (stopSelf(), or stopSelf(id)
     * with the id of its last start) and that no client binds; a later start creates it anew.
     */
    private static void stopServices() {
        sServices.entrySet().removeIf(entry -> {
            ShadowService shadow = shadowOf(entry.getValue().get());
            int id = shadow.getStopSelfId();
            Binding binding = sBindings.get(entry.getKey());
            if (!shadow.isStoppedBySelf() || (id != 0 && id != sLastStartIds.getOrDefault(entry.getKey(), 0))
                    || (binding != null && binding.bound)) {
                return false;
            }
            entry.getValue().destroy();
            sBindings.remove(entry.getKey());
            return true;
        });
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
        bindings();
    }

    /**
     * Plays Android's bind calls from Robolectric's record of the connections bound now: when the
     * first client binds a service, onRebind if its last onUnbind answered true (else Android
     * hands over the binder it has); when the last client unbinds, onUnbind.
     */
    private static void bindings() {
        Set<ComponentName> bound = new HashSet<>();
        try {
            Field field = ShadowInstrumentation.class.getDeclaredField("serviceConnectionDataForServiceConnection");
            field.setAccessible(true);
            Map<?, ?> connected = (Map<?, ?>) field.get(Shadow.extract(ShadowInstrumentation.getInstrumentation()));
            for (ServiceConnection connection : shadowOf(application()).getBoundServiceConnections()) {
                Object data = connected.get(connection);
                if (data != null) {
                    bound.add((ComponentName) data.getClass().getField("componentNameForBindService").get(data));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        for (Map.Entry<Class<?>, Binding> entry : sBindings.entrySet()) {
            Binding binding = entry.getValue();
            Service service = (Service) sServices.get(entry.getKey()).get();
            // Only the intent used in service() is tracked for each class; Android calls onBind
            // again for a bind intent that differs by filterEquals, which this host never does.
            boolean now = bound.contains(binding.intent.getComponent());
            if (now && !binding.bound && binding.rebind) {
                service.onRebind(binding.intent);
            } else if (!now && binding.bound) {
                binding.rebind = service.onUnbind(binding.intent);
            }
            binding.bound = now;
        }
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
