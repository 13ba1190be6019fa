package ru.evrinor.evrinor;

/** Ячейка таблицы; также хранит стиль и размеры строки или столбца. */
public final class Cell extends CellStyle
{
    /** Текстовое значение ячейки. */
    public String text;
    /**
     * Высота текста; для строки - высота строки.
     */
    public float height;
    /**
     * Ширина текста; для столбца - ширина столбца.
     */
    public float width;
    /** Позиция текста по оси OX относительно левого края ячейки. */
    public float textX;
    /** Позиция базовой линии текста по оси OY относительно верхнего края ячейки. */
    public float textY;

    /**
     * A new cell has span 0, so its text is left-aligned; computeSize fills in textX and textY.
     */
    public Cell() {
        textY = textX = 0;
        span = 0;
    }
}
