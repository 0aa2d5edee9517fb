/*
 * Callbacks for a service connecting, with its init result, and for disconnecting.
 */
package com.renravio.mirageapi;

public interface MirageListener {
        void onServiceConnected(int initResult);
        void onServiceDisconnected();
}
