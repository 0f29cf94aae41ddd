// Stand-in for CameraX (no camera exists under Robolectric): only the members DeviceQrScanActivity calls.
package androidx.camera.core;

public interface ImageInfo {
    int getRotationDegrees();
}
