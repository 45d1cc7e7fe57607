/*
 * Drives the BaiduMap place picker under Robolectric. Each test opens the picker through JsBridge,
 * builds MapActivity from the intent the plugin started, types searches and taps markers or list
 * rows. It then hands the activity's result back to the Cordova activity and checks what
 * JavaScript receives. The counts, names and coordinates asserted are those the searches return
 * for each city and keyword.
 */
package com.talvoria.cordova.baidumap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talvoria.cordova.R;

import org.apache.cordova.JsBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BaiduMapTest {
    private JsBridge js;
    private Intent picker;
    private MapActivity map;

    @Before
    public void openMap() {
        js = JsBridge.launch();
        // A null answer means openMap answers nothing until the picker closes; the intent it
        // started is kept as the picker to build and to answer later.
        assertNull(js.call("BaiduMap", "openMap", "[{\"latitude\":39.9,\"longitude\":116.4,\"address\":\"北京\"}]"));
        picker = shadowOf(js.activity).getNextStartedActivity();
        map = Robolectric.buildActivity(MapActivity.class, picker).setup().get();
    }

    private void search(String city, String keyword) {
        ((EditText) map.findViewById(R.id.searchCity)).setText(city);
        ((EditText) map.findViewById(R.id.searchKey)).setText(keyword);
        map.findViewById(R.id.searchBtn).performClick();
        // Runs the main looper until idle, so the search results are delivered before the test
        // looks at the list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What JavaScript receives once the picker has closed. */
    private String closed() {
        assertTrue(map.isFinishing());
        // Replays the picker's result code and intent as the Cordova activity's result for the
        // picker intent; this is only valid once the map has finished.
        shadowOf(js.activity).receiveResult(picker, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        return js.received();
    }

    /** Touches the map where the marker is drawn. */
    private void tap(ViewGroup mapView, View marker) {
        // Marker coordinates are relative to mapView, so the marker's centre is also the touch
        // point in mapView's frame; the bounds check keeps the touch inside it.
        float x = marker.getX() + marker.getWidth() / 2f;
        float y = marker.getY() + marker.getHeight() / 2f;
        assertTrue(x > 0 && x < mapView.getWidth() && y > 0 && y < mapView.getHeight());
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPlacePickedFromTheListOrItsMarkerIsAnswered() {
        search("上海", "咖啡");
        ListView list = map.findViewById(R.id.resultList);
        // A Shanghai search that returns one result first, so the Beijing searches in the loop are
        // seen to replace the list rather than add to it.
        assertEquals(1, list.getAdapter().getCount());
        ViewGroup mapView = map.findViewById(R.id.bmapView);
        // The first text1 in the map's views is the place name the test expects after each pick.
        TextView name = map.findViewById(android.R.id.text1);
        String[] places = {"北京西站", "三里屯咖啡馆"};
        for (int i = 0; i < places.length; i++) {
            search("北京", "路"); // afresh: a pick moves the map to its place
            assertEquals(2, list.getAdapter().getCount());
            assertEquals(View.VISIBLE, map.findViewById(R.id.mapShowListBtn).getVisibility());
            View marker = mapView.getChildAt(1 + i); // the places' markers, after the zoom buttons
            // A narrow view, which tells a marker apart from a wider child.
            assertTrue(marker.getWidth() < 50);
            tap(mapView, marker);
            assertEquals(places[i], name.getText().toString());
        }

        map.findViewById(R.id.mapShowListBtn).performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
        // Picking row 0 must select its place and fold the search bar, which hides the city field.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("北京西站", name.getText().toString());
        assertEquals(View.GONE, map.findViewById(R.id.searchCity).getVisibility());

        map.findViewById(R.id.mapSubBtn).performClick();
        String sent = closed();
        // The answer carries the picked place's coordinates as strings, its name and its detailed
        // address.
        assertTrue(sent, sent.contains("{\"lat\":\"39.894841\",\"lng\":\"116.321592\",\"place\":\"北京西站\",\"detailaddr\":\"北京市丰台区莲花池东路118号\"}"));
    }

    @Test
    public void searchesWithoutResultsAreToldAndNoPickIsAnError() {
        search("北京", "长城饭店");
        // A keyword with no results shows one toast, while a keyword found only in another city
        // shows a toast naming 上海.
        assertEquals("未找到结果", ShadowToast.getTextOfLatestToast());
        search("北京", "明珠");
        assertEquals("在上海,找到结果", ShadowToast.getTextOfLatestToast());

        map.findViewById(R.id.mapSubBtn).performClick();
        // Submitting with nothing picked answers with an error ending in "not select".
        assertTrue(closed().endsWith("not select"));

        // A fresh picker shows that leaving with the back button gives the same answer.
        js.call("BaiduMap", "openMap", "[{\"latitude\":39.9,\"longitude\":116.4,\"address\":\"北京\"}]");
        map = Robolectric.buildActivity(MapActivity.class, shadowOf(js.activity).getNextStartedActivity()).setup().get();
        map.findViewById(R.id.backBtn).performClick();
        assertTrue(closed().endsWith("not select"));
    }
}
