/*
 * Runs the plug-in activity as its host would and prints what it gives at each step rather than
 * asserting. It prints before the camera, after the start on a played frame, after a quarter turn,
 * and for the flash and release. One front camera is registered as id 0.
 */
package com.rennoro.rigidfacetracking;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/** The start of the plug-in as Unity runs it, on a played front camera: mvn -B test -Dtest=PluginExample */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {

    @Test
    public void run() throws InterruptedException {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);

        Activity unity = Robolectric.buildActivity(Activity.class).setup().get();
        // The plug-in activity is built from the intent that launchActivity started from the plain
        // activity.
        RigidFaceTrackingPlugin.launchActivity(unity);
        final RigidFaceTrackingPlugin plugin = Robolectric.buildActivity(RigidFaceTrackingPlugin.class,
                shadowOf(unity).getNextStartedActivity()).create().start().resume().get();
        System.out.println("before the camera: GetPose " + Arrays.toString(plugin.GetPose())
                + ", GetEyesPosition " + Arrays.toString(plugin.GetEyesPosition())
                + ", GetDetect " + plugin.GetDetect());

        // Two dark spots on a light frame, where the detector takes the eyes to be.
        byte[] frame = CameraPlay.frame(640, 480, 280, 200, 360, 200);
        // Mode 1 asks for 640x480, with the front camera at 60 degrees and without high quality.
        // The call runs on a second thread while CameraPlay feeds the frame.
        Camera camera = CameraPlay.start(plugin, frame,
                () -> plugin.StartCameraAndInitialize(1, true, 60, 0, false));
        System.out.println("GetDetect " + plugin.GetDetect());
        System.out.println("GetEyesPosition " + Arrays.toString(plugin.GetEyesPosition()));
        System.out.println("GetPose " + Arrays.toString(plugin.GetPose()));
        System.out.println("SetGLTextureID_YUV " + Arrays.toString(plugin.SetGLTextureID_YUV(1, 2)));
        plugin.SetGLTextureID_RBG(3);

        // The device turned a quarter: the face now lies across the sensor's frame.
        plugin.SetNewDeviceOrientation(1);
        // The frame is delivered on the test thread, so the next prints reflect it. For the front
        // camera the tests expect the eyes at upright (200, 320) and (280, 320).
        shadowOf(camera).invokePreviewCallback(CameraPlay.frame(640, 480, 320, 200, 320, 280));
        System.out.println("after a quarter turn: GetDetect " + plugin.GetDetect()
                + ", GetEyesPosition " + Arrays.toString(plugin.GetEyesPosition()));

        System.out.println("SetFlashModeOn " + plugin.SetFlashModeOn());
        // Reads by reflection the static camera field that the flash test checks after
        // SetFlashModeOn.
        Camera flash = ReflectionHelpers.getStaticField(RigidFaceTrackingPlugin.class, "camera");
        System.out.println("flash mode " + flash.getParameters().getFlashMode());
        plugin.Release();
    }
}
