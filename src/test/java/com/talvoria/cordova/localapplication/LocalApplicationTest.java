/*
 * Checks the LocalApplication plugin against the package manager. A package registered with the
 * shadow package manager is opened at the named activity. An unknown package makes the plugin
 * start an http view intent instead.
 */
package com.talvoria.cordova.localapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import org.apache.cordova.JsBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalApplicationTest {
    @Test
    public void anInstalledAppIsLaunchedAndAnUnknownOneOpensTheDownloadPage() {
        JsBridge js = JsBridge.launch();
        PackageInfo mail = new PackageInfo();
        mail.packageName = "com.example.mail";
        shadowOf(js.activity.getPackageManager()).installPackage(mail);

        // The arguments are the package name and then the activity class, and the call must return
        // a non-null answer in both cases.
        assertNotNull(js.call("LocalApplication", "openLocalApplication", "[\"com.example.mail\",\"com.example.mail.Inbox\"]"));
        Intent launch = shadowOf(js.activity).getNextStartedActivity();
        assertEquals("com.example.mail.Inbox", launch.getComponent().getClassName());

        assertNotNull(js.call("LocalApplication", "openLocalApplication", "[\"com.example.absent\",\"com.example.absent.Main\"]"));
        Intent download = shadowOf(js.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        // Only the action and the http scheme are checked, not the full address.
        assertEquals("http", download.getData().getScheme());
    }
}
