package com.taltanix.daijia.consumer.client365.data;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of a paged list: {"first":bool,"last":bool,"content":[...]} (parsed with Gson).
 */
public class Page implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Gson GSON = new Gson();

    public boolean first;
    public boolean last;
    /* the page's items, parsed by getContent */
    public List<JsonElement> content;

    /**
     * The items parsed as claxx, in a new list the caller may change.
     */
    public <T> List<T> getContent(Class<T> claxx) {
        List<T> list = new ArrayList<T>();
        if (content != null) {
            for (JsonElement je : content) {
                list.add(GSON.fromJson(je, claxx));
            }
        }
        return list;
    }

    // JsonElement is not Serializable: the items travel as their JSON text.
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeBoolean(first);
        out.writeBoolean(last);
        out.writeObject(content == null ? null : GSON.toJson(content));
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        first = in.readBoolean();
        last = in.readBoolean();
        String json = (String) in.readObject();
        content = null;
        if (json != null) {
            content = new ArrayList<JsonElement>();
            for (JsonElement je : JsonParser.parseString(json).getAsJsonArray()) {
                content.add(je);
            }
        }
    }
}
