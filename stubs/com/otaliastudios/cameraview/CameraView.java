// Stand-in for CameraView (the real library cannot drive a camera under Robolectric: no camera
// device, GL preview). Its "camera" is the image file named by the system property
// carbmanager.camera.image: opened with the lifecycle owner (resume opens, pause closes, destroy
// releases), it shows the image as preview, feeds frame processors NV21 frames made from it on a
// background thread every 100 ms while open, and takePictureSnapshot() decodes the file into a
// PictureResult for the listeners. No property, a missing or unreadable file -> onCameraError.
package com.otaliastudios.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.frame.FrameProcessor;
import com.otaliastudios.cameraview.size.Size;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class CameraView extends FrameLayout {
    /** System property holding the path of the image file the stand-in camera sees. */
    private static final String IMAGE_PROPERTY = "carbmanager.camera.image";
    private static final long FRAME_INTERVAL_MILLIS = 100;

    private final List<CameraListener> listeners = new CopyOnWriteArrayList<>();
    private final List<FrameProcessor> processors = new CopyOnWriteArrayList<>();
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ImageView preview;
    private final DefaultLifecycleObserver observer = new DefaultLifecycleObserver() {
        @Override
        public void onResume(@NonNull LifecycleOwner owner) {
            open();
        }

        @Override
        public void onPause(@NonNull LifecycleOwner owner) {
            close();
        }

        @Override
        public void onDestroy(@NonNull LifecycleOwner owner) {
            destroy();
        }
    };

    private LifecycleOwner lifecycleOwner;
    private ScheduledExecutorService camera;
    private ScheduledFuture<?> frames;
    private volatile boolean opened;
    private volatile int session;
    private Flash flash = Flash.OFF;
    private int frameProcessingMaxWidth = Integer.MAX_VALUE;
    private int frameProcessingMaxHeight = Integer.MAX_VALUE;

    public CameraView(@NonNull Context context) {
        this(context, null);
    }

    public CameraView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        preview = new ImageView(context);
        preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setLifecycleOwner(@Nullable LifecycleOwner owner) {
        if (lifecycleOwner != null) {
            lifecycleOwner.getLifecycle().removeObserver(observer);
        }
        lifecycleOwner = owner;
        if (owner != null) {
            owner.getLifecycle().addObserver(observer);
        }
    }

    public void addCameraListener(@NonNull CameraListener listener) {
        listeners.add(listener);
    }

    public void addFrameProcessor(@Nullable FrameProcessor processor) {
        if (processor != null) {
            processors.add(processor);
        }
    }

    public void setFrameProcessingMaxWidth(int maxWidth) {
        frameProcessingMaxWidth = maxWidth;
    }

    public void setFrameProcessingMaxHeight(int maxHeight) {
        frameProcessingMaxHeight = maxHeight;
    }

    @NonNull
    public Flash getFlash() {
        return flash;
    }

    public void setFlash(@NonNull Flash flash) {
        this.flash = flash;
    }

    /** Ignored while the camera is not open, as the real CameraView does. */
    public void takePictureSnapshot() {
        if (!opened) {
            return;
        }
        camera.execute(() -> {
            try {
                PictureResult result = new PictureResult(readImage());
                ui.post(() -> {
                    for (CameraListener listener : listeners) {
                        listener.onPictureTaken(result);
                    }
                });
            } catch (IOException e) {
                dispatchError(e, CameraException.REASON_PICTURE_FAILED);
            }
        });
    }

    /**
     * Private here and reached only through the lifecycle owner's resume, while the real
     * CameraView also has public open(), close() and destroy().
     */
    private void open() {
        if (opened) {
            return;
        }
        opened = true;
        int mine = ++session;
        if (camera == null) {
            camera = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "camera");
                t.setDaemon(true);
                return t;
            });
        }
        camera.execute(() -> {
            if (session != mine) {
                return;
            }
            Bitmap image;
            try {
                image = readImage();
            } catch (IOException e) {
                opened = false;
                dispatchError(e, CameraException.REASON_FAILED_TO_CONNECT);
                return;
            }
            ui.post(() -> {
                if (session == mine) {
                    preview.setImageBitmap(image);
                }
            });
            Bitmap scaled = fitWithin(image, frameProcessingMaxWidth, frameProcessingMaxHeight);
            // NV21 holds one U/V pair per 2x2 block: keep even sides
            int w = Math.max(2, scaled.getWidth() & ~1);
            int h = Math.max(2, scaled.getHeight() & ~1);
            Bitmap even = Bitmap.createScaledBitmap(scaled, w, h, true);
            byte[] nv21 = toNv21(even);
            Size size = new Size(w, h);
            frames = camera.scheduleWithFixedDelay(() -> {
                if (session != mine) {
                    return;
                }
                // Rotation is always 0 here, while the real CameraView reports each frame's
                // rotation relative to the user's view.
                Frame frame = new Frame(nv21, System.currentTimeMillis(), 0, size, ImageFormat.NV21);
                for (FrameProcessor processor : processors) {
                    processor.process(frame);
                }
            }, 0, FRAME_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
        });
    }

    private void close() {
        if (!opened) {
            return;
        }
        opened = false;
        session++;
        preview.setImageDrawable(null);
        camera.execute(() -> {
            if (frames != null) {
                frames.cancel(false);
                frames = null;
            }
        });
    }

    private void destroy() {
        close();
        setLifecycleOwner(null);
        listeners.clear();
        processors.clear();
        if (camera != null) {
            camera.shutdown();
            camera = null;
        }
    }

    private void dispatchError(Exception cause, int reason) {
        CameraException exception = new CameraException(cause, reason);
        ui.post(() -> {
            for (CameraListener listener : listeners) {
                listener.onCameraError(exception);
            }
        });
    }

    private static Bitmap readImage() throws IOException {
        String path = System.getProperty(IMAGE_PROPERTY);
        if (path == null || path.isEmpty()) {
            throw new IOException("No camera image: system property " + IMAGE_PROPERTY + " is not set");
        }
        byte[] head = new byte[12];
        try (FileInputStream in = new FileInputStream(path)) {
            if (in.read(head) < head.length || !isImage(head)) {
                throw new IOException("Camera image is not a JPEG, PNG, GIF, BMP or WebP file: " + path);
            }
        }
        // checked above: a lenient decoder (Robolectric's legacy graphics) gives any file a bitmap
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            throw new IOException("Camera image is not a decodable image: " + path);
        }
        return bitmap;
    }

    private static boolean isImage(byte[] h) {
        String ascii = new String(h, StandardCharsets.ISO_8859_1);
        return (h[0] == (byte) 0xFF && h[1] == (byte) 0xD8)
                || ascii.startsWith("\u0089PNG")
                || ascii.startsWith("GIF8")
                || ascii.startsWith("BM")
                || (ascii.startsWith("RIFF") && ascii.startsWith("WEBP", 8));
    }

    /** The bitmap scaled down, keeping its aspect ratio, to fit within maxWidth x maxHeight. */
    static Bitmap fitWithin(Bitmap bitmap, int maxWidth, int maxHeight) {
        double scale = Math.min(1.0, Math.min(
                (double) maxWidth / bitmap.getWidth(), (double) maxHeight / bitmap.getHeight()));
        if (scale >= 1.0) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap,
                Math.max(1, (int) Math.round(bitmap.getWidth() * scale)),
                Math.max(1, (int) Math.round(bitmap.getHeight() * scale)), true);
    }

    /** BT.601 YUV: the Y plane, then interleaved V/U for each 2x2 block. */
    private static byte[] toNv21(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] out = new byte[w * h * 3 / 2];
        int uv = w * h;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = argb[y * w + x];
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int b = c & 0xff;
                out[y * w + x] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((y & 1) == 0 && (x & 1) == 0) {
                    out[uv++] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    out[uv++] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return out;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : Math.min(255, v);
    }
}
