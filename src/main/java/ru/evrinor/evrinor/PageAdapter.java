package ru.evrinor.evrinor;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/** The three pages: the chart with its tables, the round chart and the formula's info. */
public final class PageAdapter extends FragmentPagerAdapter {
    public PageAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public final Fragment getItem(int position) {
        return position == 0 ? new FDFragment() : position == 1 ? new ChartFragment() : new FormulaInfoFragment();
    }

    @Override
    public final int getCount() {
        return 3;
    }
}
