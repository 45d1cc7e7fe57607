/*
 * Opens the back camera while resumed and feeds its preview frames to a ZXing reader. The camera
 * opens in onResume and the surface arrives in surfaceCreated, in either order, so each starts the
 * preview only if the other is ready; onPause undoes both. The first frame that decodes sets the
 * result and finishes the activity.
 */
package com.talvoria.cordova.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

/**
 * The scan screen: shows the camera's preview and decodes its frames until one holds a code, then
 * finishes with RESULT_OK and the text in extra "result". Back finishes with RESULT_CANCELED.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "CaptureActivity";
    private final CameraFacing cameraFacing = CameraFacing.BACK;
    /**
     * One reader serves every frame; it is reset after each attempt so no state carries from one
     * frame to the next.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private Camera camera;
    private Camera.Size previewSize;
    private SurfaceHolder surfaceHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout and view ids are looked up by name at runtime rather than through the R class.
        NGFakeR fakeR = new NGFakeR(this);
        setContentView(fakeR.getId("layout", "qrcode_capture"));
        SurfaceView surfaceView = (SurfaceView) findViewById(fakeR.getId("id", "preview_view"));
        // Registering the callback is what makes surfaceCreated and surfaceDestroyed arrive.
        surfaceView.getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        camera = Camera.open(findCamera());
        // On the first resume the surface usually does not exist yet, and surfaceCreated starts
        // the preview instead.
        if (surfaceHolder != null) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        if (camera != null) {
            // Clears the frame callback before stopping and releasing, so no frame reaches a
            // released camera. Setting the field to null keeps surfaceCreated from using it.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    /** The id of the first camera facing the chosen way, else camera 0. */
    private int findCamera() {
        int wanted = cameraFacing == CameraFacing.BACK ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == wanted) {
                return id;
            }
        }
        // Falls back to camera 0 when no camera faces the wanted way.
        return 0;
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(surfaceHolder);
        } catch (IOException e) {
            // A failed display hookup is only logged; the preview still starts so frames keep
            // coming.
            Log.e(TAG, "preview display", e);
        }
        // onPreviewFrame needs the frame size to read the luminance plane, so it is fetched each
        // time the preview starts.
        previewSize = camera.getParameters().getPreviewSize();
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Treats the first width×height bytes of the frame as luminance, over the whole frame,
        // unmirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.width, previewSize.height,
                0, 0, previewSize.width, previewSize.height, false);
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            // Success only: decodeWithState throws ReaderException when the frame holds no
            // readable code.
            setResult(RESULT_OK, new Intent().putExtra("result", result.getText()));
            finish();
        } catch (ReaderException e) {
            // no code in this frame: wait for the next one
        } finally {
            reader.reset();
        }
    }
}
