/*
 * Loads the plug-in runtime on the calling thread while it is constructed. It sets the debug flag
 * from properties, lets ApkUpdater prepare and load the runtime, and sends the optional handler
 * arg1 = 1 when a dispatcher came up, or 0 when none did. Later calls go to that dispatcher or
 * start activities from the host context.
 */
package net.qualeren.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import net.qualeren.sdk.listener.DispatchListener;

public class PluginHost {

    private final Context mContext;
    private final Plugin mPlugin;

    public PluginHost(Context context, Class<?> launcherActivityClass,
                      Bundle properties, Handler handler) {
        mContext = context;
        SdkDebug.setEnabled(properties.getBoolean("debug-enable"));

        ApkUpdater updater = new ApkUpdater(context, PluginHost.class.getClassLoader());
        updater.prepare();
        mPlugin = updater.loadPlugin();

        if (handler != null) {
            handler.obtainMessage(0, getDispatcher() != null ? 1 : 0, 0).sendToTarget();
        }
    }

    public Dispatcher getDispatcher() {
        return mPlugin.getDispatcher();
    }

    public Context getPackageContext() {
        return mPlugin.getPackageContext();
    }

    public void invokeImpl(Intent intent, DispatchListener listener) {
        getDispatcher().dispatch(intent, listener);
    }

    public void startActivityImpl(Intent intent, DispatchListener listener) {
        // This flag is needed when mContext is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
        listener.onDispatched(intent);
    }
}
