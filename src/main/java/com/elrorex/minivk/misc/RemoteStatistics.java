/*
 * Hands out a single shared instance, built on the first getInstance call and returned by every
 * later call.
 */
package com.elrorex.minivk.misc;

public class RemoteStatistics {
    private static RemoteStatistics instance;

    public static RemoteStatistics getInstance() {
        if(instance == null)
            instance = new RemoteStatistics();

        return instance;
    }

    private RemoteStatistics() {

    }

    public void sendData(String storage, Object... versionPrefs) {

    }
}
