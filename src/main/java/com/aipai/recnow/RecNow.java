package com.aipai.recnow;

import android.app.Application;

import net.qualeren.sdk.Invoker;

public class RecNow {

    /** Called once the host has loaded its plug-in runtime (true) or failed to (false). */
    public interface OnInitListener {
        void onInit(boolean success);
    }

    /**
     * Starts the plug-in runtime with no init listener; null is passed in its place.
     */
    public static void initializeWithApplication(Application application) {
        Invoker.initializeWithApplication(application, null);
    }
}
