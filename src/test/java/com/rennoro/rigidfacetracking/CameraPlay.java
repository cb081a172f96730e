package com.rennoro.rigidfacetracking;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import java.util.Arrays;

import org.robolectric.util.ReflectionHelpers;

/** Plays the device's camera for the plug-in under Robolectric: NV21 frames fed to its preview callback. */
final class CameraPlay {

    /** An NV21 frame: a light grey background with a dark 4x4 spot at each given (x, y). */
    static byte[] frame(int width, int height, int... spots) {
        // Luma 200 and neutral chroma 128 make a grey frame. Spots are drawn in luma only, at luma
        // 10.
        byte[] data = new byte[width * height * 3 / 2];
        Arrays.fill(data, 0, width * height, (byte) 200);
        Arrays.fill(data, width * height, data.length, (byte) 128);
        // A trailing odd coordinate is ignored.
        for (int s = 0; s + 1 < spots.length; s += 2) {
            for (int y = spots[s + 1]; y < spots[s + 1] + 4; y++) {
                Arrays.fill(data, y * width + spots[s], y * width + spots[s] + 4, (byte) 10);
            }
        }
        return data;
    }

    /** Calls start from a second thread, as Unity's does, feeding frame to the camera until it returns. */
    static Camera start(RigidFaceTrackingPlugin plugin, byte[] frame, Runnable start) throws InterruptedException {
        Thread unity = new Thread(start);
        unity.start();
        // Frames keep coming until start returns, so a start that waits for a first frame can
        // finish.
        while (unity.isAlive()) {
            Camera camera = camera(plugin);
            if (camera != null && shadowOf(camera).isPreviewing()) {
                shadowOf(camera).invokePreviewCallback(frame);
            }
            // Polls about every 10 ms for the camera to open and begin previewing.
            unity.join(10);
        }
        return camera(plugin);
    }

    /** The camera that the plug-in's grabber opened, null before it has one. */
    static Camera camera(RigidFaceTrackingPlugin plugin) {
        // Reads private fields by name, so renaming mCameraFrameGrabber or mCamera breaks the
        // tests.
        Object grabber = ReflectionHelpers.getField(plugin, "mCameraFrameGrabber");
        return grabber == null ? null : ReflectionHelpers.getField(grabber, "mCamera");
    }
}
