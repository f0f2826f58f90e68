// Plain stand-in for Umeng's UpdateResponse, written from the app's use: the text of an update.
package com.umeng.update;

public class UpdateResponse {
    public String text;

    public UpdateResponse(String text) {
        this.text = text;
    }
}
