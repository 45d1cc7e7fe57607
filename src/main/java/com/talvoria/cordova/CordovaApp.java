package com.talvoria.cordova;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's launch activity, as Cordova's app template makes it: it hosts the web view and the plugins.
 */
public class CordovaApp extends CordovaActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // init() builds the web view and its plugins, so it must come before loadUrl.
        super.init();
        // Set by <content src="index.html" /> in config.xml
        loadUrl(launchUrl);
    }
}
