/*
 * Drives SelectActivity, the list picker that CheckActivity opens for its fields, against the
 * loopback back end and its stub base info. Before each test a CheckActivity is opened on a blank
 * photo. pick builds the picker from the intent the form started and waits for a first page or a
 * toast. choose taps a row and hands the answer back to the form. The tests cover paging on
 * scroll, filtering, the extra field a project fills, lists that depend on direction and tax rate,
 * and a list that cannot be fetched.
 */
package com.talvoria.cordova.invoice;

import static com.talvoria.cordova.invoice.InvoiceForm.field;
import static com.talvoria.cordova.invoice.InvoiceForm.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;

import com.talvoria.cordova.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SelectActivityTest {
    private InvoiceForm backEnd;
    private CheckActivity check;

    @Before
    public void openForm() throws Exception {
        // The form is started directly with a path extra, skipping the camera and MainActivity, so
        // any readable JPEG serves here.
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        backEnd = new InvoiceForm(new File(dir, "invoices"));
        File photo = new File(dir, "invoice.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(960, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheckActivity.class)
                .putExtra("productURL", backEnd.productURL).putExtra("path", photo.getPath())
                .putExtra("operatorName", "张伟").putExtra("operatorCode", "E001");
        check = Robolectric.buildActivity(CheckActivity.class, intent).setup().get();
    }

    @After
    public void stop() {
        // Each test starts its own server in @Before, and stopping it here frees its port.
        backEnd.server.stop(0);
    }

    /** Opens the picker of the row labelled label, as CheckActivity starts it. */
    private SelectActivity pick(String label) throws InterruptedException {
        field(check, label).performClick();
        SelectActivity select = Robolectric.buildActivity(SelectActivity.class,
                shadowOf(check).getNextStartedActivityForResult().intent).setup().get();
        ListView list = select.findViewById(R.id.lv1);
        // The list loads off the main thread, and the wait ends when rows arrive or a toast
        // reports a failure, up to five seconds.
        until(() -> list.getAdapter().getCount() > 0 || ShadowToast.getTextOfLatestToast() != null);
        return select;
    }

    /** Taps row position of the picker and hands its answer back to CheckActivity. */
    private void choose(SelectActivity select, int position) {
        ListView list = select.findViewById(R.id.lv1);
        // The row is chosen by the position argument; getChildAt(0) only fills the view parameter.
        list.performItemClick(list.getChildAt(0), position, position);
        // The result code and intent that the picker set are handed to the form as if the picker
        // had closed.
        shadowOf(check).receiveResult(new Intent(check, SelectActivity.class), shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
    }

    @Test
    public void thePickerPagesFiltersAndReturnsTheChosenRow() throws Exception {
        SelectActivity select = pick("经办人");
        ListView list = select.findViewById(R.id.lv1);
        // The first page holds 15 rows. Selecting the last one, index 14, makes the picker fetch
        // the next page, and the total of 18 shows that page added three rows.
        assertEquals(15, list.getAdapter().getCount());
        list.setSelection(14);
        // Idling after setSelection lets the list lay out and report the scroll before the wait
        // begins.
        shadowOf(Looper.getMainLooper()).idle();
        until(() -> list.getAdapter().getCount() > 15);
        assertEquals(18, list.getAdapter().getCount());

        SearchView search = select.findViewById(R.id.srv1);
        search.setQuery("张 伟", false); // a space in the filter
        // The wait ends when the loading dialog closes, so the empty count is read after the query
        // has run, not before it starts.
        until(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, list.getAdapter().getCount());
        search.setQuery("张", false);
        // Three rows match the single character, and the row at position 1 is chosen and written
        // back into the 经办人 field.
        until(() -> list.getAdapter().getCount() == 3);
        assertEquals("张敏", list.getAdapter().getItem(1));
        choose(select, 1);
        assertEquals("张敏", field(check, "经办人").getText().toString());
    }

    @Test
    public void anOutputProjectAlsoShowsItsBillNumber() throws Exception {
        field(check, "进项销项").performClick();
        AlertDialog direction = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The 进项销项 field opens a choice dialog, and item 1 switches the form to 销项 invoices, which
        // changes the row labels and lists used below.
        direction.getListView().performItemClick(null, 1, 1); // 销项发票
        choose(pick("项目"), 1);
        assertEquals("滨江大桥", field(check, "项目").getText().toString());
        // Choosing a project also fills the field labelled 外经证: with the bill number the stub data
        // gives that project.
        assertEquals("WJ2017-002", field(check, "外经证:").getText().toString());
    }

    /**
     * Collects the adapter's items in order, so a whole list can be checked with one assertEquals.
     */
    private static List<Object> rows(SelectActivity select) {
        ListView list = select.findViewById(R.id.lv1);
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getItem(i));
        }
        return rows;
    }

    @Test
    public void typesAreListedByDirectionAndStructuresByTaxRate() throws Exception {
        assertEquals(Arrays.asList("材料采购", "设备租赁"), rows(pick("进项类型")));
        field(check, "进项销项").performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1); // 销项发票
        // After the switch, the type row is labelled 销项类型:, and its picker lists a different set
        // from the 进项类型 list.
        assertEquals(Arrays.asList("工程销售"), rows(pick("销项类型:")));

        EditText rate = field(check, "税率(%)");
        rate.setText("13");
        assertEquals(Arrays.asList("货物"), rows(pick("结构类型")));
        rate.setText("6");
        // setText alone does not change the structure list, so the focus-loss callback is called
        // by hand, as leaving the field would, before the picker opens again.
        rate.getOnFocusChangeListener().onFocusChange(rate, false);
        assertEquals(Arrays.asList("服务"), rows(pick("结构类型")));
    }

    @Test
    public void aListThatCannotBeHadIsReported() throws Exception {
        // The picker is started by hand with a list action that the stub back end does not have.
        // showName and resultCode give the item keys it reads.
        Intent broken = new Intent(check, SelectActivity.class).putExtra("url", backEnd.productURL
                + "/rest/api/attachment/baseinfo/Get?action=nosuchlist&pagesize=15&pagenum=")
                .putExtra("showName", "name").putExtra("resultCode", "code").putExtra("title", "列表");
        Robolectric.buildActivity(SelectActivity.class, broken).setup();
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        // The failure is reported by the 取数失败 toast.
        assertEquals("取数失败", ShadowToast.getTextOfLatestToast());
    }
}
