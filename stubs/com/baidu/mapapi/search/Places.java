// Plain stand-in for the Baidu map SDK's search module (no published source recalled or read: written from the app's callers).
package com.baidu.mapapi.search;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.utils.DistanceUtil;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Not part of the SDK: the stand-in searches' place list (classpath resource com/baidu/mapapi/search/places.json,
 * places in one city) and the main-thread delivery of their answers.
 */
public final class Places {
    public static final String PROVINCE = "浙江省";
    public static final String CITY = "杭州市";
    private static final String RESOURCE = "com/baidu/mapapi/search/places.json";

    /** One entry of places.json. */
    public static class Place {
        public String name;
        public String district;
        public String street;
        public String streetNumber;
        public double lat;
        public double lng;

        public LatLng location() {
            return new LatLng(lat, lng);
        }

        /** Province, city, district, street and number run together, e.g. 浙江省杭州市上城区河坊街85号. */
        public String address() {
            return PROVINCE + CITY + district + street + streetNumber;
        }

        public PoiInfo toPoiInfo() {
            PoiInfo info = new PoiInfo();
            info.name = name;
            info.address = address();
            info.city = CITY;
            info.location = location();
            return info;
        }
    }

    private static List<Place> places;

    private Places() {
    }

    public static synchronized List<Place> all() {
        if (places == null) {
            InputStream in = Places.class.getClassLoader().getResourceAsStream(RESOURCE);
            if (in == null) {
                throw new IllegalStateException("missing classpath resource " + RESOURCE);
            }
            try {
                Reader reader = new InputStreamReader(in, "UTF-8");
                places = Collections.unmodifiableList(Arrays.asList(new Gson().fromJson(reader, Place[].class)));
                reader.close();
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return places;
    }

    /** The places sorted by their distance from the point, nearest first. */
    public static List<Place> byDistance(final LatLng from) {
        List<Place> sorted = new ArrayList<Place>(all());
        Collections.sort(sorted, new Comparator<Place>() {
            @Override
            public int compare(Place a, Place b) {
                return Double.compare(DistanceUtil.getDistance(from, a.location()), DistanceUtil.getDistance(from, b.location()));
            }
        });
        return sorted;
    }

    /** Runs the answer later on the main thread, as the SDK's callbacks arrive. */
    public static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
