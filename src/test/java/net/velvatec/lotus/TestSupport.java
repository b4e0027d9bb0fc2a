package net.velvatec.lotus;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Shared steps of the tests: the app's database, its settings, and waiting for its threads. */
final class TestSupport {
    private TestSupport() {}

    static AppDatabase db() {
        return MyData.getDB(RuntimeEnvironment.getApplication());
    }

    static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Settings", Context.MODE_PRIVATE);
    }

    /** Each test gets a new data folder, so the app's database singleton and flags start anew. */
    static void reset() throws Exception {
        Field f = MyData.class.getDeclaredField("dbInstance");
        f.setAccessible(true);
        if (f.get(null) != null) ((AppDatabase) f.get(null)).close();
        f.set(null, null);
        GlobeFunc.serviceRunning = false;
    }

    /**
     * Closes the activity and delivers what is still posted, so that EventBus's main-thread poster
     * is not left waiting for a message that the next test's looper never runs.
     */
    static void finish(ActivityController<?> controller) {
        if (controller != null) controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Room refuses the main thread, so DAO calls run on a thread of their own. */
    static <T> T off(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        return task.get(10, TimeUnit.SECONDS);
    }

    /** Runs the main looper, frames included, until the app's threads make the condition true. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }

    static Cursor query(String sql, Object... args) {
        return db().getOpenHelper().getReadableDatabase().query(sql, args);
    }

    static int count(String sql, Object... args) {
        try (Cursor c = query(sql, args)) {
            return c.getCount();
        }
    }

    /** 16 hex digits and the first 4 characters of their MD5: what checkPassword accepts. */
    static String passcode(String hex) {
        return hex + GlobeFunc.getMD5(hex).substring(0, 4);
    }
}
