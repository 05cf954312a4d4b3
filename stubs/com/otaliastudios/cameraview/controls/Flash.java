// Stand-in for CameraView's Flash control (the real CameraView cannot drive a camera here): the
// flash modes the app sets; the stand-in camera (an image file) only keeps the mode.
package com.otaliastudios.cameraview.controls;

/**
 * Only OFF and TORCH here; CameraView's Flash also has ON and AUTO.
 */
public enum Flash {
    OFF,
    TORCH
}
