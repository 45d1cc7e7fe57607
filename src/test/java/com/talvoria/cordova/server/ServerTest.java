/*
 * Checks that the URL and user ID passed to the Server plugin through the bridge are then returned
 * by Server's static getters, where native code reads them.
 */
package com.talvoria.cordova.server;

import static org.junit.Assert.assertEquals;

import org.apache.cordova.JsBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    @Test
    public void setServerURLAndUserIDThroughTheHostIsReadByNativeCode() {
        JsBridge.launch().call("Server", "setServerURLAndUserID", "[\"http://127.0.0.1:8080/app\",\"u42\"]");
        assertEquals("http://127.0.0.1:8080/app", Server.getServerURL());
        assertEquals("u42", Server.getUserID());
    }
}
