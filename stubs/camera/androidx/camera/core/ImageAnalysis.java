// Stand-in for CameraX (no camera exists under Robolectric): only the members DeviceQrScanActivity calls.
package androidx.camera.core;

import java.util.concurrent.Executor;

/** Hands frames to an analyzer on its executor, one at a time (the latest frame only). */
public final class ImageAnalysis {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private volatile Executor executor;
    private volatile Analyzer analyzer;

    private ImageAnalysis() {
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    /** Delivers one frame to the analyzer; false when no analyzer is set or its executor refuses work. */
    public boolean deliver(ImageProxy image) {
        Executor target = executor;
        Analyzer receiver = analyzer;
        if (target == null || receiver == null) return false;
        try {
            target.execute(() -> receiver.analyze(image));
            return true;
        } catch (RuntimeException rejected) {
            return false;
        }
    }

    public static final class Builder {
        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
