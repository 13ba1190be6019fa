/*
 * Builds the screen holding the chart view and two tables, and stores them in static fields of
 * MainActivity so other classes can reach them. onCreateView wires the chart's focus and touch
 * listeners, sizes both tables and fills their fixed labels. updateTables, run on every resume,
 * fills the value cells from the shared MainActivity.appState and then requests layout and redraw.
 * Because updateTables writes to the views that onCreateView stored, onCreateView must run first.
 */
package ru.evrinor.evrinor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public final class FDFragment extends Fragment {
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fd, container, false);

        // This static field is how ClearSelectionOnFocusLost and updateTables reach the chart.
        MainActivity.fdView = (FDView) view.findViewById(R.id.FDView);
        // The view is made focusable so that losing focus fires the listener that clears the
        // chart's selection.
        MainActivity.fdView.setFocusable(true);
        MainActivity.fdView.setOnFocusChangeListener(new ClearSelectionOnFocusLost());
        MainActivity.fdView.setOnTouchListener(new ViewTouchListener(1));
        // The chart and updateTables now share one ChartState object, so a change made through
        // either is seen by both.
        MainActivity.fdView.chartState = MainActivity.appState;

        MainActivity.tableViewPrimary = (TableView) view.findViewById(R.id.FDtvScore);
        MainActivity.tableViewSecondary = (TableView) view.findViewById(R.id.FDtvYears);

        // Both tables get the same outer padding and cell padding, and both get a maxWidthRatio of
        // 0.5.
        TableView tableViewPrimary = MainActivity.tableViewPrimary;
        tableViewPrimary.padding.x = 4.0f;
        tableViewPrimary.padding.y = 4.0f;
        tableViewPrimary.cellPadding.x = 2.0f;
        tableViewPrimary.cellPadding.y = 2.0f;

        TableView tableViewSecondary = MainActivity.tableViewSecondary;
        MainActivity.tableViewPrimary.maxWidthRatio = 0.5f;
        tableViewSecondary.maxWidthRatio = 0.5f;
        tableViewSecondary.padding.x = 4.0f;
        tableViewSecondary.padding.y = 4.0f;
        tableViewSecondary.cellPadding.x = 2.0f;
        tableViewSecondary.cellPadding.y = 2.0f;

        // The primary table has a header row and six group rows. The secondary table pairs two
        // label columns with two value columns.
        MainActivity.tableViewPrimary.resize(7, 3);
        MainActivity.tableViewSecondary.resize(7, 4);

        // Column 0 holds the row labels and row 0 the headers; the header cells pass the same gray
        // that column 0 is filled with. The total row's percent is fixed at 100 here because
        // updateTables writes only rows 1 to 5 of that column.
        MainActivity.tableViewPrimary.getColumn(0).fillColor = 0xfff5f5f5;
        MainActivity.tableViewPrimary.setCell(1, 0, getString(R.string.fdt_prs), 0, 0, 3, 8.0f);
        MainActivity.tableViewPrimary.setCell(2, 0, getString(R.string.fdt_soc), 0, 0, 3, 8.0f);
        MainActivity.tableViewPrimary.setCell(3, 0, getString(R.string.fdt_trs), 0, 0, 3, 8.0f);
        MainActivity.tableViewPrimary.setCell(4, 0, getString(R.string.fdt_ctr), 0, 0, 3, 8.0f);
        MainActivity.tableViewPrimary.setCell(5, 0, getString(R.string.fdt_out), 0, 0, 3, 8.0f);
        MainActivity.tableViewPrimary.setCell(6, 0, getString(R.string.fdt_ttl), 0, 0, 3, 8.0f);
        MainActivity.tableViewPrimary.setCell(6, 2, "100", 0, 0, 3, 8.0f);
        MainActivity.tableViewPrimary.setCell(0, 1, getString(R.string.fdt_score), 0, 0xfff5f5f5, 3, 8.0f);
        MainActivity.tableViewPrimary.setCell(0, 2, "%", 0, 0xfff5f5f5, 3, 8.0f);

        // Columns 0 and 2 label the values that updateTables writes into columns 1 and 3. The
        // first two rows of column 0 name the age and the base year, and the numbers 7 to 84 are
        // the offsets added to the base year beside them.
        MainActivity.tableViewSecondary.setCell(0, 0, getString(R.string.fdt_lp), 0, 0, 2, 8.0f);
        MainActivity.tableViewSecondary.setCell(1, 0, getString(R.string.fdt_bd), 0, 0, 2, 8.0f);
        MainActivity.tableViewSecondary.setCell(2, 0, "7", 0, 0, 2, 8.0f);
        MainActivity.tableViewSecondary.setCell(3, 0, "14", 0, 0, 2, 8.0f);
        MainActivity.tableViewSecondary.setCell(4, 0, "21", 0, 0, 2, 8.0f);
        MainActivity.tableViewSecondary.setCell(5, 0, "28", 0, 0, 2, 8.0f);
        MainActivity.tableViewSecondary.setCell(6, 0, "35", 0, 0, 2, 8.0f);
        MainActivity.tableViewSecondary.setCell(0, 2, "42", 0, 0, 2, 8.0f);
        MainActivity.tableViewSecondary.setCell(1, 2, "49", 0, 0, 2, 8.0f);
        MainActivity.tableViewSecondary.setCell(2, 2, "56", 0, 0, 2, 8.0f);
        MainActivity.tableViewSecondary.setCell(3, 2, "63", 0, 0, 2, 8.0f);
        MainActivity.tableViewSecondary.setCell(4, 2, "70", 0, 0, 2, 8.0f);
        MainActivity.tableViewSecondary.setCell(5, 2, "77", 0, 0, 2, 8.0f);
        MainActivity.tableViewSecondary.setCell(6, 2, "84", 0, 0, 2, 8.0f);
        // These two cells start as a single space and pass 3 as the sixth argument, like every
        // value cell, whereas the labels in this table pass 2.
        MainActivity.tableViewSecondary.setCell(0, 1, " ", 0, 0, 3, 8.0f);
        MainActivity.tableViewSecondary.setCell(0, 3, " ", 0, 0, 3, 8.0f);

        return view;
    }

    @Override
    public final void onResume() {
        // Refreshing on each resume makes values changed while the fragment was hidden appear when
        // it returns.
        super.onResume();
        updateTables();
    }

    public final void updateTables() {
        ChartState appState = MainActivity.appState;
        // The age is truncated toward zero, so 34.9 is shown as 34.
        int value = (int) appState.age;

        // When there is no event yet, an empty TimeEvent is created so the read of EvYear below
        // has an object. The tables are made visible and the info text is cleared only for an
        // event whose Duration is positive.
        if (appState.event == null) {
            appState.event = new TimeEvent();
        } else if (appState.event.Duration > 0) {
            MainActivity.fdView.infoText = "";
            MainActivity.fdView.invalidate();
            if (MainActivity.tableViewSecondary != null)
                MainActivity.tableViewSecondary.setVisibility(View.VISIBLE);
            if (MainActivity.tableViewPrimary != null)
                MainActivity.tableViewPrimary.setVisibility(View.VISIBLE);
        }

        int startYear = appState.event.EvYear;
        // Days 0 to 4, 5 to 6 and 7 to 9 form the three groups. A day still holding the DayRecord
        // default score of -1 lowers its group sum by one.
        int prSc = appState.getDay(0).score + appState.getDay(1).score + appState.getDay(2).score + appState.getDay(3).score + appState.getDay(4).score;
        int socSc = appState.getDay(5).score + appState.getDay(6).score;
        int trspSc = appState.getDay(7).score + appState.getDay(8).score + appState.getDay(9).score;
        int outerSc = 0;
        int innerSc = 0;
        int totalSc = 0;

        // The same ten days are split again by category: category above zero counts as inner, and
        // zero or below as outer. So outerSc plus innerSc always equals totalSc, which also equals
        // the three group sums added together.
        for (int index = 0; index <= 9; index++) {
            DayRecord day = MainActivity.appState.getDay(index);
            int score = day.score;
            totalSc += score;
            if (day.category > 0) {
                innerSc += score;
            } else {
                outerSc += score;
            }
        }

        // Counts go into column 1 of rows 1 to 6, beside the labels set in onCreateView.
        MainActivity.tableViewPrimary.setCell(1, 1, Integer.toString(prSc), 0, 0, 3, 8.0f);
        MainActivity.tableViewPrimary.setCell(2, 1, Integer.toString(socSc), 0, 0, 3, 8.0f);
        MainActivity.tableViewPrimary.setCell(3, 1, Integer.toString(trspSc), 0, 0, 3, 8.0f);
        MainActivity.tableViewPrimary.setCell(4, 1, Integer.toString(outerSc), 0, 0, 3, 8.0f);
        MainActivity.tableViewPrimary.setCell(5, 1, Integer.toString(innerSc), 0, 0, 3, 8.0f);
        MainActivity.tableViewPrimary.setCell(6, 1, Integer.toString(totalSc), 0, 0, 3, 8.0f);
        // Each group is shown as a percent of the total with one decimal in the default locale.
        // For example, 25 of 80 gives 31.3. A total of zero shows 0.0.
        MainActivity.tableViewPrimary.setCell(1, 2, String.format("%.1f", Float.valueOf(totalSc == 0 ? 0.0f : prSc * 100.0f / totalSc)), 0, 0, 3, 8.0f);
        MainActivity.tableViewPrimary.setCell(2, 2, String.format("%.1f", Float.valueOf(totalSc == 0 ? 0.0f : socSc * 100.0f / totalSc)), 0, 0, 3, 8.0f);
        MainActivity.tableViewPrimary.setCell(3, 2, String.format("%.1f", Float.valueOf(totalSc == 0 ? 0.0f : trspSc * 100.0f / totalSc)), 0, 0, 3, 8.0f);
        MainActivity.tableViewPrimary.setCell(4, 2, String.format("%.1f", Float.valueOf(totalSc == 0 ? 0.0f : outerSc * 100.0f / totalSc)), 0, 0, 3, 8.0f);
        MainActivity.tableViewPrimary.setCell(5, 2, String.format("%.1f", Float.valueOf(totalSc == 0 ? 0.0f : innerSc * 100.0f / totalSc)), 0, 0, 3, 8.0f);

        // Years table: the base year followed by seven-year steps
        MainActivity.tableViewSecondary.setCell(0, 1, Integer.toString(value), 0, 0, 3, 8.0f);
        // Each value sits beside its label, so with base year Y the cell next to label 42 (row 0,
        // column 3) shows Y + 42.
        MainActivity.tableViewSecondary.setCell(1, 1, Integer.toString(startYear), 0, 0, 3, 8.0f);
        MainActivity.tableViewSecondary.setCell(2, 1, Integer.toString(startYear + 7), 0, 0, 3, 8.0f);
        MainActivity.tableViewSecondary.setCell(3, 1, Integer.toString(startYear + 14), 0, 0, 3, 8.0f);
        MainActivity.tableViewSecondary.setCell(4, 1, Integer.toString(startYear + 21), 0, 0, 3, 8.0f);
        MainActivity.tableViewSecondary.setCell(5, 1, Integer.toString(startYear + 28), 0, 0, 3, 8.0f);
        MainActivity.tableViewSecondary.setCell(6, 1, Integer.toString(startYear + 35), 0, 0, 3, 8.0f);
        MainActivity.tableViewSecondary.setCell(0, 3, Integer.toString(startYear + 42), 0, 0, 3, 8.0f);
        MainActivity.tableViewSecondary.setCell(1, 3, Integer.toString(startYear + 49), 0, 0, 3, 8.0f);
        MainActivity.tableViewSecondary.setCell(2, 3, Integer.toString(startYear + 56), 0, 0, 3, 8.0f);
        MainActivity.tableViewSecondary.setCell(3, 3, Integer.toString(startYear + 63), 0, 0, 3, 8.0f);
        MainActivity.tableViewSecondary.setCell(4, 3, Integer.toString(startYear + 70), 0, 0, 3, 8.0f);
        MainActivity.tableViewSecondary.setCell(5, 3, Integer.toString(startYear + 77), 0, 0, 3, 8.0f);
        MainActivity.tableViewSecondary.setCell(6, 3, Integer.toString(startYear + 84), 0, 0, 3, 8.0f);

        // Layout is requested on the chart, on its parent and, when there is one, on the
        // grandparent.
        MainActivity.fdView.requestLayout();
        ViewParent parent = MainActivity.fdView.getParent();
        parent.requestLayout();
        parent = parent.getParent();
        if (parent != null) {
            parent.requestLayout();
        }

        // The tables are remeasured and redrawn only after every cell is written, since new text
        // can change their size.
        MainActivity.tableViewPrimary.requestLayout();
        MainActivity.tableViewSecondary.requestLayout();
        MainActivity.tableViewPrimary.invalidate();
        MainActivity.tableViewSecondary.invalidate();
    }
}
