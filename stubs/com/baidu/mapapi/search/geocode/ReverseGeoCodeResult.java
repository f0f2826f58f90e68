// Plain stand-in for the Baidu map SDK's search module (no published source recalled or read: written from the app's callers).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

/** The address of a point; on failure (error RESULT_NOT_FOUND) the address and its detail are null. */
public class ReverseGeoCodeResult extends SearchResult {
    public static class AddressComponent {
        public String province;
        public String city;
        public String district;
        public String street;
        public String streetNumber;
    }

    private final AddressComponent addressDetail;
    private final String address;

    ReverseGeoCodeResult(AddressComponent addressDetail, String address) {
        this.addressDetail = addressDetail;
        this.address = address;
        error = addressDetail != null ? ERRORNO.NO_ERROR : ERRORNO.RESULT_NOT_FOUND;
    }

    public AddressComponent getAddressDetail() {
        return addressDetail;
    }

    public String getAddress() {
        return address;
    }
}
