// Stand-in for Baidu's map SDK (a map renderer, location device and place-search server that does not run here): only the members the project calls.
package com.baidu.mapapi.map;

import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of a MapView. The stand-in draws no map: it keeps the map's state and shows each marker as a
 * tappable picture inside the MapView.
 */
public class BaiduMap {
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final MapView mapView;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private OnMarkerClickListener markerClickListener;
    private boolean myLocationEnabled;
    private MyLocationConfiguration myLocationConfiguration;
    private MyLocationData myLocationData;
    private MapStatus mapStatus = new MapStatus.Builder().build();

    BaiduMap(MapView mapView) {
        this.mapView = mapView;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
        myLocationConfiguration = configuration;
    }

    public void setMyLocationData(MyLocationData data) {
        myLocationData = data;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void animateMapStatus(MapStatusUpdate update) {
        mapStatus = new MapStatus(update.target, update.zoom != null ? update.zoom : mapStatus.zoom);
    }

    public Marker addOverlay(MarkerOptions options) {
        ImageView view = new ImageView(mapView.getContext());
        if (options.icon != null) {
            view.setImageBitmap(options.icon.bitmap);
        }
        final Marker marker = new Marker(options.position, view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (markerClickListener != null) {
                    markerClickListener.onMarkerClick(marker);
                }
            }
        });
        mapView.addView(view);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        for (Marker marker : markers) {
            marker.remove();
        }
        markers.clear();
    }
}
