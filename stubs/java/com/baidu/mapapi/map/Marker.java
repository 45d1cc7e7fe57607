// Stand-in for Baidu's map SDK (a map renderer, location device and place-search server that does not run here): only the members the project calls.
package com.baidu.mapapi.map;

import android.view.View;
import android.view.ViewGroup;

import com.baidu.mapapi.model.LatLng;

/** A marker on the map, drawn as a view of the MapView that can be tapped. */
public class Marker {
    final LatLng position;
    final View view;

    Marker(LatLng position, View view) {
        this.position = position;
        this.view = view;
    }

    public void remove() {
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
    }
}
