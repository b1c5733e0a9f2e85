package com.selmezo.cuid;

import android.content.Context;

import app.cuid.sync.CuidManager;

import com.selmezo.StandIns;

import java.io.File;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Job 19: the device id stays the same across calls and restarts. */
@RunWith(RobolectricTestRunner.class)
public class CuidManagerTest {

    @Test
    public void sameIdAcrossCallsAndRestarts() throws Exception {
        Context app = StandIns.install();
        restart();
        String id = CuidManager.getCuid(app);
        assertTrue(id, id.matches("[0-9A-F]{32}"));
        assertEquals(id, CuidManager.getCuid(app));
        restart();
        assertEquals(id, CuidManager.getCuid(app));

        // With its records lost, the app gets the id back from the analytics copy; with both lost, a new one.
        waitPersisted();
        app.getSharedPreferences("mobstat_cuid", 0).edit().clear().commit();
        restart();
        assertEquals(id, CuidManager.getCuid(app));
        waitPersisted();
        app.getSharedPreferences("mobstat_cuid", 0).edit().clear().commit();
        new File(app.getFilesDir(), "mobstat_cuid.json").delete();
        restart();
        assertNotEquals(id, CuidManager.getCuid(app));
    }

    /** A new process: the manager and its cached record are gone. */
    private static void restart() {
        CuidManager.instance = null;
        CuidManager.cachedInfo = null;
    }

    /** Waits for the tasks the manager queued (they run in order) to end. */
    private static void waitPersisted() throws Exception {
        FutureTask<Object> done = new FutureTask<>(() -> null);
        CuidManager.instance.executor.execute(done);
        done.get(20, TimeUnit.SECONDS);
    }
}
