package net.qualeren.sdk;

/** The names of the plug-in runtime's files. */
public class PluginFiles {

    private static final String NAME = "sdkplugin";

    /** The bundled archive and descriptor in the assets. */
    public static String assetName(String suffix) {
        return NAME + suffix;
    }

    /** The installed copy, in a sub-folder of the files folder. */
    public static String installedName(String suffix) {
        // Lies under the files folder's "plugin" sub-folder. assetName and runtimeName give the
        // bare name.
        return "plugin/" + NAME + suffix;
    }

    /** The copy that is loaded. */
    public static String runtimeName(String suffix) {
        return NAME + suffix;
    }

    /** The folder of the runtime's native libraries. */
    public static String libDirName() {
        return "lib";
    }
}
