/*
 * Tests how Invoker starts up from the app's manifest meta-data and what it does before and after
 * that. Before each test the static Invoker instance is cleared, and the test takes the package
 * manager's live meta-data bundle, so a test can change the manifest just before it initializes.
 * Results are read through the listeners passed in and through Robolectric's shadows of the
 * application, the main looper and the log.
 */
package net.qualeren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.rennoro.rigidfacetracking.RigidFaceTrackingPlugin;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class InvokerTest {

    private Application app;
    // The app's manifest meta-data, as the package manager holds it.
    private Bundle metaData;

    @Before
    public void setUp() {
        // Clears Invoker's static instance so each test starts uninitialized, whatever earlier
        // tests in this class did; tests 83 and 91 clear it again to initialize twice in one test.
        ReflectionHelpers.setStaticField(Invoker.class, "instance", null);
        app = RuntimeEnvironment.getApplication();
        // The live bundle that the package manager serves, so puts and removes here change what a
        // later initialization reads from the manifest.
        metaData = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
    }

    @Test
    public void initializeFromTheManifestReachesTheRuntime() {
        List<Boolean> heard = new ArrayList<>();
        assertNotNull(Invoker.initializeWithApplication(app, RigidFaceTrackingPlugin.class, heard::add));
        // Runs the tasks queued on the main looper; the test expects the init listener's true only
        // after this, so the result is delivered on the main thread and not inside the initialize
        // call.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(true), heard);
        assertTrue(Invoker.isAvailable());

        List<Intent> results = new ArrayList<>();
        Invoker.invoke(new Intent("record"), results::add);
        assertEquals("record", results.get(0).getAction());
        // RuntimeEntry answers with a copy of the intent that has its own class name under
        // handled-by, so this shows the call reached that dispatcher.
        assertEquals("net.qualeren.sdk.runtime.RuntimeEntry", results.get(0).getStringExtra("handled-by"));

        Invoker.startActivity(new Intent(app, RigidFaceTrackingPlugin.class), results::add);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(RigidFaceTrackingPlugin.class.getName(), started.getComponent().getClassName());
        // Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK, and the
        // test expects startActivity to add it.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Index 1, because index 0 holds the answer to the earlier invoke.
        assertEquals(started, results.get(1));
    }

    @Test
    public void thePluginsStartInitializesTheSdk() {
        // setup() takes the activity through create, start and resume, and one of these is
        // expected to initialize the SDK with no explicit call.
        Robolectric.buildActivity(RigidFaceTrackingPlugin.class).setup();
        assertTrue(Invoker.isAvailable());
    }

    @Test
    public void noHostWithoutMetaDataOrGameid() {
        metaData.remove("gameid");
        assertNull(Invoker.initializeWithApplication(app, null));
        shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        // Two failing cases in a row: a manifest with meta-data but no gameid, then no meta-data
        // bundle at all, and each gives null.
        assertNull(Invoker.initializeWithApplication(app, null));
        assertFalse(Invoker.isAvailable());
    }

    @Test
    public void theLaunchIsRecordedOnlyWithoutDebugEnable() {
        metaData.putString("gameid", "42");
        metaData.putString("debug-enable", "true");
        Invoker.initializeWithApplication(app, null);
        assertTrue(SdkDebug.isEnabled());
        // With debug-enable set to "true", no launch may be logged.
        assertTrue(ShadowLog.getLogsForTag("LaunchStats").isEmpty());

        ReflectionHelpers.setStaticField(Invoker.class, "instance", null);
        metaData.remove("debug-enable");
        Invoker.initializeWithApplication(app, null);
        assertFalse(SdkDebug.isEnabled());
        // Index 0 is this run's record, since the debug run logged nothing; channel=0 is expected
        // because the manifest has no AIPAISDK_CHANNEL entry.
        assertEquals("launch recorded: gameid=42 channel=0", ShadowLog.getLogsForTag("LaunchStats").get(0).msg);
    }

    @Test
    public void deprecatedInitializeFillsApkChannelAndGameActivity() {
        metaData.putInt("AIPAISDK_CHANNEL", 7);
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle properties = new Bundle();
        properties.putInt("gameid", 5);

        assertNotNull(Invoker.initialize(game, properties));
        // Invoker.initialize is expected to copy the manifest's AIPAISDK_CHANNEL, 7, into the
        // static mBundle as apk-channel, and the class name of the activity passed in as
        // game-activity.
        assertEquals(7, Invoker.mBundle.getInt("apk-channel"));
        assertEquals(Activity.class.getName(), Invoker.mBundle.getString("game-activity"));
    }

    @Test
    public void callsBeforeInitializationAreDropped() {
        // Each listener fails the test if it is ever called, so these calls must be dropped
        // without answering, and no activity may start.
        Invoker.invoke(new Intent("record"), result -> fail());
        Invoker.startActivity(new Intent(app, RigidFaceTrackingPlugin.class), result -> fail());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
