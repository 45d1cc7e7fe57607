/*
 * Starts the invoice back end on a free loopback port and finds the fields of CheckActivity's form
 * by their row labels. The back end reads its base info from the stubs file and writes what it
 * stores into the given folder. Tests point the form at productURL and stop server when they are
 * done. field searches the invoiceContent layout depth-first, and until runs the main looper so
 * that work posted from background threads can finish.
 */
package com.talvoria.cordova.invoice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.talvoria.cordova.R;

import invoicebackend.InvoiceBackEnd;

import java.io.File;
import java.util.function.BooleanSupplier;

/** The invoice back end's stand-in on loopback, and ways to reach the fields of CheckActivity's form. */
public class InvoiceForm {
    public final File storage;
    public final HttpServer server;
    public final String productURL;

    public InvoiceForm(File storage) throws Exception {
        this.storage = storage;
        // Port 0 lets the system pick a free port, so productURL reads the real port back from the
        // bound address.
        server = InvoiceBackEnd.start(0, storage, new File("stubs/backend/baseinfo.json"));
        productURL = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Lets the main thread run until done holds, for up to five seconds. */
    public static void until(BooleanSupplier done) throws InterruptedException {
        // 250 rounds of 20 ms make the five seconds. done is checked before each round, so a
        // condition that already holds returns at once, without idling the looper.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            // Robolectric's paused main looper holds posted callbacks, such as results handed over
            // from background threads, until it is idled.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The field of the form's row labelled label, also inside a detail block. */
    public static EditText field(Activity check, String label) {
        EditText field = field((ViewGroup) check.findViewById(R.id.invoiceContent), label);
        if (field == null) {
            throw new AssertionError("no field " + label);
        }
        return field;
    }

    /**
     * A row matches when its first child is a TextView whose text equals the label, and the match
     * returns the first EditText after that label. A matching row with no EditText, and each row
     * that does not match, is searched further down, which reaches fields nested in detail blocks.
     * The first match in child order wins, and null means no row matched.
     */
    private static EditText field(ViewGroup layout, String label) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof ViewGroup) {
                ViewGroup row = (ViewGroup) layout.getChildAt(i);
                if (row.getChildAt(0) instanceof TextView && label.equals(((TextView) row.getChildAt(0)).getText().toString())) {
                    for (int j = 1; j < row.getChildCount(); j++) {
                        if (row.getChildAt(j) instanceof EditText) {
                            return (EditText) row.getChildAt(j);
                        }
                    }
                }
                EditText inner = field(row, label);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }
}
