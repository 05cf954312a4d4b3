// Stand-in for CameraView's PictureResult (the real CameraView cannot drive a camera here): the
// picture the stand-in camera took (the image file, decoded); toBitmap scales it down to fit the
// given box, keeping its aspect ratio, on a background thread and calls back on the main thread.
package com.otaliastudios.cameraview;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

/**
 * Only toBitmap here; CameraView's PictureResult also offers getData, getSize and toFile.
 */
public class PictureResult {
    private final Bitmap picture;

    PictureResult(Bitmap picture) {
        this.picture = picture;
    }

    public void toBitmap(int maxWidth, int maxHeight, @NonNull BitmapCallback callback) {
        Handler caller = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        new Thread(() -> {
            Bitmap bitmap = CameraView.fitWithin(picture, maxWidth, maxHeight);
            caller.post(() -> callback.onBitmapReady(bitmap));
        }, "picture-decoder").start();
    }
}
