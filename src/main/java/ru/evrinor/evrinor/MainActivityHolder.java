/*
 * Holds one MainActivity reference that cannot be reassigned after construction.
 */
package ru.evrinor.evrinor;

public final class MainActivityHolder
{
    public final MainActivity activity;

    public MainActivityHolder(MainActivity mainActivity)
    {
        activity = mainActivity;
    }
}
