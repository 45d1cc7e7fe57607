/*
 * Checks the crash handler that a Cordova plugin installs at start. Each uncaught exception is
 * written as a JSON entry to the day's log under external storage. Some kinds are only logged,
 * while others are also passed on to the default handler that was set before. The handler setting
 * is process-wide, so the earlier one is restored after each test.
 */
package com.talvoria.cordova.nativeexception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import org.apache.cordova.JsBridge;
import org.json.JSONObject;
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
    /**
     * This is captured when the test instance is built, before launching the plugin replaces the
     * default handler.
     */
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
    private final List<Throwable> passedOn = new ArrayList<>();

    @After
    public void restore() {
        // The default handler is shared by the whole JVM, and without this step later tests would
        // still go through the plugin's handler.
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    /** Throws ex uncaught on a thread of its own, as a crash would. */
    public static void crash(RuntimeException ex) throws InterruptedException {
        // The uncaught-exception handler runs on the dying thread before it ends, so once join
        // returns the crash has been handled and logged.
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
        // A null active network makes the device read as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    /** The day's log file in the app's own external folder, named by the date in GMT+8 (on the device's clock). */
    public static String readLog(String folder, String prefix) throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        // The file name uses the date in GMT+8 whatever the test machine's zone, taken from
        // ShadowSystem's clock, so it matches the name the handler chose.
        day.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        File log = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), folder + "/cordovaFile/logfiles/" + prefix + day.format(new Date(ShadowSystem.currentTimeMillis())) + ".log");
        return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void loadedAtStartItAppendsEachUncaughtExceptionToTheDaysLog() throws Exception {
        offline();
        // This stands in for the earlier default handler, and passedOn collects whatever the
        // plugin passes on to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> passedOn.add(ex));
        JsBridge.launch();
        // Each crash below still gives exactly one log entry, six for six crashes, so a second
        // initialisation does not add a second logging layer.
        JsBridge.launch(); // the activity is made again, and the plugin initialised again

        crash(new IllegalStateException("state"));
        crash(new SQLiteException("disk"));
        crash(new IllegalArgumentException("pointerIndex out of range"));
        // The first three kinds are logged but not passed on.
        assertEquals(0, passedOn.size());
        crash(new NullPointerException("say \"hi\""));
        crash(new NullPointerException());
        // on the main thread the looper has ended: the crash goes on even for a kind that is skipped elsewhere
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Looper.getMainLooper().getThread(), new IllegalStateException("main"));
        // The two NullPointerExceptions and the main-thread crash are passed on, three in all,
        // with the main-thread one last.
        assertEquals(3, passedOn.size());
        assertEquals("main", passedOn.get(2).getMessage());

        String log = readLog("portalapp", "vendorapp");
        // Entries are separated by four CRLF pairs and appear in the order the crashes happened.
        String[] entries = log.split("\r\n\r\n\r\n\r\n");
        assertEquals(6, entries.length);
        // Each entry is "3:" followed by the JSON object, which is why substring(2) is used below.
        assertTrue(entries[0].startsWith("3:{\"logtime\":\""));
        JSONObject first = new JSONObject(entries[0].substring(2));
        assertEquals("state", first.getString("errmsg"));
        assertEquals("Android", first.getJSONObject("deviceinfo").getString("mobileos"));
        assertEquals("1.0.0", first.getJSONObject("deviceinfo").getString("versionName"));
        JSONObject quoted = new JSONObject(entries[3].substring(2));
        assertEquals("say \"hi\"", quoted.getString("errmsg"));
        // The stacktrace field holds the usual printStackTrace text: a first line with the class
        // and the message, then frames indented by tabs. With no message, the first line is the
        // class alone.
        assertTrue(quoted.getString("stacktrace").startsWith("java.lang.NullPointerException: say \"hi\"\n\tat "));
        assertTrue(new JSONObject(entries[4].substring(2)).getString("stacktrace").startsWith("java.lang.NullPointerException\n"));
        assertEquals("main", new JSONObject(entries[5].substring(2)).getString("errmsg"));
    }
}
