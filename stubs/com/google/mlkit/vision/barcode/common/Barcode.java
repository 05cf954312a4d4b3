// Stand-in for ML Kit's Barcode (Google's native detector is not loadable on a JVM): one code
// decoded by the ZXing-backed BarcodeScanner stand-in, with ML Kit's format constants.
package com.google.mlkit.vision.barcode.common;

import androidx.annotation.Nullable;

/**
 * Only the raw value here; ML Kit's Barcode also reports the format, bounding box and display
 * value.
 */
public class Barcode {
    public static final int FORMAT_EAN_13 = 32;
    public static final int FORMAT_EAN_8 = 64;
    public static final int FORMAT_QR_CODE = 256;
    public static final int FORMAT_UPC_A = 512;
    public static final int FORMAT_UPC_E = 1024;

    @Nullable
    private final String rawValue;

    /** Made by the stand-in scanner. */
    public Barcode(@Nullable String rawValue) {
        this.rawValue = rawValue;
    }

    @Nullable
    public String getRawValue() {
        return rawValue;
    }
}
