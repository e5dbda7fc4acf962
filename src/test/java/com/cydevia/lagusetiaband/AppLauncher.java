package com.cydevia.lagusetiaband;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.support.v4.content.LocalBroadcastManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Starts the app under Robolectric and does the device's part: it runs the app's Application and
 * the launcher screen of the manifest, builds and runs each service that the app starts or binds
 * and destroys it once it is neither bound nor started,
 * runs the looper so that broadcasts arrive, mounts the shared storage, and gives the media
 * player a length for each track, since no codec plays here. Run alone it prints the screen's texts and writes a screenshot:
 * mvn -q test -Dtest=AppLauncher. Tests drive the app through it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    /** The length that the media player gives every track, in milliseconds. */
    static final int TRACK_MS = 5000;

    public Application app;
    public ActivityController<? extends Activity> controller;
    public Activity activity;
    private final Map<Class<?>, Service> services = new LinkedHashMap<>();
    private final Map<Service, Integer> lastStartIds = new HashMap<>();
    /** The bind actions of each service that the app binds, and who binds what. */
    private final Map<Class<?>, String[]> bindActions = new HashMap<>();
    private final Map<ServiceConnection, Class<?>> bindings = new HashMap<>();
    /** The launcher of the app that runs now, which the bind shadow reports to. */
    private static AppLauncher current;
    private int startId;
    private final ExecutorService asyncThread = Executors.newSingleThreadExecutor();
    private final AtomicInteger asyncTasks = new AtomicInteger();

    @Test
    public void launch() throws IOException {
        AppLauncher launched = start();
        launched.printScreen(System.out);
        File shot = launched.screenshot(new File(System.getProperty("screenshot", "target/screenshot.png")));
        System.out.println("Screenshot: " + shot.getAbsolutePath());
    }

    /** Starts the app as a tap on its icon does, and waits until it is idle. */
    public static AppLauncher start() {
        newProcess();
        AppLauncher launcher = new AppLauncher();
        current = launcher;
        launcher.app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            launcher.asyncTasks.incrementAndGet();
            launcher.asyncThread.execute(() -> {
                try {
                    task.run();
                } finally {
                    launcher.asyncTasks.decrementAndGet();
                }
            });
        });
        launcher.bindable(AudioService.class, "com.cydevia.lagusetiaband.audio.action.START", "com.cydevia.lagusetiaband.audio.action.PLAY");
        launcher.bindable(AudioCacheService.class, (String) null);
        launcher.launchScreen();
        return launcher;
    }

    /**
     * A new process of the app: Robolectric keeps the app's statics from an earlier start in this
     * JVM, so those that a process would start without are cleared.
     */
    public static void newProcess() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        Audio496048_PlaylistManager.setCurrentPlaylist(null);
        BindRecorder.binds.clear();
    }

    /** Opens the launcher screen of the manifest anew, as a tap on the app's icon does. */
    public void launchScreen() {
        openScreen();
        settle();
    }

    /** Opens the launcher screen, leaving what it starts to run. */
    public void openScreen() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
            controller = Robolectric.buildActivity(screen, launch).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        activity = controller.get();
    }

    /** Opens the screen that the shown one has started, as the device does, and returns it. */
    public Activity openStartedScreen() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity opened = Robolectric.buildActivity(screen, intent).setup().get();
            settle();
            return opened;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Creates a service that the app binds, as the first bind would, for each of its bind actions. */
    private void bindable(Class<? extends Service> type, String... actions) {
        bindActions.put(type, actions);
        Service service = Robolectric.buildService(type).create().get();
        services.put(type, service);
        ComponentName name = new ComponentName(app, type);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        return (T) services.get(type);
    }

    /** Runs what is due until the app, its services and its background work are all idle. */
    public void settle() {
        long deadline = System.currentTimeMillis() + 60000;
        while (pump()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("The app did not settle");
        }
    }

    /** One round of what is due now; true while work is left. */
    public boolean pump() {
        ShadowLooper.idleMainLooper();
        boolean busy = runStartedServices();
        for (Service service : new ArrayList<>(services.values())) {
            if (!(service instanceof IntentService)) {
                destroyIfUnused(service);
                continue;
            }
            Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
            if (!shadowOf(looper).isIdle()) {
                busy = true;
            } else if (shadowOf(service).getStopSelfId() == lastStartIds.get(service)) {
                // The service stopped itself after its last intent: the device destroys it.
                service.onDestroy();
                services.remove(service.getClass());
                lastStartIds.remove(service);
            }
        }
        busy |= asyncTasks.get() > 0;
        if (busy) sleep(5);
        ShadowLooper.idleMainLooper();
        return busy || !shadowOf(Looper.getMainLooper()).isIdle();
    }

    /** Lets time pass on the device's clock, running what falls due on the way. */
    public void advance(long millis) {
        for (long passed = 0; passed < millis; passed += 100) {
            ShadowLooper.idleMainLooper(Math.min(100, millis - passed), java.util.concurrent.TimeUnit.MILLISECONDS);
            settle();
        }
    }

    private boolean runStartedServices() {
        ShadowApplication shadowApp = shadowOf(app);
        boolean any = false;
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            any = true;
            if (BindRecorder.binds.remove(intent)) continue;
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Service service = services.get(type);
                if (service == null) {
                    service = Robolectric.buildService(type, intent).create().get();
                    services.put(type, service);
                }
                lastStartIds.put(service, ++startId);
                // A start after stopSelf makes the service started again.
                ReflectionHelpers.setField(shadowOf(service), "selfStopped", false);
                service.onStartCommand(intent, 0, startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return any;
    }

    /** A bind creates the service anew when the device has destroyed it, and counts the binding. */
    private void bound(Intent intent, ServiceConnection connection) {
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (!services.containsKey(type) && bindActions.containsKey(type)) {
                bindable(type.asSubclass(Service.class), bindActions.get(type));
            }
            bindings.put(connection, type);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * As the device does: a service with no binding left that is not started, or has stopped
     * itself, is destroyed.
     */
    private void destroyIfUnused(Service service) {
        if (!bindings.containsValue(service.getClass()) && (!lastStartIds.containsKey(service) || shadowOf(service).isStoppedBySelf())) {
            service.onDestroy();
            services.remove(service.getClass());
            lastStartIds.remove(service);
        }
    }

    /**
     * Robolectric lists a bind among the started services; this tells the binds apart, so that
     * only real starts reach a service's onStartCommand, and keeps the launcher's count of
     * bindings. Registered in robolectric.properties.
     */
    @Implements(className = "android.app.ContextImpl")
    public static class BindRecorder extends ShadowContextImpl {
        static final List<Intent> binds = new ArrayList<>();

        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            binds.add(intent);
            if (current != null) current.bound(intent, connection);
            return super.bindService(intent, connection, flags);
        }

        @Implementation
        @Override
        protected void unbindService(ServiceConnection connection) {
            super.unbindService(connection);
            Class<?> type = current != null ? current.bindings.remove(connection) : null;
            Service service = type != null ? current.services.get(type) : null;
            if (service != null) current.destroyIfUnused(service);
        }
    }

    /**
     * Managed dialogs as a device keeps them, where Robolectric's shadow does not: each show
     * prepares the dialog anew, and removeDialog dismisses it. Registered in robolectric.properties.
     */
    @Implements(Activity.class)
    public static class DeviceDialogs extends ShadowActivity {
        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Framework.class, realActivity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(Framework.class, realActivity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface Framework {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Taps a row of the track list, scrolled into view first when it is off the screen. */
    public void tapRow(int row) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        if (list.findViewHolderForAdapterPosition(row) == null) {
            list.scrollToPosition(row);
            advance(100);
        }
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        settle();
    }

    /** The entries of a row's context menu, as the screen builds it on a long press. */
    public List<MenuItem> rowMenu(int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((Audio496048) activity).onCreateTrackContextMenu(menu, row);
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) items.add(menu.getItem(i));
        return items;
    }

    /** The groups of the entries of a row's context menu. */
    public List<Integer> rowMenuGroups(int row) {
        List<Integer> groups = new ArrayList<>();
        for (MenuItem item : rowMenu(row)) groups.add(item.getGroupId());
        return groups;
    }

    /** Picks the row's context menu entry of the given group; what it starts is left to run. */
    public void chooseRowEntry(int row, int group) {
        for (MenuItem item : rowMenu(row)) {
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("No entry of group " + group + " in row " + row + ": " + rowMenuGroups(row));
    }

    /** The texts that the screen and its open dialog show, top to bottom. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    public void printScreen(PrintStream out) {
        out.println("Screen " + activity.getClass().getSimpleName() + ":");
        for (String text : texts()) out.println("  " + text);
    }

    /** Writes a PNG of the screen as it is drawn now. */
    public File screenshot(File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
