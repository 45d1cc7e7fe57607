// Stand-in for Baidu's map SDK (a map renderer, location device and place-search server that does not run here): only the members the project calls.
package com.baidu.mapapi.map;

import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of a MapView. The stand-in draws no map: it keeps the map's state and shows each marker as a
 * tappable picture inside the MapView, standing at its place around the map's centre.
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

    /**
     * Only kept: nothing is drawn for the user's own position, which the real map shows.
     */
    public void setMyLocationData(MyLocationData data) {
        myLocationData = data;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void animateMapStatus(MapStatusUpdate update) {
        // Jumps at once; the real map animates the move.
        mapStatus = new MapStatus(update.target, update.zoom != null ? update.zoom : mapStatus.zoom);
        placeMarkers();
    }

    public Marker addOverlay(MarkerOptions options) {
        ImageView view = new ImageView(mapView.getContext());
        if (options.icon != null) {
            view.setImageBitmap(options.icon.bitmap);
        } else {
            // the map's own mark for a marker that brings no picture: a small blue dot
            ShapeDrawable dot = new ShapeDrawable(new OvalShape());
            dot.getPaint().setColor(Color.BLUE);
            dot.setIntrinsicWidth(24);
            dot.setIntrinsicHeight(24);
            view.setImageDrawable(dot);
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
        mapView.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        markers.add(marker);
        return marker;
    }

    /**
     * Stands each marker's picture with its bottom centre at its place, on a plane around the map's centre where the
     * whole world is 256 px wide at zoom level 0.
     */
    void placeMarkers() {
        if (mapStatus.target == null) {
            return;
        }
        double pixelsPerDegree = 256 * Math.pow(2, mapStatus.zoom) / 360;
        for (Marker marker : markers) {
            double x = (marker.position.longitude - mapStatus.target.longitude) * pixelsPerDegree;
            double y = (mapStatus.target.latitude - marker.position.latitude) * pixelsPerDegree;
            marker.view.setTranslationX((float) (mapView.getWidth() / 2 + x - marker.view.getWidth() / 2));
            marker.view.setTranslationY((float) (mapView.getHeight() / 2 + y - marker.view.getHeight()));
        }
    }

    /** The largest zoom level, no higher than maxZoom, at which each of the markers stands inside the MapView around centre. */
    public float zoomToShow(LatLng centre, List<Marker> shown, float maxZoom) {
        double pixelsPerDegree = Double.MAX_VALUE;
        for (Marker marker : shown) {
            marker.view.measure(0, 0);
            double dx = Math.abs(marker.position.longitude - centre.longitude);
            double dy = centre.latitude - marker.position.latitude; // how far the marker's foot stands below the centre
            pixelsPerDegree = Math.min(pixelsPerDegree, (mapView.getWidth() - marker.view.getMeasuredWidth()) / 2.0 / dx);
            pixelsPerDegree = Math.min(pixelsPerDegree, dy >= 0 ? mapView.getHeight() / 2.0 / dy
                    : (mapView.getHeight() / 2.0 - marker.view.getMeasuredHeight()) / -dy);
        }
        // a float's step down, so that rounding to a float never takes a marker past the edge
        return Math.min(maxZoom, Math.nextDown((float) (Math.log(pixelsPerDegree * 360 / 256) / Math.log(2))));
    }

    public void clear() {
        for (Marker marker : markers) {
            marker.remove();
        }
        markers.clear();
    }
}
