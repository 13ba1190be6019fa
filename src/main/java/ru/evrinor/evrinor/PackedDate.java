package ru.evrinor.evrinor;

/** Дата и время, упакованные в одно число типа long. */
public  final class PackedDate {

    /** Биты снизу вверх: секунда (6), минута (6), час (5), день (5), месяц (4), выше - год + 8000. */
    public long value = 0;

    public PackedDate()
    {

    }

    public PackedDate( int year,int month, int day, int hour, int minute, int second )
    {
        set(year, month, day, hour, minute, second);
    }

    /**
     * Bits from lowest: second 0-5, minute 6-11, hour 12-16, day 17-21, month 22-25, year from 26.
     * Values beyond a field are masked, so month 16 becomes 0. For in-range values, a larger
     * number means a later moment.
     */
    public final void set(int year,int month, int day, int hour, int minute, int second)
    {
        value = (
                ( ( ( ( ( year + 8000L ) << 4 | month & 0xfL ) << 5 | day & 0x1fL ) << 5 | hour & 0x1fL ) << 6 | minute & 0x3fL ) << 6 | second & 0x3fL );
    }
}
