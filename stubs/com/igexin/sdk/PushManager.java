// Plain stand-in for Getui's PushManager, written from the app's calls: initialize() gives the
// device a client id (a random hex id kept in the instance); getClientid() is null until then.
package com.igexin.sdk;

import android.content.Context;

import java.util.UUID;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();

    private String clientId;
    private int heartbeatInterval;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public synchronized void initialize(Context context) {
        if (clientId == null) {
            clientId = UUID.randomUUID().toString().replace("-", "");
        }
    }

    public synchronized void setHeartbeatInterval(Context context, int interval) {
        heartbeatInterval = interval;
    }

    public synchronized String getClientid(Context context) {
        return clientId;
    }
}
