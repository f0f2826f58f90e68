// Plain stand-in for the Baidu map SDK's search module (no published source recalled or read: written from the app's callers).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.Places;

/**
 * Reverse geocoding against the stand-in place list: the answer is the nearest place's address (any point
 * gets one; no point, RESULT_NOT_FOUND). It reaches the listener later on the main thread, unless the coder
 * was destroyed meanwhile.
 */
public class GeoCoder {
    private OnGetGeoCoderResultListener listener;

    private GeoCoder() {
    }

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public void reverseGeoCode(ReverseGeoCodeOption option) {
        final ReverseGeoCodeResult result;
        if (option == null || option.location == null) {
            result = new ReverseGeoCodeResult(null, null);
        } else {
            Places.Place place = Places.byDistance(option.location).get(0);
            ReverseGeoCodeResult.AddressComponent detail = new ReverseGeoCodeResult.AddressComponent();
            detail.province = Places.PROVINCE;
            detail.city = Places.CITY;
            detail.district = place.district;
            detail.street = place.street;
            detail.streetNumber = place.streetNumber;
            result = new ReverseGeoCodeResult(detail, place.address());
        }
        Places.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetReverseGeoCodeResult(result);
                }
            }
        });
    }

    public void destroy() {
        listener = null;
    }
}
