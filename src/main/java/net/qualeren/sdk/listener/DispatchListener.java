/*
 * Receives the intent that a dispatch or activity start produced.
 */
package net.qualeren.sdk.listener;

import android.content.Intent;

public interface DispatchListener {
    void onDispatched(Intent result);
}
