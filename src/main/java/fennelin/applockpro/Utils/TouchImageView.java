/*
 * The full-screen photo view: pinching zooms the image in (up to four times) and out (back to its
 * fitted size), and while it is zoomed a drag moves it, within its own bounds, and the pager
 * around it does not take the drag.
 */
package fennelin.applockpro.Utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class TouchImageView extends ImageView {
    private static final float MAX_SCALE = 4f;

    private final ScaleGestureDetector scaleDetector;
    private float scale = 1f, lastX, lastY;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                scale = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                setScaleX(scale);
                setScaleY(scale);
                moveBy(0, 0);
                return true;
            }
        });
    }

    /** Moves the zoomed image, keeping it over the view's own area. */
    private void moveBy(float dx, float dy) {
        float maxX = getWidth() * (scale - 1) / 2, maxY = getHeight() * (scale - 1) / 2;
        setTranslationX(Math.max(-maxX, Math.min(maxX, getTranslationX() + dx)));
        setTranslationY(Math.max(-maxY, Math.min(maxY, getTranslationY() + dy)));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // the parent's coordinates, since the view's own ones shrink as the view scales
        MotionEvent unscaled = MotionEvent.obtain(event);
        unscaled.transform(getMatrix());
        scaleDetector.onTouchEvent(unscaled);
        unscaled.recycle();
        // raw coordinates, since the view's own ones move with its scale and translation
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !scaleDetector.isInProgress() && scale > 1f) {
            moveBy(event.getRawX() - lastX, event.getRawY() - lastY);
        }
        lastX = event.getRawX();
        lastY = event.getRawY();
        getParent().requestDisallowInterceptTouchEvent(scale > 1f);
        return true;
    }
}
