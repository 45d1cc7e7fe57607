/*
 * Checks that JSConfigInfo stores and reads key/value pairs in the js_config table of the ng
 * database, which the test creates first.
 */
package org.apache.cordova;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JSConfigInfoTest {
    @Test
    public void aValueAddedIsReadBackAndChanged() {
        Context context = RuntimeEnvironment.getApplication();
        // the web app creates the database and its table
        SQLiteDatabase db = context.openOrCreateDatabase("ng", Context.MODE_PRIVATE, null);
        db.execSQL("create table js_config(c_key text, c_value text)");
        db.close();

        JSConfigInfo.addKeyValue(context, "theme", "dark");
        assertEquals("dark", JSConfigInfo.getKeyValue(context, "theme"));
        // Adding a key again changes its value, so the old one is no longer read.
        JSConfigInfo.addKeyValue(context, "theme", "light");
        assertEquals("light", JSConfigInfo.getKeyValue(context, "theme"));
        // A missing key reads as an empty string, not null.
        assertEquals("", JSConfigInfo.getKeyValue(context, "absent"));
    }
}
