/*
 * Base for request parameters that signs each request. getToken hashes the subclass's field values
 * together with a timestamp, the app key and a secret, and subclasses store the result with
 * setToken.
 */
package com.taltanix.daijia.consumer.client365.params;

import com.taltanix.daijia.consumer.client365.utils.Sha1;
import com.litesuits.android.log.Log;
import com.litesuits.http.request.param.HttpParam;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class BaseParams implements HttpParam {

    private static final long serialVersionUID = 7601132857487501825L;

    protected String token;

    public void setToken(String token) {
        this.token = token;
    }

    /* 时间戳 */
    public String timestamp = String.valueOf(System.currentTimeMillis());
    /* 应用程序的Key */
    public String appKey = "YOUR_APP_KEY";

    public String getToken() {
        // For a subclass this lists only its own declared fields, so the inherited timestamp and
        // appKey enter through the explicit adds below.
        Field[] fields = getClass().getDeclaredFields();
        List<String> params = new LinkedList<String>();
        for (Field field : fields) {
            if (field.getName().equals("token") || field.getName().equals("serialVersionUID")) {
                continue;
            }
            Log.d(BaseParams.class.getName(), field.getName());
            try {
                // Values are turned into strings, so a null field contributes the text "null";
                // fields that cannot be read are left out.
                params.add(String.valueOf(field.get(this)));
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        params.add(timestamp);
        params.add(appKey);
        params.add("YOUR_APP_SECRET");
        // Sorting makes the digest independent of field order. Values compare as strings, so "10"
        // sorts before "9".
        Collections.sort(params);

        // The digest input is the list's toString form (brackets around comma-separated values),
        // encoded as bytes in the platform default charset.
        return new Sha1().getDigestOfString(params.toString().getBytes());
    }

    public static class ApiResult {
        public int code;
        public String message;
    }
}
