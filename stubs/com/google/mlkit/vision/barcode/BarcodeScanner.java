// Stand-in for ML Kit's BarcodeScanner (Google's native detector is not loadable on a JVM):
// process() decodes the image with ZXing's MultiFormatReader, limited to the options' formats,
// on a background thread and returns a real Task of the barcodes found (empty when none).
package com.google.mlkit.vision.barcode;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class BarcodeScanner {
    private static final Executor DETECTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "barcode-scanner");
        t.setDaemon(true);
        return t;
    });

    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);

    BarcodeScanner(BarcodeScannerOptions options) {
        int f = options.getFormats();
        List<BarcodeFormat> formats = new ArrayList<>();
        // Only these five formats reach ZXing, and any other FORMAT_* bit is dropped, while ML Kit
        // scans every format the options name.
        if ((f & Barcode.FORMAT_EAN_8) != 0) formats.add(BarcodeFormat.EAN_8);
        if ((f & Barcode.FORMAT_EAN_13) != 0) formats.add(BarcodeFormat.EAN_13);
        if ((f & Barcode.FORMAT_UPC_A) != 0) formats.add(BarcodeFormat.UPC_A);
        if ((f & Barcode.FORMAT_UPC_E) != 0) formats.add(BarcodeFormat.UPC_E);
        if ((f & Barcode.FORMAT_QR_CODE) != 0) formats.add(BarcodeFormat.QR_CODE);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    @NonNull
    public Task<List<Barcode>> process(@NonNull InputImage image) {
        TaskCompletionSource<List<Barcode>> detection = new TaskCompletionSource<>();
        DETECTOR.execute(() -> {
            MultiFormatReader reader = new MultiFormatReader();
            try {
                Result result = reader.decode(
                        new BinaryBitmap(new HybridBinarizer(image.toLuminanceSource())), hints);
                // At most one barcode per image, the first ZXing decodes, while ML Kit lists every
                // barcode it finds.
                detection.setResult(Collections.singletonList(new Barcode(result.getText())));
            } catch (NotFoundException e) {
                detection.setResult(Collections.emptyList());
            } catch (RuntimeException e) {
                detection.setException(e);
            }
        });
        return detection.getTask();
    }

    /** Releases the detector; the ZXing reader holds nothing native, so there is nothing to free. */
    public void close() {
    }
}
