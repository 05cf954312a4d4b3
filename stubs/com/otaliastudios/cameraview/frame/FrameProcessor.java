// Stand-in for CameraView's FrameProcessor (the real CameraView cannot drive a camera here):
// called on the camera's background thread with each preview frame.
package com.otaliastudios.cameraview.frame;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

public interface FrameProcessor {
    @WorkerThread
    void process(@NonNull Frame frame);
}
