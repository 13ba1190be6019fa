/*
 * Keeps two parallel arrays of fifteen PointF objects, created once in the constructor and zeroed
 * in place by reset, along with a dirty flag that reset clears.
 */
package ru.evrinor.evrinor;

import android.graphics.PointF;

/** Два набора по 15 точек. */
public final class PointStore {
    public final PointF[] first = new PointF[15], second = new PointF[15];
    public boolean dirty;

    public PointStore()
    {
        int i, cnt;
        for (i = 0, cnt = first.length; i < cnt; ++i)
        {
            first[i] = new PointF();
            second[i] = new PointF();
        }
        reset();
    }

    /** Обнуляет все точки и сбрасывает флаг. */
    public final void reset() {
        int i, cnt;
        for (i = 0, cnt = first.length; i < cnt; ++i)
        {
            PointF p1 = first[i], p2 = second[i];
            // Points are zeroed in place, so references taken earlier stay valid.
            p2.y = p1.y = p2.x = p1.x = 0;
        }
        dirty = false;
    }
}
