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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BaiduMapTest {
    private JsBridge js;
    private Intent picker;
    private MapActivity map;

    @Before
    public void openMap() {
        js = JsBridge.launch();
        assertNull(js.call("BaiduMap", "openMap", "[{\"latitude\":39.9,\"longitude\":116.4,\"address\":\"北京\"}]"));
        picker = shadowOf(js.activity).getNextStartedActivity();
        map = Robolectric.buildActivity(MapActivity.class, picker).setup().get();
    }

    private void search(String city, String keyword) {
        ((EditText) map.findViewById(R.id.searchCity)).setText(city);
        ((EditText) map.findViewById(R.id.searchKey)).setText(keyword);
        map.findViewById(R.id.searchBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What JavaScript receives once the picker has closed. */
    private String closed() {
        assertTrue(map.isFinishing());
        shadowOf(js.activity).receiveResult(picker, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        return js.received();
    }

    /** Touches the map where the marker is drawn. */
    private void tap(ViewGroup mapView, View marker) {
        float x = marker.getX() + marker.getWidth() / 2f;
        float y = marker.getY() + marker.getHeight() / 2f;
        assertTrue(x > 0 && x < mapView.getWidth());
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @Config(qualifiers = "w720dp-h1280dp") // wide enough to show both stations after the map moves to one of them
    public void aPlacePickedFromTheListOrItsMarkerIsAnswered() {
        search("上海", "咖啡");
        ListView list = map.findViewById(R.id.resultList);
        assertEquals(1, list.getAdapter().getCount());
        search("北京", "站");
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, map.findViewById(R.id.mapShowListBtn).getVisibility());

        ViewGroup mapView = map.findViewById(R.id.bmapView);
        View first = mapView.getChildAt(1); // the places' markers, after the zoom buttons
        View second = mapView.getChildAt(2);
        assertTrue(first.getWidth() < 50 && second.getX() < first.getX()); // 北京西站 stands west of 北京站
        tap(mapView, second);
        TextView name = map.findViewById(android.R.id.text1);
        assertEquals("北京西站", name.getText().toString());
        tap(mapView, first); // the map has moved to 北京西站, and its picked marker covers no other
        assertEquals("北京站", name.getText().toString());

        map.findViewById(R.id.mapShowListBtn).performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals("北京西站", name.getText().toString());
        assertEquals(View.GONE, map.findViewById(R.id.searchCity).getVisibility());

        map.findViewById(R.id.mapSubBtn).performClick();
        String sent = closed();
        assertTrue(sent, sent.contains("{\"lat\":\"39.894841\",\"lng\":\"116.321592\",\"place\":\"北京西站\",\"detailaddr\":\"北京市丰台区莲花池东路118号\"}"));
    }

    @Test
    public void searchesWithoutResultsAreToldAndNoPickIsAnError() {
        search("北京", "长城饭店");
        assertEquals("未找到结果", ShadowToast.getTextOfLatestToast());
        search("北京", "明珠");
        assertEquals("在上海,找到结果", ShadowToast.getTextOfLatestToast());

        map.findViewById(R.id.mapSubBtn).performClick();
        assertTrue(closed().endsWith("not select"));

        js.call("BaiduMap", "openMap", "[{\"latitude\":39.9,\"longitude\":116.4,\"address\":\"北京\"}]");
        map = Robolectric.buildActivity(MapActivity.class, shadowOf(js.activity).getNextStartedActivity()).setup().get();
        map.findViewById(R.id.backBtn).performClick();
        assertTrue(closed().endsWith("not select"));
    }
}
