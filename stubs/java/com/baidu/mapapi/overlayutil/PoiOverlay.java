// Stand-in for Baidu's map SDK (a map renderer, location device and place-search server that does not run here): only the members the project calls.
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.poi.PoiResult;

import java.util.ArrayList;
import java.util.List;

/** Shows a search result's places as markers; a tapped marker calls onPoiClick with its place's index. */
public class PoiOverlay implements BaiduMap.OnMarkerClickListener {
    private final BaiduMap baiduMap;
    private final List<Marker> markers = new ArrayList<Marker>();
    private PoiResult poiResult;

    public PoiOverlay(BaiduMap baiduMap) {
        this.baiduMap = baiduMap;
    }

    public void setData(PoiResult poiResult) {
        this.poiResult = poiResult;
    }

    public PoiResult getPoiResult() {
        return poiResult;
    }

    /** A marker for each place of the result. */
    public void addToMap() {
        for (Marker marker : markers) {
            marker.remove();
        }
        markers.clear();
        for (PoiInfo place : poiResult.getAllPoi()) {
            markers.add(baiduMap.addOverlay(new MarkerOptions().position(place.location)));
        }
    }

    /** Centres the map on the middle of the places, at the largest zoom level up to 18 that shows all their markers. */
    public void zoomToSpan() {
        List<PoiInfo> places = poiResult.getAllPoi();
        double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
        for (PoiInfo place : places) {
            minLat = Math.min(minLat, place.location.latitude);
            maxLat = Math.max(maxLat, place.location.latitude);
            minLng = Math.min(minLng, place.location.longitude);
            maxLng = Math.max(maxLng, place.location.longitude);
        }
        if (!places.isEmpty()) {
            LatLng middle = new LatLng((minLat + maxLat) / 2, (minLng + maxLng) / 2);
            baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(middle)
                    .zoom(baiduMap.zoomToShow(middle, markers, 18)).build()));
        }
    }

    public boolean onPoiClick(int index) {
        return false;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        int index = markers.indexOf(marker);
        return index >= 0 && onPoiClick(index);
    }
}
