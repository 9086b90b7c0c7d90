/*
 * Stands in for the Android system under Robolectric. Services live in a per-type map and are
 * created on first use. Bound services are wired in the constructor and never destroyed. Started
 * services get their intents from run() with rising start ids, and are destroyed once they stop
 * themselves for their latest id. Everything runs on the calling thread, so tests call run() or
 * runUntil() after each action to let posted work finish.
 */
package com.mivorio.disney.song;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the Android host's part for the tests and the runner, and no more: it starts the launcher
 * activity that the manifest names, lets bindService reach each bound service's own binder, hands
 * every started-service intent to that service's onStartCommand, and destroys a service that
 * stopped itself, as the system does.
 */
final class AppHost
{
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class; an entry is removed when its service is destroyed, so the
     * next use creates a new one.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * The start id last delivered to each started service, which is compared with its stopSelf id.
     */
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    private final Map<Class<?>, Boolean> bound = new HashMap<>();
    /**
     * One counter shared by all services, so every delivered intent has a distinct id, starting at
     * 1.
     */
    private int startId;
    ActivityController<? extends Activity> controller;

    /**
     * Static state would outlive a test: each host starts as a new process does, with a fresh
     * LocalBroadcastManager and none of the app's statics set.
     */
    AppHost()
    {
        // The statics are cleared before bindable runs, so the services it creates start from the
        // reset state.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        ReflectionHelpers.setStaticField(AudioService.class, "running", null);
        Audio370489_PlaylistManager.setCurrentPlaylist(null);
        bindable(AudioService.class, AudioService.ACTION_START, AudioService.ACTION_PLAY);
        bindable(AudioCacheService.class, AudioCacheService.ACTION_START);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type)
    {
        Service service = services.get(type);
        if (service == null)
        {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /**
     * A bound service is created when it is first bound, and lives as long as the host.
     */
    private void bindable(Class<? extends Service> type, String... actions)
    {
        bound.put(type, true);
        for (String action : actions)
        {
            Intent intent = new Intent(action, null, app, type);
            // A bindService intent must match both action and component to get this binder, and
            // each action gets its own onBind call.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                    service(type).onBind(intent));
        }
    }

    /**
     * Collects, in order, the app's local broadcasts of the given actions.
     */
    List<Intent> heard(String... actions)
    {
        final List<Intent> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        // With DEFAULT listed, the filter matches intents that add that category as well as
        // intents with no category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is never unregistered, so the returned list keeps growing as matching
        // broadcasts arrive.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                heard.add(intent);
            }
        }, filter);
        return heard;
    }

    /**
     * Starts the activity that the manifest's launcher intent names, as a launcher does.
     */
    @SuppressWarnings("unchecked")
    <T extends Activity> T launch() throws ClassNotFoundException
    {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<T> type = (Class<T>) Class.forName(launch.getComponent().getClassName());
        // setup() takes the activity through create, start and resume and makes it visible; run()
        // then handles any services it started.
        controller = Robolectric.buildActivity(type, launch).setup();
        run();
        return (T) controller.get();
    }

    /**
     * Launches the app, waits until its screen's list is filled, and lays the window out on a
     * 480 x 800 display, as the system's window manager does.
     */
    Audio370489 launchScreen() throws Exception
    {
        Audio370489 activity = launch();
        // Returns only once the adapter reports at least one row, and fails after ten seconds.
        runUntil(() -> activity.recyclerView.getAdapter() != null && activity.recyclerView.getAdapter().getItemCount() > 0);
        View root = activity.getWindow().getDecorView();
        // Exact specs fix the window at 480 by 800 pixels; the runner reads its width, height and
        // laid-out rows.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        return activity;
    }

    /**
     * Runs the main looper and delivers started-service intents until neither has work left.
     */
    void run()
    {
        // Stops after 1000 rounds and returns silently, so a service that keeps restarting cannot
        // hang the test.
        for (int round = 0; round < 1000; round++)
        {
            // The looper is idled first so posted messages run, which may queue more service
            // starts.
            shadowOf(Looper.getMainLooper()).idle();
            stopSelfStopped();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null)
                return;
            Class<? extends Service> type;
            try
            {
                type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            }
            catch (ClassNotFoundException e)
            {
                throw new IllegalStateException(e);
            }
            Service service = service(type);
            // The id is recorded before the call, so a stopSelf(startId) made inside
            // onStartCommand counts as the latest.
            lastStartIds.put(type, ++startId);
            service.onStartCommand(intent, 0, startId);
        }
    }

    /**
     * Runs the host until done holds, letting background threads work, for at most ten seconds.
     */
    void runUntil(BooleanSupplier done) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 10000;
        run();
        // The condition is checked after each run, with a 10 ms sleep between rounds; passing the
        // limit raises an AssertionError.
        while (!done.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(10);
            run();
        }
    }

    private void stopSelfStopped()
    {
        // Iterates over a copy because matching entries are removed from services inside the loop.
        for (Map.Entry<Class<?>, Service> entry : new HashMap<>(services).entrySet())
        {
            ShadowService shadow = shadowOf(entry.getValue());
            Integer last = lastStartIds.get(entry.getKey());
            // Only started services not registered through bindable are destroyed. A stop id of 0
            // counts as a plain stopSelf(); any other id must equal the last start id, as with
            // stopSelfResult(id).
            if (shadow.isStoppedBySelf() && last != null && !bound.containsKey(entry.getKey())
                    && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == last))
            {
                services.remove(entry.getKey());
                lastStartIds.remove(entry.getKey());
                entry.getValue().onDestroy();
            }
        }
    }
}
