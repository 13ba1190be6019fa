/*
 * Holds three date-times, for an event, an interval start and an interval finish, each as separate
 * year, month, day, hour, minute and second ints, plus Duration and HourDelta. The no-argument
 * constructor fills all three from the current clock. The full constructor and copy take all
 * twenty values, and each setter replaces one date-time group. evDiffers and getEvDate use only
 * the event group. Members marked @Keep are kept when the code is shrunk.
 */
package ru.evrinor.evrinor;

import android.support.annotation.Keep;

import java.util.Date;

@Keep
public class TimeEvent {
    /** Дата/время события, начала и конца интервала; длительность и сдвиг в часах. */
    int EvMonth, EvDay, EvYear, EvHour, EvMinute, EvSecond,
            StartMonth, StartDay, StartYear, StartHour, StartMinute, StartSecond,
            FinMonth, FinDay, FinYear, FinHour, FinMinute, FinSecond,
            Duration, HourDelta;

    /**
     * Date.getYear counts from 1900 and getMonth is zero-based, hence the +1900 and +1; the values
     * follow the default time zone.
     */
    public TimeEvent() {
        Date now = new Date();
        EvYear = now.getYear() + 1900;
        EvMonth = now.getMonth() + 1;
        EvDay = now.getDate();
        EvHour = now.getHours();
        EvMinute = now.getMinutes();
        EvSecond = now.getSeconds();

        Duration = 0;
        HourDelta = 0;

        // Start and finish begin equal to the event, so the interval is empty.
        FinYear = StartYear = EvYear;
        FinMonth = StartMonth = EvMonth;
        FinDay = StartDay = EvDay;
        FinHour = StartHour = EvHour;
        FinMinute = StartMinute = EvMinute;
        FinSecond = StartSecond = EvSecond;
    }

    /**
     * Arguments come in start, finish, event order, which differs from the order of the field
     * declarations.
     */
    @Keep
    public TimeEvent(int Start_Year, int Start_Month, int Start_Day, int Start_Hour, int Start_Minute, int Start_Second,
                     int Fin_Year, int Fin_Month, int Fin_Day, int Fin_Hour, int Fin_Minute, int Fin_Second,
                     int Ev_Year, int Ev_Month, int Ev_Day, int Ev_Hour, int Ev_Minute, int Ev_Second, int Duration, int HourDelta) {
        this.StartYear = Start_Year;
        this.StartMonth = Start_Month;
        this.StartDay = Start_Day;
        this.StartHour = Start_Hour;
        this.StartMinute = Start_Minute;
        this.StartSecond = Start_Second;
        this.FinYear = Fin_Year;
        this.FinMonth = Fin_Month;
        this.FinDay = Fin_Day;
        this.FinHour = Fin_Hour;
        this.FinMinute = Fin_Minute;
        this.FinSecond = Fin_Second;
        this.EvYear = Ev_Year;
        this.EvMonth = Ev_Month;
        this.EvDay = Ev_Day;
        this.EvHour = Ev_Hour;
        this.EvMinute = Ev_Minute;
        this.EvSecond = Ev_Second;
        this.Duration = Duration;
        this.HourDelta = HourDelta;
    }

    /**
     * Copies all twenty fields; event must not be null.
     */
    public void copy(TimeEvent event) {
        StartYear = event.StartYear;
        StartMonth = event.StartMonth;
        StartDay = event.StartDay;
        StartHour = event.StartHour;
        StartMinute = event.StartMinute;
        StartSecond = event.StartSecond;
        FinYear = event.FinYear;
        FinMonth = event.FinMonth;
        FinDay = event.FinDay;
        FinHour = event.FinHour;
        FinMinute = event.FinMinute;
        FinSecond = event.FinSecond;
        EvYear = event.EvYear;
        EvMonth = event.EvMonth;
        EvDay = event.EvDay;
        EvHour = event.EvHour;
        EvMinute = event.EvMinute;
        EvSecond = event.EvSecond;
        Duration = event.Duration;
        HourDelta = event.HourDelta;
    }

    /**
     * Only the six event fields are compared, so changes to start, finish, Duration or HourDelta
     * are not reported; a null argument counts as different.
     */
    public boolean evDiffers(TimeEvent event) {
        return event == null ? true :
                EvYear != event.EvYear ||
                        EvMonth != event.EvMonth ||
                        EvDay != event.EvDay ||
                        EvHour != event.EvHour ||
                        EvMinute != event.EvMinute ||
                        EvSecond != event.EvSecond;
    }

    /**
     * A new PackedDate is built on each call, so later field changes do not update one already
     * returned.
     */
    public PackedDate getEvDate() {
        return new PackedDate(EvYear, EvMonth, EvDay, EvHour, EvMinute, EvSecond);
    }

    /**
     * Has the same effect as setEvent.
     */
    public void setEvDate(int year, int month, int day,
                          int hour, int minute, int second) {
        this.EvYear = year;
        this.EvMonth = month;
        this.EvDay = day;
        this.EvHour = hour;
        this.EvMinute = minute;
        EvSecond = second;
    }

    /**
     * Every date field keeps the int default of 0.
     */
    @Keep
    public TimeEvent(int Duration, int HourDelta) {
        this.Duration = Duration;
        this.HourDelta = HourDelta;
    }

    @Keep
    public void setEvent(int year, int month, int day, int hour, int minute, int second) {
        EvYear = year;
        EvMonth = month;
        EvDay = day;
        EvHour = hour;
        EvMinute = minute;
        EvSecond = second;
    }

    @Keep
    public void setFin(int year, int month, int day, int hour, int minute, int second) {
        FinYear = year;
        FinMonth = month;
        FinDay = day;
        FinHour = hour;
        FinMinute = minute;
        FinSecond = second;
    }

    @Keep
    public void setStart(int year, int month, int day, int hour, int minute, int second) {
        StartYear = year;
        StartMonth = month;
        StartDay = day;
        StartHour = hour;
        StartMinute = minute;
        StartSecond = second;
    }
}
