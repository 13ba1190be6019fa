package ru.evrinor.evrinor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The chart of the first page: each record's glyph at its offset on the 84-year scale, drawn in
 * twelve steps of 7 years. While infoText is not empty, it is drawn in place of the chart.
 */
public class FDView extends View {
    public String infoText;
    /** The selected record, or null. */
    public DayRecord selected;
    public ChartState chartState;
    public final Typeface font;

    public FDView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMinimumHeight(200);
        // a new view has no chart yet; FDFragment.updateTables clears the text once there is one
        infoText = context.getString(R.string.fd_init_error);
        font = ResourcesCompat.getFont(context, R.font.evrinor);
    }

    /** The x of an age in years on the scale. */
    public float xOf(float years) {
        float margin = getWidth() * 0.05f;
        return margin + years / 84f * (getWidth() - 2 * margin);
    }

    /** The y of a record's glyph: records stand in five rows above the scale. */
    public float yOf(DayRecord record) {
        return getHeight() * (0.15f + 0.13f * (record.index % 5));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (infoText != null && !infoText.isEmpty()) {
            TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 16);
            StaticLayout layout = new StaticLayout(infoText, textPaint, Math.max(1, getWidth() - 32),
                    Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
            canvas.translate(16, (getHeight() - layout.getHeight()) / 2f);
            layout.draw(canvas);
            return;
        }
        if (chartState == null) {
            return;
        }
        float axisY = getHeight() * 0.85f;
        float unit = getHeight() / 20f;
        paint.setColor(Color.DKGRAY);
        paint.setStrokeWidth(2);
        canvas.drawLine(xOf(0), axisY, xOf(84), axisY, paint);
        paint.setTextSize(unit * 0.8f);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int years = 0; years <= 84; years += 7) {
            canvas.drawLine(xOf(years), axisY - unit * 0.3f, xOf(years), axisY + unit * 0.3f, paint);
            canvas.drawText(Integer.toString(years), xOf(years), axisY + unit * 1.2f, paint);
        }
        paint.setTypeface(font);
        paint.setTextSize(unit * 1.6f);
        for (DayRecord record : chartState.records) {
            float x = xOf(record.offset), y = yOf(record);
            if (record == selected) {
                paint.setColor(0xFFFFD54F);
                canvas.drawCircle(x, y - unit * 0.5f, unit * 1.2f, paint);
            }
            paint.setColor(Color.LTGRAY);
            canvas.drawLine(x, y + unit * 0.4f, x, axisY, paint);
            paint.setColor(record.isTransit ? Color.RED : Color.BLUE);
            canvas.drawText(ChartState.glyphs, record.index, 1, x, y, paint);
        }
    }
}
