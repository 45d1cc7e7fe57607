// Stand-in for Baidu's map SDK (a map renderer, location device and place-search server that does not run here): only the members the project calls.
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.CityInfo;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Place search over the places of the data file places.tsv (under stubs/resources: city, name,
 * address, latitude, longitude a line). Results reach the listener on the main thread, as the server's would.
 */
public class PoiSearch {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetPoiSearchResultListener listener;

    public static PoiSearch newInstance() {
        return new PoiSearch();
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
        this.listener = listener;
    }

    /**
     * Searches the file at once on the calling thread and defers only the delivery, while the real
     * search runs on the server.
     */
    public boolean searchInCity(PoiCitySearchOption option) {
        final PoiResult result = search(option.city, option.keyword);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetPoiResult(result);
                }
            }
        });
        return true;
    }

    public void destroy() {
        listener = null;
    }

    /** Matches in the city -> NO_ERROR; none anywhere -> RESULT_NOT_FOUND; else AMBIGUOUS_KEYWORD with the cities that have some. */
    static PoiResult search(String city, String keyword) {
        PoiResult result = new PoiResult();
        Map<String, CityInfo> otherCities = new LinkedHashMap<String, CityInfo>();
        for (PoiInfo place : places()) {
            if (keyword == null || keyword.trim().isEmpty() || !(place.name + place.address).contains(keyword.trim())) {
                continue;
            }
            if (place.city.equals(city == null ? "" : city.trim())) {
                result.allPoi.add(place);
            } else {
                CityInfo other = new CityInfo();
                other.city = place.city;
                otherCities.put(place.city, other);
            }
        }
        if (!result.allPoi.isEmpty()) {
            result.error = SearchResult.ERRORNO.NO_ERROR;
        } else if (otherCities.isEmpty()) {
            result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
        } else {
            result.error = SearchResult.ERRORNO.AMBIGUOUS_KEYWORD;
            result.suggestCityList.addAll(otherCities.values());
        }
        return result;
    }

    private static List<PoiInfo> places() {
        List<PoiInfo> places = new ArrayList<PoiInfo>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                PoiSearch.class.getResourceAsStream("places.tsv"), StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String[] fields = line.split("\t");
                if (fields.length == 5) {
                    PoiInfo place = new PoiInfo();
                    place.city = fields[0];
                    place.name = fields[1];
                    place.address = fields[2];
                    place.location = new LatLng(Double.parseDouble(fields[3]), Double.parseDouble(fields[4]));
                    places.add(place);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("places.tsv", e);
        }
        return places;
    }
}
