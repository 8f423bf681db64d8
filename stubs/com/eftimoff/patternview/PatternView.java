/*
 * Stand-in for the pattern lock view library, which no registry serves: a 3x3 grid of dots that
 * the user draws on by touch. Cells are numbered 0 to 8, row by row. The dots are always drawn;
 * the path (touched dots and the lines between them) only after a() is called.
 */
package com.eftimoff.patternview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class PatternView extends View {

    public interface OnPatternDetectedListener {
        void onPatternDetected();
    }

    private static final int DOT_COLOR = Color.LTGRAY;
    private static final int PATH_COLOR = Color.rgb(76, 175, 80);

    private final List<Integer> pattern = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternDetectedListener listener;
    private boolean pathVisible = false;

    public PatternView(Context context) {
        super(context);
    }

    public PatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPatternDetectedListener(OnPatternDetectedListener listener) {
        this.listener = listener;
    }

    /** Shows the path as it is drawn. */
    public void a() {
        pathVisible = true;
        invalidate();
    }

    public List<Integer> getPattern() {
        return pattern;
    }

    public String getPatternString() {
        return TextUtils.join("-", pattern);
    }

    public void clearPattern() {
        pattern.clear();
        invalidate();
    }

    private float cellCenterX(int cell) {
        return (cell % 3 + 0.5f) * getWidth() / 3f;
    }

    private float cellCenterY(int cell) {
        return (cell / 3 + 0.5f) * getHeight() / 3f;
    }

    private float cellSize() {
        return Math.min(getWidth(), getHeight()) / 3f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                clearPattern();
                // falls through: the first touch may already be on a dot
            case MotionEvent.ACTION_MOVE:
                for (int cell = 0; cell < 9; cell++) {
                    float dx = event.getX() - cellCenterX(cell), dy = event.getY() - cellCenterY(cell);
                    if (!pattern.contains(cell) && Math.hypot(dx, dy) < cellSize() / 3f) {
                        pattern.add(cell);
                        invalidate();
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!pattern.isEmpty() && listener != null) {
                    listener.onPatternDetected();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setStrokeWidth(cellSize() / 20f);
        for (int cell = 0; cell < 9; cell++) {
            boolean touched = pathVisible && pattern.contains(cell);
            paint.setColor(touched ? PATH_COLOR : DOT_COLOR);
            canvas.drawCircle(cellCenterX(cell), cellCenterY(cell), cellSize() / (touched ? 6f : 10f), paint);
        }
        if (pathVisible) {
            paint.setColor(PATH_COLOR);
            for (int i = 1; i < pattern.size(); i++) {
                int from = pattern.get(i - 1), to = pattern.get(i);
                canvas.drawLine(cellCenterX(from), cellCenterY(from), cellCenterX(to), cellCenterY(to), paint);
            }
        }
    }
}
