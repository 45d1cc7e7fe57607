/*
 * Serves an update XML from a local HttpServer at the address named in the app's
 * www/versionAndroid.xml, then calls the VersionManager plugin through JsBridge. The buildCode
 * field sets the version the server announces, so each check sees the value assigned just before
 * it. The download call is checked both before and after checks that report an update.
 */
package com.talvoria.cordova.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.StrictMode;

import com.sun.net.httpserver.HttpServer;

import org.apache.cordova.JsBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class VersionManagerTest {
    /**
     * Read by the server handler on every request; it is null during the first calls, so the XML
     * then holds the word null.
     */
    private String buildCode;

    @Test
    public void comparesTheAppWithTheUpdateServerAndOpensTheDownload() throws Exception {
        JsBridge js = JsBridge.launch();
        // the update server's address is the app's setting in www/versionAndroid.xml
        Uri versionXml = Uri.parse(new ParseXmlService().parseXml(js.activity.getAssets().open("www/versionAndroid.xml")).get("url"));
        // Binding to the host and port from the app's own setting lets the plugin reach this
        // server as configured.
        HttpServer server = HttpServer.create(new InetSocketAddress(versionXml.getHost(), versionXml.getPort()), 0);
        server.createContext(versionXml.getPath(), exchange -> {
            byte[] body = ("<update><buildCode>" + buildCode + "</buildCode><url>http://127.0.0.1/app.apk</url>"
                    + "<releaseNotes>新功能</releaseNotes></update>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            // Before any check has run, download answers false.
            assertTrue(js.call("VersionManager", "download", "[]").endsWith("sfalse"));
            // Nothing listens on loopback port 1, so fetching fails with an error message.
            assertTrue(js.call("VersionManager", "getUpdateContent", "[\"http://127.0.0.1:1/none.xml\"]").endsWith("获取更新内容失败"));
            assertTrue(js.call("VersionManager", "getUpdateContent", "[]").endsWith("参数个数错误"));
            assertTrue(js.call("VersionManager", "getUpdateContent", "[\"" + versionXml + "\"]").endsWith("s新功能"));

            buildCode = "1.0.7"; // the app is 1.0.0
            // With the app at 1.0.0, 1.0.7 makes checkUpdate answer an empty string while
            // checkInnerUpdate answers the notes; 1.1.0 makes checkUpdate answer the notes, and
            // 0.9.9 makes checkInnerUpdate answer empty.
            assertTrue(js.call("VersionManager", "checkUpdate", "[]").endsWith("s"));
            // the check leaves no process-wide policy that kills the app
            int vmPolicy = ReflectionHelpers.getField(StrictMode.getVmPolicy(), "mask");
            // PENALTY_DEATH would end the process on any policy breach.
            assertEquals(0, vmPolicy & StrictMode.PENALTY_DEATH);
            assertTrue(js.call("VersionManager", "checkInnerUpdate", "[]").endsWith("s新功能"));
            buildCode = "1.1.0";
            assertTrue(js.call("VersionManager", "checkUpdate", "[]").endsWith("s新功能"));
            buildCode = "0.9.9";
            assertTrue(js.call("VersionManager", "checkInnerUpdate", "[]").endsWith("s"));

            // After checks that reported an update, download answers true and opens the APK URL
            // with ACTION_VIEW.
            assertTrue(js.call("VersionManager", "download", "[]").endsWith("strue"));
            Intent download = shadowOf(js.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, download.getAction());
            assertEquals("http://127.0.0.1/app.apk", download.getDataString());
        } finally {
            // Stopping with no delay frees the port for other tests.
            server.stop(0);
        }
    }
}
