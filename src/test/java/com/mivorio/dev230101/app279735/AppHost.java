package com.mivorio.dev230101.app279735;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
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
    /**
     * The duration MediaPlayer reports for every sound, in milliseconds.
     */
    static final int TRACK_MILLIS = 3000;
    /**
     * The host built last; each constructor replaces it.
     */
    static AppHost current;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, so a second start reaches the same instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services =
            new HashMap<Class<?>, ServiceController<? extends Service>>();
    /**
     * The binder from the first onBind, handed to every later client of that service.
     */
    private final Map<Service, IBinder> binders = new HashMap<Service, IBinder>();
    /**
     * The latest start id given to each service, used to judge stopSelf(id).
     */
    private final Map<Service, Integer> lastStartIds = new HashMap<Service, Integer>();
    /**
     * Each client connection and the service it is bound to; any entry keeps that service alive.
     */
    private final Map<ServiceConnection, Service> connections = new HashMap<ServiceConnection, Service>();
    /**
     * Start ids come from one counter shared by all services, beginning at 1.
     */
    private int startId;
    /** Every intent the app started, in order. */
    final List<Intent> started = new ArrayList<Intent>();

    AppHost() {
        current = this;
        // Static singletons outlive a test within one JVM; nulling them makes each host start like
        // a new process. The broadcast manager would otherwise keep earlier tests' receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(Audio30813_PlaylistManager.class, "loadedPlaylist", null);
        ReflectionHelpers.setStaticField(AudioService.class, "runningService", null);
        // Every data source prepares with no delay and lasts TRACK_MILLIS.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
    }

    /**
     * Creates, starts and resumes the activity, then runs the app until its list shows.
     */
    ActivityController<Audio30813> launch() {
        // setup() runs create, start, post-create, resume and makes the activity visible.
        ActivityController<Audio30813> controller = Robolectric.buildActivity(Audio30813.class).setup();
        // Waits for a row, not just an adapter, so a launch whose list stays empty times out.
        waitFor(() -> controller.get().recyclerView.getAdapter() != null
                && controller.get().recyclerView.getChildCount() > 0);
        return controller;
    }

    /**
     * Saves the app's playlist as a later launch finds it: the soundboard's tracks are given by
     * uri, title and track type, three strings a track.
     */
    void savePlaylist(String... tracks) throws IOException {
        // Strings beyond the last full triple are ignored: seven strings make two tracks.
        int count = tracks.length / 3;
        String[] uris = new String[count];
        String[] titles = new String[count];
        String[] types = new String[count];
        for (int n = 0; n < count; n++) {
            uris[n] = tracks[3 * n];
            titles[n] = tracks[3 * n + 1];
            types[n] = tracks[3 * n + 2];
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio30813/playlist_0", "Soundboard");
        builder.addTracks(uris, titles, titles, types);
        new Playlist.PlaylistFile(builder.build()).save(app, "Audio30813_playlist.json");
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass);
        // Null when the class was never started or bound, or has been destroyed.
        return controller != null ? (T) controller.get() : null;
    }

    /**
     * Runs the app until the condition holds: the main looper, the started intents and the
     * services' own threads, for at most ten seconds.
     */
    void waitFor(Callable<Boolean> condition) {
        // A wall-clock deadline, since the services' own threads are not waited for by idling the
        // looper.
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
                // The sleep lets background threads progress before the next pump.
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
            // Idling may start or stop services, and starting them may post work, so the loop
            // repeats until one pass does nothing.
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
                started.add(intent);
                Service service = obtain(intent.getComponent());
                int id = ++startId;
                lastStartIds.put(service, id);
                // Called directly with flags 0; the returned mode is ignored, so a service is
                // never restarted.
                service.onStartCommand(intent, 0, id);
            }
            // Iterates over a copy because destroy removes entries from services.
            for (ServiceController<? extends Service> controller : new ArrayList<ServiceController<? extends Service>>(services.values())) {
                Service service = controller.get();
                ShadowService shadow = shadowOf(service);
                Integer lastId = lastStartIds.get(service);
                // stopSelf() with no id always counts, and stopSelf(id) only for the latest start
                // id. A service with a bound client survives until its last unbind.
                if (shadow.isStoppedBySelf() && !connections.containsValue(service)
                        && (shadow.getStopSelfId() == 0 || lastId == null || shadow.getStopSelfId() == lastId)) {
                    destroy(service);
                    // Destroying may post work or start intents, so another pass follows.
                    busy = true;
                }
            }
        }
    }

    boolean bind(Intent intent, final ServiceConnection connection) {
        final ComponentName component = intent.getComponent();
        final Service service = obtain(component);
        connections.put(connection, service);
        // onBind runs once per service instance; later binds reuse its binder.
        if (!binders.containsKey(service)) {
            binders.put(service, service.onBind(intent));
        }
        // The connection is reported on a later looper pass, never inside bind itself.
        new Handler(Looper.getMainLooper()).post(() -> {
            // Skipped if the connection was unbound or rebound before the post ran.
            if (connections.get(connection) == service) {
                connection.onServiceConnected(component, binders.get(service));
            }
        });
        // Always true: a component either resolves or obtain throws.
        return true;
    }

    void unbind(ServiceConnection connection) {
        Service service = connections.remove(connection);
        // On the last unbind, a service that was never started is destroyed; a started one is
        // destroyed only if it has also stopped itself.
        if (service != null && !connections.containsValue(service)
                && (!lastStartIds.containsKey(service) || shadowOf(service).isStoppedBySelf())) {
            // onUnbind gets a new intent, not the one the client bound with.
            service.onUnbind(new Intent(app, service.getClass()));
            destroy(service);
        }
    }

    private Service obtain(ComponentName component) {
        try {
            // asSubclass throws ClassCastException if the component is not a Service.
            Class<? extends Service> serviceClass = Class.forName(component.getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> controller = services.get(serviceClass);
            if (controller == null) {
                // Only create() is run; this host drives start commands and binding itself.
                controller = Robolectric.buildService(serviceClass).create();
                services.put(serviceClass, controller);
            }
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private void destroy(Service service) {
        // Keyed by class, so the next start of that class builds a fresh instance.
        services.remove(service.getClass()).destroy();
        binders.remove(service);
        lastStartIds.remove(service);
    }

    /**
     * A context menu choice as Audio30813.onContextItemSelected receives it: the group names the
     * action and the item id is the track's index.
     */
    static MenuItem contextItem(int group, int index) {
        // The constructor argument is the item id, here the track's index.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        return item;
    }

    /**
     * Collects the local broadcasts with the given actions, in the order they arrive.
     */
    List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<Intent>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // A broadcast carrying CATEGORY_DEFAULT matches only if the filter lists that category as
        // well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Never unregistered; the next host drops it by clearing the manager's instance.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The list fills only as broadcasts are delivered on the main looper, so callers pump
        // before reading it.
        return received;
    }

    /**
     * The actions of the given intents, with the package prefix left out.
     */
    static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : intents) {
            // String.valueOf turns a null action into the text "null" instead of throwing.
            actions.add(String.valueOf(intent.getAction()).replace("com.mivorio.dev230101.app279735.", ""));
        }
        return actions;
    }
}
