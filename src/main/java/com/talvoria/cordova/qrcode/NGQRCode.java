/*
 * Cordova plugin that turns text into a QR code image with a logo in its centre, or opens a
 * scanning activity and returns what it read. For "encode", execute checks the arguments and
 * resolves the file inside a fixed folder on external storage or in the app's files directory.
 * Unless that file already exists, it then chains encode, addLogo and saveImage, which answer the
 * JavaScript caller through the shared callbackContext field. For "scan", execute launches
 * CaptureActivity under SCAN_REQUEST_CODE, and onActivityResult later answers through
 * scanCallbackContext. Every call overwrites callbackContext, so the encode helpers rely on
 * running inside the same execute call that set it.
 */
package com.talvoria.cordova.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class NGQRCode extends CordovaPlugin {

    /**
     * Request code that lets onActivityResult tell this plugin's scan result apart from other
     * activity results it receives.
     */
    private static final int SCAN_REQUEST_CODE = 195543262;

    private static final String IMAGE_NAME_SUFFIX = ".png";

    // 二维码尺寸
    private static final int IMAGE_SIZE = 300;

    // 二维码边距
    private static final int BORDER = 3;

    // 二维码背景颜色
    private static final int WHITE = 0xFFFFFFFF;

    // 二维码颜色
    private static final int BLACK = 0xFF000000;

    //二维码中心Logo尺寸
    private static final int LOGO_SIZE = 60;

    /**
     * Relative path appended to the storage root chosen by getDocumentsDirectory, giving
     * <root>/netcall/cordovaFile/qrcode.
     */
    private static final String QRCODE_DIRECTORY = "netcall/cordovaFile/qrcode";

    /**
     * Holds the most recent call's context; encode answers through it.
     */
    private CallbackContext callbackContext;

    /**
     * Holds the latest scan's context, so its result goes to that scan whatever came after it.
     */
    private CallbackContext scanCallbackContext;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        cordova.getThreadPool();
    }

    /**
     * Returns true for encode and scan even though their answers arrive later through the
     * callbacks, and false for an unknown action. args.getString throws JSONException when an
     * index is missing, and that exception is passed on to Cordova.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean result = true;
        this.callbackContext = callbackContext;
        if ("encode".equals(action)) {
            //生成二维码
            String data = args.getString(0);
            String fileName = args.getString(1);
            // Only data is rejected when empty; an empty file name is allowed and replaced below.
            if (data == null || fileName == null || "".equals(data)) {
                callbackContext.error("参数为空");
                return false;
            }
            if ("".equals(fileName)) {
                // Names the file after the current time in milliseconds plus .png, so saveImage
                // writes PNG data.
                fileName = System.currentTimeMillis() + IMAGE_NAME_SUFFIX;
            }
            String imagePath = getDocumentsDirectory();
            File image = new File(imagePath, fileName);
            // Rejects names that resolve outside the folder, such as ../x.png, before anything is
            // written.
            if (!isInDirectory(new File(imagePath), image)) {
                callbackContext.error("文件名无效");
                return false;
            }
            // An existing file is returned as-is without re-encoding, so the same name with
            // different data returns the old image, as the same file URI.
            if (image.exists()) {
                callbackContext.success(Uri.fromFile(image).toString());
            } else {
                Bitmap bitmap = encode(data, IMAGE_SIZE);
                // A null bitmap means encode has already sent the error, so nothing is saved and
                // no success follows.
                if (bitmap != null) {
                    Bitmap logoBitmap = addLogo(bitmap);
                    saveImage(logoBitmap, image);
                }
            }
        } else if ("scan".equals(action)) {
            this.scanCallbackContext = callbackContext;
            Intent intent = new Intent();
            intent.setClass(cordova.getActivity(), CaptureActivity.class);
            // Registering this plugin as the receiver routes the activity's result to
            // onActivityResult below.
            cordova.startActivityForResult(this, intent, SCAN_REQUEST_CODE);
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Renders data as a QR bitmap of the requested size, with level Q error correction and UTF-8
     * text; on a WriterException it reports the error through callbackContext and returns null.
     */
    private Bitmap encode(String data, int size) {
        Hashtable<EncodeHintType, Object> hints = new Hashtable<>();
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.Q);
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        BitMatrix bitMatrix = null;
        try {
            bitMatrix = new MultiFormatWriter().encode(data, BarcodeFormat.QR_CODE, size, size, hints);
        } catch (WriterException e) {
            callbackContext.error("生成二维码失败");
            return null;
        }
        // The pixel array follows the matrix's own dimensions rather than the size that was
        // requested.
        int width = bitMatrix.getWidth();
        int height = bitMatrix.getHeight();
        int[] pixels = new int[width * height];
        //设置二维码颜色
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (bitMatrix.get(x, y)) {
                    // Row-major index: pixel (x, y) sits at y * width + x, so (2, 1) in a 300-wide
                    // image is index 302.
                    pixels[y * width + x] = BLACK;
                } else {
                    pixels[y * width + x] = WHITE;
                }
            }
        }
        // A bitmap created this way is mutable, which addLogo needs in order to draw on it with a
        // Canvas.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    //在二维码中间添加Logo图案
    private Bitmap addLogo(Bitmap bitmap) {
        // Looks up the app's drawable named icon through NGFakeR; it must be a BitmapDrawable, or
        // the cast below throws ClassCastException.
        NGFakeR ngFakeR = new NGFakeR(cordova.getActivity());
        Drawable drawable = cordova.getActivity().getResources().getDrawable(ngFakeR.getId("drawable", "icon"));
        Bitmap logo = ((BitmapDrawable) drawable).getBitmap();
        // 获得图片的宽高
        Matrix matrix = new Matrix();
        int logoW = logo.getWidth();
        int logoH = logo.getHeight();
        // Width and height are scaled separately to LOGO_SIZE, so the aspect ratio is not kept: a
        // 120x90 logo gets sx 0.5 and sy about 0.667 and comes out 60x60.
        float sx = (float) LOGO_SIZE / logoW;
        float sy = (float) LOGO_SIZE / logoH;
        matrix.setScale(sx, sy);
        logo = Bitmap.createBitmap(logo, 0, 0, logoW, logoH, matrix, true);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        // Centre of the code as ZXing drew it, with its whole quiet zone: 150 in the 300 px image.
        int x = bitmap.getWidth() / 2;
        int y = bitmap.getHeight() / 2;
        int logoM = LOGO_SIZE / 2;
        // White backing 3 px larger than the logo on each side: from 117 to 183.
        RectF rect = new RectF(x - logoM - 3, y - logoM - 3, x + logoM + 3, y + logoM + 3);
        Canvas canvas = new Canvas(bitmap);
        // Corner radius 10 in both directions; the white paint blanks the modules behind the logo.
        canvas.drawRoundRect(rect, 10, 10, paint);
        // The logo's top-left corner is the centre minus half of LOGO_SIZE, 120 in a 300 px image,
        // so the logo spans 120 to 180 inside its backing.
        canvas.drawBitmap(logo, x - logoM, y - logoM, null);
        // Draws onto and returns the same bitmap it was given, not a copy.
        return bitmap;
    }

    /**
     * Writes the bitmap to image, then answers callbackContext with the file URI on success or
     * with an error message on failure.
     */
    private void saveImage(Bitmap logoBitmap, File image) {
        OutputStream outputStream;
        try {
            image.createNewFile();
            outputStream = new FileOutputStream(image);
            try {
                // PNG data for a name ending in .png, else JPEG; the quality value of 100 is the
                // maximum.
                logoBitmap.compress(image.getName().toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, outputStream);
                outputStream.flush();
            } finally {
                // The finally block closes the stream even when compress or flush throws, and the
                // exception still reaches the catches below.
                outputStream.close();
            }
            callbackContext.success(Uri.fromFile(image).toString());
        } catch (FileNotFoundException e) {
            callbackContext.error("文件不存在");
        } catch (IOException e) {
            callbackContext.error("保存图片失败");
        }
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first. Appending
     * the separator keeps a sibling such as qrcode2/x.png from matching the qrcode prefix. The
     * directory itself does not count as inside it, and any IOException counts as outside.
     */
    private static boolean isInDirectory(File directory, File file) {
        try {
            String base = directory.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Uses external storage when it is mounted, otherwise the app's private files directory, then
     * appends QRCODE_DIRECTORY and creates any missing folders.
     */
    private String getDocumentsDirectory() {
        String sdPath;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            sdPath = cordova.getActivity().getFilesDir().getAbsolutePath();
        }
        String imagePath = sdPath + "/" + QRCODE_DIRECTORY;
        File file = new File(imagePath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return imagePath;
    }

    /**
     * Handles only SCAN_REQUEST_CODE. RESULT_OK passes the intent's result extra to the scan
     * callback, RESULT_CANCELED sends nothing back to JavaScript, and any other code reports an
     * error.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == SCAN_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                String scanResult = intent.getStringExtra("result");
                scanCallbackContext.success(scanResult);
            } else if (resultCode != Activity.RESULT_CANCELED) {
                scanCallbackContext.error("扫描失败");
            }
        }
    }
}
