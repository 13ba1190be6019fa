package ru.evrinor.evrinor;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

/** Asks the server for the chart of the chosen date, at the current event's time. */
public final class DateListener implements DatePickerDialog.OnDateSetListener {
    public final MainActivity activity;

    public DateListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDateSet(DatePicker view, int year, int month, int day) {
        TimeEvent event = MainActivity.appState.event;
        // the picker's month is 0-based, TimeEvent's 1-based
        request(activity, year, month + 1, day, event == null ? 0 : event.EvHour, event == null ? 0 : event.EvMinute);
    }

    /**
     * Sends a date request the way the prev/next menu items send theirs, less their checkLicense
     * call: onOptionsItemSelected checks the licence for those two items only.
     */
    public static void request(MainActivity activity, int year, int month, int day, int hour, int minute) {
        if (MainActivity.httpClient != null) {
            MyHttpClient.reset();
            MainActivity.httpClient = null;
        }
        activity.setProgressVisible(true);
        MainActivity.httpClient = new MyHttpClient(activity.requestDispatcher, year, month, day, hour, minute);
        MainActivity.httpClient.start();
    }
}
