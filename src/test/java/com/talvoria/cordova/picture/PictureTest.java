/*
 * Tests the Picture plugin's viewer. A loopback server serves one blue 40 x 30 JPEG under /pics/
 * and counts the requests. display is given a data URI, a file URI and an http URL; the plugin
 * writes the pictures to files and starts NGPictureDisplayActivity. A long press opens a sheet
 * that saves the picture to the album or forwards it, and a tap closes the viewer. Either way the
 * result reaches JavaScript with a type. Wrong argument counts and empty paths are answered with
 * an error text.
 */
package com.talvoria.cordova.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.talvoria.cordova.R;

import org.apache.cordova.JsBridge;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PictureTest {
    /**
     * Counts requests to /pics/, which shows whether the viewer downloads a remote picture again
     * or uses its saved copy.
     */
    private final AtomicInteger downloads = new AtomicInteger();
    private HttpServer server;
    private JsBridge js;
    private byte[] jpeg;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        jpeg = bytes.toByteArray();
        // Port 0 picks a free loopback port, and a backlog of 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pics/", exchange -> {
            downloads.incrementAndGet();
            // The length is sent up front, so the client gets a fixed-length body.
            exchange.sendResponseHeaders(200, jpeg.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(jpeg);
            }
        });
        server.start();
        js = JsBridge.launch();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String display(String... paths) {
        // The arguments are three arrays: the picture paths, three empty strings and a fixed pair,
        // so only the paths vary between tests.
        JSONArray args = new JSONArray().put(new JSONArray(java.util.Arrays.asList(paths)))
                .put(new JSONArray().put("").put("").put("")).put(new JSONArray().put("chatroomimage").put("1"));
        return js.call("Picture", "display", args.toString());
    }

    private NGPictureDisplayActivity openViewer(Intent viewer) throws InterruptedException {
        NGPictureDisplayActivity activity = Robolectric.buildActivity(NGPictureDisplayActivity.class, viewer).setup().get();
        // pb_picture is present while pictures load, and the wait ends when it is gone, up to five
        // seconds.
        for (int i = 0; i < 250 && activity.findViewById(R.id.pb_picture) != null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    private View pageView(NGPictureDisplayActivity activity, int id) {
        NGViewPager pager = activity.findViewById(R.id.view_pager);
        // This relies on the pager's child at the current index being the current page.
        return pager.getChildAt(pager.getCurrentItem()).findViewById(id);
    }

    /** Touches the current page's picture for holdMillis, then lets its gestures settle. */
    private void touch(NGPictureDisplayActivity activity, long holdMillis) {
        View photo = pageView(activity, R.id.pv_picture);
        long down = SystemClock.uptimeMillis();
        // Both events share the same down time, so they form one gesture. Holding 1000 ms passes
        // Android's long-press timeout, while 50 ms stays under it and counts as a tap.
        photo.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 20, 20, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        photo.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 20, 20, 0));
        // The extra 500 ms lets delayed gesture callbacks run before the test looks at the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private AlertDialog longPress(NGPictureDisplayActivity activity) {
        touch(activity, 1000);
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void displayPagesThePicturesAndForwardsOrSavesOne() throws Exception {
        File local = new File(Environment.getExternalStorageDirectory(), "local.jpg");
        Files.write(local.toPath(), jpeg);
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/pics/remote?size=big";
        String data = "data:image/jpeg;base64," + Base64.encodeToString(jpeg, Base64.NO_WRAP);
        assertNull(display(data, "file://" + local, url));

        Intent viewer = shadowOf(js.activity).getNextStartedActivity();
        String[] paths = viewer.getStringArrayExtra("paths");
        File saved = new File(paths[0].substring(7));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "netcall/cordovaFile/image"), saved.getParentFile());
        assertTrue(saved.length() > 0);

        NGPictureDisplayActivity activity = openViewer(viewer);
        // "2/3" shows that the viewer opens on the second of the three pictures.
        assertEquals("2/3", ((TextView) activity.findViewById(R.id.text_page)).getText().toString());
        NGViewPager pager = activity.findViewById(R.id.view_pager);
        for (int page = 0; page < 3; page++) {
            View photo = pager.getChildAt(page).findViewById(R.id.pv_picture);
            assertEquals(View.VISIBLE, photo.getVisibility());
            assertEquals(40, ((BitmapDrawable) ((android.widget.ImageView) photo).getDrawable()).getBitmap().getWidth());
        }
        // The remote picture is saved once, as a file whose name ends in -remote.jpg, after the
        // last segment of the path.
        assertEquals(1, new File(Environment.getExternalStorageDirectory(), "netcall/cordovaFile/image").list((dir, name) -> name.endsWith("-remote.jpg")).length);
        assertEquals(1, downloads.get());
        openViewer(viewer);
        // Opening the viewer a second time uses the saved file, so the download count stays at
        // one.
        assertEquals(1, downloads.get());

        longPress(activity).findViewById(R.id.tv_image_save).performClick();
        // Saving puts the picture into netcall/NG_Images, where it is the only file.
        File[] album = new File(Environment.getExternalStorageDirectory(), "netcall/NG_Images").listFiles();
        assertEquals(1, album.length);

        AlertDialog sheet = longPress(activity);
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.tv_image_forward).getVisibility());
        sheet.findViewById(R.id.tv_image_forward).performClick();
        assertTrue(activity.isFinishing());
        shadowOf(js.activity).receiveResult(viewer, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        String sent = js.received();
        // Forwarding finishes the viewer with type 1 and the original path of the current page,
        // the file URI. The expected text writes that path's slashes as \/, the way the sent JSON
        // carries them.
        assertTrue(sent, sent.contains("\"type\":1") && sent.contains("\"originalPath\":\"" + ("file://" + local).replace("/", "\\/")));
    }

    @Test
    public void aTapClosesTheViewer() throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/pics/remote?size=";
        display(url + "big", url + "small"); // two pictures whose addresses end alike
        Intent viewer = shadowOf(js.activity).getNextStartedActivity();
        NGPictureDisplayActivity activity = openViewer(viewer);
        // Two downloads are expected, one for each address, even though the addresses end alike.
        assertEquals(2, downloads.get());
        touch(activity, 50);
        assertTrue(activity.isFinishing());
        // A tap leaves no result intent, and the plugin answers with type 0.
        shadowOf(js.activity).receiveResult(viewer, shadowOf(activity).getResultCode(), null);
        assertTrue(js.received().contains("\"type\":0"));
    }

    @Test
    public void wrongArgumentsAreRefused() {
        // Two arrays instead of three are refused with an argument-count error, and an empty entry
        // in the path list is refused as well.
        assertTrue(js.call("Picture", "display", "[[\"file:///a.jpg\"],[\"\"]]").contains("参数个数错误"));
        assertTrue(display("file:///a.jpg", "").contains("未指定图片路径"));
    }
}
