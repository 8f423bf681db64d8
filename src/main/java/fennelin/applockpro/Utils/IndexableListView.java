/*
 * A ListView that passes drawing, size changes, touches and adapter changes to an optional
 * FastScroller overlay. The scroller exists only while setFastScrollEnabled(true) is in force;
 * otherwise every override falls through to plain ListView behaviour. Touches inside the
 * scroller's area are intercepted so the list does not scroll with them, and flings make the
 * scroller show.
 */
package fennelin.applockpro.Utils;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

public class IndexableListView extends ListView {
    private boolean fastScrollEnabled = false;
    private FastScroller fastScroller = null;
    private GestureDetector gestureDetector = null;

    public IndexableListView(Context context) {
        super(context);
    }

    public IndexableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IndexableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    public void draw(Canvas canvas) {
        // The scroller is drawn after the list so it appears on top.
        super.draw(canvas);

        if (fastScroller != null) {
            fastScroller.draw(canvas);
        }
    }

    @Override
    public boolean isFastScrollEnabled() {
        return fastScrollEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Takes the gesture from child views only when it starts inside the scroller's area.
        return fastScroller != null && fastScroller.contains(ev.getX(), ev.getY()) || super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (fastScroller != null) {
            fastScroller.onSizeChanged(w, h, oldw, oldh);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The scroller gets the event first; if it consumes it, the list neither scrolls nor sees
        // a fling.
        if (fastScroller != null && fastScroller.onTouchEvent(ev)) {
            return true;
        } else {
            // Created lazily on the first touch the scroller does not consume, and kept
            // afterwards.
            if (gestureDetector == null) {
                gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        if (fastScroller != null) {
                            fastScroller.show();
                        }
                        return super.onFling(e1, e2, velocityX, velocityY);
                    }
                });
            }

            gestureDetector.onTouchEvent(ev);

            return super.onTouchEvent(ev);
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);

        if (fastScroller != null) {
            fastScroller.setAdapter(adapter);
        }
    }

    @Override
    public void setFastScrollEnabled(boolean enabled) {
        fastScrollEnabled = enabled;

        // An enable creates and shows a scroller when there is none; a disable drops it, so it
        // no longer draws or takes touches.
        if (fastScrollEnabled && fastScroller == null) {
            fastScroller = new FastScroller(getContext(), this);
            fastScroller.show();
        } else if (!fastScrollEnabled && fastScroller != null) {
            fastScroller = null;
            invalidate();
        }
    }



}
