// Stand-in for CameraX's PreviewView (no camera exists under Robolectric): shows the stand-in camera's picture.
package androidx.camera.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.camera.core.Preview;

public final class PreviewView extends FrameLayout {
    public PreviewView(Context context, AttributeSet attributes) {
        super(context, attributes);
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return frame -> post(() -> setForeground(new BitmapDrawable(getResources(), frame)));
    }
}
