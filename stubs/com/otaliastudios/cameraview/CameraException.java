// Stand-in for CameraView's CameraException (the real CameraView cannot drive a camera here):
// an error of the stand-in camera with its reason code.
package com.otaliastudios.cameraview;

public class CameraException extends RuntimeException {
    public static final int REASON_FAILED_TO_CONNECT = 1;
    public static final int REASON_PICTURE_FAILED = 4;

    private final int reason;

    public CameraException(Throwable cause, int reason) {
        super(cause);
        this.reason = reason;
    }

    public int getReason() {
        return reason;
    }
}
