/*
 * Server response envelope holding a status code, a message, and raw JSON data and settings.
 * getData turns data into a typed object.
 */
package com.taltanix.daijia.consumer.client365.params;

import com.google.gson.JsonElement;
import com.litesuits.http.data.Json;

public class ApiResult {
    public int code;
    public String message;
    public JsonElement data;
    /* 系统配置 */
    public JsonElement settings;

    public <T> T getData(Class<T> claxx) {
        // data is re-serialized to text and parsed again, so it must not be null.
        return Json.get().toObject(data.toString(), claxx);
    }
}
