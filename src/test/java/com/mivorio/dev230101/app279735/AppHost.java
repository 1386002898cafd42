package com.mivorio.dev230101.app279735;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Plays Android's part for the app under Robolectric, and no more: each intent that the app
 * starts goes to one live instance per service class, created on demand; a binding gets that
 * instance's binder; a service that stops itself, or that loses its last client without having
 * been started, is destroyed. MediaPlayer is given media info for every sound, as a device's codec
 * would. Each host begins as a new process would: with no service running and no static state.
 */
public final class AppHost {
    static final int TRACK_MILLIS = 3000;
    static AppHost current;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services =
            new HashMap<Class<?>, ServiceController<? extends Service>>();
    private final Map<Service, IBinder> binders = new HashMap<Service, IBinder>();
    private final Map<Service, Integer> lastStartIds = new HashMap<Service, Integer>();
    private final Map<ServiceConnection, Service> connections = new HashMap<ServiceConnection, Service>();
    private int startId;

    AppHost() {
        current = this;
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(Audio30813_PlaylistManager.class, "loadedPlaylist", null);
        ReflectionHelpers.setStaticField(AudioService.class, "runningService", null);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
    }

    /**
     * Creates, starts and resumes the activity, then runs the app until its list shows.
     */
    ActivityController<Audio30813> launch() {
        ActivityController<Audio30813> controller = Robolectric.buildActivity(Audio30813.class).setup();
        waitFor(() -> controller.get().recyclerView.getAdapter() != null
                && controller.get().recyclerView.getChildCount() > 0);
        return controller;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass);
        return controller != null ? (T) controller.get() : null;
    }

    /**
     * Runs the app until the condition holds: the main looper, the started intents and the
     * services' own threads, for at most ten seconds.
     */
    void waitFor(Callable<Boolean> condition) {
        long deadline = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                pump();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > deadline) {
                    throw new AssertionError("The app did not get there in time");
                }
                Thread.sleep(5);
            }
        } catch (AssertionError | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Idles the main looper and delivers the started intents until neither has anything left.
     */
    void pump() {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
                Service service = obtain(intent.getComponent());
                int id = ++startId;
                lastStartIds.put(service, id);
                service.onStartCommand(intent, 0, id);
            }
            for (ServiceController<? extends Service> controller : new ArrayList<ServiceController<? extends Service>>(services.values())) {
                Service service = controller.get();
                ShadowService shadow = shadowOf(service);
                Integer lastId = lastStartIds.get(service);
                if (shadow.isStoppedBySelf() && !connections.containsValue(service)
                        && (shadow.getStopSelfId() == 0 || lastId == null || shadow.getStopSelfId() == lastId)) {
                    destroy(service);
                    busy = true;
                }
            }
        }
    }

    boolean bind(Intent intent, final ServiceConnection connection) {
        final ComponentName component = intent.getComponent();
        final Service service = obtain(component);
        connections.put(connection, service);
        if (!binders.containsKey(service)) {
            binders.put(service, service.onBind(intent));
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (connections.get(connection) == service) {
                connection.onServiceConnected(component, binders.get(service));
            }
        });
        return true;
    }

    void unbind(ServiceConnection connection) {
        Service service = connections.remove(connection);
        if (service != null && !connections.containsValue(service)
                && (!lastStartIds.containsKey(service) || shadowOf(service).isStoppedBySelf())) {
            service.onUnbind(new Intent(app, service.getClass()));
            destroy(service);
        }
    }

    private Service obtain(ComponentName component) {
        try {
            Class<? extends Service> serviceClass = Class.forName(component.getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> controller = services.get(serviceClass);
            if (controller == null) {
                controller = Robolectric.buildService(serviceClass).create();
                services.put(serviceClass, controller);
            }
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private void destroy(Service service) {
        services.remove(service.getClass()).destroy();
        binders.remove(service);
        lastStartIds.remove(service);
    }

    /**
     * Every service still running, for a test that looks at them all.
     */
    List<Service> runningServices() {
        List<Service> running = new ArrayList<Service>();
        for (ServiceController<? extends Service> controller : services.values()) {
            running.add(controller.get());
        }
        return running;
    }
}
