package com.talvoria.cordova.baidumap;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiSearch;

/**
 * The map's search bar: a city field, a keyword field and the search button. After a place is picked
 * the bar folds to the keyword alone; touching the keyword unfolds it again.
 */
public class NGSearchBarController {

	private PoiSearch mPoiSearch;
	private EditText editCity;
	private EditText editSearchKey;

	/**
	 * mainView must hold EditTexts named searchCity and searchKey. If either is missing, its field
	 * is null and the later calls fail.
	 */
	public NGSearchBarController(Context context, ViewGroup mainView, PoiSearch poiSearch) {
		Resources resources = context.getResources();
		String package_name = context.getPackageName();
		this.mPoiSearch = poiSearch;
		editCity = (EditText) mainView.findViewById(resources.getIdentifier("searchCity", "id", package_name));
		editSearchKey = (EditText) mainView.findViewById(resources.getIdentifier("searchKey", "id", package_name));
		editSearchKey.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Only gaining focus unfolds the bar. Losing focus leaves the city field as it is,
				// so only searchEditFold hides it.
				if (hasFocus) {
					editCity.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	public EditText getEditSearchKey() {
		return editSearchKey;
	}

	/** Searches the typed keyword in the typed city. */
	public void searchButtonProcess(View v) {
		mPoiSearch.searchInCity(new PoiCitySearchOption()
				.city(editCity.getText().toString())
				.keyword(editSearchKey.getText().toString()));
	}

	/** Folds the bar to the keyword after a pick. */
	public void searchEditFold() {
		editCity.setVisibility(View.GONE);
		// Clearing focus means the next touch on the keyword gains focus again, which unfolds the
		// bar.
		editSearchKey.clearFocus();
	}

	/**
	 * Unhooks the listener so the field no longer holds this controller. The search is dropped, so
	 * searchButtonProcess must not be called after this.
	 */
	public void onDestroy() {
		editSearchKey.setOnFocusChangeListener(null);
		mPoiSearch = null;
	}
}
