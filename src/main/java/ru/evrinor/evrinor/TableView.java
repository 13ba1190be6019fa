/*
 * Lays out and draws a table of text cells on a white background, scaled to fit the view. resize
 * allocates the row, column and row-major cell arrays, and setCell fills the cells. computeSize
 * measures every cell to get row heights, column widths, text offsets and the table size in
 * logical units. onMeasure and onSizeChanged store that size in tableSize and derive scale, which
 * onDraw multiplies into every logical position, so tableSize must be set before onDraw runs. The
 * look of each cell comes from merging the cell, its row and its column in getCellStyle.
 */
package ru.evrinor.evrinor;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

public class TableView extends View {
    /** Путь к файлу шрифта в assets. */
    private static final String AstroFontAssetName = "font/evrinor.ttf";
    /** Наибольшая доля ширины экрана, которую может занять таблица. */
    public float maxWidthRatio = 1f;
    /** Отступ (поля) таблицы от краев контрола. */
    public final PointF padding = new PointF(0, 0);
    /** Внутренние поля ячеек. */
    public final PointF cellPadding = new PointF(0, 0);
    /** Ячейки таблицы, расположены по строкам: индекс = строка * число столбцов + столбец. */
    public Cell[] cells = null;
    /** Стили и размеры строк и столбцов. */
    public Cell[] rows = null, columns = null;
    /** Исходные размеры таблицы в логических единицах. */
    public PointF tableSize;
    /** Коэффициент, показывающий, во сколько раз нужно увеличить размеры таблицы, чтобы заполнить все имеющееся пространство окна. */
    public float scale = 1;

