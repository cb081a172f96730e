/*
 * Prepares the app's manifest meta-data as host properties. It reads the meta-data, requires
 * gameid, turns text values into numbers and booleans, and fills in a missing channel. The methods
 * edit the given bundle in place.
 */
package net.qualeren.sdk.shareplus.util;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public class MetaDataUtils {

    private static final String TAG = MetaDataUtils.class.getName();

    /** The app's manifest meta-data, null when it has none. */
    public static Bundle getMetaData(Application application) {
        try {
            return application.getPackageManager().getApplicationInfo(
                    application.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean checkMetaData(Bundle properties) {
        // Needs a bundle; getMetaData returns null when the package is not found.
        if (!properties.containsKey("gameid")) {
            Log.e(TAG, "missing meta-data: gameid");
            return false;
        }
        return true;
    }

    /** Stores the values that the manifest gave as text under their own types. */
    public static void normalize(Bundle properties) {
        for (String key : new String[] {"gameid", "apk-channel"}) {
            if (properties.get(key) instanceof String) {
                // Values already stored as numbers are left as they are; text that is not a
                // number, such as "12a", throws NumberFormatException.
                properties.putInt(key, Integer.parseInt(properties.getString(key)));
            }
        }
        if (properties.get("debug-enable") instanceof String) {
            // Only the text true, in any case, gives true.
            properties.putBoolean("debug-enable",
                    Boolean.parseBoolean(properties.getString("debug-enable")));
        }
    }

    /** A missing apk-channel takes the manifest's channel, 0 without it. */
    public static void complete(Bundle properties) {
        if (!properties.containsKey("apk-channel")) {
            // getInt gives 0 when the key is absent or not an int.
            properties.putInt("apk-channel", properties.getInt("AIPAISDK_CHANNEL"));
        }
    }
}
