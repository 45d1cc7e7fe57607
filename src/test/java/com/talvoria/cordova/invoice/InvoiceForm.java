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
        server = InvoiceBackEnd.start(0, storage, new File("stubs/backend/baseinfo.json"));
        productURL = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Lets the main thread run until done holds, for up to five seconds. */
    public static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The field of the form's row labelled label. */
    public static EditText field(Activity check, String label) {
        ViewGroup content = check.findViewById(R.id.invoiceContent);
        for (int i = 0; i < content.getChildCount(); i++) {
            View row = content.getChildAt(i);
            if (row instanceof ViewGroup && ((ViewGroup) row).getChildAt(0) instanceof TextView
                    && label.equals(((TextView) ((ViewGroup) row).getChildAt(0)).getText().toString())) {
                for (int j = 1; j < ((ViewGroup) row).getChildCount(); j++) {
                    if (((ViewGroup) row).getChildAt(j) instanceof EditText) {
                        return (EditText) ((ViewGroup) row).getChildAt(j);
                    }
                }
            }
        }
        throw new AssertionError("no field " + label);
    }
}
