package net.renvilio.effects;

import android.util.Log;

import java.nio.ByteBuffer;

public class NativeWrapper {
    static {
        // A missing library is only logged, so any later native call will fail with
        // UnsatisfiedLinkError.
        try {
            Log.i("JNI", "Trying to load Water-jni");
            System.loadLibrary("Water-jni");
            Log.i("JNI", "Loaded Water-jni");
        } catch (UnsatisfiedLinkError ule) {
            Log.e("JNI", "WARNING: Could not load Water-jni");
        }
    }

    /**
     * @param width   Texture width
     * @param height  Texture height
     */
    public static native int water(ByteBuffer surface, ByteBuffer texture, int width, int height);
    public static native int fire(ByteBuffer surface, ByteBuffer texture, int width, int height);

    /**
     * Disturb the water
     *
     * @param width   Texture width
     * @param height  Texture height
     */
    public static native int disturbWater(int style, int value, int width, int height);
    public static native int disturbFire(int style, int value, int width, int height);

}
