/*
 * A full-screen camera activity that takes one picture, crops the document in it and saves the
 * result for the caller. The surface callback opens and configures the camera and runs the
 * preview. A shutter press delivers JPEG bytes to MyPictureCallback, which shows a downsampled
 * copy and starts a background crop. The crop thread shares srcBitmap, cropviewBitmap and
 * cropSerial with the UI thread under the activity's monitor, and reports back through MyHandler.
 * Enter writes cropviewBitmap as a JPEG, sets RESULT_OK with its path in the "path" extra and
 * finishes; cancel returns to the preview.
 */
package com.talvoria.cordova.invoicecamera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.talvoria.cordova.album.FakeR;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;

public class MainActivity extends Activity {
    /**
     * Read once in init and used only to match picture sizes to the window's aspect.
     */
    private int windowWidth;
    private int windowHeight;
    private WindowManager mWindowManager;

    private SurfaceView surfaceView;
    private Camera camera;
    private Camera.Parameters parameters = null;
    private Button buttonPixels;
    private Button buttonFlash;
    private Button bntTakePic;

    private PopupWindow popupWindow = null;
    private ImageView cropView;
    private Button bntEnter;
    private Button bntCancel;
    private ProgressBar loadingView;

    /**
     * srcBitmap is the downsampled decode of the last shot. cropviewBitmap is what is shown and
     * saved: first a scaled copy of srcBitmap (or srcBitmap itself at scale 1), then the crop
     * result. Both are freed by recycleBitmaps.
     */
    private Bitmap cropviewBitmap = null;
    private Bitmap srcBitmap = null;
    /**
     * Index of the chosen popup entry, 0, 1 or 2, which maps to crop scale 0.9, 0.95 or 1.
     */
    private int quality = 0; //照片质量

    /**
     * Camera sizes chosen in init; they stay 0 until a candidate is found.
     */
    private int PictureWidth = 0;
    private int PictureHeight = 0;
    private int PreviewWidth = 0;
    private int PreviewHeight = 0;
    /**
     * Appended to the external storage root or to getFilesDir(). The slashes at both ends let the
     * file name follow directly.
     */
    private String savePath = "/finger/"; // Local Path
    /**
     * Full JPEG bytes of the last shot, kept so a quality change can re-crop from the start.
     */
    private byte[] byteData;
    // Counts crops and cancels; a crop thread that a later crop or a cancel has overtaken leaves
    // the bitmaps alone.
    private volatile int cropSerial = 0;

