// Stand-in for CameraX (no camera exists under Robolectric): only the members DeviceQrScanActivity calls.
package androidx.camera.core;

import android.graphics.Bitmap;

/** Shows each frame on the surface provider it is given. */
public final class Preview {
    /** Receives the frames to show; PreviewView provides one. */
    public interface SurfaceProvider {
        void show(Bitmap frame);
    }

    private volatile SurfaceProvider surfaceProvider;

    private Preview() {
    }

    public void setSurfaceProvider(SurfaceProvider provider) {
        surfaceProvider = provider;
    }

    public SurfaceProvider getSurfaceProvider() {
        return surfaceProvider;
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
