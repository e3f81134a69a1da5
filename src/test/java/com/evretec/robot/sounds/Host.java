/*
 * Stands in for the system around the app's services in Robolectric tests. A test builds one Host
 * before its activity, which clears static state left by earlier tests and registers the bound
 * services, then calls run after each action to push the application's queue of started services
 * through deliver. The controller map is the only per-host state: service builds an instance on
 * first use, and deliver drops it once an IntentService stops itself, so the next intent gets a
 * new instance. longPress drives a row's context menu the way a user's press would.
 */
package com.evretec.robot.sounds;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does Android's part for the app's services under Robolectric: keeps one instance of each service
 * class, makes the bound ones available to bindService, hands every started intent to its service
 * (and IntentService work to its worker thread, waiting for it), and destroys an IntentService
 * once it has stopped itself. MediaPlayer is told that every data source is a 400 ms sound;
 * AsyncTasks run at once on the calling thread.
 */
final class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();

    Host() {
        // Robolectric keeps static state from one test to the next in the same sandbox; a new
        // process starts without it.
        reset(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
        reset(AudioService.class, "running", null);
        reset(AudioCacheService.class, "cacheMaps", null);
        Audio366375_PlaylistManager.setCurrentPlaylist(null);
        AdBanner.reset();
        AdConfig.getInstance().networkEnabled.clear();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        // These calls come after the resets because service() creates each bound service here, so
        // no instance sees values left by a previous test; the binder is taken once from that
        // first instance.
        bindable(SoundboardService.class, "com.evretec.robot.sounds.soundboard.action.START");
        bindable(AudioCacheService.class, "com.evretec.robot.sounds.AudioCache.action.START");
    }

    /**
     * Sets a static field through reflection. A final field cannot be reassigned, so it is taken
     * to hold a Collection and emptied instead, and value is ignored. Any lookup or access failure
     * fails the test as an AssertionError.
     */
    private static void reset(Class<?> owner, String field, Object value) {
        try {
            Field f = owner.getDeclaredField(field);
            f.setAccessible(true);
            if (java.lang.reflect.Modifier.isFinal(f.getModifiers())) {
                ((java.util.Collection<?>) f.get(null)).clear();
            } else {
                f.set(null, value);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Makes bindService with this action hand out the binder of the host's instance.
     */
    private void bindable(Class<? extends Service> serviceClass, String action) {
        Intent intent = new Intent(action, null, app, serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, serviceClass),
                service(serviceClass).onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        // Keyed by class, so the unchecked cast below always matches the controller stored for
        // that class.
        ServiceController<?> controller = services.get(serviceClass);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass, controller);
        }
        return (T) controller.get();
    }

    /**
     * Delivers started intents until none is left and the main looper is idle.
     */
    void run() {
        // The cap of 1000 deliveries turns services that keep starting one another into a test
        // failure rather than a hang.
        for (int i = 0; i < 1000; i++) {
            // Idling first runs posted main-thread work, which may itself start services, before
            // the queue is checked.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            deliver(intent);
        }
        throw new AssertionError("services keep starting each other");
    }

    /**
     * Hands the intent to its service. An IntentService's worker is waited for; a service that
     * stopped itself is destroyed, which drops what its worker has not started yet.
     */
    void deliver(Intent intent) {
        try {
            // Only intents with an explicit component can be delivered; the named class is loaded,
            // so a test can target a subclass of a declared service.
            Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = service(serviceClass);
            service.onStartCommand(intent, 0, 1);
            if (service instanceof IntentService) {
                // IntentService queues the intent on its private worker looper, read here by
                // reflection so its queue can be run.
                Field field = IntentService.class.getDeclaredField("mServiceLooper");
                field.setAccessible(true);
                Looper looper = (Looper) field.get(service);
                // A service that already stopped itself in onStartCommand leaves no work to wait
                // for.
                if (!shadowOf(service).isStoppedBySelf()) {
                    // Idling a background looper runs its queued tasks and returns when they are
                    // done, which is the wait for onHandleIntent.
                    shadowOf(looper).idle();
                }
                if (shadowOf(service).isStoppedBySelf()) {
                    // Removing before destroy means the next intent for this class creates a fresh
                    // instance.
                    services.remove(serviceClass).destroy();
                    // destroy quits the worker looper; joining for up to 10 seconds keeps the
                    // worker from overlapping the next step of the test.
                    looper.getThread().join(10000);
                }
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Long-presses a row of the sound board: builds its context menu through the row's listener, as
     * the window does, and picks the entry of the group (one that the menu does not offer is made
     * up) for the activity.
     */
    void longPress(Audio366375 activity, int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        View row = ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position);
        shadowOf(row).getOnCreateContextMenuListener().onCreateContextMenu(menu, row, null);
        MenuItem picked = null;
        // When several items share the group, the last one wins.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                picked = menu.getItem(i);
            }
        }
        // The made-up item carries the row position as its item id.
        activity.onContextItemSelected((picked != null) ? picked : menu.add(group, position, 0, "not offered"));
    }
}
