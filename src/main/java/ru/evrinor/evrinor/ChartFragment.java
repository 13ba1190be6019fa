/*
 * Inflates the round-chart page and publishes its CosmoView through the static
 * MainActivity.cosmoView. It ties that view to the shared appState and to the kind-2 touch
 * handler, and updateTables only asks that view to redraw.
 */
package ru.evrinor.evrinor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The second page: the round chart. Its view is published through MainActivity.cosmoView.
 */
public final class ChartFragment extends Fragment {
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chart, container, false);
        MainActivity.cosmoView = (CosmoView) view.findViewById(R.id.cosmoView);
        MainActivity.cosmoView.chart = MainActivity.appState;
        MainActivity.cosmoView.setOnTouchListener(new ViewTouchListener(2));
        return view;
    }

    public final void updateTables() {
        // The field is null until onCreateView has run, so a refresh that comes before the page
        // exists does nothing.
        if (MainActivity.cosmoView != null) {
            MainActivity.cosmoView.invalidate();
        }
    }
}
