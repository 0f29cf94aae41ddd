// Stand-in for ML Kit (its decoder is an Android-only native library): QR codes are decoded by zxing.
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Finds the QR code in a frame; a frame without one gives an empty list, a closed scanner a failure. */
public final class BarcodeScanner implements AutoCloseable {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final BarcodeScannerOptions options;

    BarcodeScanner(BarcodeScannerOptions options) {
        this.options = options;
    }

    public Task<List<Barcode>> process(InputImage image) {
        return Task.call(worker, () -> {
            if ((options.formats & Barcode.FORMAT_QR_CODE) == 0) return List.of();
            var source = new PlanarYUVLuminanceSource(image.getLuminance(), image.getWidth(), image.getHeight(),
                    0, 0, image.getWidth(), image.getHeight(), false);
            try {
                var result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
                        Map.of(DecodeHintType.TRY_HARDER, Boolean.TRUE));
                return List.of(new Barcode(result.getText()));
            } catch (ReaderException none) {
                return List.of();
            }
        });
    }

    @Override
    public void close() {
        worker.shutdownNow();
    }
}
