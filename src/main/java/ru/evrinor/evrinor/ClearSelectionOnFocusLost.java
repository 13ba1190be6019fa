/*
 * When a view loses focus, clears the shared chart's selection and redraws the chart; it does
 * nothing if the chart or its selection is null.
 */
package ru.evrinor.evrinor;

import android.view.View;

public final class ClearSelectionOnFocusLost implements View.OnFocusChangeListener {
    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus || MainActivity.fdView == null || MainActivity.fdView.selected == null) {
            return;
        }
        MainActivity.fdView.selected = null;
        MainActivity.fdView.invalidate();
    }
}
