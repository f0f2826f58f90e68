package com.taltanix.daijia.consumer.client365.utils;

import android.content.SharedPreferences;

/**
 * Gives the adapter through which preference changes are saved.
 */
public class ApiAdapterFactory {
    private static final ApiAdapter API_ADAPTER = new ApiAdapter();

    public static ApiAdapter getApiAdapter() {
        return API_ADAPTER;
    }

    public static class ApiAdapter {
        /**
         * Saves the editor's changes in the background (apply).
         */
        public void applyPreferenceChanges(SharedPreferences.Editor editor) {
            editor.apply();
        }
    }
}
