package com.mivira.musik80;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Android's part for the tests: runs the services the code starts, as Android would, and
 * delivers the local broadcasts they send.
 */
final class TestHost {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Forgets the statics an earlier test left (LocalBroadcastManager's receivers, the map
     * registry) and points java.io.tmpdir at the app's cache folder, as Android does.
     */
    static void reset() throws Exception {
        System.setProperty("java.io.tmpdir", app().getCacheDir().getPath());
        for (Field f : new Field[] {LocalBroadcastManager.class.getDeclaredField("mInstance"),
                AudioCacheService.class.getDeclaredField("mapRegistry")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /**
     * Collects every local broadcast of the given actions.
     */
    static List<Intent> record(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        final List<Intent> got = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        return got;
    }

    static Intent find(List<Intent> intents, String action) {
        for (Intent i : intents) {
            if (i.getAction().equals(action)) {
                return i;
            }
        }
        return null;
    }

    /**
     * Creates and starts the service as Android would, waits until it stops itself and delivers
     * what it broadcast.
     */
    static <T extends Service> T run(Class<T> cls, Intent intent) {
        final T service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
        await(() -> shadowOf(service).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /**
     * Runs the next service that the code started; false when there is none.
     */
    static boolean runNext() throws ClassNotFoundException {
        Intent intent = shadowOf(app()).getNextStartedService();
        if (intent == null) {
            return false;
        }
        run(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent);
        return true;
    }

    static void runAll() throws ClassNotFoundException {
        while (runNext()) {
        }
    }

    /**
     * Lets the main looper run until done holds, ten seconds at most.
     */
    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
