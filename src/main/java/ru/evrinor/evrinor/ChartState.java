package ru.evrinor.evrinor;

import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The chart shown by all three pages: the server's data buffer, the records decoded from it, the
 * event and the round chart's zoom and scroll.
 */
public final class ChartState {
    /** The first day of each month within a (non-leap) year. */
    public static final int[] monthOffsets = { 0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334 };
    /** The 15 body glyphs, then the 12 sign glyphs (drawn as text, index and count). */
    public static final char[] glyphs = "☉☽☿♀♂♃♄♅♆♇☊☋⚷⚸⚳♈♉♊♋♌♍♎♏♐♑♒♓".toCharArray();
    /** Where each sign's glyph stands in glyphs. */
    public static final int[] glyphIndex = { 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26 };

    public TimeEvent event;
    /** The server's data buffer. */
    public byte[] raw;
    /** The formula's token that prev and next send. */
    public byte[] seed;
    public final DayRecord[] records = new DayRecord[15];
    /** The age in full years, marked on the 84-year dial. */
    public float age;
    public float zoom = 1f;
    public int scrollX;
    public int scrollY;
    /** Counts the data sets loaded, so views know when to recompute. */
    public int counter;

    public ChartState() {
        for (int i = 0; i < records.length; i++) {
            records[i] = new DayRecord(i);
        }
    }

    /** The text of the number drawn beside a body's glyph. */
    public static String describe(int number) {
        return Integer.toString(number);
    }

    public DayRecord getDay(int i) {
        return records[i];
    }

    public DayRecord getPlanet(int i) {
        return getDay(i);
    }

    /** The state as MainActivity.onCreate reads it back from the preferences. */
    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("csScale", zoom);
            json.put("csX", scrollX);
            json.put("csY", scrollY);
            json.put("age", age);
            if (event != null) {
                json.put("date", event.getEvDate().value);
            }
            if (raw != null) {
                json.put("raw", Base64.encodeToString(raw, Base64.NO_WRAP));
            }
        } catch (JSONException e) {
        }
        return json.toString();
    }

    /** Reads what MainActivity.onSaveInstanceState writes. */
    public void restoreFrom(Bundle saved) {
        raw = saved.getByteArray("DATA");
        if (event == null) {
            event = new TimeEvent();
        }
        event.setEvDate(saved.getInt("year"), saved.getInt("month"), saved.getInt("day"),
                saved.getInt("hour"), saved.getInt("minute"), 0);
        age = saved.getFloat("age");
        scrollX = saved.getInt("csX");
        scrollY = saved.getInt("csY");
        zoom = saved.getFloat("csScale", 1f);
    }
}
