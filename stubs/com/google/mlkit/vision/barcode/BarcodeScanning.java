// Stand-in for ML Kit's BarcodeScanning entry point (Google's native detector is not loadable on
// a JVM): hands out ZXing-backed BarcodeScanner stand-ins for the given options.
package com.google.mlkit.vision.barcode;

import androidx.annotation.NonNull;

public class BarcodeScanning {
    private BarcodeScanning() {
    }

    @NonNull
    public static BarcodeScanner getClient(@NonNull BarcodeScannerOptions options) {
        return new BarcodeScanner(options);
    }
}
