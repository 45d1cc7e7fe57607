/*
 * Calls each action of the Communication plugin through JsBridge and checks the answer returned to
 * JavaScript and the intent the plugin started.
 */
package com.talvoria.cordova.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.ContactsContract;

import org.apache.cordova.JsBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommunicationTest {
    private JsBridge js;

    @Before
    public void launch() {
        js = JsBridge.launch();
    }

    /**
     * Pops the most recent intent started from the Cordova activity, or null if none was started.
     */
    private Intent started() {
        return shadowOf(js.activity).getNextStartedActivity();
    }

    @Test
    public void callPhoneDialsTheNumber() {
        // Each action answers at once with text ending in "strue".
        assertTrue(js.call("Communication", "callPhone", "[\"10086\"]").endsWith("strue"));
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:10086", call.getDataString());
    }

    @Test
    public void sendSMSSplitsNumberAndBody() {
        // The argument is split at "?body=" into the number, which goes in the smsto: URI, and the
        // text, which goes in the sms_body extra.
        assertTrue(js.call("Communication", "sendSMS", "[\"10086?body=hi\"]").endsWith("strue"));
        Intent sms = started();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:10086", sms.getDataString());
        assertEquals("hi", sms.getStringExtra("sms_body"));

        js.call("Communication", "sendSMS", "[\"10010\"]");
        sms = started();
        assertEquals("smsto:10010", sms.getDataString());
        // Without a body part, the extra is an empty string, not absent.
        assertEquals("", sms.getStringExtra("sms_body"));
    }

    @Test
    public void goToContactsViewShowsTheContactsList() {
        assertTrue(js.call("Communication", "goToContactsView", "[]").endsWith("strue"));
        Intent contacts = started();
        assertEquals(Intent.ACTION_VIEW, contacts.getAction());
        // Opens the system contacts list through its content URI.
        assertEquals(ContactsContract.Contacts.CONTENT_URI, contacts.getData());
    }
}
