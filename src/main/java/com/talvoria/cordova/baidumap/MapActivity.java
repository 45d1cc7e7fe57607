/*
 * Shows a full-screen Baidu map, centres it on the device's first location fix, runs keyword POI
 * searches through a search bar controller, and lets the user pick one result to return to the
 * caller. Search results come back to onGetPoiResult, which draws them through NGPoiOverlay and
 * fills a list. Tapping a list row or a marker makes the overlay record the chosen PoiInfo.
 * mapSubmitBtnProcess reads that choice and returns it as string extras with RESULT_OK; the back
 * button sets RESULT_CANCELED. Layouts, ids, drawables and animations are resolved by name against
 * the host package at runtime, so the app must ship resources with those names.
 */
package com.talvoria.cordova.baidumap;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.CityInfo;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;

public class MapActivity extends FragmentActivity 
						 implements OnGetPoiSearchResultListener, AdapterView.OnItemClickListener {

	/**
	 * Started in onCreate and again by mapMyLocationProcess; the listener stops it after each fix.
	 */
	private LocationClient myLocClient;
	private MapView mMapView;
	private com.baidu.mapapi.map.BaiduMap mBaiduMap;
	private PoiSearch mPoiSearch = null;
	
	private ViewGroup resultDetailView;
	private Button mapShowListBtn;
	private Button mapSubBtn;
	/**
	 * Draws search results, receives marker taps and holds the selected POI that submit reads.
	 */
	private NGPoiOverlay overlayManager;
	private ListView resultListView;
	private ViewGroup mainView;
	/**
	 * Slide-in and slide-out animations shared by the result list, the list button and the detail
	 * panel.
	 */
	private Animation enter;
	private Animation exit;
	
	/**
	 * Loaded in onCreate and recycled in onDestroy.
	 */
	BitmapDescriptor ngMarkerIcon;
	
	private NGSearchBarController searchBarController = null;
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before any content is set, and the Holo no-action-bar
        // theme is applied only on API 11 and above, where it exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            setTheme(android.R.style.Theme_Holo_Light_NoActionBar);
        }
		super.onCreate(savedInstanceState);
		
		Context context = this.getApplicationContext();
		

		// The Baidu SDK is initialised before setContentView because the layout inflates a
		// MapView.
		SDKInitializer.initialize(context);

		String package_name = context.getPackageName();
        Resources resources = context.getResources();
		
		// getIdentifier returns 0 for a name that is not in the host package.
		setContentView(resources.getIdentifier("activity_overlay","layout",package_name));		
		
		mainView = (ViewGroup)this.findViewById(resources.getIdentifier("baidumap_mainview","id",package_name));
		
		//依赖NGPoiOverlay
		resultDetailView = (ViewGroup)mainView.findViewById(resources.getIdentifier("mapResultDetailView","id",package_name));

        mapShowListBtn = (Button)this.findViewById(resources.getIdentifier("mapShowListBtn","id",package_name));

        mapSubBtn = (Button)this.findViewById(resources.getIdentifier("mapSubBtn","id",package_name));
        mapSubBtn.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v) {
                mapSubmitBtnProcess();				
        	}        	
        });

        resultListView = (ListView)this.findViewById(resources.getIdentifier("resultList","id",package_name));
        // Row taps are handled by this activity's onItemClick.
        resultListView.setOnItemClickListener(this);
        
        enter = AnimationUtils.loadAnimation(this, resources.getIdentifier("slide_in","anim",package_name));
        exit = AnimationUtils.loadAnimation(context, resources.getIdentifier("slide_out","anim",package_name));      

        mPoiSearch = PoiSearch.newInstance();
        mPoiSearch.setOnGetPoiSearchResultListener(this);
        
        // The controller issues searches on mPoiSearch, and their results reach this activity
        // because it was registered as the listener just above.
        searchBarController = new NGSearchBarController(context, mainView, mPoiSearch);

		
		// 地图初始化
		mMapView = (MapView)this.findViewById(resources.getIdentifier("bmapView","id",package_name));
		hideBaiduZoomControler(mMapView);
		mBaiduMap = mMapView.getMap();
		mBaiduMap.setMyLocationEnabled(true);
		// Tilt (overlooking) gestures are turned off.
		mBaiduMap.getUiSettings().setOverlookingGesturesEnabled(false);
		
		ngMarkerIcon = BitmapDescriptorFactory
				.fromResource(resources.getIdentifier("icon_gcoding","drawable",package_name));
		
		//NGPoiOverlay manager
		overlayManager = new NGPoiOverlay(context,mBaiduMap, resultDetailView, mapShowListBtn);
		
		// Marker taps go to the overlay rather than to this activity.
		mBaiduMap.setOnMarkerClickListener(overlayManager);

		myLocClient = new LocationClient(getApplicationContext());
		LocationClientOption locateOption = new LocationClientOption();
		// GPS on, full address info, bd09ll coordinates to match the map, a fix every 5000 ms in
		// high-accuracy mode; the listener stops after the first fix, so the interval only matters
		// until then.
		locateOption.setOpenGps(true);
		locateOption.setAddrType("all");		
		locateOption.setCoorType("bd09ll"); 
		locateOption.setScanSpan(5000); 
		locateOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		myLocClient.setLocOption(locateOption);
		// 位置图层配置
		MyLocationConfiguration.LocationMode mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
		// NORMAL mode shows the position without following it; true enables the direction arrow
		// and null keeps the default marker icon.
		mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(
				mCurrentMode, true, null));
		
		/**
		 * 位置监听，当位置有变化时会改变
		 * 
		 * 这里只是关注第一次定位，然后停止定位，需要手动更新位置才会刷新地图
		 */
		myLocClient.registerLocationListener(new BDLocationListener() {

			@Override
			public void onReceiveLocation(BDLocation location) {
				// After a null fix the client keeps running, so the next periodic fix can still
				// arrive.
				if (location == null) {
					Toast.makeText(context, "定位失败", Toast.LENGTH_LONG).show();
					return;
				}
				MyLocationData locData = new MyLocationData.Builder()
						.accuracy(location.getRadius())
						.direction(100).latitude(location.getLatitude())
						.longitude(location.getLongitude()).build();
				mBaiduMap.setMyLocationData(locData);
				
				LatLng ll = new LatLng(location.getLatitude(),
						location.getLongitude());
				zoomAndcenter(ll);
				// Stopping here keeps the map from re-centring every 5 seconds;
				// mapMyLocationProcess restarts the client for one more fix.
				myLocClient.stop();
			}
		});
		
		
		myLocClient.start();	
	}

	public void onGetPoiResult(PoiResult result) {

		// A null result and RESULT_NOT_FOUND get the same "not found" toast.
		if (result == null || result.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
			Toast.makeText(MapActivity.this, "未找到结果", Toast.LENGTH_LONG)
					.show();
			return;
		}
		if (result.error == SearchResult.ERRORNO.NO_ERROR) {
			// clear drops every overlay, including an earlier selected marker, before the new set
			// is drawn; setData must come before addToMap, and zoomToSpan fits the markers just
			// added.
			mBaiduMap.clear();
			overlayManager.setData(result);
			overlayManager.addToMap();
			overlayManager.zoomToSpan();
			
			// The adapter uses the same POI list as the overlay, so a row's position is the index
			// onItemClick passes to onPoiClick.
			ResultListAdapter adapter = new ResultListAdapter(this, android.R.layout.simple_list_item_2, result.getAllPoi(), mainView);
			resultListView.setAdapter(adapter);
			
			mapShowListBtn.setVisibility(View.VISIBLE);
			mapShowListBtn.startAnimation(enter);
			
			
			return;
		}
		// Lists the suggested cities, each followed by a comma: cities A and B give "在A,B,找到结果".
		// Error codes not handled above produce no message.
		if (result.error == SearchResult.ERRORNO.AMBIGUOUS_KEYWORD) {

			// result.getSuggestCityList()得到所有存在检索关键字的城市
			String strInfo = "在";
            for (CityInfo cityInfo : result.getSuggestCityList()) {
                strInfo += cityInfo.city;
                strInfo += ",";
            }
            strInfo += "找到结果";
            Toast.makeText(MapActivity.this, strInfo, Toast.LENGTH_LONG)
                    .show();
			return;
		}
	}

	public void onGetPoiDetailResult(PoiDetailResult result) {

		// Shows the POI's name and address in a short toast, or a not-found toast on any error.
		if (result.error != SearchResult.ERRORNO.NO_ERROR) {
			Toast.makeText(this, "抱歉，未找到结果", Toast.LENGTH_SHORT)
					.show();
		} else {
			Toast.makeText(this, result.getName() + ": " + result.getAddress(), Toast.LENGTH_SHORT)
			.show();
		}
	}
	
	/**
	 * Hides the first ZoomControls found among the map view's direct children.
	 */
	private void hideBaiduZoomControler(MapView mapView){
		
		int childCount = mapView.getChildCount();
		View zoom =null;
		for (int i = 0; i < childCount; i++) {
			View child = mapView.getChildAt(i);
			if (child instanceof ZoomControls) {
				zoom = child;
				break;
			}
		}	
		zoom.setVisibility(View.GONE);
	}
	
    /**
     * Hides the soft keyboard from the focused view, hands the search to the controller, then
     * hides the detail panel so an earlier selection does not stay shown over the new search.
     */
    public void searchButtonProcess(View v) {
        View editView = searchBarController.getEditSearchKey();
        
        // 收起软键盘
		View view = getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) editView.getContext().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
         
        searchBarController.searchButtonProcess(v);
        
        if(resultDetailView.getVisibility() == View.VISIBLE){
        	resultDetailView.setVisibility(View.GONE);
        	resultDetailView.startAnimation(exit);        
        }

    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The list hides itself with the slide-out animation, the POI at the same position is
		// selected on the map, and the search field is folded.
		parent.setVisibility(View.GONE);
		parent.startAnimation(exit);
		
		overlayManager.onPoiClick(position);
		
		searchBarController.searchEditFold();
	}

    public void mapMyLocationProcess(View v) {
   		// Asks for one more fix; the listener stops the client again once it arrives.
   		myLocClient.start();
    }
    
    public void backButtonProcess(View v) {
    	// BaiduMap reports RESULT_CANCELED to the caller as "not select".
    	setResult(RESULT_CANCELED);
    	finish();
    }

    /**
     * With nothing selected the activity finishes without setting a result, so the caller gets the
     * default RESULT_CANCELED; otherwise the keys below are the ones BaiduMap.onActivityResult
     * reads.
     */
    public void mapSubmitBtnProcess() {
    	PoiInfo poiInfo = overlayManager.getPoiInfo();
    	if (poiInfo != null){
    		Intent intent= new Intent();
    		Bundle bundle = new Bundle(); 
    		bundle.putString("lat", Double.toString(poiInfo.location.latitude));
    		bundle.putString("lng", Double.toString(poiInfo.location.longitude));
    		bundle.putString("name", poiInfo.name);
    		bundle.putString("address", poiInfo.address);
    		intent.putExtras(bundle); 
    		setResult(RESULT_OK, intent);
    	}
    	finish();
    }
    
    public void mapShowListBtnProcess(View v) {
    	// The list button hides itself while the list slides in.
    	v.setVisibility(View.GONE);
    	resultListView.setVisibility(View.VISIBLE);
    	resultListView.startAnimation(enter);
    }

    
	/**
	 * Animates to the given point at zoom level 18.
	 */
	public void zoomAndcenter(LatLng ll){
		MapStatus mMapStatus = new MapStatus.Builder()
										.target(ll)
										.zoom(18)
										.build();
		
		MapStatusUpdate msu = MapStatusUpdateFactory.newMapStatus(mMapStatus);
		mBaiduMap.animateMapStatus(msu);		
	}	


    
	@Override
	protected void onPause() {
		// The MapView has to get the activity's pause and resume calls.
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		// Releases the search, the controller, the map view, the location client and the marker
		// icon.
		mPoiSearch.destroy();
		searchBarController.onDestroy();
		mMapView.onDestroy();
    	myLocClient.stop();
		ngMarkerIcon.recycle();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

}
