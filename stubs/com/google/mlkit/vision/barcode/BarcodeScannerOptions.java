// Stand-in for ML Kit's BarcodeScannerOptions (Google's native detector is not loadable on a
// JVM): the Barcode.FORMAT_* values the scanner stand-in decodes.
package com.google.mlkit.vision.barcode;

import androidx.annotation.NonNull;

public class BarcodeScannerOptions {
    private final int formats;

    private BarcodeScannerOptions(int formats) {
        this.formats = formats;
    }

    /** Bitwise OR of the Barcode.FORMAT_* values asked for. */
    int getFormats() {
        return formats;
    }

    public static class Builder {
        private int formats;

        @NonNull
        public Builder setBarcodeFormats(int format, @NonNull int... moreFormats) {
            formats = format;
            for (int f : moreFormats) {
                formats |= f;
            }
            return this;
        }

        @NonNull
        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions(formats);
        }
    }
}
