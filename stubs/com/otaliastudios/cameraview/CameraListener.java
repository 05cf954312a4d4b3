// Stand-in for CameraView's CameraListener (the real CameraView cannot drive a camera here):
// told on the main thread of pictures taken and of camera errors.
package com.otaliastudios.cameraview;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;

/**
 * Only two callbacks here; CameraView's listener also has onCameraOpened and onCameraClosed, which
 * nothing calls in this stub.
 */
public abstract class CameraListener {
    @UiThread
    public void onPictureTaken(@NonNull PictureResult result) {
    }

    @UiThread
    public void onCameraError(@NonNull CameraException exception) {
    }
}
