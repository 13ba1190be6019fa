package ru.evrinor.evrinor;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/** PreferenceActivity, передающая работу с окном и содержимым делегату. */
public abstract class DelegatePreferenceActivity extends PreferenceActivity
{
    public h0.v_2 delegate;

    /**
     * The delegate is created on first use, so whichever lifecycle call comes first creates it.
     */
    public final u.a_2 getDelegate()
    {
        if (delegate==null)
            delegate = new h0.v_2(this, getWindow(), null);
        return delegate;
    }

    @Override
    public final MenuInflater getMenuInflater()
    {
        // The cast relies on the delegate field type that getDelegate creates.
        final h0.v_2 delegate = (h0.v_2) getDelegate();
        // The inflater is built once and reused on later calls.
        if(delegate.N==null) {
            delegate.p0();
            // меню создаётся с контекстом панели действий, если она есть
            c1.p_2 actionBar;
            delegate.N = new m0.i_2((actionBar = delegate.M) != null ? actionBar.J() : delegate.H);
        }
        return delegate.N;
    }

    @Override
    public final void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // The delegate step runs only after the base onPostCreate has finished.
        final h0.v_2 delegate = (h0.v_2) getDelegate();
        delegate.m0();
    }

    /**
     * The delegate step runs after the base class has resumed the activity.
     */
    @Override
    public final void onPostResume() {
        super.onPostResume();
        final h0.v_2 delegate = (h0.v_2) getDelegate();
        delegate.p0();
        c1.p_2 actionBar = delegate.M;
        if (actionBar != null) {
            actionBar.s0(true);
        }
    }

    @Override
    public final void setContentView(int layoutResID) {
        getDelegate().W(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().X(view);
    }

    @Override
    public final void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().Y(view, params);
    }

    @Override
    public final void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().a(view, params);
    }

    @Override
    public final void invalidateOptionsMenu()
    {
        getDelegate().K();
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().P(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // делегат настраивается до создания самой активности
        getDelegate().J();
        // Must come before super.onCreate, following the existing note about order.
        getDelegate().Q(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onDestroy() {
        // The base class is destroyed first, then the delegate.
        super.onDestroy();
        getDelegate().R();
    }

    @Override
    public final void onStop() {
        super.onStop();
        getDelegate().S();
    }

    @Override
    public final void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().d0(title);
    }
}
