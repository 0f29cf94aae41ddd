/*
 * A pan and pinch-zoom image view that draws its drawable through a single matrix. fit scales the
 * image to fit inside the view and centres it, and that scale becomes the minimum zoom. Pinch
 * gestures scale around the focus point between that minimum and eight times it. One-finger drags
 * translate the matrix, and a double tap calls fit again.
 */
package lk.kulunu.kulunupayguard.manager;

import android.content.Context;
import android.graphics.Matrix;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/** Lightweight local pan/zoom surface for decoded customer documents. */
final class DocumentZoomView extends ImageView {
    private final Matrix transform = new Matrix();
    private final ScaleGestureDetector pinch;
    private final GestureDetector gestures;
    /**
     * scale is the current total zoom factor in the matrix, and minimum is the fit scale from the
     * last fit.
     */
    private float scale = 1f;
    private float minimum = 1f;
    private float lastX, lastY;

    DocumentZoomView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        setBackgroundColor(context.getColor(R.color.ops_background));
        setContentDescription("Document preview. Pinch to zoom and drag to move.");
        pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector detector) {
                // The new scale is clamped to minimum through minimum × 8; with minimum 0.5, scale
                // 3.5 and factor 1.5, 5.25 becomes 4.
                float next = Math.max(minimum, Math.min(minimum * 8f, scale * detector.getScaleFactor()));
                // Multiplies by the ratio of new to old scale, so the existing matrix is scaled by
                // the change around the pinch focus.
                transform.postScale(next / scale, next / scale, detector.getFocusX(), detector.getFocusY());
                scale = next;
                setImageMatrix(transform);
                return true;
            }
        });
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            // Returning true on down lets the detector see the rest of the gesture, which
            // double-tap detection needs.
            @Override public boolean onDown(MotionEvent event) { return true; }
            @Override public boolean onDoubleTap(MotionEvent event) { fit(); return true; }
        });
    }

    void fit() {
        // Skipped when there is no image or before layout, because a zero width would give a zero
        // scale.
        if (getDrawable() == null || getWidth() == 0) return;
        // Takes the smaller ratio so the whole image fits; a 2400×1600 image in a 1080×1920 view
        // gives min(0.45, 1.2) = 0.45.
        minimum = scale = Math.min((float) getWidth() / getDrawable().getIntrinsicWidth(),
                (float) getHeight() / getDrawable().getIntrinsicHeight());
        transform.reset();
        transform.postScale(scale, scale);
        // Centres the scaled image; in the example above the vertical offset is (1920 − 720) / 2 =
        // 600.
        transform.postTranslate((getWidth() - getDrawable().getIntrinsicWidth() * scale) / 2f,
                (getHeight() - getDrawable().getIntrinsicHeight() * scale) / 2f);
        setImageMatrix(transform);
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) { super.onSizeChanged(w, h, oldw, oldh); fit(); }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) return false;
        // Keeps parent views from taking the drag as their own scroll.
        getParent().requestDisallowInterceptTouchEvent(true);
        pinch.onTouchEvent(event);
        gestures.onTouchEvent(event);
        // Pans only for single-finger moves outside a pinch, by the distance from the last
        // recorded point.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !pinch.isInProgress() && event.getPointerCount() == 1) {
            transform.postTranslate(event.getX() - lastX, event.getY() - lastY); setImageMatrix(transform);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) performClick();
        // Updated on every event, including down, so the first move pans from the touch-down
        // point. When the first finger lifts, the point of the finger that stays is kept.
        int point = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
        lastX = event.getX(point); lastY = event.getY(point); return true;
    }

    @Override public boolean performClick() { super.performClick(); return true; }
}
