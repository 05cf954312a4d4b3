// Stand-in for CameraView's BitmapCallback (the real CameraView cannot drive a camera here):
// receives on the main thread the bitmap decoded from a PictureResult.
package com.otaliastudios.cameraview;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

public interface BitmapCallback {
    @UiThread
    void onBitmapReady(@Nullable Bitmap bitmap);
}