    /** Вычисляет размеры таблицы, строк и столбцов и положение текста в ячейках. */
    public final PointF computeSize() {
        // The size starts from the two outer paddings, and row heights and column widths are added
        // below, so a table with no data measures just 2*padding on each axis.
        PointF tableSz = new PointF(padding.x * 2, padding.y * 2);
        // нет данных или данные некорректны
        if (rows == null || columns == null || cells == null)
            return tableSz;

        Paint paint = new Paint();
        // Text is measured at scale 1, so every size stored below is in logical units; onMeasure
        // and onSizeChanged set the real scale afterwards.
        scale = 1;

        int nRows = rows.length;
        int nCols = columns.length;
        for (int jRow = 0; jRow < nRows; ++jRow) {
            // getRow and getColumn create missing entries, so rowCell and colCell are non-null for
            // every index in range.
            Cell rowCell = getRow(jRow);
            rowCell.height = 0;
            for (int iCol = 0; iCol < nCols; ++iCol) {
                Cell colCell = getColumn(iCol);
                // Column widths are reset only on the first row pass, so later rows can only widen
                // a column.
                if (jRow == 0)
                    colCell.width = 0;
                // The size stays 0x0 for missing or empty cells, so they add nothing to the row
                // height or the column width.
                PointF texSize = new PointF(0, 0);
                Cell cell = getCell(jRow, iCol);
                if (cell != null) {
                    if (cell.text != null && cell.text.isEmpty() == false) {
                        // The merged cell, row and column style sets colour, typeface and size on
                        // the shared paint before the text is measured.
                        getCellStyle(jRow, iCol).applyTo(paint, getAstroFont(), scale);
                        cell.width = paint.measureText(cell.text);
                        texSize.x = cellPadding.x * 2 + cell.width;
                        Paint.FontMetrics metrics = paint.getFontMetrics();
                        float lineHeight = -metrics.top + metrics.bottom;
                        // Example: top -20, bottom 5, descent 4, leading 0 and cellPadding.y 2
                        // give lineHeight 25, height 25, a row need of 29 and a baseline textY of
                        // 23.
                        cell.height = metrics.leading + lineHeight;
                        texSize.y = cellPadding.y * 2 + cell.height;
                        // базовая линия текста относительно верхнего края ячейки
                        cell.textY = lineHeight - metrics.descent + cellPadding.y;
                    } else {
                        // This clears the metrics left from earlier text, so onDraw and the X pass
                        // see an empty cell.
                        cell.textY = cell.textX = cell.height = cell.width = 0;
                    }
                }

                if( colCell.width < texSize.x )
                {
                    colCell.width = texSize.x;
                }
                if( rowCell.height < texSize.y )
                    rowCell.height = texSize.y;
            } // columns
            // The row height is final only after every column has been seen, so it is added once
            // per row.
            tableSz.y += rowCell.height;
        } // rows

        // смещение текста по X вычисляю до отрисовки, когда известна ширина столбцов
        for (int iCol2 = 0; iCol2 < nCols; ++iCol2) {
            float colWidth = getColumn(iCol2).width;
            for (int jRow = 0; jRow < nRows; ++jRow) {
                Cell cell = getCell(jRow, iCol2);
                // Missing, empty and over-wide cells are skipped, and their textX is left as it
                // was.
                if (cell == null || cell.text == null || cell.text.isEmpty() || colWidth < cell.width)
                    continue;
                cell.textX = cellPadding.x;
                // When this cell alone set the column width, left placement already fills it, so
                // only narrower cells with span 2 or more are moved. Example: colWidth 100, width
                // 40 and cellPadding.x 5 give textX 30 for span 2 and 55 for span 3 or more.
                if (colWidth != cellPadding.x*2 + cell.width && cell.span >= 2) {
                    switch( cell.span )
                    {
                        case 2:
                            // по центру
                            cell.textX = (colWidth - cell.width) * 0.5f;
                            break;
                        case 3:
                        default:
                            // по правому краю
                            cell.textX = colWidth - cell.width - cellPadding.x;
                    }
                }
            }
            tableSz.x += colWidth;
        }

        return tableSz;
    }
    /**
     * Maps a row-major (iRow, iCol) pair to cells[iRow*nCols+iCol]. It returns null when any array
     * is missing, the index is negative or past the end, or the slot is empty.
     */
    public final Cell getCell(int iRow, int iCol) {
        int index;
        if (!((rows != null && columns != null && cells != null) &&
                (index = iRow * columns.length + iCol) >= 0) || index >= cells.length)
            index = -1;
        return index < 0 ? null : cells[index];
    }
    /**
     * Устанавливает параметры ячейки таблицы.
     * Нулевые цвета и неположительные стиль и размер шрифта оставляют прежние значения.
     */
    public final void setCell(int iRow, int jCol,
                              String text,
                              int textColor, int bgColor,
                              int fontStyle, float textSize
    ) {
        if (!(iRow < rows.length && jCol < columns.length))
            return;
        int index;
        if (!((rows!=null && columns!=null && cells!=null) &&
                (index = iRow * columns.length + jCol)>=0) || index >= cells.length )
            index = -1;
        if( -1 == index )
            return;
        // A missing cell is created here, so later lookups of this index find it.
        Cell cell = cells[index];
        if(cell==null)
            cells[index]=cell=new Cell();
        // The text is always replaced, even by null, unlike the style values below.
        cell.text = text;
        if(0!=textColor)
            cell.textColor = textColor;
        if(0!=bgColor)
            cell.fillColor = bgColor;
        if(0<fontStyle)
            cell.fontStyle = fontStyle;
        if(0f<textSize)
            cell.textSize = textSize;
        // Every cell set here gets span 2, which computeSize turns into centred text.
        cell.span = 2;
    }
    @Override
    public final void onDraw(Canvas canvas)
    {
        canvas.drawColor(Color.WHITE);
        // the table is drawn inside the view padding, as onSizeChanged fits it
        canvas.translate(getPaddingLeft(), getPaddingTop());
        // нет данных или данные некорректны
        if (rows == null || columns == null || cells == null)
            return;

        float canvasWidth = canvas.getWidth();
        float canvasHeight = canvas.getHeight();

        Paint paint = new Paint();
        Paint linePaint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.LTGRAY);

        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setColor(Color.LTGRAY);
        // The stroke is half a logical unit wide and grows with scale.
        linePaint.setStrokeWidth(scale * 0.50f);
        linePaint.setStyle(Paint.Style.STROKE);

