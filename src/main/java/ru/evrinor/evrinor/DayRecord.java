package ru.evrinor.evrinor;

public final class DayRecord {
    public final int index;
    public int key;
    public int mark;
    public int offset;
    public int score;
    public int category;
    public int attempts;
    public int hits;
    public int bonus;
    public boolean active;
    public boolean locked;
    public float widthFactor;
    public float heightFactor;
    public float ratio;

    /**
     * Score starts at -1, not 0. Key starts equal to index but, unlike index, can be changed
     * later.
     */
    public DayRecord(int index) {
        this.index = index;
        key = index;
        mark = 0;
        offset = 0;
        score = -1;
        category = 0;
        attempts = 0;
        hits = 0;
        bonus = 0;
        active = false;
        locked = false;
        widthFactor = 0.0f;
        heightFactor = 0.0f;
        ratio = 0.0f;
    }
}
