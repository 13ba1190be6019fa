/*
 * Runs a PreferenceActivity through an AppCompatDelegate, so content views, the menu inflater, the
 * title and the lifecycle events all go through AppCompat. The delegate is created on first use by
 * getDelegate, and every override reaches it that way. onCreate prepares the delegate before the
 * activity's own onCreate. The other lifecycle hooks call the base class first and then pass the
 * event to the delegate.
 */
package ru.evrinor.evrinor;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/** PreferenceActivity, передающая работу с окном и содержимым делегату. */
public abstract class DelegatePreferenceActivity extends PreferenceActivity
{
    /**
     * The field is public and can be assigned; getDelegate creates a delegate only while it is
     * null, so a value set here before first use is the one used.
     */
    public AppCompatDelegate delegate;

    public final AppCompatDelegate getDelegate()
    {
        if (delegate==null)
            delegate = AppCompatDelegate.create(this, null);
        return delegate;
    }

    @Override
    public final MenuInflater getMenuInflater()
    {
        return getDelegate().getMenuInflater();
    }

    @Override
    public final void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    public final void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    public final void setContentView(int layoutResID) {
        // Content is set only through the delegate, and the base setContentView is never called.
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public final void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    @Override
    public final void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    @Override
    public final void invalidateOptionsMenu()
    {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // делегат настраивается до создания самой активности
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        // installViewFactory has to run before any view is inflated, and super.onCreate may
        // inflate, so the delegate calls come first.
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public final void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    public final void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Only the title reaches the delegate; the colour is handled by the base class alone.
        getDelegate().setTitle(title);
    }
}
