/*
 * Static entry point that builds one shared PluginHost. Both initialization routes set up ACRA
 * crash reporting first. initializeWithApplication takes its properties from the application's
 * manifest meta-data and validates them, while the deprecated initialize overloads take a caller
 * Bundle and fill in the channel and game activity. _initialize creates the host only once and
 * stores the application, properties and listener in static fields, so later calls get the
 * existing instance back. startActivity and invoke forward to the host only after isAvailable
 * confirms it has a dispatcher and a package context.
 */
package net.qualeren.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import qualeren.sharep.crash.CrashReportConfig;
import org.acra.ACRA;
import qualeren.sharep.stats.LaunchStats;

import com.aipai.recnow.RecNow;

import java.util.Set;

import net.qualeren.sdk.listener.DispatchListener;
import net.qualeren.sdk.shareplus.util.MetaDataUtils;

public class Invoker extends PluginHost {

    private static final String TAG = Invoker.class.getName();

    /**
     * Set once by _initialize; while it is null, _initACRA still runs ACRA setup.
     */
    private static PluginHost instance = null;

    /**
     * These three statics are written only when the host is first created; later initialize calls
     * with other values do not replace them.
     */
    static Application mApplication;
    static Bundle mBundle;
    static RecNow.OnInitListener mListener;

    protected Invoker(Context context, Class<?> launcherActivityClass,
                      Bundle sdkProperties) {
        super(context, launcherActivityClass, sdkProperties, null);
    }

    public static PluginHost getInstance() {
        return instance;
    }

    /**
     * Delegates with no init listener.
     */
    public static PluginHost initializeWithApplication(Application application,
                                              Class<?> launcherActivity) {
        Log.d(TAG, "initialize width Application instance");
        return initializeWithApplication(application, launcherActivity, null);
    }

    /**
     * Returns null when the application is null, has no meta-data bundle, or fails checkMetaData;
     * ACRA is set up before any of these checks.
     */
    public static PluginHost initializeWithApplication(Application application,
                                              Class<?> launcherActivityClass, RecNow.OnInitListener listener) {
        if (application != null) {
            _initACRA(application);
            Bundle properties = MetaDataUtils.getMetaData(application);
            if (properties == null) {
                Log.e(TAG,
                        "not specify aipai-sdk meta-data, please reference aipai-sdk document");
                return null;
            }
            if (MetaDataUtils.checkMetaData(properties)) {
                return _initialize(application, launcherActivityClass,
                        properties, listener);
            }
        }
        return null;
    }

    @Deprecated
    public static PluginHost initialize(Context context, Bundle properties) {
        Log.d(TAG, "initialize width Context instance");
        return initialize(context, null, properties, null);
    }

    @Deprecated
    public static PluginHost initialize(Context context, Class<?> launcherActivityClass,
                               Bundle properties) {
        Log.d(TAG, "initialize width Context instance");
        return initialize(context, launcherActivityClass, properties, null);
    }

    /**
     * Modifies the caller's Bundle. When apk-channel is absent, it is added from the manifest's
     * integer channel meta-data and stays 0 if the lookup fails. When game-activity is absent and
     * the context is an Activity, the context's class name is added.
     */
    @Deprecated
    public static PluginHost initialize(Context context, Class<?> launcherActivityClass,
                               Bundle properties, RecNow.OnInitListener listener) {
        _initACRA(context);

        Set<String> keys = properties.keySet();
        if (!keys.contains("apk-channel")) {
            int apkchannel = 0;

            try {
                PackageManager pm = context.getPackageManager();
                ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA);
                Bundle metaDataApp = appInfo.metaData;
                if (metaDataApp != null) {
                    apkchannel = metaDataApp.getInt("AIPAISDK_CHANNEL");
                }
            } catch (Exception e) {
                if (SdkDebug.isEnabled()) {
                    e.printStackTrace();
                }
            }

            properties.putInt("apk-channel", apkchannel);
        }

        if (!keys.contains("game-activity") && context instanceof Activity) {
            properties.putString("game-activity", context.getClass().getName());
        }

        return _initialize(context, launcherActivityClass, properties, listener);
    }

    /**
     * Runs ACRA.init only while no host exists, so calls made after a successful initialization do
     * not set up crash reporting again. The Application is taken from an Activity, from an
     * Application, or from the context's application context.
     */
    private static void _initACRA(Context context) {
        if (instance == null) {
            CrashReportConfig acraConfiguration = new CrashReportConfig();

            Application application;
            if (context instanceof Activity)
                application = ((Activity) context).getApplication();
            else if (context instanceof Application)
                application = (Application) context;
            else
                application = (Application) context.getApplicationContext();
            ACRA.init(application, acraConfiguration);
        }
    }

    private static PluginHost _initialize(Context context,
                                 Class<?> launcherActivityClass, Bundle properties,
                                 RecNow.OnInitListener listener) {
        // Hosts are refused below Gingerbread, and null is returned before any state is stored.
        Log.d(TAG, "initialize begin");

        // android version detect
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            Log.e(TAG, "android version: " + Build.VERSION.SDK_INT
                    + " not supported");
            return null;
        }

        if (instance == null) {
            Application application;
            if (context instanceof Activity)
                application = ((Activity) context).getApplication();
            else if (context instanceof Application)
                application = (Application) context;
            else
                application = (Application) context.getApplicationContext();

            // Normalizing runs before completing, and the Bundle passed to both is the same one
            // later stored as mBundle.
            MetaDataUtils.normalize(properties);
            MetaDataUtils.complete(properties);

            Log.d(TAG, "bundle=" + properties.toString());

            // Launch statistics are recorded only when debug-enable is false or absent;
            // Bundle.getInt gives 0 for a missing key, so a missing gameid is recorded as "0".
            if (!properties.getBoolean("debug-enable")) {
                // record
                String gameid = String.valueOf(properties.getInt("gameid"));
                String channel = String.valueOf(properties
                        .getInt("apk-channel"));
                new LaunchStats().record(context, gameid, channel);
            }

            mApplication = application;
            mBundle = properties;
            mListener = listener;
            // The shared instance is a plain PluginHost given a HostHandler, whereas the Invoker
            // constructor passes null for that handler.
            instance = new PluginHost(application, launcherActivityClass, properties,
                    new HostHandler());
        }

        Log.d(TAG, "initialize end");
        return instance;
    }

    /**
     * Kept as no-ops that touch no state.
     */
    @Deprecated
    public static void terminate() {
    }

    @Deprecated
    public static void attachActivity(Activity activity) {
    }

    @Deprecated
    public static void detachActivity() {
    }

    /**
     * True only when the host exists and has both a dispatcher and a package context; the nested
     * conditional returns false at the first null.
     */
    public static boolean isAvailable() {
        if (null == instance)
            return false;
        return instance.getDispatcher() == null ? false : instance
                .getPackageContext() == null ? false : true;
    }

    /**
     * When the host is unavailable the intent is dropped and the listener is never called.
     */
    public static void startActivity(Intent intent, DispatchListener listener) {
        if (isAvailable()) {
            instance.startActivityImpl(intent, listener);
        }
    }

    public static void invoke(Intent intent, DispatchListener listener) {
        if (isAvailable()) {
            instance.invokeImpl(intent, listener);
        }
    }

    /**
     * Uses the activity's Application, so it follows the meta-data route with no listener.
     */
    public static PluginHost testInitialize(Activity activity, Class<?> launcherActivity) {
        return Invoker.initializeWithApplication(activity.getApplication(),
                launcherActivity);
    }
}
