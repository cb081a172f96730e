/* Stand-in for the device's GL under Robolectric: a texture upload only notes where it reads from. */
package com.rennoro.rigidfacetracking;

import android.opengl.GLES20;

import java.nio.Buffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLES20.class)
public class ShadowGLES20 {

    static int uploadPosition;

    @Implementation
    protected static void glTexImage2D(int target, int level, int internalformat, int width, int height,
            int border, int format, int type, Buffer pixels) {
        uploadPosition = pixels.position();
    }
}
