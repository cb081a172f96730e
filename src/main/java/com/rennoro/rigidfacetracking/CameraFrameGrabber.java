/*
 * Opens a camera of the requested facing, receives its NV21 preview frames, keeps each frame both
 * raw in a YUV buffer and converted in an RGBA buffer, and looks for one face in an upright copy
 * of the frame. startPreview must run first, because it opens the camera and sizes every buffer
 * from the accepted preview size. The camera then calls onPreviewFrame for each frame, which
 * converts it and calls trackFace. Results go to volatile fields that getters read from another
 * thread.
 */
package com.rennoro.rigidfacetracking;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.FaceDetector;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

//相机预览帧的采集、缓存与人脸跟踪
public class CameraFrameGrabber implements Camera.PreviewCallback
{
    private static final String LOGTAG = CameraFrameGrabber.class.getName();
    //成人双眼间距（米），用于由像素眼距估计人脸距离
    private static final float HUMAN_EYE_DISTANCE = 0.063f;

    //已收到的帧数，由插件在另一线程轮询
    public volatile int mFrameNbr = 0;

    private Camera mCamera;
    private boolean mIsFrontal;
    /**
     * Horizontal field of view in degrees, since trackFace converts it with Math.toRadians.
     */
    private double mFovx;
    private boolean mHighQuality;
    //顺时针四分之一圈数
    private volatile int mOrientation;
    private int mWidth;
    private int mHeight;
    private volatile int mPreviewWidth = 0;
    private volatile int mPreviewHeight = 0;
    /**
     * Holds the last NV21 frame: width*height luma bytes plus half as many chroma bytes, 460800
     * for 640x480.
     */
    private ByteBuffer mPtrByteBufferYUV;
    private ByteBuffer mPtrByteBufferRGBA;
    //每帧复用的像素缓存：整帧ARGB与送检的转正图
    private int[] mArgb;
    private int[] mPixels;

    /**
     * Built for at most one face and one bitmap size; trackFace rebuilds it when a turn swaps the
     * upright sides.
     */
    private FaceDetector mDetector;
    private int mDetectorWidth;
    private int mDetectorHeight;
    /**
     * 1 when the last frame had a face, else 0. mEyes and mPose keep the last found values and are
     * zeros before any. Each is replaced by a new array, so a reader never sees one half written.
     */
    private volatile int mFaceDetected = 0;
    private volatile float[] mEyes = new float[4];
    private volatile float[] mPose = new float[6];

