/*
 * Robolectric tests of ApkUpdater on the test app's files folder. They cover installing the
 * bundled runtime archive and descriptor, loading it as a plug-in, and deciding on reinstalls from
 * version descriptors. They also cover deleting an unreadable descriptor, refreshing from assets,
 * and reading the classes.dex timestamp of an archive.
 */
package net.qualeren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdaterTest {

    private Context context;
    private ApkUpdater updater;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        updater = new ApkUpdater(context, ApkUpdaterTest.class.getClassLoader());
    }

    /**
     * The path under the files folder where the tests expect installed copies: plugin/sdkplugin
     * plus the suffix.
     */
    private String installed(String suffix) {
        return FileUtils.getFilePath(context, PluginFiles.installedName(suffix));
    }

    @Test
    public void prepareInstallsAndLoadsTheBundledRuntime() throws JSONException {
        updater.prepare();

        assertTrue(FileUtils.exists(installed(".apk")));
        assertEquals(1, FileUtils.readJsonFile(installed(".json")).getInt("versionCode"));
        assertTrue(updater.isCopied());
        assertTrue(updater.hasInstalledArchive());

        Plugin plugin = updater.loadPlugin();
        // The dispatcher is the archive's application class, loaded through a DexClassLoader.
        assertEquals("net.qualeren.sdk.runtime.RuntimeEntry", plugin.getDispatcher().getClass().getName());
        assertEquals("dalvik.system.DexClassLoader",
                plugin.getPackageContext().getClassLoader().getClass().getName());
    }

    @Test
    public void shouldReinstallFollowsTheDescriptors() throws JSONException {
        updater.prepare();
        // Right after install, no reinstall is expected.
        assertFalse(updater.shouldReinstall());

        FileUtils.writeFile("{\"versionCode\":2,\"md5\":\"abc\",\"versionName\":\"2.0\"}", installed(".update.json"));
        // A pending .update.json with a higher version triggers a reinstall and replaces the
        // installed descriptor with its fields; the next call is expected to give false.
        assertTrue(updater.shouldReinstall());
        JSONObject moved = FileUtils.readJsonFile(installed(".json"));
        assertEquals(2, moved.getInt("versionCode"));
        assertEquals("abc", moved.getString("md5"));
        assertEquals("2.0", moved.getString("versionName"));
        assertFalse(updater.shouldReinstall());

        // The bundled descriptor (version 1) is newer than an installed version 0.
        FileUtils.writeFile("{\"versionCode\":0}", installed(".json"));
        assertTrue(updater.shouldReinstall());
        assertFalse(FileUtils.exists(installed(".json")));
        // A reinstall decided this way deletes both the installed descriptor and the archive.
        assertFalse(FileUtils.exists(installed(".apk")));
    }

    @Test
    public void anInvalidDescriptorIsDeleted() {
        updater.prepare();
        FileUtils.writeFile("not json", installed(".json"));
        // A fresh updater's prepare drops the descriptor that no longer parses as JSON.
        new ApkUpdater(context, ApkUpdaterTest.class.getClassLoader()).prepare();
        assertFalse(FileUtils.exists(installed(".json")));
    }

    @Test
    public void refreshFromAssetsAndHasInstalledArchive() {
        assertFalse(updater.hasInstalledArchive());
        // With nothing installed, refreshFromAssets reports true and leaves an archive the package
        // manager can read.
        assertTrue(updater.refreshFromAssets());
        assertTrue(FileUtils.isValidArchive(context, installed(".apk")));

        updater.copyAssetToApk();
        assertTrue(updater.hasInstalledArchive());
        // Once copyAssetToApk has run, refreshFromAssets is expected to report false.
        assertFalse(updater.refreshFromAssets());
    }

    @Test
    public void dexTimestampIsThatOfClassesDex() throws IOException {
        long time = 1700000000000L;
        File withDex = zip("with.apk", "classes.dex", time);
        File withoutDex = zip("without.apk", "classes2.dex", time);

        assertEquals(time, updater.getDexTimestamp(withDex.getPath()));
        // Only an entry named exactly classes.dex counts; an archive with classes2.dex alone gives
        // 0.
        assertEquals(0, updater.getDexTimestamp(withoutDex.getPath()));
    }

    /**
     * Builds a minimal archive: an empty manifest entry, then the named entry holding one byte
     * with the given time.
     */
    private File zip(String name, String entryName, long time) throws IOException {
        File file = new File(context.getCacheDir(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            ZipEntry entry = new ZipEntry(entryName);
            entry.setTime(time);
            out.putNextEntry(entry);
            out.write(1);
        }
        return file;
    }
}
