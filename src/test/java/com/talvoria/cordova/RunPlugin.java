package com.talvoria.cordova;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.apache.cordova.JsBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs one plugin call in the app, as the README shows:
 * mvn test -Dtest=RunPlugin -Dservice=Server -Daction=setServerURLAndUserID -Dargs='["http://127.0.0.1:8080/","u1"]'
 * and prints what JavaScript receives and the activity that the plugin started.
 */
@RunWith(RobolectricTestRunner.class)
public class RunPlugin {
    @Test
    public void run() throws Exception {
        JsBridge js = JsBridge.launch();
        // args defaults to an empty JSON array.
        String received = js.call(System.getProperty("service"), System.getProperty("action"), System.getProperty("args", "[]"));
        // With no answer at once, it waits up to -Dwait milliseconds, 3000 by default.
        if (received == null) {
            received = js.await(Long.getLong("wait", 3000));
        }
        System.out.println("JavaScript receives: " + received);
        // Shows only the next started activity, or none when the plugin started nothing.
        Intent started = shadowOf(js.activity).getNextStartedActivity();
        System.out.println("Activity started: " + (started == null ? "none" : started + " " + started.getExtras()));
    }
}
