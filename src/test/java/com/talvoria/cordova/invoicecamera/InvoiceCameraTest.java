/*
 * Tests the invoice camera plugin. A Cordova call opens the camera activity, and a shadowed Camera
 * returns a synthetic photo of a light sheet on a dark ground. The activity crops that photo to
 * the sheet while loadingView is shown. The tests check the cropped size at two qualities, and
 * where the result goes with external storage unmounted or mounted. With destination "1" the
 * answer is a file path and with "0" it is Base64 JPEG data. Back answers with an empty payload.
 */
package com.talvoria.cordova.invoicecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.talvoria.cordova.R;

import org.apache.cordova.JsBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * The Config annotation swaps Robolectric's Camera shadow for PhotoCamera, so every takePicture in
 * these tests gives the same synthetic shot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = InvoiceCameraTest.PhotoCamera.class)
public class InvoiceCameraTest {
    /** The device's camera, whose 2000 x 1500 px shot is a light sheet, 1200 x 900 px, on a dark ground. */
    @Implements(Camera.class)
    public static class PhotoCamera extends ShadowCamera {
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // The sheet spans x 400..1600 and y 300..1200, that is 1200 x 900 px, centred in the
            // 2000 x 1500 frame. Its red value of 235 is what the later check against 200 relies
            // on.
            Bitmap shot = Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888);
            shot.eraseColor(Color.rgb(40, 40, 45));
            Path sheet = new Path();
            sheet.moveTo(400, 300);
            sheet.lineTo(1600, 300);
            sheet.lineTo(1600, 1200);
            sheet.lineTo(400, 1200);
            sheet.close();
            Paint paper = new Paint();
            paper.setColor(Color.rgb(235, 235, 225));
            new Canvas(shot).drawPath(sheet, paper);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            shot.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
            // Only the jpeg callback is called, with a null camera; shutter and raw are ignored.
            jpeg.onPictureTaken(bytes.toByteArray(), null);
        }
    }

    /**
     * JUnit makes a new instance for each test, so each test gets its own JsBridge and Cordova
     * activity.
     */
    private final JsBridge js = JsBridge.launch();

    private MainActivity open(String destinationType) {
        js.call("InvoiceCamera", "invoicecamera", "[\"" + destinationType + "\"]");
        // Robolectric never creates a real surface, so surfaceCreated is sent by hand to each
        // callback registered on the preview's holder.
        MainActivity camera = Robolectric.buildActivity(MainActivity.class, shadowOf(js.activity).getNextStartedActivity()).setup().get();
        SurfaceView preview = camera.findViewById(R.id.surfaceView);
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        return camera;
    }

    /** The cropped picture once the crop thread is done. */
    private Bitmap cropped(MainActivity camera) throws InterruptedException {
        // Waits while loadingView is visible, for up to 500 rounds of 20 ms, which is ten seconds,
        // twice the limit of InvoiceForm.until.
        for (int i = 0; i < 500 && camera.findViewById(R.id.loadingView).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The cropped bitmap is read back from the drawable of the crop view.
        return ((BitmapDrawable) ((ImageView) camera.findViewById(R.id.cropView)).getDrawable()).getBitmap();
    }

    private String closed(MainActivity camera) {
        assertTrue(camera.isFinishing());
        // The camera's result is delivered to the Cordova activity, whose plugin then sends the
        // text that received() returns.
        shadowOf(js.activity).receiveResult(new Intent(js.activity, MainActivity.class),
                shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        return js.received();
    }

    @Test
    public void aShotIsCroppedToTheSheetAndSaved() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        MainActivity camera = open("1");
        camera.findViewById(R.id.bnt_takepicture).performClick();
        Bitmap sheet = cropped(camera);
        // Worked example: decoding the 2000 px shot at 1000 px halves the 1200 x 900 sheet to 600
        // x 450, and 0.9 of that is 540 x 405. The 8 px tolerance absorbs the crop edges, and
        // (270, 200) is the centre of the sheet.
        assertEquals(540, sheet.getWidth(), 8);  // the sheet in the shot decoded at 1000 px, at the standard quality, 0.9
        assertEquals(405, sheet.getHeight(), 8);
        assertTrue(Color.red(sheet.getPixel(270, 200)) > 200);

        camera.findViewById(R.id.buttonPixels).performClick();
        ListView qualities = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Item 2, 原图, keeps the decoded size, so the sheet comes back at 600 x 450.
        qualities.performItemClick(null, 2, 2); // 原图
        sheet = cropped(camera);
        assertEquals(600, sheet.getWidth(), 8);
        assertEquals(450, sheet.getHeight(), 8);

        camera.findViewById(R.id.bnt_enter).performClick();
        String sent = closed(camera);
        // The answer carries " s" before its payload, and the substring takes everything after the
        // first " s".
        String path = sent.substring(sent.indexOf(" s") + 2);
        // With storage unmounted, the picture is written to the finger folder under the app's own
        // files directory.
        assertEquals(new File(camera.getFilesDir(), "finger"), new File(path).getParentFile()); // no SD card
        assertEquals(600, BitmapFactory.decodeFile(path).getWidth(), 8);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A new camera opened with storage mounted and destination "0" is back at the default
        // quality, 540 px wide, so the earlier choice of 原图 did not carry over.
        camera = open("0");
        camera.findViewById(R.id.bnt_takepicture).performClick();
        cropped(camera);
        camera.findViewById(R.id.bnt_enter).performClick();
        sent = closed(camera);
        byte[] jpeg = Base64.decode(sent.substring(sent.indexOf(" s") + 2), Base64.DEFAULT);
        assertEquals(540, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth(), 8);
    }

    @Test
    public void backAnswersNothing() {
        MainActivity camera = open("1");
        camera.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back closes the camera with nothing after " s".
        assertTrue(closed(camera).endsWith(" s"));
    }
}
