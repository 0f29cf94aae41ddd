// Stand-in for CameraX (no camera exists under Robolectric): only the members DeviceQrScanActivity calls.
package androidx.camera.core;

import android.media.Image;

/** One frame; the next frame is delivered only after this one is closed. */
public interface ImageProxy extends AutoCloseable {
    Image getImage();

    ImageInfo getImageInfo();

    @Override
    void close();
}
