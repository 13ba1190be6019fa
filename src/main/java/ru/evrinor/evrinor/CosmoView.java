/*
 * Draws a square chart view: a dial bitmap scaled from a drawable, with twelve glyphs and seven
 * rings painted onto it once, then fifteen radial spokes with labelled circles and one filled
 * marker drawn over it on every frame. onMeasure fixes the square size and setZoom clamps the
 * scroll; both drop dialBitmap, so onDraw rebuilds it at the new size. Spoke positions sit in
 * pointCache in unscrolled coordinates. They are refilled only while its dirty flag is false,
 * after a reset from setZoom or a change in chart.counter. The chart field must be set before
 * anything is drawn.
 */
package ru.evrinor.evrinor;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CosmoView extends View {
	public Typeface astroFont;
	/**
	 * Set by onMeasure; every drawing size is taken from viewWidth, and the dial is a square of
	 * side viewWidth times zoom.
	 */
	public int viewWidth = 512;
	public int viewHeight = 512;
	public int viewScale;

	public final SharedPreferences prefs;

	/**
	 * Straight-line distance between the first two pointers, so the event must hold at least two;
	 * pointers at (0,0) and (3,4) give 5.
	 */
	public static float getPinchSpacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(y * y + x * x);
	}

	/**
	 * Returns the cached font unless it is null or DEFAULT, in which case loading is tried again.
	 */
	private Typeface getAstroFont() {
		if (astroFont != null && Typeface.DEFAULT != astroFont)
			return astroFont;
		return loadAstroFont(getContext());
	}

	/**
	 * Every load failure is swallowed, so the result may still be null or DEFAULT; callers then
	 * draw with whatever typeface that gives.
	 */
	public final Typeface loadAstroFont(Context context) {

		// Order of attempts: the asset file, then the evrinor resource, then the astrofduni
		// resource. Each later step runs only if the earlier one left null or DEFAULT.
		if (astroFont == null || Typeface.DEFAULT == astroFont) {
			try { // нестандартный шрифт из assets/font/
				astroFont = Typeface.createFromAsset(context.getAssets(), "font/evrinor.ttf");
			} catch (Throwable t) {
			}
			if (Typeface.DEFAULT == astroFont || astroFont == null) {
				try { // шрифт из ресурсов
					astroFont = ResourcesCompat.getFont(context, R.font.evrinor);
					if (Typeface.DEFAULT == astroFont || astroFont == null) { // шрифт не загружен -> запасной шрифт
						astroFont = ResourcesCompat.getFont(context, R.font.astrofduni);
					}
				} catch (Resources.NotFoundException e) {
					// Reached only when the evrinor resource id cannot be found; a failure here is
					// ignored as well.
					try { // запасной шрифт
						astroFont = ResourcesCompat.getFont(context, R.font.astrofduni);
					} catch (Throwable q) {
					}
				}
			}
		}
		return astroFont;
	}

	public CosmoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The minimum size matters only under an UNSPECIFIED measure spec, where onMeasure uses
		// the suggested minimums.
		setMinimumWidth(512);
		setMinimumHeight(viewHeight);
		loadAstroFont(context);

		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Override
	public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int sizeW = MeasureSpec.getSize(widthMeasureSpec);
		int modeW = MeasureSpec.getMode(widthMeasureSpec);
		int sizeH = MeasureSpec.getSize(heightMeasureSpec);
		int modeH = MeasureSpec.getMode(heightMeasureSpec);

		// Only the width mode decides, and both EXACTLY and AT_MOST take the smaller side, so 1080
		// by 1600 gives a 1080 by 1080 view.
		if (MeasureSpec.EXACTLY == modeW) {
			viewWidth = viewHeight = Math.min(sizeW, sizeH);
		} else if (MeasureSpec.AT_MOST == modeW) {
			viewWidth = viewHeight = Math.min(sizeW, sizeH);
		} else if (MeasureSpec.UNSPECIFIED == modeW) {
			viewWidth = getSuggestedMinimumWidth();
			viewHeight = getSuggestedMinimumHeight();
		}
		// Keeps the view square even when the suggested minimums differ.
		if (viewWidth > viewHeight) {
			viewWidth = viewHeight;
		}
		setMeasuredDimension(viewWidth, viewHeight);
		// The cached dial was scaled for the old size, so it must be rebuilt.
		dialBitmap = null;
	}

	/**
	 * Dereferences chart, so a chart must be set first. The zoomed content is nz times viewWidth
	 * wide, so scroll is capped at (nz-1)*viewWidth: viewWidth 500 and nz 2 cap scrollX at 500.
	 * The upper bound of 3 is applied only in onDraw.
	 */
	public void setZoom(float nz) {
		if (chart.zoom == nz)
			return;
		chart.zoom = nz;
		if (nz <= 1f) { // выход из зуммирования
			chart.scrollY = chart.scrollX = 0;
		} else {
			if (chart.scrollX > (nz - 1f) * viewWidth)
				chart.scrollX = (int) ((nz - 1f) * viewWidth);
			if (chart.scrollY > (nz - 1f) * viewHeight)
				chart.scrollY = (int) ((nz - 1f) * viewHeight);
		}
		dialBitmap = null;
		pointCache.reset();
		invalidate();
	}

	@Override
	public final void onDraw(Canvas canvas) {
		if (chart == null)
			return;
		// The cached positions belong to one chart, so a new counter forces them to be recomputed.
		if (lastChartId != chart.counter) {
			lastChartId = chart.counter;
			pointCache.reset();
		}

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// Keeps zoom within 1 to 3 on every frame; at 1 the content fits the view, so scrolling is
		// cleared.
		if (chart.zoom <= 1f) {
			chart.zoom = 1f;
			chart.scrollY = chart.scrollX = 0;
		}
		if (chart.zoom > 3f)
			chart.zoom = 3f;

		// With viewWidth 1024 and zoom 1 this gives a stroke factor of 1, a toolHeight of about
		// 46.97, a monthHeight of about 446.2 and a dial radius of 512.
		float strokeWidthAdj = viewWidth * chart.zoom / 1024f;
		float toolHeight = viewWidth * chart.zoom / 21.8f;
		float monthHeight = toolHeight * 9.5f;
		float dialRadius = viewWidth * chart.zoom * 0.5f, dialCenterX = viewWidth * chart.zoom / 2, dialCenterY = viewWidth * chart.zoom / 2;

		if (null == dialBitmap) {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			// The bitmap must be mutable, since the glyphs and rings are painted into the scaled
			// copy.
			options.inMutable = true;
			Bitmap dialBitmapTemp = BitmapFactory.decodeResource(getResources(), R.drawable.cosmo, options);
			dialBitmap = Bitmap.createScaledBitmap(dialBitmapTemp, (int) (viewWidth * chart.zoom), (int) (viewWidth * chart.zoom), false);

			Canvas canvasDial = new Canvas(dialBitmap);
			paint.setTypeface(getAstroFont());
			paint.setTextSize(0.32f * dialRadius);
			Paint.FontMetrics metricsDial1 = new Paint.FontMetrics();
			float dialTextHeight = paint.getFontMetrics(metricsDial1);
			float dialShadowX = viewWidth * chart.zoom * 0.01f, dialShadowY = dialShadowX * 3f;
			float dialShadowXY = viewWidth * chart.zoom * 0.005f;
			// радиус круга знаков на циферблате
			float dialDx = (float) ((float) (viewWidth * chart.zoom * 0.87054278) * 0.5);
			float dialAngle = 0f;
			// Each glyph is drawn twice, a light gray copy shifted down and right, then a white
			// copy shifted back up and left by dialShadowXY, which gives a shadowed look.
			for (int i = 0; i < 12; i++) { // 12 знаков по 30 градусов
				int index = ChartState.glyphIndex[i];
				float charWidth = paint.measureText(ChartState.glyphs, index, 1);
				double dialFixedAngle = (float) (0.5235988f * 24.5 + dialAngle - Math.PI / 2);
				double glyphRadius = (float) (dialDx - 0.65 * dialTextHeight);
				float glyphX = (float) (Math.sin(dialFixedAngle) * glyphRadius + dialShadowX + dialCenterX - charWidth * 0.5);
				float glyphY = (float) (dialTextHeight * 0.2 + (Math.cos(dialFixedAngle) * glyphRadius + dialShadowY + dialCenterY));
				paint.setAlpha(10);
				paint.setColor(Color.LTGRAY);
				canvasDial.drawText(ChartState.glyphs, index, 1, glyphX, glyphY, paint);
				paint.setAlpha(30);
				paint.setColor(Color.WHITE);
				canvasDial.drawText(ChartState.glyphs, index, 1, glyphX - dialShadowXY, glyphY - dialShadowXY, paint);
				dialAngle += 0.5235988f;
			}
			paint.setColor(Color.DKGRAY);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(strokeWidthAdj * 1f);
			// dr works out equal to toolHeight, so the rings lie at 2.5 to 8.5 toolHeights from
			// the centre, for example about 117.4 to 399.3 when the dial radius is 512.
			float dr = dialRadius / 10.9f;
			float r = 2.5f * dr;
			for (int i = 0; i < 7; i++) {
				canvasDial.drawCircle(dialCenterX, dialCenterY, r, paint);
				r += dr;
			}
		}
		canvas.drawBitmap(dialBitmap, -chart.scrollX, -chart.scrollY, paint);

		// Runs only on a frame after a reset; the dirty flag set inside the loop makes later
		// frames reuse these positions.
		if (!pointCache.dirty && null != chart) {
			for (int i = 0; i <= 14; i++) {
				DayRecord planet = chart.getPlanet(i);
				int day = planet.score;
				if (day < 0)
					day = 0;
				// Each score step moves one ring spacing inward: score 0 sits at 9 toolHeights and
				// score 3 at 6. A score above 9 gives a negative radius, which mirrors the point
				// through the centre.
				float planetRadius = (9 - day) * toolHeight;
				// Degrees to radians, shifted by a quarter turn. zdt=3 with age=0 gives
				// angle 0, which points straight down from the centre.
				double planetAngle = ((planet.zdt * 30.0 + planet.age) / 180.0 - 0.5) * Math.PI;
				float planetSin = (float) Math.sin(planetAngle);
				float planetCos = (float) Math.cos(planetAngle);
				PointF first = pointCache.first[i];
				first.x = planetSin * planetRadius + dialCenterX;
				// dialCenterX is used for y as well, which is right only because the dial is
				// square.
				first.y = planetRadius * planetCos + dialCenterX;
				PointF second = pointCache.second[i];
				// The outer end of each spoke lies on the monthHeight circle, 9.5 toolHeights out,
				// beyond the last ring.
				second.x = planetSin * monthHeight + dialCenterX;
				second.y = planetCos * monthHeight + dialCenterX;
				pointCache.dirty = true;
			}
		}

		// The cache is copied before the scroll offset is applied, so scrolling never changes the
		// cached positions. A wide translucent white line is drawn first and a thin dark line over
		// it, which outlines the spoke.
		for (int i = 0; i <= 14; i++) {
			PointF point1Before = new PointF(pointCache.first[i].x, pointCache.first[i].y);
			PointF point2Before = new PointF(pointCache.second[i].x, pointCache.second[i].y);
			PointF point1 = new PointF(point1Before.x, point1Before.y);
			PointF point2 = new PointF(point2Before.x, point2Before.y);

			point1.offset(-chart.scrollX, -chart.scrollY);
			point2.offset(-chart.scrollX, -chart.scrollY);

			paint.setColor(Color.WHITE);
			paint.setStyle(Paint.Style.STROKE);
			paint.setAlpha(150);
			paint.setStrokeWidth(5f * strokeWidthAdj);
			canvas.drawLine(point1.x, point1.y, point2.x, point2.y, paint);

			paint.setColor(Color.DKGRAY);
			paint.setStyle(Paint.Style.STROKE);
			paint.setAlpha(255);
			paint.setStrokeWidth(1.5f * strokeWidthAdj);
			canvas.drawLine(point1.x, point1.y, point2.x, point2.y, paint);
		}

		// The marker moves round the monthHeight circle; age 42 gives an angle of half pi, which
		// puts it straight to the right of the centre.
		float monthRadius = monthHeight;

		// age=21 gives angle 0, which is straight below the centre.
		double sunAngle = (chart.age / 42.0 - 0.5) * Math.PI;
		float sunSin = (float) Math.sin(sunAngle);
		float sunCos = (float) Math.cos(sunAngle);
		float sunX = dialCenterX + monthRadius * sunSin - chart.scrollX;
		float sunY = dialCenterY + monthRadius * sunCos - chart.scrollY;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(5f * strokeWidthAdj);
		paint.setColor(0xff000080);
		// Stroke and fill share one radius, so the dark stroke is left showing only as a rim
		// outside the fill.
		canvas.drawCircle(sunX, sunY, toolHeight * 0.17f, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xff5050ff);
		canvas.drawCircle(sunX, sunY, toolHeight * 0.17f, paint);

		for (int i = 0; i <= 14; i++) {
			PointF pointBefore = new PointF(pointCache.first[i].x, pointCache.first[i].y);
			PointF point = new PointF(pointBefore.x, pointBefore.y);

			point.offset(-chart.scrollX, -chart.scrollY);

			DayRecord planet = chart.getPlanet(i);
			float x = point.x;
			float y = point.y;

			if (chart == null)
				continue;
			float circleRadius = toolHeight * 0.5f;
			Paint paint1 = new Paint();
			paint1.setAntiAlias(true);
			paint1.setColor(Color.WHITE);
			paint1.setStyle(Paint.Style.STROKE);
			paint1.setStrokeWidth(9f * strokeWidthAdj);
			paint1.setAlpha(170);
			canvas.drawCircle(x, y, circleRadius, paint1);
			paint1.setColor(Color.LTGRAY);
			paint1.setStyle(Paint.Style.STROKE);
			paint1.setStrokeWidth(5f * strokeWidthAdj);
			paint1.setAlpha(255);
			canvas.drawCircle(x, y, circleRadius, paint1);
			paint1.setColor(Color.WHITE);
			paint1.setStyle(Paint.Style.FILL);
			canvas.drawCircle(x, y, circleRadius, paint1);
			paint1.setTypeface(getAstroFont());
			paint1.setTextSize(toolHeight * 0.9f);
			float textWidth1 = paint1.measureText(ChartState.glyphs, planet.index, 1);
			Paint.FontMetrics metrics1 = new Paint.FontMetrics();
			float textHeight1 = paint1.getFontMetrics(metrics1);
			float percentageWidth = 0;
			float percentageHeight = 0;
			// When a number or R is shown, x is moved by half the combined width minus the number
			// width. The number then starts at x and the glyph ends there, so glyph and number
			// together are centred on the point. The number is drawn above the baseline and R
			// below it.
			if (planet.dh >= 0 || planet.isTransit) {
				Paint paint2 = new Paint();
				paint2.setAntiAlias(true);
				paint2.setTypeface(Typeface.SANS_SERIF);
				paint2.setTextSize(toolHeight * 0.38f);
				paint2.setColor(Color.BLACK);
				String planetNumber = ChartState.describe(planet.dh);
				// When isTransit is set, only the width of R is used, even if a number is drawn
				// too.
				float planetNumberWidth = paint2.measureText(planet.isTransit ? "R" : planetNumber);
				float planetNumberHeight = paint2.getFontMetrics(new Paint.FontMetrics());
				percentageHeight = Math.max(textHeight1, 2f * planetNumberHeight);
				percentageWidth = (textWidth1 + planetNumberWidth) / 2;
				x = percentageWidth + x - planetNumberWidth;
				if (planet.dh >= 0)
					canvas.drawText(planetNumber, x, y + planetNumberHeight * (-0.2f), paint2);
				if (planet.isTransit)
					canvas.drawText("R", x, y + planetNumberHeight * 0.8f, paint2);
			} else {
				percentageHeight = textHeight1;
				// With no number, the glyph alone is centred on the point.
				percentageWidth = textWidth1 / 2;
				x += percentageWidth;
			}
			if (planet.isTransit)
				paint1.setColor(Color.RED);
			else
				paint1.setColor(Color.BLUE);
			// Transit glyphs are drawn red and the others blue. The baseline is lowered by 0.35 of
			// the taller text height so the glyph sits centred in its circle.
			canvas.drawText(ChartState.glyphs, planet.index, 1, x - textWidth1, y + percentageHeight * 0.35f, paint1);
		}
	}

	/**
	 * Holds first and second point arrays, indexed 0 to 14 by onDraw, plus the dirty flag that
	 * controls when they are refilled.
	 */
	public final PointStore pointCache = new PointStore();
	public final PointF firstTouch = new PointF();
	public final PointF secondTouch = new PointF();
	public float pinchStartSpacing = 0;
	/**
	 * The counter of the chart whose positions are cached; a mismatch in onDraw resets the cache.
	 */
	public int lastChartId = 0;

	/**
	 * While null, onDraw draws nothing.
	 */
	public ChartState chart = null;
	/**
	 * Null means onDraw must decode, scale and paint the dial again.
	 */
	public Bitmap dialBitmap;
}
