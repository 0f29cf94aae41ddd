// Stand-in for CameraX (no camera exists under Robolectric): only the members DeviceQrScanActivity calls.
package androidx.camera.core;

/** Which camera to use; the stand-in has one source of frames, so the choice is only recorded. */
public final class CameraSelector {
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();

    private CameraSelector() {
    }
}
