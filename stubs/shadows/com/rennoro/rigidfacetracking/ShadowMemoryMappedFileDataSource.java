/*
 * Stand-in for the device's memory mapping of an archive while the package manager checks its APK
 * signature: Robolectric's JVM can't build the mapped buffer, so this shadow reads the same range
 * of the file and hands it to the digester.
 */
package com.rennoro.rigidfacetracking;

import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowMemoryMappedFileDataSource {

    @RealObject private Object realSource;

    @Implementation
    protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester, long offset, int size) throws Exception {
        FileDescriptor fd = ReflectionHelpers.getField(realSource, "mFd");
        long position = ReflectionHelpers.<Long>getField(realSource, "mFilePosition");
        ByteBuffer buffer = ByteBuffer.allocate(size);
        // Left open: the descriptor is the verifier's, which closes it.
        FileChannel channel = new FileInputStream(fd).getChannel();
        while (buffer.hasRemaining()) {
            if (channel.read(buffer, position + offset + buffer.position()) < 0) {
                throw new EOFException();
            }
        }
        buffer.flip();
        Method consume = digester.getClass().getMethod("consume", ByteBuffer.class);
        consume.setAccessible(true);
        consume.invoke(digester, buffer);
    }
}