    public void startPreview(int width, int height, boolean isFrontal, double fovx, int rotateMode, boolean highQuality)
    {
        mIsFrontal = isFrontal;
        mFovx = fovx;
        mOrientation = rotateMode;
        mHighQuality = highQuality;

        int facing = isFrontal ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras() && mCamera == null; i++)
        {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing)
                mCamera = Camera.open(i);
        }
        if (mCamera == null)
            mCamera = Camera.open();

        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setPreviewSize(width, height);
        parameters.setPreviewFormat(ImageFormat.NV21);
        mCamera.setParameters(parameters);
        // The camera may not take the requested size, so the size is read back and every buffer
        // below is sized from it.
        Camera.Size size = mCamera.getParameters().getPreviewSize();
        mWidth = size.width;
        mHeight = size.height;
        mPtrByteBufferYUV = ByteBuffer.allocateDirect(mWidth * mHeight * 3 / 2);
        mPtrByteBufferRGBA = ByteBuffer.allocateDirect(mWidth * mHeight * 4);
        mArgb = new int[mWidth * mHeight];

        //设备没有预览目标时不送帧
        try
        {
            mCamera.setPreviewTexture(new SurfaceTexture(0));
        }
        catch (IOException e)
        {
            Log.d(LOGTAG, "setPreviewTexture failed: " + e);
        }
        mCamera.setPreviewCallback(this);
        mCamera.startPreview();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera)
    {
        int width = mWidth;
        int height = mHeight;
        // A duplicate writes from position 0 without moving the shared buffer, so that buffer
        // stays at position 0; data shorter than a frame makes put throw.
        mPtrByteBufferYUV.duplicate().put(data, 0, width * height * 3 / 2);

        //NV21转RGBA：先Y平面，再交错的VU平面
        int[] argb = mArgb;
        ByteBuffer rgba = mPtrByteBufferRGBA.duplicate();
        for (int y = 0; y < height; y++)
        {
            // NV21 keeps one V,U pair per 2x2 block, so pixel row y uses chroma row y/2; for
            // 640x480 and y = 3 that row starts at 307200 + 640.
            int vu = width * height + (y >> 1) * width;
            for (int x = 0; x < width; x++)
            {
                int lum = data[y * width + x] & 0xff;
                int v = (data[vu + (x & ~1)] & 0xff) - 128;
                int u = (data[vu + (x & ~1) + 1] & 0xff) - 128;
                // Fixed-point BT.601 with coefficients times 1024; luma 200 with neutral chroma
                // 128 gives r = g = b = 200.
                int r = clamp(lum + (1436 * v >> 10));
                int g = clamp(lum - ((352 * u + 731 * v) >> 10));
                int b = clamp(lum + (1815 * u >> 10));
                argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
                rgba.put((byte) r).put((byte) g).put((byte) b).put((byte) 0xff);
            }
        }
        mPreviewWidth = width;
        mPreviewHeight = height;

        // Tracking runs before the count rises, so a poller that sees a new count finds that
        // frame's results.
        trackFace(argb, width, height);
        mFrameNbr++;
    }

    private static int clamp(int c)
    {
        return c < 0 ? 0 : (c > 255 ? 255 : c);
    }

    //将帧转正（前置相机再镜像），非高质量时缩小一半，然后检测一张人脸
    private void trackFace(int[] argb, int width, int height)
    {
        int turns = mOrientation & 3;
        // Odd turns swap the sides: 640x480 at one turn is 480x640 upright, and 240x320 for the
        // detector without high quality.
        int uprightWidth = (turns % 2 == 0) ? width : height;
        int uprightHeight = (turns % 2 == 0) ? height : width;
        int scale = mHighQuality ? 1 : 2;
        int dw = uprightWidth / scale;
        int dh = uprightHeight / scale;

        if (mDetector == null || mDetectorWidth != dw || mDetectorHeight != dh)
        {
            mDetector = new FaceDetector(dw, dh, 1);
            mDetectorWidth = dw;
            mDetectorHeight = dh;
            mPixels = new int[dw * dh];
        }
        int[] pixels = mPixels;
        for (int dy = 0; dy < dh; dy++)
        {
            for (int dx = 0; dx < dw; dx++)
            {
                // Samples every scale-th upright pixel, mirrors it for a front camera, then maps
                // it back to the sensor frame. For a front camera at one turn the mirror and the
                // turn cancel, so sensor (320, 200) lands at upright (200, 320).
                int ux = mIsFrontal ? uprightWidth - 1 - dx * scale : dx * scale;
                int uy = dy * scale;
                int sx, sy;
                if (turns == 0)      { sx = ux; sy = uy; }
                else if (turns == 1) { sx = uy; sy = height - 1 - ux; }
                else if (turns == 2) { sx = width - 1 - ux; sy = height - 1 - uy; }
                else                 { sx = width - 1 - uy; sy = ux; }
                pixels[dy * dw + dx] = argb[sy * width + sx];
            }
        }

        FaceDetector.Face[] faces = new FaceDetector.Face[1];
        Bitmap bitmap = Bitmap.createBitmap(pixels, dw, dh, Bitmap.Config.RGB_565);
        if (mDetector.findFaces(bitmap, faces) < 1)
        {
            mFaceDetected = 0;
            return;
        }

        FaceDetector.Face face = faces[0];
        PointF mid = new PointF();
        face.getMidPoint(mid);
        float midX = mid.x * scale;
        float midY = mid.y * scale;
        // Coordinates are scaled back to full-size upright pixels. The eyes sit level on either
        // side of the mid point, so mid (320, 200) with distance 80 gives x values 280 and 360 on
        // row 200.
        float eyesDistance = face.eyesDistance() * scale;
        mEyes = new float[] {midX - eyesDistance / 2, midY, midX + eyesDistance / 2, midY};

        //由水平视场角得到焦距（像素），再由眼距得到距离
        double focal = (width / 2.0) / Math.tan(Math.toRadians(mFovx) / 2);
        // Pinhole model: for width 640 at 60 degrees the focal length is 320 / tan 30° ≈ 554.3
        // pixels, and eyes 80 pixels apart give z ≈ 554.3 * 0.063 / 80 ≈ 0.436 metres.
        float z = (float) (focal * HUMAN_EYE_DISTANCE / eyesDistance);
        // Offsets from the image centre are scaled to depth z; mid y 200 on a 480-high frame gives
        // y = -40 * z / focal.
        float x = (float) ((midX - uprightWidth / 2.0) * z / focal);
        float y = (float) ((midY - uprightHeight / 2.0) * z / focal);
        mPose = new float[] {face.pose(FaceDetector.Face.EULER_X), face.pose(FaceDetector.Face.EULER_Y),
                face.pose(FaceDetector.Face.EULER_Z), x, y, z};
        mFaceDetected = 1;
    }

    public void SetDeviceOrientation(int index)
    {
        mOrientation = index;
    }

    public int GetFaceDetected()
    {
        return mFaceDetected;
    }

    public float[] GetEyesPosition()
    {
        return mEyes;
    }

    public float[] GetPose()
    {
        return mPose;
    }

    public float[] getCurrentPose()
    {
        return GetPose();
    }

    public int getCameraPreviewWidth()
    {
        return mPreviewWidth;
    }

    public int getCameraPreviewHeight()
    {
        return mPreviewHeight;
    }

    public ByteBuffer getPtrByteBufferYUV()
    {
        return mPtrByteBufferYUV;
    }

    public ByteBuffer getPtrByteBufferRGBA()
    {
        return mPtrByteBufferRGBA;
    }

    public void releasePreview()
    {
        mCamera.stopPreview();
        mCamera.setPreviewCallback(null);
        mCamera.release();
    }
}
