// Stand-in for CameraView's Frame (the real CameraView cannot drive a camera here): one preview
// frame of the stand-in camera, NV21 bytes made from the image file, with its time and size.
package com.otaliastudios.cameraview.frame;

import androidx.annotation.NonNull;

import com.otaliastudios.cameraview.size.Size;

/**
 * Has no freeze or release: all frames of one session share a single NV21 array, while CameraView
 * pools its frames and they must be frozen to outlive process().
 */
public class Frame {
    private final Object mData;
    private final long time;
    private final int rotationToUser;
    private final Size size;
    private final int format;

    /** Made by the stand-in CameraView. */
    public Frame(@NonNull Object data, long time, int rotationToUser, @NonNull Size size, int format) {
        this.mData = data;
        this.time = time;
        this.rotationToUser = rotationToUser;
        this.size = size;
        this.format = format;
    }

    /** The frame's pixels: an NV21 byte[] (see getDataClass). */
    @NonNull
    public Object getData() {
        return mData;
    }

    @NonNull
    public Class<?> getDataClass() {
        return mData.getClass();
    }

    /** When the frame was taken, in milliseconds (System.currentTimeMillis). */
    public long getTime() {
        return time;
    }

    public int getRotationToUser() {
        return rotationToUser;
    }

    @NonNull
    public Size getSize() {
        return size;
    }

    /** An android.graphics.ImageFormat value. */
    public int getFormat() {
        return format;
    }
}
