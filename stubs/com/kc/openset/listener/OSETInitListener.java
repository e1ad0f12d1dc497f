/*
 * Stand-in for the OSET ad SDK's initialisation callback, which no package registry serves.
 */
package com.kc.openset.listener;

public interface OSETInitListener {
    void onSuccess();

    void onError(String errorMessage);
}
