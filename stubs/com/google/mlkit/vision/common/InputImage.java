// Stand-in for ML Kit's InputImage (Google's native vision library is not loadable on a JVM):
// keeps the luminance (Y) plane of an NV21/YV12 byte array or of a YUV media Image, turned upright
// by the given rotation, for the ZXing-backed BarcodeScanner stand-in.
package com.google.mlkit.vision.common;

import android.graphics.ImageFormat;
import android.media.Image;

import androidx.annotation.NonNull;

import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;

import java.nio.ByteBuffer;

/**
 * Offers none of ML Kit's getters such as getWidth, getHeight or getRotationDegrees.
 */
public class InputImage {
    private final byte[] luminance;
    private final int width;
    private final int height;

    private InputImage(byte[] luminance, int width, int height, int rotationDegrees) {
        int turns = ((rotationDegrees % 360) + 360) % 360 / 90;
        byte[] data = luminance;
        int w = width;
        int h = height;
        for (int i = 0; i < turns; i++) {
            // one quarter turn clockwise: (x, y) -> (h - 1 - y, x)
            byte[] turned = new byte[data.length];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    turned[x * h + (h - 1 - y)] = data[y * w + x];
                }
            }
            data = turned;
            int t = w;
            w = h;
            h = t;
        }
        this.luminance = data;
        this.width = w;
        this.height = h;
    }

    @NonNull
    public static InputImage fromByteArray(@NonNull byte[] byteArray, int width, int height,
            int rotationDegrees, int format) {
        if (format != ImageFormat.NV21 && format != ImageFormat.YV12) {
            throw new IllegalArgumentException("Only NV21 and YV12 byte arrays are supported, got " + format);
        }
        // both formats begin with the full-size Y plane
        byte[] y = new byte[width * height];
        System.arraycopy(byteArray, 0, y, 0, y.length);
        return new InputImage(y, width, height, rotationDegrees);
    }

    @NonNull
    public static InputImage fromMediaImage(@NonNull Image image, int rotationDegrees) {
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        byte[] y = new byte[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                y[row * width + col] = buffer.get(buffer.position() + row * rowStride + col * pixelStride);
            }
        }
        return new InputImage(y, width, height, rotationDegrees);
    }

    /** The stand-in's hand-over to the ZXing decoder (not part of ML Kit's API). */
    @NonNull
    public LuminanceSource toLuminanceSource() {
        return new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false);
    }
}
