/*
 * Installs the app's CrashHandler over a recording default handler, feeds it three uncaught
 * exceptions and reads back the log it writes to check the entries' format and fields.
 */
package org.apache.cordova;

import static com.talvoria.cordova.nativeexception.NativeExceptionUtilTest.crash;
import static com.talvoria.cordova.nativeexception.NativeExceptionUtilTest.offline;
import static com.talvoria.cordova.nativeexception.NativeExceptionUtilTest.readLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    @Test
    public void theAppsCrashHandlerRecordsUncaughtExceptions() throws Exception {
        // The device is made to look offline, so the entry records network as none.
        offline();
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new ArrayList<>();
        // Records the exceptions the crash handler passes on to the handler it replaced.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> passedOn.add(ex));
        try {
            CrashHandler.getInstance().init(RuntimeEnvironment.getApplication());
            // A second init still gives one entry per crash: three crashes make three entries, not
            // six.
            CrashHandler.getInstance().init(RuntimeEnvironment.getApplication());
            crash(new IllegalStateException("state"));
            crash(new UnsupportedOperationException("other"));
            crash(new NullPointerException());
        } finally {
            // Restored even on failure, so later tests keep the JVM's handler.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
        // Two of the three exceptions reach the previous handler.
        assertEquals(2, passedOn.size());
        // Entries are split by four CRLF pairs, and each starts with 3: followed by JSON.
        String[] entries = readLog("netcall", "talvoria").split("\r\n\r\n\r\n\r\n");
        assertEquals(3, entries.length);
        assertTrue(entries[0].startsWith("3:{\"logtime\":\""));
        assertTrue(entries[0].contains("\"errmsg\":\"state\""));
        assertTrue(entries[0].contains("\"network\":\"none\""));
        assertTrue(entries[1].contains("\"errmsg\":\"other\""));
    }
}
