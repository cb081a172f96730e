/*
 * Stand-in for the device's native face detector behind android.media.FaceDetector, which
 * Robolectric lacks: a shadow of fft_detect and fft_get_face that takes the darkest pixel of each
 * half of the bitmap as the eyes when both are far darker than the bitmap's mean.
 */
package com.rennoro.rigidfacetracking;

import android.graphics.Bitmap;
import android.media.FaceDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(FaceDetector.class)
public class ShadowFaceDetector {

    private float confidence;
    private float midX;
    private float midY;
    private float eyesDistance;

    @Implementation
    protected int fft_detect(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        long sum = 0;
        int[] darkest = {-1, -1};
        int[] darkestLum = {256, 256};
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int lum = (((p >> 16) & 0xff) + ((p >> 8) & 0xff) + (p & 0xff)) / 3;
            sum += lum;
            int half = (i % width) < width / 2 ? 0 : 1;
            if (lum < darkestLum[half]) {
                darkestLum[half] = lum;
                darkest[half] = i;
            }
        }
        float mean = (float) sum / pixels.length;
        if (Math.max(darkestLum[0], darkestLum[1]) > mean / 2) {
            return 0;
        }
        float leftX = darkest[0] % width, leftY = darkest[0] / width;
        float rightX = darkest[1] % width, rightY = darkest[1] / width;
        confidence = 1 - Math.max(darkestLum[0], darkestLum[1]) / mean;
        midX = (leftX + rightX) / 2;
        midY = (leftY + rightY) / 2;
        eyesDistance = (float) Math.hypot(rightX - leftX, rightY - leftY);
        return 1;
    }

    @Implementation
    protected void fft_get_face(FaceDetector.Face face, int i) {
        ReflectionHelpers.setField(face, "mConfidence", confidence);
        ReflectionHelpers.setField(face, "mMidPointX", midX);
        ReflectionHelpers.setField(face, "mMidPointY", midY);
        ReflectionHelpers.setField(face, "mEyesDist", eyesDistance);
    }
}
