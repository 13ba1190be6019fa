/*
 * Turns touches on the two charts into state changes. On the FDView the selection is stored on the
 * view itself. On the CosmoView the gesture state (firstTouch, secondTouch, pinchStartSpacing) is
 * kept on the view, while zoom and scroll are written into the shared ChartState, so drawing and
 * the saved state read the same values.
 */
package ru.evrinor.evrinor;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch handler of the charts. Kind 1, the FDView: a tap selects the nearest record and focuses
 * the view. Otherwise the CosmoView: one finger scrolls the zoomed dial, two fingers pinch the
 * zoom between 1 and 3.
 */
public final class ViewTouchListener implements View.OnTouchListener {
    public final int kind;

    public ViewTouchListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        if (kind == 1) {
            FDView fd = (FDView) view;
            // Every other action is consumed but ignored, so a tap selects once, on lift; without
            // a chart there is nothing to pick.
            if (event.getActionMasked() != MotionEvent.ACTION_UP || fd.chartState == null) {
                return true;
            }
            DayRecord nearest = null;
            // Squared distances are compared, so no square root is needed; because the test is
            // strict, the earliest record wins a tie.
            float best = Float.MAX_VALUE;
            for (DayRecord record : fd.chartState.records) {
                float dx = fd.xOf(record.offset) - event.getX(), dy = fd.yOf(record) - event.getY();
                if (dx * dx + dy * dy < best) {
                    best = dx * dx + dy * dy;
                    nearest = record;
                }
            }
            fd.selected = nearest;
            fd.requestFocusFromTouch();
            fd.invalidate();
            return true;
        }
        CosmoView cosmo = (CosmoView) view;
        ChartState chart = cosmo.chart;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                cosmo.firstTouch.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                cosmo.pinchStartSpacing = CosmoView.getPinchSpacing(event);
                cosmo.secondTouch.set(event.getX(1), event.getY(1));
                break;
            case MotionEvent.ACTION_MOVE:
                // Each move scales zoom by the ratio of the new spacing to the last, then stores
                // the new spacing, so the pinch applies in small steps; a spacing of 0 means no
                // pinch is under way.
                if (event.getPointerCount() >= 2 && cosmo.pinchStartSpacing > 0) {
                    float spacing = CosmoView.getPinchSpacing(event);
                    cosmo.setZoom(Math.max(1f, Math.min(3f, chart.zoom * spacing / cosmo.pinchStartSpacing)));
                    cosmo.pinchStartSpacing = spacing;
                } else if (event.getPointerCount() == 1) {
                    // Scroll is clamped to 0..(zoom - 1) × size, so at zoom 1 it is pinned to 0.
                    // The finger's movement since the last event is subtracted, so dragging left
                    // scrolls right.
                    float maxX = (chart.zoom - 1f) * cosmo.viewWidth, maxY = (chart.zoom - 1f) * cosmo.viewHeight;
                    chart.scrollX = (int) Math.max(0, Math.min(maxX, chart.scrollX + cosmo.firstTouch.x - event.getX()));
                    chart.scrollY = (int) Math.max(0, Math.min(maxY, chart.scrollY + cosmo.firstTouch.y - event.getY()));
                    cosmo.firstTouch.set(event.getX(), event.getY());
                    cosmo.invalidate();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // the finger left on the screen goes on scrolling from where it is
                int left = event.getActionIndex() == 0 ? 1 : 0;
                cosmo.firstTouch.set(event.getX(left), event.getY(left));
                // Zeroing the spacing keeps the move branch from pinching until a second finger
                // goes down again.
                cosmo.pinchStartSpacing = 0;
                break;
        }
        return true;
    }
}
