/*
 * Mutable per-day record whose index is fixed at construction, while key starts equal to it and
 * can change. A new record has score -1, every other number zero and both flags false.
 */
package ru.evrinor.evrinor;

public final class DayRecord {
    public final int index;
    public int key;
    public int mark;
    public int offset;
    public int score;
    public int category;
    public int dh;
    public int zdt;
    public int zdtDays;
    public boolean active;
    public boolean isTransit;
    public float age;
    public float heightFactor;
    public float ratio;

    public DayRecord(int index) {
        this.index = index;
        key = index;
        mark = 0;
        offset = 0;
        score = -1;
        category = 0;
        dh = 0;
        zdt = 0;
        zdtDays = 0;
        active = false;
        isTransit = false;
        age = 0.0f;
        heightFactor = 0.0f;
        ratio = 0.0f;
    }
}
