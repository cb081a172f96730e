package net.qualeren.sdk;

import android.content.Intent;

import net.qualeren.sdk.listener.DispatchListener;

/** Implemented by the entry class of the plug-in runtime. */
public interface Dispatcher {
    /**
     * Called by PluginHost.invokeImpl with the caller's intent and listener.
     */
    void dispatch(Intent intent, DispatchListener listener);
}
