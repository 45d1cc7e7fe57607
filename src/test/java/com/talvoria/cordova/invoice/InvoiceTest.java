/*
 * Runs one invoice entry from start to finish. A Cordova call opens MainActivity, which starts the
 * camera, and a generated QR photo is handed back as the camera's answer. The recognised values
 * land in CheckActivity, where the test fills in and corrects the form, submits it to the loopback
 * back end and checks the stored JSON and photo. It then follows both buttons of the success
 * dialog and the plugin's final answer to JavaScript. Robolectric only records started intents, so
 * each one is built or answered by hand.
 */
package com.talvoria.cordova.invoice;

import static com.talvoria.cordova.invoice.InvoiceForm.field;
import static com.talvoria.cordova.invoice.InvoiceForm.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.talvoria.cordova.R;

import org.apache.cordova.JsBridge;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * NATIVE graphics mode makes Bitmap pixels, JPEG compression and decoding real, and the QR code in
 * the photo has to be read from those pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InvoiceTest {
    /** A photo of an invoice whose QR code carries code, number, amount and date. */
    private static File photo(File folder) throws Exception {
        // The 300 x 300 matrix is drawn at offset (20, 50) on a white 640 x 400 sheet, leaving a
        // white margin around the code. 50 + 300 = 350 stays inside the 400 px height.
        BitMatrix code = new MultiFormatWriter().encode("01,01,1100162130,12345678,1000.00,20170315,7310,A1B2",
                BarcodeFormat.QR_CODE, 300, 300);
        Bitmap invoice = Bitmap.createBitmap(640, 400, Bitmap.Config.ARGB_8888);
        invoice.eraseColor(Color.WHITE);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                invoice.setPixel(x + 20, y + 50, code.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        File photo = new File(folder, "invoice.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Later, these same file bytes are compared with the back end's 1.jpg, so the photo
            // has to reach storage unchanged.
            invoice.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return photo;
    }

    /** Opens the picker of the row titled title and hands the form its answer, as SelectActivity returns it. */
    private static void picked(CheckActivity check, String title, String name, String code) {
        // The click makes CheckActivity start its picker. That intent is consumed and answered
        // directly, with the title, name and code extras, without building SelectActivity.
        field(check, title).performClick();
        shadowOf(check).receiveResult(shadowOf(check).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("title", title).putExtra("name", name).putExtra("code", code));
    }

    @Test
    public void anInvoiceIsRecognisedCheckedAndStoredWithItsPhoto() throws Exception {
        JsBridge js = JsBridge.launch();
        File folder = js.activity.getFilesDir();
        InvoiceForm backEnd = new InvoiceForm(new File(folder, "invoices"));
        // The arguments are the back end URL, an operator name, the operator code and the
        // enterprise number. E001 and ENT01 come back below as transactor and as the enterpriseNo
        // extra.
        js.call("Invoice", "invoiceInput", "[\"" + backEnd.productURL + "\",\"张伟\",\"E001\",\"ENT01\"]");
        Intent entry = shadowOf(js.activity).getNextStartedActivity();
        // setup() runs create, start and resume, and by then MainActivity has already started the
        // camera activity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, entry).setup().get();
        Intent camera = shadowOf(main).getNextStartedActivity();
        assertEquals(com.talvoria.cordova.invoicecamera.MainActivity.class.getName(), camera.getComponent().getClassName());
        File photo = photo(folder);
        // The camera answers with the file path under "path". Recognition then runs off the main
        // thread, so the test waits until MainActivity starts its next activity.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("path", photo.getPath()));
        until(() -> shadowOf(main).peekNextStartedActivity() != null);

        Intent form = shadowOf(main).getNextStartedActivity();
        assertEquals("ENT01", form.getStringExtra("enterpriseNo"));
        // The form fills its fields from the intent when it is created, with the date turned from
        // 20170315 into 2017年03月15日.
        CheckActivity check = Robolectric.buildActivity(CheckActivity.class, form).setup().get();
        assertEquals("1100162130", field(check, "发票代码").getText().toString());
        assertEquals("12345678", field(check, "发票号码").getText().toString());
        assertEquals("1000.00", field(check, "金额合计").getText().toString());
        assertEquals("2017年03月15日", field(check, "开票日期").getText().toString());

        field(check, "税额合计").setText("130.07"); // 1000 + 130.07 is not 1130.07 in float
        field(check, "价税合计").setText("1130.07");
        // Changing only the date sets 会计期 to 3, the month of the new date, and the stored billdate
        // becomes 2017-03-05.
        field(check, "开票日期").setText("2017年3月5日");
        assertEquals("3", field(check, "会计期").getText().toString());
        field(check, "税率(%)").setText("13");
        field(check, "购方税号").setText("91110000100000000A");
        field(check, "销方税号").setText("91310000200000000B");
        picked(check, "进项类型", "材料采购", "101");
        picked(check, "结构类型", "货物", "01");
        picked(check, "合同", "钢材采购合同", "HT-001");
        // The add-detail button is found by its text among the direct children of invoiceContent;
        // if several match, the last one is kept.
        ViewGroup content = check.findViewById(R.id.invoiceContent);
        View addDetail = null;
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof Button && "增加明细".contentEquals(((Button) content.getChildAt(i)).getText())) {
                addDetail = content.getChildAt(i);
            }
        }
        // After a detail block is added, the stored detail array holds two entries, and the first
        // carries the 13% typed into the first 税率 field that is found.
        addDetail.performClick();
        field(check, "税率").setText("13%");

        // A nine-digit code is refused before anything is sent, and the ten-digit code from the QR
        // photo is then put back.
        field(check, "发票代码").setText("110016213");
        check.findViewById(R.id.submitBtn).performClick();
        assertEquals("发票代码格式有问题，请校验后再提交", ShadowToast.getTextOfLatestToast());
        field(check, "发票代码").setText("1100162130");
        // switchBtn is private, so it is read by reflection, and its name must match the field in
        // CheckActivity.
        Switch agent = ReflectionHelpers.getField(check, "switchBtn");
        agent.setChecked(true); // 代开发票 with no 机构代码 or 名称
        check.findViewById(R.id.submitBtn).performClick();
        assertEquals("机构代码不能为空", ShadowToast.getTextOfLatestToast());
        agent.setChecked(false);
        check.findViewById(R.id.submitBtn).performClick();
        // The form posts to the back end off the main thread, and the wait ends once the latest
        // alert dialog shows the success message.
        until(() -> "发票录入成功".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发票录入成功", shadowOf(done).getMessage().toString());

        // The back end stores the first invoice as 1.json, with its photo as 1.jpg, in the storage
        // folder.
        JSONObject stored = new JSONObject(new String(Files.readAllBytes(new File(backEnd.storage, "1.json").toPath()), StandardCharsets.UTF_8));
        assertEquals("1100162130", stored.getJSONObject("main").getString("invoicecode"));
        assertEquals("2017-03-05", stored.getJSONObject("main").getString("billdate"));
        assertEquals("3", stored.getJSONObject("main").getString("invoicemon"));
        assertEquals("0", stored.getJSONObject("main").getString("actflag"));
        // transactor holds the operator code passed in the Cordova call, and contractno holds the
        // code returned by the 合同 picker.
        assertEquals("E001", stored.getJSONObject("main").getString("transactor"));
        assertEquals("HT-001", stored.getJSONObject("main").getString("contractno"));
        assertEquals(2, stored.getJSONArray("detail").length());
        assertEquals("13%", stored.getJSONArray("detail").getJSONObject(0).getString("taxrate"));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(backEnd.storage, "1.jpg").toPath()));
        // The back end is stopped before the dialog's buttons are tried, so those steps run with
        // no server.
        backEnd.server.stop(0);

        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // 再录一张
        until(() -> shadowOf(check).peekNextStartedActivity() != null);
        Intent again = shadowOf(check).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
        // CLEAR_TOP brings the MainActivity already on the stack back to the top instead of adding
        // a second one above the form.
        assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals("E001", again.getStringExtra("operatorCode"));
        done.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // 退出
        // Exiting finishes the activities asynchronously, so the test waits for MainActivity and
        // then checks that the form has finished too.
        until(main::isFinishing);
        assertTrue(main.isFinishing() && check.isFinishing());
        // The cancelled result for request code 1 reaches the Cordova activity, and the plugin
        // then sends the callback text checked below.
        shadowOf(js.activity).callOnActivityResult(1, Activity.RESULT_CANCELED, null); // the entry has closed
        assertTrue(js.received().contains(" S01 Invoice1 "));
    }
}
