package com.talvoria.cordova.nativeexception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.os.Environment;

import org.apache.cordova.JsBridge;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class NativeExceptionUtilTest {
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
    private final List<Throwable> passedOn = new ArrayList<>();

    @After
    public void restore() {
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    /** Throws ex uncaught on a thread of its own, as a crash would. */
    public static void crash(RuntimeException ex) throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw ex;
        });
        thread.start();
        thread.join();
    }

    /** External storage mounted and the device offline, as the handlers read them. */
    public static void offline() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    /** The day's log file, named by the date in GMT+8 (on the device's clock) as the handlers name it. */
    public static String readLog(String folder, String prefix) throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        day.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        File log = new File(Environment.getExternalStorageDirectory(), folder + "/cordovaFile/logfiles/" + prefix + day.format(new Date(ShadowSystem.currentTimeMillis())) + ".log");
        return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void loadedAtStartItAppendsEachUncaughtExceptionToTheDaysLog() throws Exception {
        offline();
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> passedOn.add(ex));
        JsBridge.launch();

        crash(new IllegalStateException("state"));
        crash(new SQLiteException("disk"));
        crash(new IllegalArgumentException("pointerIndex out of range"));
        assertEquals(0, passedOn.size());
        crash(new NullPointerException("other"));
        assertEquals(1, passedOn.size());
        assertEquals("other", passedOn.get(0).getMessage());

        String log = readLog("portalapp", "vendorapp");
        String[] entries = log.split("\r\n\r\n\r\n\r\n");
        assertEquals(4, entries.length);
        assertTrue(entries[0].startsWith("3:{\"logtime\":\""));
        assertTrue(entries[0].contains("\"errmsg\":\"state\""));
        assertTrue(entries[0].contains("\"mobileos\":\"Android\""));
        assertTrue(entries[0].contains("\"versionName\":\"1.0.0\""));
        assertTrue(entries[3].contains("\"errmsg\":\"other\""));
    }
}
