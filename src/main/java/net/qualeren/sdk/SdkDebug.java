/*
 * Process-wide debug flag, off until PluginHost sets it from properties.
 */
package net.qualeren.sdk;

public class SdkDebug {

    private static boolean enabled = false;

    public static boolean isEnabled() {
        return enabled;
    }

    static void setEnabled(boolean enable) {
        enabled = enable;
    }
}
