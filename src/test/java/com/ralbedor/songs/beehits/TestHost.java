/*
 * Emulates the Android host for Robolectric tests through static state that all tests in the JVM
 * share. serve registers an intent so that bindService reaches the binder of the single service
 * instance that service() creates. settle runs the main looper and drains started-service intents,
 * starting the matching service unless the intent is the queued copy of a new binding. bound and
 * isNewBinding read Robolectric's private connection records by reflection, and endUnbound
 * destroys services that were only ever bound. host resets process-wide singletons when a new
 * Application appears, and HostApplication.onTerminate tears the services down, so serve or launch
 * must run before anything binds.
 */
package com.ralbedor.songs.beehits;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import shoutcast.StreamServer;

/**
 * The host's part of the tests, what Android itself would do: the stream server, the media info
 * that Robolectric's MediaPlayer needs, and the app's services, created once each, bound by the
 * intents that the screen binds with and handed every intent that the app starts. A service that
 * was only bound ends when its last binding goes, and every service ends when its test ends.
 */
public final class TestHost {
    /** The length that Robolectric's MediaPlayer gives every track. */
    public static final int DURATION = 30000;

    /**
     * Set only after a successful bind. After a BindException it stays false, so the next call
     * tries again.
     */
    private static boolean serverStarted;
    /**
     * The application last seen by host. A different instance marks a new test.
     */
    private static Application application;
    /**
     * One controller per service class name. This holds the single instance that both binding and
     * starting use.
     */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * FilterComparison compares action, data, type, component and categories but not extras, so a
     * queued bind intent matches its registered copy.
     */
    private static final List<Intent.FilterComparison> bindIntents = new ArrayList<>();
    /**
     * Shared by all services and never reset, so every startCommand gets a new id.
     */
    private static int startId;
    /** Each binding whose queued intent was taken, and the service it is to. */
    private static final Map<ServiceConnection, String> bindings = new HashMap<>();
    /**
     * Class names that received a startCommand. endUnbound never ends these.
     */
    private static final Set<String> started = new HashSet<>();

    private TestHost() {
    }

    /**
     * Starts the stand-in stream server once per JVM, on the port of stream.port (8000), unless
     * one (another test run's) already serves there.
     */
    public static synchronized void startServer() throws IOException {
        if (!serverStarted) {
            try {
                // Integer.getInteger gives 8000 when stream.port is absent or not an integer.
                StreamServer.start(Integer.getInteger("stream.port", 8000), new File("stubs/www"));
                serverStarted = true;
            } catch (BindException e) {
                // taken by a stand-in that serves the same folder; tried again on the next call
            }
        }
    }

    /** Every data source the player sets (asset, URL or file) is a track of DURATION ms. */
    public static void addMediaInfo() {
        // Applies to every data source alike, with a preparation delay of 0, so each track is
        // prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
    }

    /** Builds the screen up to visible, with its bound services, and runs what it started. */
    public static ActivityController<Audio523943> launch() {
        Application app = host();
        // Registered before the build so that the bindService calls made in onCreate or onStart
        // find binders.
        serve(new Intent("com.ralbedor.songs.beehits.audio.action.START", null, app, AudioService.class));
        serve(new Intent("com.ralbedor.songs.beehits.AudioCache.action.START", null, app, AudioCacheService.class));
        // setup runs create, start, postCreate, resume and visible in that order.
        ActivityController<Audio523943> controller = Robolectric.buildActivity(Audio523943.class).setup();
        // Runs what those steps posted or started, including the services' start commands.
        settle();
        return controller;
    }

