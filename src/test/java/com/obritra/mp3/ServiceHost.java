/*
 * Runs the app's services for Robolectric tests. Started-service intents queued on the shadow
 * application become one created ServiceController per class, and each gets onStartCommand with a
 * rising start id. runUntil alternates this delivery with idling the main looper until a condition
 * holds. received and actions read the broadcasts that the receiver recorded. Call bindable before
 * an activity is set up, so that its bind calls find binders.
 */
package com.obritra.mp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the app's services in tests: each service that the app starts is
 * created once and handed its intents, and the local broadcasts are recorded.
 */
class ServiceHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds one controller per service class. Only service() adds entries and destroy removes
     * them, so a destroyed class is created afresh the next time it is used.
     */
    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Shared by every service in this host and never reset, so the start commands get ids 1, 2, 3
     * and so on across all runUntil calls.
     */
    private int startId;

    ServiceHost(String... actions) {
        try {
            // the manager is a static singleton: drop the one of an earlier test with its receivers
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            // mInstance is private, so it must be made accessible first. If the field is missing,
            // getDeclaredField throws and the constructor fails with an AssertionError.
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        IntentFilter filter = new IntentFilter();
        // With no actions given, the filter matches no action, so nothing is recorded.
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent matches only if the filter holds all of its categories, so adding DEFAULT
        // keeps broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // LocalBroadcastManager.sendBroadcast delivers on the main looper, so these arrive
                // only when runUntil idles it.
                broadcasts.add(intent);
            }
        }, filter);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            // create() runs onCreate once, and later lookups return the same instance.
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        // The cast holds because every entry is keyed by its controller's own service class.
        return (T) controller.get();
    }

    /** Hands the screens' bound connections the playback and cache services, as the system would. */
    ServiceHost bindable() {
        ComponentName audio = new ComponentName(app, AudioService.class);
        ComponentName cache = new ComponentName(app, AudioCacheService.class);
        // This creates AudioService if needed and hands onBind a null intent.
        IBinder audioBinder = service(AudioService.class).onBind(null);
        shadowOf(app).setComponentNameAndServiceForBindService(audio, audioBinder);
        // Each action intent the screens bind with is registered separately, with the component
        // set, and all of them map to the same binder.
        for (String action : new String[] {"START", "PLAY"}) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("com.obritra.mp3.audio.action." + action).setComponent(audio), audio, audioBinder);
        }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.obritra.mp3.AudioCache.action.START").setComponent(cache), cache, service(AudioCacheService.class).onBind(null));
        return this;
    }

    void destroy(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = services.remove(type);
        if (controller != null) {
            controller.destroy();
        }
    }

    /** Delivers started services and main-thread work until done() holds, for at most 10 s. */
    void runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            Intent next;
            // getNextStartedService removes what it returns, so each start is delivered once.
            // Starts made while handling one are drained in this same loop.
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                try {
                    // Only intents with a component are handled, and the class name picks the
                    // service.
                    Class<? extends Service> type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
                    service(type);
                    ((ServiceController<Service>) services.get(type)).withIntent(next).startCommand(0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            // Runs posted main-thread work, such as local broadcasts and handler posts made by the
            // services.
            shadowOf(Looper.getMainLooper()).idle();
            // The check comes after one full round of delivery and idling, so even a condition
            // that already holds costs one round.
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; broadcasts: " + actions());
            }
            try {
                // The short pause gives background threads time to progress before the next round.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    void runUntilBroadcast(String action) {
        runUntil(() -> received(action) != null);
    }

    Intent received(String action) {
        for (Intent intent : broadcasts) {
            // Returns the earliest matching broadcast, in the order received.
            if (intent.getAction().equals(action)) {
                return intent;
            }
        }
        return null;
    }

    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction());
        }
        return actions;
    }
}
