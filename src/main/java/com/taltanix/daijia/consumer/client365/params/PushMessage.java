/*
 * Push payload with a type, title and description. getData parses the raw JSON data into the
 * requested class through the same Json helper that ApiResult uses.
 */
package com.taltanix.daijia.consumer.client365.params;

import com.google.gson.JsonElement;
import com.litesuits.http.data.Json;

public class PushMessage {
    public String type;

    public JsonElement data;

    public String title;
    public String description;

    public <T> T getData(Class<T> claxx) {
        return Json.get().toObject(data.toString(), claxx);
    }
}
