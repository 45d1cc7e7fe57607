/*
 * Extends Baidu's PoiOverlay to track one selected search result. onPoiClick finds the POI by
 * index in the current result, puts a single highlight marker on it, centres the map there and
 * fills the detail panel with its name and address. The chosen PoiInfo stays in a field for
 * getPoiInfo, which MapActivity reads on submit. The detail panel and list button belong to the
 * activity and are passed in.
 */
package com.talvoria.cordova.baidumap;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.PoiOverlay;
import com.baidu.mapapi.search.core.PoiInfo;

public class NGPoiOverlay extends PoiOverlay {

	private com.baidu.mapapi.map.BaiduMap baiduMap;
    private Context context;
    private Resources resources;
    private String package_name;
	private ViewGroup resultDetailView;
	private TextView selectedItemNameView;
	private TextView selectedItemAddrView;
	private Button mapShowListBtn;
	private Animation enter;
	/**
	 * At most one highlight marker is kept; the previous one is removed before the next is added.
	 */
	private Marker selectedMarker = null;
	/**
	 * Null until a POI is picked; MapActivity then treats null as nothing to return.
	 */
	private PoiInfo poiInfo = null;
	
	
	public NGPoiOverlay(Context context, com.baidu.mapapi.map.BaiduMap baiduMap, ViewGroup resultDetailView, Button mapShowListBtn) {
		super(baiduMap);
        this.baiduMap = baiduMap;
        this.context = context;
        this.resources = context.getResources();
        this.package_name = context.getPackageName();
        this.resultDetailView = resultDetailView;
        this.mapShowListBtn = mapShowListBtn;
        // The detail panel must contain views with the ids text1 and text2, used for the name and
        // address.
        selectedItemNameView = (TextView)resultDetailView.findViewById(android.R.id.text1);
        selectedItemAddrView = (TextView)resultDetailView.findViewById(android.R.id.text2); 
        
        enter = AnimationUtils.loadAnimation(context, resources.getIdentifier("slide_in","anim",package_name));
	}
	
	public PoiInfo getPoiInfo(){
		return poiInfo;
	}  
	
    @Override
    public boolean onPoiClick(int index) {
		// The index refers to the result last given to setData, the same order the activity's list
		// uses.
		poiInfo = getPoiResult().getAllPoi().get(index);
		
		LatLng ll = poiInfo.location;
		
		// A new icon descriptor is made on every click.
		BitmapDescriptor ngMarkerIcon = BitmapDescriptorFactory
				.fromResource(resources.getIdentifier("icon_gcoding","drawable",package_name));
		
		MarkerOptions oo = new MarkerOptions()
								.position(ll)
								.icon(ngMarkerIcon)
								.zIndex(9);		
		
        // 移除上次点击的Marker
		if(selectedMarker != null){
			selectedMarker.remove();
		}

		// The returned overlay is kept so the next click can remove it.
		selectedMarker = (Marker) baiduMap.addOverlay(oo);
 
				
		// 定位点移到屏幕中央
		MapStatusUpdate update = MapStatusUpdateFactory.newLatLng(ll);		
		// newLatLng moves only the centre and keeps the current zoom.
		baiduMap.animateMapStatus(update);
        


		
		selectedItemNameView.setText(poiInfo.name);
		selectedItemAddrView.setText(poiInfo.address);
		resultDetailView.setVisibility(View.VISIBLE);
		resultDetailView.startAnimation(enter);
		
		// The list button is hidden while the detail panel is shown.
		if(mapShowListBtn.getVisibility() == View.VISIBLE){
			mapShowListBtn.setVisibility(View.GONE);
		}
		// Returning true marks the click as handled.
		return true;
    }
    
}
