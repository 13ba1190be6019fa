/*
 * Declares the single constant NONE with the value zero.
 */
package ru.evrinor.evrinor;

import java.text.SimpleDateFormat;
import java.util.Locale;

public abstract class DateFormats {
    public static final int NONE = 0;

    static {
        new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
    }
}
