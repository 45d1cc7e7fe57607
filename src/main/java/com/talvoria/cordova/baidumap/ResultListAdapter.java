/*
 * Binds PoiInfo search results to rows of the given layout, putting each place's name and address
 * into the layout's two standard text views.
 */
package com.talvoria.cordova.baidumap;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.baidu.mapapi.search.core.PoiInfo;

import java.util.List;

/** The search result list: each place's name and address in text1 and text2 of the row layout. */
public class ResultListAdapter extends ArrayAdapter<PoiInfo> {

	private final int resource;

	public ResultListAdapter(Context context, int resource, List<PoiInfo> places, ViewGroup mainView) {
		super(context, resource, places);
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the row the list hands back for recycling; otherwise it inflates a new one
		// without attaching it, because the list adds the row to itself.
		View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(resource, parent, false);
		PoiInfo place = getItem(position);
		((TextView) row.findViewById(android.R.id.text1)).setText(place.name);
		((TextView) row.findViewById(android.R.id.text2)).setText(place.address);
		return row;
	}
}
