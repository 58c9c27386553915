// Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting.listener.ChartTouchListener), not served:
// turns a tap on the chart into a selection, and keeps the last one so that a second tap on the
// same slice clears it.
package com.github.mikephil.charting.listener;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.highlight.Highlight;

/**
 * Unlike the library, where this class is abstract and a pie's taps and drag-rotation are handled
 * by a subclass through a gesture detector, this stub handles taps itself, never rotates the
 * chart, and claims every touch.
 */
public class ChartTouchListener implements View.OnTouchListener {
    private final PieChart chart;
    private Highlight lastHighlighted;
    private float downX;
    private float downY;
    private boolean tapping;

    public ChartTouchListener(PieChart chart) {
        this.chart = chart;
    }

    public void setLastHighlighted(Highlight high) {
        lastHighlighted = high;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                tapping = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop) {
                    tapping = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (tapping && chart.isHighlightPerTapEnabled()) {
                    performHighlight(chart.getHighlightByTouchPoint(event.getX(), event.getY()));
                    v.performClick();
                }
                tapping = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                tapping = false;
                break;
        }
        return true;
    }

    private void performHighlight(Highlight h) {
        if (h == null || h.equalTo(lastHighlighted)) {
            chart.highlightValue(null, true);
            lastHighlighted = null;
        } else {
            chart.highlightValue(h, true);
            lastHighlighted = h;
        }
    }
}
