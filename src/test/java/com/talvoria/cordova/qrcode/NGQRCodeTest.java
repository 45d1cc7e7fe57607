/*
 * Drives the NGQRCode plugin through JsBridge as the web page would. The encode test reads the
 * written PNG back with ZXing and checks its centre colour, its file name rules and its error
 * answers. The scan test starts the capture screen from the intent the plugin fires, feeds it NV21
 * preview frames built by frame(), and relays the screen's result back so the first scan call's
 * callback receives the text. Native graphics mode gives the bitmaps real pixels to decode.
 */
package com.talvoria.cordova.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.talvoria.cordova.R;

import org.apache.cordova.JsBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NGQRCodeTest {
    private static final String TEXT = "https://talvoria.example/card?id=7";
    private static final String ORDER = "https://shop.example.com/orders/2026/0815/TV-20260815-0042?token=ab12cd";

    @Test
    public void encodeWritesTheCodeWithTheIconInItsFolder() throws Exception {
        // External storage is marked mounted so the plugin can write the image under it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        JsBridge js = JsBridge.launch();
        File image = new File(Environment.getExternalStorageDirectory(), "netcall/cordovaFile/qrcode/card.png");
        // In the bridge's encoding a string result starts with s, so the answer must end with the
        // file URI of card.png in that folder.
        assertTrue(js.call("NGQRCode", "encode", "[\"" + TEXT + "\",\"card.png\"]").endsWith("s" + Uri.fromFile(image)));

        Bitmap written = BitmapFactory.decodeFile(image.getPath());
        assertEquals(TEXT, read(written));
        int middle = written.getPixel(written.getWidth() / 2, written.getHeight() / 2);
        // The centre pixel must be bluish (blue above 0xA0, red below 0x60), which tells the icon
        // over the middle apart from black or white modules; the pixel in hex is the failure
        // message.
        assertTrue(Integer.toHexString(middle), (middle & 0xFF) > 0xA0 && ((middle >> 16) & 0xFF) < 0x60);
        // ZXing's border for this text is narrower than a tenth of the picture
        js.call("NGQRCode", "encode", "[\"" + ORDER + "\",\"order.png\"]");
        assertEquals(ORDER, read(BitmapFactory.decodeFile(new File(image.getParent(), "order.png").getPath())));

        // Encoding other text to a name already written answers the same URI.
        assertTrue(js.call("NGQRCode", "encode", "[\"other\",\"card.png\"]").endsWith("s" + Uri.fromFile(image)));
        // Empty text answers an error message instead of a file URI.
        assertTrue(js.call("NGQRCode", "encode", "[\"\",\"empty.png\"]").endsWith("参数为空"));
        // A name holding ../ answers an error message.
        assertTrue(js.call("NGQRCode", "encode", "[\"x\",\"../x.png\"]").endsWith("文件名无效"));
    }

    private static String read(Bitmap written) throws Exception {
        int width = written.getWidth();
        int height = written.getHeight();
        int[] pixels = new int[width * height];
        // The ARGB pixels are copied row by row, with a stride of width, into the one array
        // RGBLuminanceSource takes; decode throws NotFoundException when no code is found, which
        // fails the test.
        written.getPixels(pixels, 0, width, 0, 0, width, height);
        RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    /** A preview frame in NV21 whose luminance shows text as a QR code. */
    private static byte[] frame(String text, int width, int height) throws Exception {
        // The code is a square of the frame's height, so it fills the left part of a wider frame;
        // for 640x480 it is 480x480 and the array holds 640*480*3/2 = 460800 bytes.
        BitMatrix code = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, height, height);
        byte[] nv21 = new byte[width * height * 3 / 2];
        // 128 is neutral chroma for the interleaved half that follows the luminance plane.
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Dark modules get luminance 0; light ones and every column to the right of the
                // code get 255.
                nv21[y * width + x] = (byte) (x < code.getWidth() && code.get(x, y) ? 0 : 255);
            }
        }
        return nv21;
    }

    @Test
    public void scanAnswersTheTextOfTheFirstFrameThatHoldsACode() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        JsBridge js = JsBridge.launch();
        // scan answers nothing at once and starts the capture activity, whose intent is taken
        // next.
        assertNull(js.call("NGQRCode", "scan", "[]"));
        Intent scan = shadowOf(js.activity).getNextStartedActivity();
        // This encode takes callback NGQRCode2, leaving NGQRCode1 to the open scan checked below.
        js.call("NGQRCode", "encode", "[\"x\",\"\"]"); // while the scan is open
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        SurfaceView preview = capture.findViewById(R.id.preview_view);
        // Each registered callback's surfaceCreated is called by the test, as a real surface would
        // on creation.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        Camera.Size size = Camera.open(0).getParameters().getPreviewSize();

        // An all-zero frame is black, holds no code and leaves the activity running.
        capture.onPreviewFrame(new byte[size.width * size.height * 3 / 2], null);
        assertFalse(capture.isFinishing());
        capture.onPreviewFrame(frame(TEXT, size.width, size.height), null);
        assertTrue(capture.isFinishing());
        // The capture's result code and intent go to the launching activity, which delivers the
        // text to callback NGQRCode1.
        shadowOf(js.activity).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        assertTrue(js.received().endsWith(" NGQRCode1 s" + TEXT));

        js.call("NGQRCode", "scan", "[]");
        capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        // Going back gives RESULT_CANCELED, and JavaScript receives nothing for the cancelled
        // scan.
        capture.onBackPressed();
        shadowOf(js.activity).receiveResult(shadowOf(js.activity).getNextStartedActivity(), shadowOf(capture).getResultCode(), null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
        assertNull(js.received());
    }
}
