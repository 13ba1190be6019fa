package ru.evrinor.evrinor;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * 0 in any field means not set, so a merge may fill it.
 */
public class CellStyle {

    /** Цвет текста; 0 - не задан. */
    public int textColor = Color.TRANSPARENT;
    /** Цвет фона; 0 - не задан. */
    public int fillColor = Color.TRANSPARENT;
    /** Приоритет стиля: при слиянии стиль с большим приоритетом замещает уже заданные значения. */
    public int priority = 0;
    /** Шрифт: 1..5 - стандартные шрифты, 6 - переданный шрифт, иначе не меняется. */
    public int fontStyle = 0;
    /** Базовый размер шрифта. */
    public float textSize = 0;
    /** Выравнивание текста: 2 - по центру, больше 2 - по правому краю, иначе по левому. */
    public int span = 0;

    public CellStyle()
    {
    }

    /**
     * A null cell gives a style with every value unset.
     */
    public CellStyle( Cell cell )
    {
        if( cell == null )
        {
            textColor = fillColor = 0;
            priority = 0;
            fontStyle = 0;
            textSize = 0;
            span = 0;
        }
        else
        {
            textColor = cell.textColor;
            fillColor = cell.fillColor;
            priority = cell.priority;
            fontStyle = cell.fontStyle;
            textSize = cell.textSize;
            span = cell.span;
        }
    }

    public final void applyTo( Paint paint, Typeface font, float scale)
    {
        // An unset colour draws black.
        paint.setColor (0==(textColor) ? Color.BLACK : textColor);

        // A fontStyle outside 1 to 6 keeps the typeface the paint already has.
        if(1==fontStyle)
            paint.setTypeface(Typeface.DEFAULT);
        else if(2==fontStyle)
            paint.setTypeface(Typeface.DEFAULT_BOLD);
        else if(3==fontStyle)
            paint.setTypeface(Typeface.SANS_SERIF);
        else if(4==fontStyle)
            paint.setTypeface(Typeface.SERIF);
        else if(5==fontStyle)
            paint.setTypeface(Typeface.MONOSPACE);
        else if(6==fontStyle)
            paint.setTypeface( font );

        // An unset size keeps the paint's current size.
        if(0f<textSize)
            paint.setTextSize( textSize * scale );
    }

    /** Дополняет незаданные значения стиля значениями ячейки; при большем приоритете ячейки заменяет все. */
    public final void mergeFrom( Cell cell )
    {
        if(cell==null) return;

        // Priority must be strictly greater. Equal priority only fills unset values. A higher
        // priority also copies the cell's zeros over values already set.
        boolean isHigherPriority =
                cell.priority>priority ;

        if(isHigherPriority||0==textColor)
            textColor = cell.textColor;
        if(isHigherPriority||0==fillColor)
            fillColor = cell.fillColor;
        if(isHigherPriority||0==fontStyle)
            fontStyle = cell.fontStyle;
        if(isHigherPriority||0==textSize)
            textSize = cell.textSize;
        if(isHigherPriority||span==0) {
            span = cell.span;
        }

        if( isHigherPriority )
            priority = cell.priority;
    }
}
