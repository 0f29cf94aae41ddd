// Stand-in for CameraX (no camera exists under Robolectric): only the members DeviceQrScanActivity calls.
// Its one camera shows the image file named by the system property "devicavo.camera.image" (PNG or JPEG).
package androidx.camera.lifecycle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** Binds the file camera to a lifecycle, on the main thread: frames flow while the owner is resumed, one at a time. */
public final class ProcessCameraProvider {
    public static final String IMAGE_SETTING = "devicavo.camera.image";
    private ScheduledExecutorService frames;
    private LifecycleOwner owner;
    private LifecycleEventObserver observer;

    private ProcessCameraProvider() {
    }

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(new ProcessCameraProvider());
    }

    /** Throws IllegalStateException when the setting names no readable image, as a missing camera would. */
    public void bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector selector, Preview preview, ImageAnalysis analysis) {
        String path = System.getProperty(IMAGE_SETTING, "");
        Bitmap picture = path.isEmpty() ? null : BitmapFactory.decodeFile(path);
        if (picture == null || picture.getWidth() <= 0) throw new IllegalStateException("No camera available");
        unbindAll();
        FileFrame frame = new FileFrame(picture);
        AtomicBoolean open = new AtomicBoolean();
        owner = lifecycleOwner;
        observer = (source, event) -> {
            if (event == Lifecycle.Event.ON_RESUME && frames == null) {
                if (preview.getSurfaceProvider() != null) preview.getSurfaceProvider().show(picture);
                frames = Executors.newSingleThreadScheduledExecutor();
                frames.scheduleWithFixedDelay(() -> {
                    if (open.compareAndSet(false, true) && !analysis.deliver(proxy(frame, open))) open.set(false);
                }, 0, 100, TimeUnit.MILLISECONDS);
            } else if (event == Lifecycle.Event.ON_PAUSE) {
                stopFrames();
            }
        };
        lifecycleOwner.getLifecycle().addObserver(observer);
    }

    public void unbindAll() {
        stopFrames();
        if (owner != null && observer != null) owner.getLifecycle().removeObserver(observer);
        owner = null;
        observer = null;
    }

    private void stopFrames() {
        if (frames != null) frames.shutdownNow();
        frames = null;
    }

    private static ImageProxy proxy(FileFrame frame, AtomicBoolean open) {
        return new ImageProxy() {
            @Override public android.media.Image getImage() { return frame; }
            @Override public ImageInfo getImageInfo() { return () -> 0; }
            @Override public void close() { open.set(false); }
        };
    }
}
