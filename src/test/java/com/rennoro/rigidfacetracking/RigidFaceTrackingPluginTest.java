/*
 * Robolectric tests of the plug-in activity over a shadow back camera, id 0, and front camera, id
 * 1. They check which camera opens, each mode's preview size, face detection on synthetic NV21
 * frames, the eye and pose values, the frame kept for texture upload, and flash and release. Every
 * test launches the activity from a plain activity and starts the camera on a second thread
 * through CameraPlay.
 */
package com.rennoro.rigidfacetracking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;

import java.nio.ByteBuffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RigidFaceTrackingPluginTest {

    private static final int BACK = 0;
    private static final int FRONT = 1;
    // Two eyes 80 pixels apart on a 640x480 frame.
    private static final byte[] FACE = CameraPlay.frame(640, 480, 280, 200, 360, 200);

    private RigidFaceTrackingPlugin plugin;

    @Before
    public void launch() {
        for (int id : new int[] {BACK, FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == FRONT ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
            ShadowCamera.addCameraInfo(id, info);
        }
        Activity unity = Robolectric.buildActivity(Activity.class).setup().get();
        RigidFaceTrackingPlugin.launchActivity(unity);
        plugin = Robolectric.buildActivity(RigidFaceTrackingPlugin.class,
                shadowOf(unity).getNextStartedActivity()).setup().get();
    }

    /**
     * Starts at orientation 0 and returns the camera that the grabber opened.
     */
    private Camera start(byte[] frame, int cameraMode, boolean isFrontal, double fovx, boolean highQuality)
            throws InterruptedException {
        return CameraPlay.start(plugin, frame,
                () -> plugin.StartCameraAndInitialize(cameraMode, isFrontal, fovx, 0, highQuality));
    }

    /** The distance that the pose gives for eyes 80 pixels apart on a 640 pixel wide frame. */
    private static float distance(double fovx) {
        // Uses the grabber's pinhole formula; 60 degrees gives 320 / tan 30° * 0.063 / 80 ≈ 0.436.
        return (float) (320 / Math.tan(Math.toRadians(fovx) / 2) * 0.063 / 80);
    }

    @Test
    public void startTracksTheFaceInTheFirstFrame() throws InterruptedException {
        // High quality keeps the frame at full size, so the eyes are expected at the spots' exact
        // x values.
        start(FACE, 1, false, 60, true);

        assertEquals(BACK, ShadowCamera.getLastOpenedCameraId());
        assertEquals(1, plugin.GetDetect());
        assertArrayEquals(new float[] {280, 200, 360, 200}, plugin.GetEyesPosition(), 0);
        float[] pose = plugin.GetPose();
        assertEquals(distance(60), pose[5], 1e-5);
        // x is 0 because the mid point 320 is the frame's centre; y comes from mid y 200, 40
        // pixels above the centre row 240.
        assertEquals(0, pose[3], 0);
        assertEquals(-40 * pose[5] / (320 / Math.tan(Math.toRadians(30))), pose[4], 1e-5);
    }

    @Test
    public void callsBeforeTheCameraStartsGiveNothing() {
        // Before any frame, the plug-in is expected to give null arrays and -1.
        assertNull(plugin.GetPose());
        assertNull(plugin.GetEyesPosition());
        assertEquals(-1, plugin.GetDetect());
    }

    @Test
    public void cameraModesAskForTheirPreviewSizes() throws InterruptedException {
        int[][] sizes = {{320, 240}, {640, 480}, {1280, 720}};
        // Modes 0, 1 and 2 ask for 320x240, 640x480 and 1280x720; Release ends each run before the
        // next start.
        for (int mode = 0; mode < 3; mode++) {
            int width = sizes[mode][0], height = sizes[mode][1];
            Camera camera = start(CameraPlay.frame(width, height), mode, false, 60, false);
            Camera.Size size = camera.getParameters().getPreviewSize();
            assertEquals(width + "x" + height, size.width + "x" + size.height);
            plugin.Release();
        }
    }

    @Test
    public void aPlainFrameHasNoFace() throws InterruptedException {
        start(CameraPlay.frame(640, 480), 1, false, 60, false);

        // With no face the flag is 0, and pose and eyes stay all zeros.
        assertEquals(0, plugin.GetDetect());
        assertArrayEquals(new float[6], plugin.GetPose(), 0);
        assertArrayEquals(new float[4], plugin.GetEyesPosition(), 0);
    }

    @Test
    public void eyesAndDistanceFollowFovxFacingAndOrientation() throws InterruptedException {
        Camera camera = start(FACE, 1, true, 90, false);
        assertEquals(FRONT, ShadowCamera.getLastOpenedCameraId());
        // The front camera's frame is mirrored: the eyes stand at 639 - x, found at half size.
        assertArrayEquals(new float[] {276, 200, 356, 200}, plugin.GetEyesPosition(), 0);
        // At 90 degrees tan 45° is 1, so the focal length is 320 pixels and z = 320 * 0.063 / 80 =
        // 0.252.
        assertEquals(distance(90), plugin.GetPose()[5], 1e-5);

        // A quarter turn clockwise: eyes one above the other on the sensor stand side by side.
        plugin.SetNewDeviceOrientation(1);
        // The frame is delivered synchronously on the test thread. The front camera's mirror
        // cancels the turn, so sensor (320, 200) and (320, 280) land at upright (200, 320) and
        // (280, 320).
        shadowOf(camera).invokePreviewCallback(CameraPlay.frame(640, 480, 320, 200, 320, 280));
        assertEquals(1, plugin.GetDetect());
        assertArrayEquals(new float[] {200, 320, 280, 320}, plugin.GetEyesPosition(), 0);
    }

    @Test
    public void textureCallsUploadTheLastFrameAndGiveThePose() throws InterruptedException {
        start(FACE, 1, false, 60, true);

        assertArrayEquals(plugin.GetPose(), plugin.SetGLTextureID_YUV(1, 2), 0);
        // The YUV call is expected to upload the 640*480 luma bytes.
        assertEquals(640 * 480, ShadowGLES20.uploadPosition);
        ByteBuffer yuv = ReflectionHelpers.callInstanceMethod(
                ReflectionHelpers.getField(plugin, "mCameraFrameGrabber"), "getPtrByteBufferYUV");
        // The buffer is still at position 0, so it holds the whole frame from its start; reading
        // through a duplicate leaves it there.
        assertEquals(0, yuv.position());
        byte[] kept = new byte[FACE.length];
        yuv.duplicate().get(kept);
        assertArrayEquals(FACE, kept);

        plugin.SetGLTextureID_RBG(3);
        ByteBuffer rgba = ReflectionHelpers.callInstanceMethod(
                ReflectionHelpers.getField(plugin, "mCameraFrameGrabber"), "getPtrByteBufferRGBA");
        assertEquals(640 * 480 * 4, rgba.capacity());
        // getInt reads big-endian, so R comes first: luma 200 with neutral chroma is c8 c8 c8 ff.
        assertEquals(0xc8c8c8ff, rgba.getInt(0));
        // This is the spot's top-left pixel (280, 200), luma 10, at byte offset (200 * 640 + 280)
        // * 4.
        assertEquals(0x0a0a0aff, rgba.getInt((200 * 640 + 280) * 4));
    }

    @Test
    public void flashAndRelease() throws InterruptedException {
        Camera camera = start(FACE, 1, false, 60, false);

        assertEquals(1, plugin.SetFlashModeOn());
        Camera flash = ReflectionHelpers.getStaticField(RigidFaceTrackingPlugin.class, "camera");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flash.getParameters().getFlashMode());

        plugin.Release();
        // Release is expected to stop the preview and release both the tracking camera and the
        // flash camera.
        assertFalse(shadowOf(camera).isPreviewing());
        assertTrue(shadowOf(camera).isReleased());
        assertTrue(shadowOf(flash).isReleased());
    }
}