        // Padding and tableSize are logical values and are scaled here; tableSize comes from the
        // last onMeasure or onSizeChanged.
        float x0 = scale * padding.x;
        float y0 = scale * padding.y;
        float w = scale *(tableSize.x - padding.x * 2);
        float h = scale *(tableSize.y - padding.y * 2);
        if (w <= 0 || h <= 0)
            return;
        // The bottom edge is raised by half a stroke width so the line stays inside the table.
        canvas.drawRect(x0, y0, x0 + w, y0 + h - scale * 0.50f, linePaint);    //contour
        float x1 = x0, y1 = y0;
        int nRows = rows.length;
        int nCols = columns.length;
        for (int jRow = 0; jRow < nRows; ++jRow)
        {
            float h2 = scale * getRow(jRow).height;
            x1 = x0;
            for (int iCol = 0; iCol<nCols; ++iCol)
            {
                float w2 = scale * getColumn(iCol).width;
                Cell cell = getCell(jRow, iCol);
                // The style is resolved again for each cell: cell values first, then gaps filled
                // from the row and the column.
                CellStyle style = getCellStyle(jRow, iCol);

                if (style.fillColor != 0) {
                    paint.setColor(style.fillColor);
                    // The fill is inset by 0.2 logical units on each side, so the grid lines stay
                    // visible.
                    float inset = scale * 0.2f;
                    canvas.drawRect(x1 + inset, y1 + inset, x1 + w2 - inset, y1 + h2 - inset, paint);
                }

                if (cell != null && cell.text != null && cell.text.isEmpty() == false) {
                    style.applyTo(paint, getAstroFont(), scale);
                    // textX and textY are logical offsets from the cell's top-left corner, set by
                    // computeSize.
                    canvas.drawText(cell.text, x1 + cell.textX * scale, y1 + cell.textY * scale, paint);
                }

                // Vertical lines are drawn only on the first row pass, each one spanning the full
                // table height h.
                if (jRow == 0) {
                    // вертикальные линии сетки на всю высоту таблицы
                    canvas.drawLine(x1 + w2, y1, x1 + w2, y1 + h, linePaint);
                }
                // The row's bottom line spans the full table width and is raised by half a stroke
                // width; it is drawn at the same position on each column pass.
                canvas.drawLine(x0, y1 + h2 - scale * 0.50f, x0 + w, y1 + h2 - scale * 0.50f, linePaint);
                x1 += w2;
            }
            // Rows are stacked by their scaled heights, so y1 is the top of the next row.
            y1 += h2;
        }
    }

    /**
     * The view keeps at least a 200x200 size, and the font is loaded once at construction.
     */
    public TableView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        setMinimumWidth(200);
        setMinimumHeight(200);
        astroFont = loadFont(context);
    }

    public Typeface astroFont;

    /**
     * While no font is loaded, each call tries loading again.
     */
    private Typeface getAstroFont()
    {
        if(astroFont==null || Typeface.DEFAULT==astroFont)
            return loadFont(getContext());
        return astroFont;
    }

    /**
     * Tries the asset file first, then the evrinor resource, then astrofduni. If all fail, the
     * field stays null or the default.
     */
    public final Typeface loadFont( Context context )
    {
        // Loading happens only when no usable font is stored yet, so a loaded font is kept.
        if(astroFont==null || Typeface.DEFAULT==astroFont) {
            try {
                astroFont = Typeface.createFromAsset(context.getAssets(), AstroFontAssetName);
            } catch (Throwable e1) {
                // шрифт из assets недоступен
            }

            // если шрифт из assets не загрузился, берём его из ресурсов
            if (Typeface.DEFAULT == astroFont || astroFont==null ) {
                try {
                    astroFont = ResourcesCompat.getFont(context, R.font.evrinor);
                    if (Typeface.DEFAULT == astroFont || astroFont == null) {
                        astroFont = ResourcesCompat.getFont(context, R.font.astrofduni);
                    }
                } catch (Resources.NotFoundException e2) {
                    try {
                        astroFont = ResourcesCompat.getFont(context, R.font.astrofduni);
                    } catch (Throwable e3) {
                        // шрифт из ресурсов недоступен
                    }
                }
            }
        }

        return astroFont;
    }

    /**
     * The cell's own values come first, then the row and the column fill values still at 0. A row
     * or column with a higher priority replaces everything, including with zeros. Example: cell
     * textColor 0 and row red at priority 0 give red; a column at priority 1 then replaces all
     * values.
     */
    public final CellStyle getCellStyle(int iRow, int jCol) {
        CellStyle cellStyle = new CellStyle(getCell(iRow, jCol));
        // An empty row slot or an out-of-range index passes null, which mergeFrom ignores.
        cellStyle.mergeFrom(iRow<rows.length ? rows[iRow] : null);
        cellStyle.mergeFrom(jCol<columns.length ? columns[jCol] : null);
        return cellStyle;
    }

    /**
     * Returns null past the end; a missing entry is created and stored, so the same Cell is
     * returned on later calls.
     */
    public final Cell getRow(int iRow) {
        if ((iRow >= rows.length))
            return null;
        Cell cell = rows[iRow];
        if (cell == null)
            cell = rows[iRow] = new Cell();
        return cell;
    }

    public final Cell getColumn(int jColumn) {
        if ((jColumn >= columns.length))
            return null;
        Cell cell = columns[jColumn];
        if (cell == null)
            cell = columns[jColumn] = new Cell();
        return cell;
    }

    /** Выделяет память для хранения данных таблицы, сохраняя уже заданные ячейки. */
    public final void resize(int nRows, int nColumns) {
        Cell dst[];
        final int was_nCols, was_nRows;
        Cell[] src;

        if (rows == null) {
            was_nRows = 0;
            rows = new Cell[nRows];
        }
        else if ((was_nRows = rows.length) != nRows) {
            dst = new Cell[nRows];
            // cntAtMost is the overlap of the old and new lengths, so existing rows and columns
            // keep their style and size.
            int cntAtMost = was_nRows <= 0 ? 0 : (was_nRows < nRows ? was_nRows : nRows);
            if (cntAtMost > 0)
                System.arraycopy(src = rows, 0, dst, 0, cntAtMost);
            rows = dst;
        }

        if (columns == null) {
            was_nCols = 0;
            columns = new Cell[nColumns];
        }
        else if ((was_nCols = columns.length) != nColumns) {
            dst = new Cell[nColumns];
            int cntAtMost = was_nCols <= 0 ? 0 : (was_nCols < nColumns ? was_nCols : nColumns);
            if (cntAtMost > 0)
                System.arraycopy(src = columns, 0, dst, 0, cntAtMost);
            columns = dst;
        }

        if (cells == null) {
            // The cell array holds nRows*nColumns slots, all empty until setCell fills them.
            cells = new Cell[nColumns * nRows];
        }
        else if (was_nCols != nColumns || was_nRows != nRows) {
            // Cells are copied row by row because the row stride changes. Example: going from 3x4
            // to 2x5 copies 4 cells from offset i*4 to offset i*5 for rows 0 and 1, and the fifth
            // column stays empty.
            dst = new Cell[nColumns * nRows];
            if (0 < was_nRows && 0 < was_nCols) {
                int i, cntRowsAtMost = was_nRows < nRows ? was_nRows : nRows,
                        cntColsAtMost = was_nCols < nColumns ? was_nCols : nColumns;
                // ячейки хранятся по строкам, длина строки равна числу столбцов
                for (i = 0, src = cells; i < cntRowsAtMost; ++i)
                    System.arraycopy(src, i * was_nCols,
                            dst, i * nColumns, cntColsAtMost);
            }
            cells = dst;
        }
    }

    /**
     * getContext() must be an Activity, or the cast throws ClassCastException.
     */
    public Point getScreenSize() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        return new Point(displaymetrics.widthPixels, displaymetrics.heightPixels);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // The logical size is recomputed on every measure pass, so setCell and resize changes are
        // picked up.
        tableSize = computeSize();
        // Each side below 1 is raised to 1, and the other side is divided by the old value before
        // both are used as divisors.
        if (tableSize.x < 1) {
            tableSize.y /= tableSize.x;
            tableSize.x = 1;
        }
        if (tableSize.y < 1) {
            tableSize.x /= tableSize.y;
            tableSize.y = 1;
        }

        // Without a usable bound on either axis, the table takes its natural logical size.
        if (widthMode == MeasureSpec.UNSPECIFIED || heightMode == MeasureSpec.UNSPECIFIED || widthSize == 0 || heightSize == 0) {
            scale = 1;
        } else {
            // ограничиваем ширину долей ширины экрана
            if (maxWidthRatio < 1) {
                // The width limit is a fraction of the full display width, not of the parent's
                // offer.
                int scrW = getScreenSize().x;
                int maxX = (int) (maxWidthRatio * scrW);
                if (widthSize > maxX)
                    widthSize = maxX;
            }
            // The smaller ratio wins, so the whole table fits. Example: a 1000x800 offer and a
            // 200x100 table give ratios 5 and 8, so scale is 5 and the measured size is 1000x500.
            float scaleByWidth = widthSize / tableSize.x,
                    scaleByHeight = heightSize / tableSize.y;
            scale = scaleByWidth < scaleByHeight ? scaleByWidth : scaleByHeight;
        }
        setMeasuredDimension((int) (tableSize.x * scale), (int) (tableSize.y * scale));
    }

    // по новым размерам вычисляем масштаб таблицы
    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // The view's own padding is taken out, so the table fits the inner area that onDraw
        // translates into.
        float hGap = getPaddingLeft() + getPaddingRight(),
                vGap = getPaddingTop() + getPaddingBottom();
        tableSize = computeSize();
        // Example: w 520, h 300, 10 px padding on all sides and a 100x50 table give ratios 5 and
        // 5.6, so scale is 5.
        float scaleByWidth = (w - hGap) / tableSize.x,
                scaleByHeight = (h - vGap) / tableSize.y;
        scale = scaleByWidth < scaleByHeight ? scaleByWidth : scaleByHeight;
    }
}
