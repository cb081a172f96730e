/*
 * Stand-in for the entry class of the maker's plug-in runtime, which can't be had: it answers each
 * dispatched intent with a copy marked as handled by it.
 */
package net.qualeren.sdk.runtime;

import android.content.Intent;

import net.qualeren.sdk.Dispatcher;
import net.qualeren.sdk.listener.DispatchListener;

public class RuntimeEntry implements Dispatcher {

    public static final String EXTRA_HANDLED_BY = "handled-by";

    @Override
    public void dispatch(Intent intent, DispatchListener listener) {
        listener.onDispatched(new Intent(intent).putExtra(EXTRA_HANDLED_BY, getClass().getName()));
    }
}
