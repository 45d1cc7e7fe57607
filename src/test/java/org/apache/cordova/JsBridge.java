package org.apache.cordova;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talvoria.cordova.CordovaApp;

import org.robolectric.Robolectric;

/**
 * Calls a plugin in the running app as cordova.js's exec() does, and reads back what JavaScript receives.
 */
public class JsBridge {
    /**
     * The activity is public so tests can reach its shadow, assets and package manager.
     */
    public final CordovaApp activity;
    private final CordovaWebView appView;
    /**
     * One counter serves every service, so ids are the service name plus the running call number,
     * as in NGWeChat2.
     */
    private int callbackNo;

    private JsBridge(CordovaApp activity) {
        this.activity = activity;
        this.appView = activity.appView;
        // polling mode, as the JavaScript side chooses at start
        appView.bridge.getMessageQueue().setBridgeMode(0);
    }

    /** Starts the app's launch activity with its web view and plugins. */
    public static JsBridge launch() {
        return new JsBridge(Robolectric.buildActivity(CordovaApp.class).setup().get());
    }

    /** Calls service.action(args) and returns what JavaScript has received by the time the main thread is idle. */
    public String call(String service, String action, String argsJson) {
        // The arguments are service, action, callback id and the raw JSON argument array.
        appView.pluginManager.exec(service, action, service + (++callbackNo), argsJson);
        return received();
    }

    /** The messages queued for JavaScript since the last read, or null. */
    public String received() {
        // Running the main looper until idle lets posted plugin work queue its results before they
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        return appView.bridge.getMessageQueue().popAndEncode(false);
    }

    /** Waits up to timeoutMillis for a message from work that runs off the main thread. */
    public String await(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        String message = received();
        while (message == null && System.currentTimeMillis() < end) {
            // Polls every 20 ms and gives null once the time is up.
            Thread.sleep(20);
            message = received();
        }
        return message;
    }
}
