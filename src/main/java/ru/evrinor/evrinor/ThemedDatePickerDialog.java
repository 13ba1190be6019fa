package ru.evrinor.evrinor;

import android.app.DatePickerDialog;
import android.content.Context;

/** The date dialog built in the theme of the given context (Holo light when calendar_style is off). */
public final class ThemedDatePickerDialog extends DatePickerDialog {
    public ThemedDatePickerDialog(Context context, OnDateSetListener listener, int year, int month, int day) {
        super(context, listener, year, month, day);
    }
}
