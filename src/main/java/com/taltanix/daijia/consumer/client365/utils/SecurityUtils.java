package com.taltanix.daijia.consumer.client365.utils;

import org.apache.http.NameValuePair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SecurityUtils {
    /**
     * The request token: every pair's value plus the app secret, sorted, then the SHA-1 of the
     * list's text. Equal to BaseParams.getToken for the same values.
     */
    public static String getToken(List<NameValuePair> pairs) {
        List<String> values = new ArrayList<String>();
        for (NameValuePair pair : pairs) {
            values.add(pair.getValue());
        }
        values.add("YOUR_APP_SECRET");
        Collections.sort(values);
        return new Sha1().getDigestOfString(values.toString().getBytes());
    }
}
