/*
 * Starts the SDK as an app would, with the app's own manifest, and prints what each step gives
 * rather than asserting it: the host, availability, the init listener's result, a dispatched
 * intent's answer and the activity started.
 */
package net.qualeren.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.rennoro.rigidfacetracking.RigidFaceTrackingPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SDK as an app starts it, with the app's own manifest: mvn -B test -Dtest=SdkExample */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        PluginHost host = Invoker.initializeWithApplication(app, RigidFaceTrackingPlugin.class,
                success -> System.out.println("OnInitListener heard " + success));
        System.out.println("host " + host + ", isAvailable " + Invoker.isAvailable());
        // The OnInitListener line prints only once the main looper runs its queued tasks here, so
        // it appears after the host line.
        shadowOf(Looper.getMainLooper()).idle();

        Invoker.invoke(new Intent("record"),
                result -> System.out.println("DispatchListener got " + result + " " + result.getExtras()));
        Invoker.startActivity(new Intent(app, RigidFaceTrackingPlugin.class),
                result -> System.out.println("DispatchListener got " + result));
        System.out.println("started " + shadowOf(app).getNextStartedActivity());
    }
}
