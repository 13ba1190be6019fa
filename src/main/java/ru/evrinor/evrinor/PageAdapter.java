package ru.evrinor.evrinor;

import android.os.Bundle;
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
        Fragment fragment = position == 0 ? new FDFragment() : position == 1 ? new ChartFragment() : new FormulaInfoFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", position + 1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final int getCount() {
        return 3;
    }
}
