/*
 * Stand-in for the pattern lock library com.amnix.materiallockview, which no registry here serves.
 * A small working view written from this app's callers: a 3x3 grid of dots; the finger adds each
 * cell it passes, once each; lifting it reports the cells, numbered 1 to 9 row by row.
 */
package com.amnix.materiallockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MaterialLockView extends View {

    public enum DisplayMode {
        Correct, Wrong
    }

    public static class Cell {
        public final int row;
        public final int column;

        Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }
    }

    /** Callers override onPatternDetected and call super, so this is a class, not an interface. */
    public static class OnPatternListener {
        public void onPatternDetected(List<Cell> pattern, String SimplePattern) {
        }
    }

    private final List<Cell> pattern = new ArrayList<Cell>();
    private final boolean[][] selected = new boolean[3][3];
    private final StringBuilder simplePattern = new StringBuilder();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternListener onPatternListener;
    private DisplayMode displayMode = DisplayMode.Correct;
    private boolean inStealthMode;

    public MaterialLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPatternListener(OnPatternListener onPatternListener) {
        this.onPatternListener = onPatternListener;
    }

    public void setInStealthMode(boolean inStealthMode) {
        this.inStealthMode = inStealthMode;
        invalidate();
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
        invalidate();
    }

    public void clearPattern() {
        pattern.clear();
        simplePattern.setLength(0);
        for (boolean[] row : selected) {
            Arrays.fill(row, false);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                clearPattern();
                displayMode = DisplayMode.Correct;
                addCellAt(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getHistorySize(); i++) {
                    addCellAt(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                addCellAt(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
                if (onPatternListener != null) {
                    onPatternListener.onPatternDetected(new ArrayList<Cell>(pattern), simplePattern.toString());
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    /** A cell is hit when the finger is within a third of a cell's size from its centre. */
    private void addCellAt(float x, float y) {
        float cellWidth = getWidth() / 3f;
        float cellHeight = getHeight() / 3f;
        int column = (int) (x / cellWidth);
        int row = (int) (y / cellHeight);
        if (row < 0 || row > 2 || column < 0 || column > 2 || selected[row][column]) {
            return;
        }
        float dx = x - centreX(column);
        float dy = y - centreY(row);
        float radius = Math.min(cellWidth, cellHeight) / 3f;
        if (dx * dx + dy * dy <= radius * radius) {
            selected[row][column] = true;
            pattern.add(new Cell(row, column));
            simplePattern.append(row * 3 + column + 1);
            invalidate();
        }
    }

    private float centreX(int column) {
        return (column + 0.5f) * getWidth() / 3f;
    }

    private float centreY(int row) {
        return (row + 0.5f) * getHeight() / 3f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float dot = Math.min(getWidth(), getHeight()) / 24f;
        int pathColour = displayMode == DisplayMode.Wrong ? Color.rgb(0xE5, 0x39, 0x35) : Color.rgb(0x1E, 0x88, 0xE5);
        paint.setStrokeWidth(dot);
        if (!inStealthMode) {
            paint.setColor(pathColour);
            for (int i = 1; i < pattern.size(); i++) {
                Cell from = pattern.get(i - 1);
                Cell to = pattern.get(i);
                canvas.drawLine(centreX(from.column), centreY(from.row), centreX(to.column), centreY(to.row), paint);
            }
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                boolean shown = selected[row][column] && !inStealthMode;
                paint.setColor(shown ? pathColour : Color.GRAY);
                canvas.drawCircle(centreX(column), centreY(row), shown ? dot * 1.5f : dot, paint);
            }
        }
    }
}
