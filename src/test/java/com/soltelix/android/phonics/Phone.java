package com.soltelix.android.phonics;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;

import com.soltelix.android.phonics.ru.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

/**
 * Plays the phone's part in tests: starts the app from its launcher entry, starts what it asks
 * for, moves the clock, and tells which sounds played.
 */
final class Phone {

    private Phone() {
    }

    /** A new process: no SoundManager yet. */
    static void boot() throws Exception {
        field(SoundManager.class, "sInstance").set(null, null);
    }

    /** Starts the activity that the manifest's MAIN/LAUNCHER entry names, as the launcher does. */
    static ActivityController<? extends Activity> launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.soltelix.android.phonics.ru");
        return start(intent);
    }

    @SuppressWarnings("unchecked")
    static ActivityController<? extends Activity> start(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Taps a home menu game button and starts the game it opens once its sounds are loaded. */
    static ActivityController<? extends Activity> openGame(Activity home, int button) throws Exception {
        home.findViewById(button).performClick();
        waitForPost();
        idle(1000);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertNotNull(intent);
        return start(intent);
    }

    /** Waits for a worker thread to post to the main looper. */
    static void waitForPost() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        do {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis()
                && System.currentTimeMillis() < end);
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static SoundManager sounds() {
        return SoundManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @SuppressWarnings("unchecked")
    static boolean loaded(String name) throws Exception {
        return ((Map<String, Integer>) field(SoundManager.class, "mSoundPoolMap").get(sounds())).containsKey(name);
    }

    static boolean played(String name) throws Exception {
        return shadowOf(pool()).wasResourcePlayed(R.raw.class.getField(name).getInt(null));
    }

    static void clearPlayed() throws Exception {
        shadowOf(pool()).clearPlayed();
    }

    private static SoundPool pool() throws Exception {
        return (SoundPool) field(SoundManager.class, "mSoundPool").get(sounds());
    }

    static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static Object get(Object object, String name) throws Exception {
        return field(object.getClass(), name).get(object);
    }
}
