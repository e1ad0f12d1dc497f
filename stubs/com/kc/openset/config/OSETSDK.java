/*
 * Stand-in for the OSET ad SDK's entry point (com.kc.openset.config.OSETSDK), which no package
 * registry serves. Ads are a service that is not rebuilt here: this keeps only the members the
 * game's code calls, and init reports success to its listener.
 */
package com.kc.openset.config;

import android.content.Context;

import com.kc.openset.listener.OSETInitListener;

public class OSETSDK {
    private static final OSETSDK INSTANCE = new OSETSDK();

    private String userId;

    public static OSETSDK getInstance() {
        return INSTANCE;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void init(Context context, String appKey, OSETInitListener listener) {
        listener.onSuccess();
    }
}
