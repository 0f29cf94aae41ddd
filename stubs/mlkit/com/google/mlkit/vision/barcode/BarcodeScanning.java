// Stand-in for ML Kit (its decoder is an Android-only native library): only the members DeviceQrScanActivity calls.
package com.google.mlkit.vision.barcode;

public final class BarcodeScanning {
    private BarcodeScanning() {
    }

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return new BarcodeScanner(options);
    }
}
