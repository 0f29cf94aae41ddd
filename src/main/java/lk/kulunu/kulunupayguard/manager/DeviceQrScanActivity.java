/*
 * Scans QR codes with the back camera, either to pick up a device enrollment id or, when the
 * company-setup extra is set, a company setup link. onCreate checks the mode and session, builds
 * the screen and asks for camera permission, and startCamera binds a preview and a frame analyzer
 * to this activity's own lifecycle registry. Each frame goes to a QR-only barcode scanner, and the
 * success listener validates raw values and then returns a result, or opens a device record in
 * workspace mode. The shared completed flag makes sure only one match is acted on until onResume
 * clears it again.
 */
package lk.kulunu.kulunupayguard.manager;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DeviceQrScanActivity extends ManagerActivitySupport implements LifecycleOwner {
    static final String EXTRA_ENROLLMENT_ID = "identity_enrollment_id";
    static final String EXTRA_COMPANY_SETUP = "company_setup_scan";
    static final String EXTRA_COMPANY_LINK = "company_setup_link";
    /**
     * Driven by hand from the activity callbacks below, so the CameraX binding made with this
     * owner starts, stops and is released along with those events.
     */
    private final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
    /**
     * Runs the analyzer callback off the main thread, one frame at a time; it is shut down in
     * onDestroy.
     */
    private final ExecutorService cameraThread = Executors.newSingleThreadExecutor();
    /**
     * Set by the first accepted match so later frames and results are ignored; compareAndSet lets
     * only one of several barcodes or frames deliver a result.
     */
    private final AtomicBoolean completed = new AtomicBoolean();
    private boolean companySetup;
    private ProcessCameraProvider provider;
    private BarcodeScanner scanner;

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        companySetup = getIntent().getBooleanExtra(EXTRA_COMPANY_SETUP, false);
        // Company setup scans work without a stored session; every other mode sends the user to
        // login first.
        if (!companySetup && !hasStoredSession()) {
            openLoginAndFinish();
            return;
        }
        // Keeps screenshots and screen recording away from the camera preview.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_device_qr_scan);
        if (companySetup) {
            ((TextView) findViewById(R.id.identityScanTitle)).setText("Scan company QR");
            ((TextView) findViewById(R.id.identityScanStatus)).setText("Scan the setup QR shared by your administrator.");
            ((TextView) findViewById(R.id.identityScanSearch)).setText("Paste a link instead");
        }
        findViewById(R.id.identityScanCancel).setOnClickListener(v -> finish());
        findViewById(R.id.identityScanSearch).setOnClickListener(v -> {
            // In workspace scan mode the search button brings the record browser to the front and
            // keeps this screen; otherwise it closes without setting a result, so the caller sees
            // a cancel.
            if (!companySetup && getIntent().getBooleanExtra("workspace_scan", false)) {
                startActivity(new Intent(this, RecordBrowserActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                return;
            }
            finish();
        });
        scanner = BarcodeScanning.getClient(new BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE).build());
        // When permission is not yet granted, the camera is started later from
        // onRequestPermissionsResult, which checks the same request code.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) startCamera();
        else requestPermissions(new String[]{Manifest.permission.CAMERA}, 8301);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != 8301) return;
        // An empty grantResults array, as when the request is cancelled, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) startCamera();
        else ((TextView) findViewById(R.id.identityScanStatus)).setText(companySetup
                ? "Camera access is off. You can paste the company link instead." : getString(R.string.identity_camera_required));
    }

    private void startCamera() {
        var future = ProcessCameraProvider.getInstance(this);
        future.addListener(() -> {
            // The listener runs on the main executor, so views can be touched here; a screen that
            // is already closing is not bound to the camera.
            if (isFinishing() || isDestroyed()) return;
            try {
                provider = future.get();
                var preview = new Preview.Builder().build();
                preview.setSurfaceProvider(((PreviewView) findViewById(R.id.identityScanPreview)).getSurfaceProvider());
                var analysis = new ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build();
                analysis.setAnalyzer(cameraThread, image -> {
                    var media = image.getImage();
                    // Every path must close the ImageProxy or no further frames are delivered;
                    // frames without an image, or that arrive after a match, are closed at once.
                    if (media == null || completed.get()) { image.close(); return; }
                    try {
                        // The frame stays open while the scanner reads it and is closed by the
                        // complete listener after success or failure; the catch closes it if
                        // process throws before a task exists.
                        scanner.process(InputImage.fromMediaImage(media, image.getImageInfo().getRotationDegrees()))
                                .addOnSuccessListener(barcodes -> {
                                    if (isFinishing() || isDestroyed()) return;
                                    for (Barcode barcode : barcodes) {
                                        // CompanySetupLink.parse throws IllegalArgumentException
                                        // for a value it rejects, and that barcode is skipped; the
                                        // raw value, not the parsed result, is returned to the
                                        // caller.
                                        if (companySetup) {
                                            try {
                                                CompanySetupLink.parse("https://api.backend.example/api/v1", barcode.getRawValue());
                                                if (completed.compareAndSet(false, true)) {
                                                    setResult(RESULT_OK, new Intent().putExtra(EXTRA_COMPANY_LINK, barcode.getRawValue()));
                                                    finish();
                                                    return;
                                                }
                                            } catch (IllegalArgumentException ignored) { }
                                            continue;
                                        }
                                        // A null result means the barcode is not a device identity
                                        // QR.
                                        String enrollmentId = DeviceIdentityQr.parse(barcode.getRawValue());
                                        if (enrollmentId != null && completed.compareAndSet(false, true)) {
                                            // Workspace mode opens the device record and leaves
                                            // this screen open; completed stays true until
                                            // onResume clears it on return.
                                            if (getIntent().getBooleanExtra("workspace_scan", false)) {
                                                startActivity(new Intent(this, RecordDetailActivity.class)
                                                        .putExtra("kind", "device")
                                                        .putExtra("record_id", enrollmentId));
                                            } else {
                                                setResult(RESULT_OK, new Intent().putExtra(EXTRA_ENROLLMENT_ID, enrollmentId));
                                                finish();
                                            }
                                            return;
                                        }
                                    }
                                    // The wrong-QR hint appears only when a frame held barcodes
                                    // but none was accepted; frames with no barcode leave the
                                    // status text as it is.
                                    if (!barcodes.isEmpty()) ((TextView) findViewById(R.id.identityScanStatus))
                                            .setText(companySetup
                                                    ? "Scan a company setup QR, or paste the setup link."
                                                    : getString(R.string.identity_scan_wrong_qr));
                                })
                                .addOnFailureListener(failure -> {
                                    if (!isFinishing() && !isDestroyed()) ((TextView) findViewById(R.id.identityScanStatus)).setText(R.string.identity_camera_error);
                                })
                                .addOnCompleteListener(task -> image.close());
                    } catch (RuntimeException failure) { image.close(); }
                });
                provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis);
            } catch (Exception failure) {
                ((TextView) findViewById(R.id.identityScanStatus)).setText(R.string.identity_camera_error);
            }
        }, ContextCompat.getMainExecutor(this));
    }

    @Override protected void onStart() { super.onStart(); lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START); }
    /**
     * Clearing completed here allows a new scan after coming back from the opened record.
     */
    @Override protected void onResume() { super.onResume(); completed.set(false); lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME); }
    /**
     * Pause and stop go to the registry before super, the reverse of the order used on the way up.
     */
    @Override protected void onPause() { lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE); super.onPause(); }
    @Override protected void onStop() { lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP); super.onStop(); }
    @Override protected void onDestroy() {
        // Set first so analyzer callbacks still in flight drop their frames during teardown.
        completed.set(true);
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        // provider and scanner are still null when onCreate went to login or the camera never
        // started.
        if (provider != null) provider.unbindAll();
        if (scanner != null) scanner.close();
        cameraThread.shutdownNow();
        super.onDestroy();
    }

    @Override
    protected int workspaceDestination() {
        return 0;
    }

}
