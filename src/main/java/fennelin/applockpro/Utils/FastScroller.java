/*
 * The index bar that IndexableListView draws along its right edge: the sections of a
 * SectionIndexer adapter, top to bottom. A touch inside the bar moves the list to the section
 * under the finger. The bar shows on touch or fling and hides after a short idle time.
 */
package fennelin.applockpro.Utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * Other code drives this class: onSizeChanged places the bar, onTouchEvent scrolls, and draw
 * paints. Its only calls back to the list are setSelection and invalidate.
 */
public class FastScroller {
    /**
     * Given in milliseconds, since postDelayed takes milliseconds.
     */
    private static final long HIDE_DELAY = 1500;

    private final ListView listView;
    private final float density;
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Handler handler = new Handler();
    private SectionIndexer indexer;
    private Object[] sections;
    private RectF barRect;
    /**
     * dragging is set only by a down event inside the bar, so a gesture that starts on the list
     * itself is never taken over.
     */
    private boolean shown = false, dragging = false;

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            shown = false;
            // Redrawing makes draw run again, and it now returns early, hiding the bar.
            listView.invalidate();
        }
    };

    public FastScroller(Context context, ListView listView) {
        this.listView = listView;
        density = context.getResources().getDisplayMetrics().density;
        barPaint.setColor(Color.argb(128, 0, 0, 0));
        textPaint.setColor(Color.WHITE);
        setAdapter(listView.getAdapter());
        // If the list is already laid out, the bar is placed now. Otherwise barRect stays null,
        // and contains and draw treat the bar as absent until onSizeChanged runs.
        if (listView.getWidth() > 0) {
            onSizeChanged(listView.getWidth(), listView.getHeight(), 0, 0);
        }
    }

    public void setAdapter(Adapter adapter) {
        if (adapter instanceof SectionIndexer) {
            indexer = (SectionIndexer) adapter;
            sections = indexer.getSections();
        } else {
            indexer = null;
            sections = null;
        }
    }

    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        float margin = 8 * density;
        // The bar is 24dp wide with an 8dp margin. At density 2 with w 720 and h 1200, it spans
        // left 656, top 16, right 704, bottom 1184.
        barRect = new RectF(w - margin - 24 * density, margin, w - margin, h - margin);
    }

    public boolean contains(float x, float y) {
        return barRect != null && barRect.contains(x, y);
    }

    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            dragging = contains(ev.getX(), ev.getY());
        }
        if (!dragging) {
            return false;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dragging = false;
            // Returning true on release keeps the list from treating the end of a drag as a tap.
            return true;
        }
        show();
        if (sections != null && sections.length > 0) {
            // With a bar top of 16, a height of 1168, 26 sections and y 600: 584/1168×26 gives
            // section 13. Touches above or below the bar give -1 or 26, which the clamp limits to
            // 0 or 25.
            int section = (int) ((ev.getY() - barRect.top) / barRect.height() * sections.length);
            section = Math.max(0, Math.min(sections.length - 1, section));
            listView.setSelection(indexer.getPositionForSection(section));
        }
        return true;
    }

    public void show() {
        shown = true;
        // Removing the pending hide first restarts the delay, so repeated touches keep the bar
        // visible.
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, HIDE_DELAY);
        listView.invalidate();
    }

    public void draw(Canvas canvas) {
        if (!shown || barRect == null || sections == null || sections.length == 0) {
            return;
        }
        canvas.drawRoundRect(barRect, 5 * density, 5 * density, barPaint);
        float sectionHeight = barRect.height() / sections.length;
        // Text is capped at 12dp and never taller than one section's slot.
        textPaint.setTextSize(Math.min(12 * density, sectionHeight));
        for (int i = 0; i < sections.length; i++) {
            String letter = String.valueOf(sections[i]);
            // Each letter is centred by its measured width. Subtracting half of ascent plus
            // descent (ascent is negative) centres it vertically in its slot.
            canvas.drawText(letter, barRect.centerX() - textPaint.measureText(letter) / 2,
                    barRect.top + sectionHeight * (i + 0.5f) - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
        }
    }
}
