package ru.evrinor.evrinor;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

/** Asks the server for the chart of the chosen time, on the current event's date. */
public final class TimeListener implements TimePickerDialog.OnTimeSetListener {
    public final MainActivity activity;

    public TimeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onTimeSet(TimePicker view, int hour, int minute) {
        TimeEvent event = MainActivity.appState.event;
        if (event == null) {
            event = new TimeEvent();
        }
        DateListener.request(activity, event.EvYear, event.EvMonth, event.EvDay, hour, minute);
    }
}