    /** The screen's list, laid out so that each row has its view. */
    public static RecyclerView list(Audio523943 screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // An exact height of 4000 px lays out many rows at once, so
        // findViewHolderForAdapterPosition has a holder for them.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    /** Opens the row's context menu and picks the item of that group, which must be offered. */
    public static void choose(Audio523943 screen, int row, int group) {
        // Builds the menu the row's view would show, without opening any dialog.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list(screen).findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // The first item in that group is picked; any others in the group are never reached.
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("group " + group + " not offered");
    }

    /** The running service of that class, created on first use as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> serviceClass) {
        // Called first so that singletons left by an earlier test's application are cleared before
        // a service is created.
        host();
        ServiceController<? extends Service> controller = services.get(serviceClass.getName());
        if (controller == null) {
            // Only create is run here. Start commands come later through settle, so onCreate runs
            // once per controller.
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass.getName(), controller);
        }
        return (T) controller.get();
    }

    /** Lets bindService with this intent reach the real service's binder. */
    public static void serve(Intent intent) {
        try {
            Class<? extends Service> serviceClass =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Each call asks the single instance's onBind again and maps the intent to that
            // binder.
            shadowOf(host()).setComponentNameAndServiceForBindServiceForIntent(intent,
                    intent.getComponent(), service(serviceClass).onBind(intent));
            // Recorded so that settle can tell a binding's queued intent from a real start.
            bindIntents.add(new Intent.FilterComparison(intent));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper and hands each started intent to its service until none is left. */
    public static void settle() {
        Application app = host();
        // Capped at 1000 rounds, so intents that keep starting more intents cannot loop forever;
        // past the cap, settle returns with intents still queued.
        for (int i = 0; i < 1000; i++) {
            // Ends services whose last binding went during the previous round, before their queued
            // work would run.
            endUnbound(app);
            // idle runs every task already due on the main looper without moving the clock.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            ComponentName component = intent.getComponent();
            // bindService queues its intent as startService does: it is a start unless a new binding's
            if (component != null && !(bindIntents.contains(new Intent.FilterComparison(intent))
                    && isNewBinding(app, component.getClassName()))) {
                // Marked as started, so the service outlives its bindings.
                started.add(component.getClassName());
                try {
                    service(Class.forName(component.getClassName()).asSubclass(Service.class));
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                // Each start gets flags 0 and the next startId, for example 1, then 2, across all
                // services.
                services.get(component.getClassName()).withIntent(intent).startCommand(0, ++startId);
            }
        }
    }

    /** Each binding of the app, and the service it is to (null until its connection is made). */
    private static Map<ServiceConnection, String> bound(Application app) {
        Map<ServiceConnection, String> bound = new HashMap<>();
        try {
            // Robolectric keeps the component of each made connection only in this private field,
            // read by reflection. A renamed field ends the test with AssertionError.
            Field field = ShadowInstrumentation.class.getDeclaredField("serviceConnectionDataForServiceConnection");
            field.setAccessible(true);
            Map<?, ?> made = (Map<?, ?>) field.get(Shadow.extract(ShadowInstrumentation.getInstrumentation()));
            for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
                // The record is absent until the connection has been made, so the name stays null.
                Object data = made.get(connection);
                String name = null;
                if (data != null) {
                    Field component = data.getClass().getDeclaredField("componentNameForBindService");
                    name = ((ComponentName) component.get(data)).getClassName();
                }
                bound.put(connection, name);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return bound;
    }

    /** Takes a binding to that service that no queued intent was matched with yet, if there is one. */
    private static boolean isNewBinding(Application app, String name) {
        for (Map.Entry<ServiceConnection, String> binding : bound(app).entrySet()) {
            // putIfAbsent returns null only for a connection not claimed before, so each binding
            // matches at most one queued intent.
            if (name.equals(binding.getValue()) && bindings.putIfAbsent(binding.getKey(), name) == null) {
                return true;
            }
        }
        return false;
    }

    /** Ends each service that was bound and never started once its last binding has gone. */
    private static void endUnbound(Application app) {
        Map<ServiceConnection, String> bound = bound(app);
        // An unresolved binding could be to any service, so nothing is ended in this round.
        if (bound.containsValue(null)) {
            return; // a binding whose service is not known until its connection is made
        }
        // Iterates over a copy because the loop removes entries from bindings.
        for (String name : new HashSet<>(bindings.values())) {
            if (!started.contains(name) && !bound.containsValue(name)) {
                // Destroying runs onDestroy and drops the controller, so the next use builds a new
                // instance.
                services.remove(name).destroy();
                bindings.values().removeIf(name::equals);
            }
        }
    }

    /** Moves the clock on by that many milliseconds, then settles. */
    public static void run(long millis) {
        // Moves the looper clock on and runs every task that falls due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /** Settles until the condition holds, waiting for the app's worker threads up to 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        // Wall-clock time is used because the app's workers are real threads that the looper clock
        // does not drive.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            settle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // The short sleep gives worker threads time to progress between polls.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The tests' application (robolectric.properties names it). Robolectric terminates it when a
     * test ends; its services end then, as its process would, their workers finishing first, so
     * that nothing of theirs touches a later test's files.
     */
    public static final class HostApplication extends Application {
        @Override
        public void onTerminate() {
            // Destroys every service, started or bound, as the end of the process would.
            for (ServiceController<? extends Service> controller : services.values()) {
                controller.destroy();
            }
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // IntentService names its worker thread "IntentService[" plus its name. Each such
                // worker gets up to 10 s to finish.
                if (thread.getName().startsWith("IntentService[")) {
                    try {
                        thread.join(10000);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
            }
            // Cleared last, so that the next test's host starts with no services, bindings or
            // starts.
            services.clear();
            bindIntents.clear();
            bindings.clear();
            started.clear();
            super.onTerminate();
        }
    }

    /**
     * A new test has a new application, as a new process would: the app's process-wide
     * singletons are dropped (Robolectric keeps the classes loaded).
     */
    private static Application host() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric gives each test a new Application, so a reference comparison detects a new
        // test.
        if (app != application) {
            application = app;
            // Nulling the private static instance makes the next getInstance build one on the new
            // application.
            clearStatic(LocalBroadcastManager.class, "mInstance");
            clearStatic(AudioCacheService.class, "cacheMaps");
            // Drops the loaded playlist, so the next screen loads its list anew.
            Audio523943_PlaylistManager.setLoadedPlaylist(null);
        }
        return app;
    }

    private static void clearStatic(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            // Sets the static field to null. A missing field fails the test with AssertionError.
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
