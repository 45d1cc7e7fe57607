// Stand-in for Baidu's map SDK (a map renderer, location device and place-search server that does not run here): only the members the project calls.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

/** A place. */
public class PoiInfo {
    public String name;
    public String address;
    public String city;
    public LatLng location;
}