    private MyHandler myHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(FakeR.getId(this, "layout", "mycamera_activity_main"));
        init();
    }

    /**
     * Read by the crop thread to choose between the error message and the crop.
     */
    private boolean openCVLoaded =false;
    @Override
    protected void onResume() {
        super.onResume();
        OpenCVLoader.initDebug();
        // The loader callback is called directly with SUCCESS, so openCVLoaded is true after every
        // resume, whatever initDebug returned.
        openCVLoaderCallback.onManagerConnected(BaseLoaderCallback.SUCCESS);
        openCVLoaded=true;
        System.loadLibrary("opencv_java3");
    }

    // private cache bit and control bit
    private int IS_TOOK = 0;

    // Part init
    @SuppressWarnings("deprecation")
    private void init() {
        // Created on the UI thread, so handleMessage runs there and may touch views.
        myHandler = new MyHandler();
        mWindowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        windowWidth = mWindowManager.getDefaultDisplay().getWidth();
        windowHeight = mWindowManager.getDefaultDisplay().getHeight();

        // Opened here so its supported sizes can be read before the surface exists; initCamera
        // reuses this instance.
        camera = Camera.open();
        parameters = camera.getParameters();

        List<Camera.Size> pictureSizeList = parameters.getSupportedPictureSizes();
        // Only lists with more than one entry are scanned; otherwise the size stays 0.
        if (pictureSizeList.size() > 1) {
            for (Iterator<Camera.Size> iterator = pictureSizeList.iterator(); iterator.hasNext();) {
                Camera.Size cur = iterator.next();
                // A size is taken when it is no smaller in either dimension than the current pick,
                // and its width is within 20 px of the width the window's aspect gives for its
                // height. Example, window 1920x1080: 4000x2250 gives 1920*2250/1080 = 4000,
                // difference 0, accepted; 4000x3000 gives 5333, rejected.
                if (cur.width >= PictureWidth && cur.height >= PictureHeight &&
                        (Math.abs(windowWidth * cur.height / windowHeight - cur.width) < 20)) {
                    //请注意这是竖屏参数
                    PictureWidth = cur.width;
                    PictureHeight = cur.height;
                }
            }
        }

        List<Camera.Size> sizeList = parameters.getSupportedPreviewSizes();
        if (sizeList.size() > 1) {
            for (Iterator<Camera.Size> iterator = sizeList.iterator();iterator.hasNext();) {
                Camera.Size cur = iterator.next();
                // Keeps the last size that is no smaller in either dimension than the current
                // pick, so a size that is wider but shorter than the pick is passed over.
                if (cur.width >= PreviewWidth  && cur.height >= PreviewHeight ) {
                    PreviewWidth = cur.width;
                    PreviewHeight = cur.height;
                }
            }
        }

        // 像素设置
        buttonPixels = (Button)findViewById(FakeR.getId(this, "id", "buttonPixels"));
        // 闪光灯
        buttonFlash = (Button)findViewById(FakeR.getId(this, "id", "buttonFlash"));

        bntTakePic = (Button) findViewById(FakeR.getId(this, "id", "bnt_takepicture"));
        bntEnter = (Button)findViewById(FakeR.getId(this, "id", "bnt_enter"));
        bntCancel = (Button)findViewById(FakeR.getId(this, "id", "bnt_cancel"));

        bntTakePic.setVisibility(View.VISIBLE);
        bntEnter.setVisibility(View.INVISIBLE);
        bntCancel.setVisibility(View.INVISIBLE);


        // Offers three quality levels in a popup list. Picking a new one shows the spinner and
        // re-crops byteData at the matching scale.
        buttonPixels.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(MainActivity.this,
                        FakeR.getId(MainActivity.this, "layout", "mycamera_list_item"),
                        FakeR.getId(MainActivity.this, "id", "mycamera_list_item_textview"),
                        new String[]{"标清", "高清", "原图"});
                ListView listview = new ListView(MainActivity.this);
                listview.setAdapter(adapter);
                listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Picking the level already in use only closes the popup.
                        if (quality != position) {
                            quality = position;
                            loadingView.setVisibility(View.VISIBLE);

                            switch (quality) {
                                case 0:
                                    buttonPixels.setText("标清");
                                    cropThread(byteData, 0.9f);
                                    break;
                                case 1:
                                    cropThread(byteData, 0.95f);
                                    buttonPixels.setText("高清");
                                    break;
                                case 2:
                                    cropThread(byteData, 1f);
                                    buttonPixels.setText("原图");
                                    break;
                            }
                        }
                        popupWindow.dismiss();
                    }
                });

                // The popup is built once, so the list from the first click stays its content;
                // lists built on later clicks are not shown.
                if (popupWindow == null) {
                    popupWindow = new PopupWindow(MainActivity.this);
                    popupWindow.setHeight(240);
                    popupWindow.setWidth(180);
                    popupWindow.setOutsideTouchable(true);
                    popupWindow.setFocusable(true);
                    popupWindow.setContentView(listview);
                }

                popupWindow.showAsDropDown(v, -60, 0);
            }
        });

        buttonFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's label is the only flash state kept. The "闪光灯开" label switches to
                // off with FLASH_MODE_OFF; any other label switches back with FLASH_MODE_TORCH.
                // Parameters are read fresh each time.
                if (buttonFlash.getText().toString().equals("闪光灯开")) {
                    buttonFlash.setText("闪光灯关");
                    if(camera != null) {
                        parameters = camera.getParameters();
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        camera.setParameters(parameters);
                    }
                } else {
                    buttonFlash.setText("闪光灯开");
                    if (camera != null) {
                        parameters = camera.getParameters();
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        camera.setParameters(parameters);
                    }
                }
            }
        });

        bntTakePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (camera != null) {
                    // The JPEG bytes arrive in MyPictureCallback; the shutter and raw callbacks
                    // are left null.
                    camera.takePicture(null, null, new MyPictureCallback());
                }
            }
        });

        bntEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cropviewBitmap is null before a shot and after a cancel, so nothing can be saved
                // then.
                if (cropviewBitmap == null){
                    Toast.makeText(getApplicationContext(),"无法保存图片",Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        // External storage is used when mounted, otherwise the app's files
                        // directory. Both set RESULT_OK with the saved path as the "path" extra
                        // that InvoiceCamera reads.
                        if (isHaveSDCard()) {
                            saveToSDCard();
                        } else {
                            saveToRoot();
                        }
                    } catch (IOException e) {
                        // On a failed write the activity stays open with the shot shown, so saving
                        // can be tried again.
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(),"无法保存图片",Toast.LENGTH_SHORT).show();
                        return;
                    }

                    //recycle bitmap for memory
                    recycleBitmaps();

                    // Returns the result set by the save method to InvoiceCamera.onActivityResult.
                    finish();
                }
            }
        });

        bntCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the preview layout. recycleBitmaps raises cropSerial, so a pending crop
                // thread gives up instead of touching the freed bitmaps.
                bntTakePic.setVisibility(View.VISIBLE);
                bntCancel.setVisibility(View.INVISIBLE);

                //recycle bitmap for memory
                recycleBitmaps();
                loadingView.setVisibility(View.GONE);

                bntEnter.setVisibility(View.INVISIBLE);
                buttonPixels.setVisibility(View.GONE);

                cropView.setVisibility(View.GONE);
                cropView.setImageBitmap(null);

                // Showing the surface again lets it be created anew, and surfaceCreated reopens
                // the camera and restarts the preview.
                surfaceView.setVisibility(View.VISIBLE);

                // From here on the back key finishes the activity instead of cancelling.
                IS_TOOK = 0;
            }
        });

        cropView = (ImageView)findViewById(FakeR.getId(this, "id", "cropView"));
        loadingView = (ProgressBar)findViewById(FakeR.getId(this, "id", "loadingView"));

        surfaceView = (SurfaceView)findViewById(FakeR.getId(this, "id", "surfaceView"));
        // Push buffers are the surface type older Android versions need for a camera preview;
        // newer versions set it themselves.
        surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceView.getHolder().setKeepScreenOn(true);
        surfaceView.getHolder().addCallback(new MyMVSurfaceCallBack());

        // 计算surfaceView的宽高
        ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
        Point outSize = DisplayUtil.getScreenMetrics(this);
        lp.width = outSize.x;
        lp.height = outSize.y;
        // 赋值并设置界面
        surfaceView.getHolder().setFixedSize(outSize.x, outSize.y);
        surfaceView.setLayoutParams(lp);

        surfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Each touch asks for a focus pass; returning false leaves the event unconsumed.
                camera.autoFocus(null);
                return false;
            }
        });
    }

    //Build Camera Parameter
    private void initCamera() {
        // camera is null after surfaceDestroyed released it, so a recreated surface reopens it
        // here.
        if (camera == null)
            camera = Camera.open();
        parameters = camera.getParameters();

        // The picture size is the largest supported one with the window's aspect; without one the
        // camera keeps its own picture size.
        parameters.setPreviewSize(PreviewWidth, PreviewHeight);
        if (PictureWidth > 0) {
            parameters.setPictureSize(PictureWidth, PictureHeight);
        }
        // Flash is switched to torch mode every time the surface is created.
        parameters.setPictureFormat(PixelFormat.JPEG);
        parameters.setJpegQuality(50);
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(parameters);
    }

    // Load OpenCv
    private BaseLoaderCallback openCVLoaderCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            // Only SUCCESS sets the flag; other statuses go to the base class.
            switch (status) {
                case LoaderCallbackInterface.SUCCESS:
                {
                    openCVLoaded = true;
                } break;
                default:
                {
                    super.onManagerConnected(status);
                } break;
            }
        }
    };

    // Overtakes any crop still running, then frees the shot's bitmaps
    private synchronized void recycleBitmaps() {
        // Raising the serial makes a waiting crop thread return at its check. Because this method
        // holds the same monitor as the crop thread, it runs only after a running crop has
        // finished. At scale 1 both fields can name the same bitmap.
        cropSerial++;
        if (cropviewBitmap != null) { cropviewBitmap.recycle(); } cropviewBitmap = null;
        if (srcBitmap != null) { srcBitmap.recycle(); } srcBitmap = null;
    }

    // Do crop
    private void cropThread(final byte[] tmpData, final float quality) {
        // Decoding and cropping run off the UI thread, one crop at a time. The results reach the UI
        // only through myHandler, with state "error" (OpenCV not loaded), "null" (no rectangle
        // found) or "finish".
        final int serial = ++cropSerial;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The monitor serializes crops with each other and with recycleBitmaps. Example:
                // the level changes to 1 while the 0.9 crop runs; serial 2 waits, then runs. Had a
                // cancel come in between, cropSerial would be 3 and serial 2 would return.
                synchronized (MainActivity.this) {
                    if (serial != cropSerial) {
                        return;
                    }
                    // Rebuilds cropviewBitmap from srcBitmap at the given scale, so every crop
                    // starts from the uncropped shot rather than from an earlier crop result.
                    byteToBitmap(tmpData, quality);
                    if(!openCVLoaded){
                        Message msg = myHandler.obtainMessage();
                        Bundle bundle = new Bundle();
                        bundle.putString("state","error");
                        msg.setData(bundle);
                        myHandler.sendMessage(msg);
                    }else {
                        Mat src = ImageUtils.bitmapToMat(cropviewBitmap);
                        RectFinder rectFinder = new RectFinder(0.2, 0.98);
                        MatOfPoint2f rect = rectFinder.findRectangle(src);
                        // With no rectangle, cropviewBitmap keeps the scaled, uncropped image, and
                        // that is what Enter saves.
                        if (rect == null){
                            Message msg = myHandler.obtainMessage();
                            Bundle bundle = new Bundle();
                            bundle.putString("state","null");
                            msg.setData(bundle);
                            myHandler.sendMessage(msg);
                        } else {
                            PerspectiveTransformation pt = new PerspectiveTransformation();
                            Mat dst = pt.transform(src, rect);
                            // The transformed image replaces the scaled one as the bitmap that is
                            // shown and saved.
                            cropviewBitmap = ImageUtils.matToBitmap(dst);

                            Message msg = myHandler.obtainMessage();
                            Bundle bundle = new Bundle();
                            bundle.putString("state", "finish");
                            msg.setData(bundle);
                            myHandler.sendMessage(msg);
                        }
                    }
                }
            }
        }).start();
    }

    // Determine if SD card exists
    public static boolean isHaveSDCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()); }

    // Save bitmap to SDCard
    @SuppressLint("SimpleDateFormat")
    public void saveToSDCard() throws IOException {
        Date date = new Date();
        // File names are the local time down to the second, in the pattern shown, plus ".jpg".
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        String filename = format.format(date) + ".jpg";
        File fileFolder = new File(Environment.getExternalStorageDirectory() + savePath);
        // mkdir creates only the last folder level, directly under the storage root.
        if (!fileFolder.exists()) {
            fileFolder.mkdir();
        }
        File jpgFile = new File(fileFolder, filename);
        FileOutputStream outputStream = new FileOutputStream(jpgFile);
        // Re-encoded at JPEG quality 80, separate from the camera's quality 50.
        cropviewBitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
        outputStream.flush();
        outputStream.close();
        Intent mIntent = new Intent();
        // Built the same way as jpgFile: root, then savePath, then the file name.
        mIntent.putExtra("path", Environment.getExternalStorageDirectory() + savePath + filename);
        setResult(RESULT_OK, mIntent);
    }

    // Save Bitmap to Root
    @SuppressLint("SimpleDateFormat")
    public void saveToRoot() throws IOException {
        Date date = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        String filename = format.format(date) + ".jpg";
        // getFilesDir is the app's own storage, used when no external storage is mounted.
        File fileFolder = new File(getFilesDir() + savePath);
        if (!fileFolder.exists()) {
            fileFolder.mkdir();
        }
        File jpgFile = new File(fileFolder, filename);
        FileOutputStream outputStream = new FileOutputStream(jpgFile);
        cropviewBitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
        outputStream.flush();
        outputStream.close();
        Intent mIntent = new Intent();
        mIntent.putExtra("path", getFilesDir() + savePath + filename);
        setResult(RESULT_OK, mIntent);
    }

    // byte to bitmap for preview
    private void byteToBitmap(byte[] data) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, the decode returns null and only fills outWidth and
        // outHeight.
        srcBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        int be = 0;
        // be grows until both sides, halved be times, are at most 1000. Example: a 4000x3000 shot
        // stops at be 2 (1000x750), so inSampleSize 4 decodes about 1000x750.
        while ((opts.outWidth >> be) > 1000 || (opts.outHeight >> be) > 1000) {
            be++;
        }
        opts.inJustDecodeBounds = false;
        // The decoder samples by powers of two, so 1 << be is used as is.
        opts.inSampleSize = 1 << be;
        srcBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
    }

    private void byteToBitmap(byte[] data, float quality) {
        // The full-size JPEG is decoded only when no downsampled srcBitmap exists.
        if (srcBitmap == null) {
            cropviewBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        } else {
            cropviewBitmap = srcBitmap;
        }

        // Example at 0.9: a 1000x750 srcBitmap becomes a new 900x675 filtered bitmap. At 1,
        // cropviewBitmap stays srcBitmap itself.
        if (quality != 1) {
            Matrix matrix = new Matrix();
            matrix.postScale(quality, quality);
            cropviewBitmap = Bitmap.createBitmap(cropviewBitmap, 0, 0, cropviewBitmap.getWidth(), cropviewBitmap.getHeight(), matrix, true);
        }
    }

    private final class MyPictureCallback implements Camera.PictureCallback {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            try {
                // Runs on the thread that opened the camera, here the UI thread, so views are
                // changed directly.
                byteToBitmap(data);

                bntTakePic.setVisibility(View.INVISIBLE);
                bntCancel.setVisibility(View.VISIBLE);
                bntEnter.setVisibility(View.VISIBLE);

                loadingView.setVisibility(View.VISIBLE);
                // Hiding the surface destroys it, and surfaceDestroyed then releases the camera
                // until the surface returns.
                surfaceView.setVisibility(View.GONE);

                cropView.setImageBitmap(srcBitmap);
                cropView.setVisibility(View.VISIBLE);

                buttonPixels.setVisibility(View.VISIBLE);
                // byteData keeps the full JPEG for later quality changes. Each new shot starts
                // again at level 0, scale 0.9.
                byteData = data;
                buttonPixels.setText("标准");
                quality = 0;
                cropThread(data, 0.9f);

                // Marks a shot on screen, so the back key acts as cancel.
                IS_TOOK = 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private final class MyMVSurfaceCallBack implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            try {
                // Runs each time the surface appears: it configures the camera, binds the preview
                // and orients it for the current display rotation. Failures are only logged, and
                // then no preview runs.
                initCamera();
                camera.setPreviewDisplay(holder);
                camera.setDisplayOrientation(getPreviewDegree(MainActivity.this));
                camera.startPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                   int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (camera != null) {
                // Setting camera to null makes initCamera reopen it and keeps the button handlers
                // from using the released instance.
                camera.release();
                camera = null;
            }
        }
    }

    // 监听按键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_CAMERA: {
                // A held camera key takes only one picture, and the key is consumed either way.
                if (camera != null && event.getRepeatCount() == 0) {
                    camera.takePicture(null, null, new MyPictureCallback());
                }
                return true;
            }
            case KeyEvent.KEYCODE_BACK: {
                // With a shot on screen, back cancels it and the activity stays open. Otherwise
                // finish runs with no result set, so InvoiceCamera sees RESULT_CANCELED and
                // answers an empty string. That branch has no return, so it goes on to
                // super.onKeyDown.
                if (IS_TOOK != 0) {
                    bntCancel.performClick();
                    return false;
                } else {
                    finish();
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    // 控制图像的正确显示方向
    public static int getPreviewDegree(Activity activity) {
        // Clockwise degrees for setDisplayOrientation at each display rotation; an unknown
        // rotation value leaves 0.
        int degree = 0;
        // 获得手机的方向
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                degree = 90;
                break;
            case Surface.ROTATION_90:
                degree = 0;
                break;
            case Surface.ROTATION_180:
                degree = 270;
                break;
            case Surface.ROTATION_270:
                degree = 180;
                break;
        }

        return degree;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Every message carries a "state" string from cropThread, and any state ends with the
            // spinner hidden.
            String state = msg.getData().getString("state");
            if (state.equals("error")) {
                Toast.makeText(MainActivity.this, "OpenCV is not yet loaded.",Toast.LENGTH_LONG).show();
            }else if (state.equals("null")){
            }else if (state.equals("finish")){
                // cropviewBitmap is read when the message arrives, so the view shows what the
                // latest finished crop left there.
                cropView.setImageBitmap(cropviewBitmap);
            }
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Decodes a file in two passes over two streams: bounds only, then with the same power-of-two
     * sampling as byteToBitmap. Each side of the result is about 1000 pixels or fewer.
     */
    public static Bitmap getBitmapByPath(String path) throws IOException {
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(new File(path)));
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(in, null, opts);  //query sizes
        in.close();

        int be = 0; //计算sample
        while( (opts.outWidth>>be)>1000 || (opts.outHeight>>be)>1000){
            be++;
        }

        BufferedInputStream inDecode = new BufferedInputStream(new FileInputStream(new File(path)));
        opts.inSampleSize = (int) Math.pow(2, be);
        opts.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeStream(inDecode, null, opts);
        inDecode.close();
        return bitmap;
    }

}
