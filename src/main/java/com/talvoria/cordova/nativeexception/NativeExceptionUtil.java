/*
 * Cordova plugin whose initialization installs the shared CrashHandler as the process-wide default
 * uncaught exception handler, passing it the hosting activity.
 */
package com.talvoria.cordova.nativeexception;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;

public class NativeExceptionUtil extends CordovaPlugin{
    private CrashHandler crashHandler;
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        crashHandler = CrashHandler.getInstance();
        crashHandler.init(cordova.getActivity());
    }
}
