/*
 * Draws a satellite sky plot: a compass dial that turns with a heading, constellation icons with
 * used/visible counts, one marker per satellite placed by azimuth and elevation, and a
 * signal-strength bar chart. onMeasure records the view size. onDraw derives the dial diameter and
 * center and turns the canvas by -degree. dispatchDraw, which the framework runs after onDraw,
 * then paints background, compass and satellites in that order. drawSatellites rebuilds the static
 * counters in GpsActivity that drawCompass prints, so the printed counts come from the previous
 * frame. setDegree and setSatellites store new input and request a redraw.
 */
package com.bribevia.gps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.location.GpsSatellite;
import android.util.AttributeSet;
import android.view.View;

import com.bribevia.MainActivity;

import java.util.ArrayList;
import java.util.List;

// 自定义View，用于画出罗盘、刻度和卫星
public class SkySatView extends View {

	/**
	 * Width and height come from the measure specs in onMeasure; onDraw derives diameter from
	 * them, the side of the square holding the dial and its corner icons.
	 */
	private int width, height, diameter;
	private int centerX, centerY;

	/**
	 * Starts at 24 and is replaced by labelSize × 1.5 in each drawCompass, after that call has
	 * already used the old value for the ring radius, so the first frame's dial is sized with 24.
	 */
	private float tickSize = 24f;
	/**
	 * Heading in degrees from setDegree. onDraw turns the canvas by its negative, so the dial and
	 * satellite markers turn against it, while background, corner icons and chart rotate back by
	 * +degree and stay upright.
	 */
	private float degree = 0f;
	/**
	 * onDraw sets it to diameter/30 (at least 10), then drawCompass overwrites it with
	 * diameter/33, and that later value sizes the PRN text; for example diameter 990 gives 33,
	 * then 30, with tickSize 45.
	 */
	private float labelSize = 32f;

	/**
	 * Null until setSatellites is called; while null, drawSatellites only zeroes the counters.
	 */
	private List<GpsSatellite> satellites = null;

	/**
	 * About six density-scaled pixels: the period of the repeating diagonal gray-to-black stripes
	 * in drawBackground.
	 */
	int gradientLength = (int) (MainActivity.screenDensity * 6f);

	public SkySatView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SkySatView(Context context) {
		super(context);
	}

	// 画出罗盘
	private void drawCompass(Canvas canvas) {
		// The ring radius leaves room outside the dial for ticks and labels; it uses the previous
		// tickSize, before the two lines below resize text and ticks.
		float r = diameter / 2f - tickSize;

		labelSize = diameter / 33f;
		tickSize = labelSize * 1.5f;

		int[] gradientColor = new int[] { 0xffa9a8ec, 0xff030792, 0xff000028 };
		float[] gradientPos = null;
		// A null positions array spreads the three colors evenly, from the light center to near
		// black at the ring.
		RadialGradient radialGradient = new RadialGradient(centerX, centerY, r, gradientColor, gradientPos, Shader.TileMode.CLAMP);
		drawGradientCircle(canvas, centerX, centerY, r - 1, radialGradient);

		// Outer rim plus rings at two-thirds and one-third of r; since drawSatellites maps
		// elevation linearly onto r, they mark 30° and 60° elevation.
		drawRing(canvas, centerX, centerY, r - 1, 0xffffffff, 1f);
		drawRing(canvas, centerX, centerY, r / 3f * 2f, 0xffffffff, 1f);
		drawRing(canvas, centerX, centerY, r / 3f, 0xffffffff, 1f);

		// Steps every 5°: multiples of 10 get a half-tickSize mark, odd multiples of 5 a
		// quarter-size mark, and every 30° also gets a label, twelve in all.
		for (int i = 0; i < 360; i += 5) {
			if (i % 10 == 0)
				drawTick(canvas, centerX, centerY, r, i, tickSize / 2, 0xffffffff, 1f);
			if (i % 10 == 5)
				drawTick(canvas, centerX, centerY, r, i, tickSize / 4, 0xffffffff, 1f);
			if (i % 30 == 0)
				drawLabel(canvas, centerX, centerY, r, i, 0xffffffff, 1f);
		}

		Paint p = new Paint();
		p.setColor(Color.GREEN);
		p.setTextSize(MainActivity.screenShortSide / 27);
		p.setTypeface(Typeface.DEFAULT_BOLD);
		p.setTextAlign(Paint.Align.CENTER);

		// 画出GPS信号源的图标
		canvas.save();
		// Undoes the -degree turn from onDraw so the four corner icons and their counts stay
		// upright in the corners of the diameter square.
		canvas.rotate(degree, centerX, centerY);
		canvas.drawBitmap(GpsActivity.cnSatelliteBitmapLarge, centerX - diameter / 2 + GpsActivity.satelliteMargin, centerY - diameter / 2 + GpsActivity.satelliteMargin, null);

		canvas.drawBitmap(GpsActivity.usSatelliteBitmapLarge, centerX + diameter / 2 - GpsActivity.usSatelliteBitmapLarge.getWidth() - GpsActivity.satelliteMargin,
				centerY - diameter / 2 + GpsActivity.satelliteMargin, null);
		canvas.drawBitmap(GpsActivity.ruSatelliteBitmapLarge, centerX - diameter / 2 + GpsActivity.satelliteMargin,
				centerY + diameter / 2 - GpsActivity.ruSatelliteBitmapLarge.getHeight() - GpsActivity.satelliteMargin, null);
		canvas.drawBitmap(GpsActivity.xxSatelliteBitmapLarge, centerX + diameter / 2 - GpsActivity.xxSatelliteBitmapLarge.getWidth() - GpsActivity.satelliteMargin,
				centerY + diameter / 2 - GpsActivity.xxSatelliteBitmapLarge.getHeight() - GpsActivity.satelliteMargin, null);

		// These are the counts left by the last drawSatellites run, since this method runs before
		// the counters are rebuilt.
		String cnText = GpsActivity.cnUsedCount + "/" + GpsActivity.cnVisibleCount;
		String usText = GpsActivity.usUsedCount + "/" + GpsActivity.usVisibleCount;
		String ruText = GpsActivity.ruUsedCount + "/" + GpsActivity.ruVisibleCount;
		String xxText = GpsActivity.xxUsedCount + "/" + GpsActivity.xxVisibleCount;

		canvas.drawText(cnText, centerX - diameter / 2 + GpsActivity.satelliteMargin + GpsActivity.cnSatelliteBitmapLarge.getWidth() / 2,
				centerY - diameter / 2 + 3 * GpsActivity.satelliteMargin + GpsActivity.ruSatelliteBitmapLarge.getHeight(), p);
		canvas.drawText(usText, centerX + diameter / 2 - GpsActivity.usSatelliteBitmapLarge.getWidth() / 2 - GpsActivity.satelliteMargin,
				centerY - diameter / 2 + 3 * GpsActivity.satelliteMargin + GpsActivity.ruSatelliteBitmapLarge.getHeight(), p);
		canvas.drawText(ruText, centerX - diameter / 2 + GpsActivity.satelliteMargin + GpsActivity.ruSatelliteBitmapLarge.getWidth() / 2,
				centerY + diameter / 2 - GpsActivity.ruSatelliteBitmapLarge.getHeight() - 2 * GpsActivity.satelliteMargin, p);
		canvas.drawText(xxText, centerX + diameter / 2 - GpsActivity.xxSatelliteBitmapLarge.getWidth() / 2 - GpsActivity.satelliteMargin,
				centerY + diameter / 2 - GpsActivity.ruSatelliteBitmapLarge.getHeight() - 2 * GpsActivity.satelliteMargin, p);

		// 画出信号柱状图的边框
		p.setColor(0xffffff00);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(4);
		// The chart frame goes in the strip left over by the compass: along the bottom when
		// isPortrait is set, otherwise to the right of the dial.
		if (GpsActivity.isPortrait) {
			canvas.drawRoundRect(new RectF(2, height + 2 - GpsActivity.chartSize, width - 2, height - 2), 10, 10, p);
		} else {
			canvas.drawRoundRect(new RectF(diameter + 2, 2, diameter + GpsActivity.chartSize - 2, height - 2), 10, 10, p);
		}

		// Turns back to the -degree frame that drawSatellites relies on for its azimuth rotation.
		canvas.rotate(-degree, centerX, centerY);
	}

	// 画出刻度
	private void drawTick(Canvas canvas, float cx, float cy, float r, float degree, float tickSize, int color, float strokeSize) {
		// Rotating about the center lets one vertical segment, from the ring at radius r inward by
		// tickSize, serve for every angle; save and restore keep the turn local.
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setStrokeWidth(strokeSize);
		p.setColor(color);
		p.setStyle(Paint.Style.STROKE);

		canvas.save();
		canvas.rotate(degree, cx, cy);
		canvas.drawLine(cx, cy - r + tickSize, cx, cy - r, p);
		canvas.restore();
	}

	// 画出刻度标签和指示线
	@SuppressLint("DefaultLocale")
	private void drawLabel(Canvas canvas, float cx, float cy, float r, float degree, int color, float strokeSize) {
		// Non-cardinal angles show their number; the four cardinal angles below are replaced by
		// single direction characters.
		String s = String.format("%s", (int) degree);
		if (degree == 0)
			s = "北";
		else if (degree == 90)
			s = "东";
		else if (degree == 180)
			s = "南";
		else if (degree == 270) {
			s = "西";
		}
		if (degree >= 0) {
			// Text height scales with the ring as r/12, so r = 360 gives 30.
			int fontSize = (int) (r / 12);
			Rect bounds = new Rect();
			Paint p = new Paint();
			p.setAntiAlias(true);
			// Cardinal labels take the passed color, all others yellow.
			if (degree == 0 || degree == 90 || degree == 180 || degree == 270)
				p.setColor(color);
			else
				p.setColor(0xFFFFFF00);
			p.setTextSize(fontSize);
			p.getTextBounds(s, 0, s.length(), bounds);
			int textWidth = bounds.right - bounds.left;

			Paint piePaint = new Paint();
			piePaint.setAntiAlias(true);
			piePaint.setStrokeWidth(strokeSize);
			piePaint.setColor(color);
			piePaint.setStyle(Paint.Style.STROKE);

			// 刻度对应的三角形
			Path path = new Path();
			path.moveTo(cx, cy - r - 0.8f * fontSize);
			path.lineTo(cx - fontSize / 3, cy - r + 0.66f * fontSize - 0.8f * fontSize);
			path.lineTo(cx + fontSize / 3, cy - r + 0.66f * fontSize - 0.8f * fontSize);
			path.lineTo(cx, cy - r - 0.8f * fontSize);
			Paint trianglePaint = new Paint();
			trianglePaint.setAntiAlias(true);
			trianglePaint.setColor(color);
			trianglePaint.setStyle(Paint.Style.FILL_AND_STROKE);

			canvas.save();
			canvas.rotate(degree, cx, cy);
			// bounds.top is negative, so the baseline sits half the text height above the ring;
			// the label and the spoke from center to ring are drawn in the rotated frame and so
			// point along the given angle.
			canvas.drawText(s, cx - textWidth / 2, cy - r + bounds.top / 2, p);
			canvas.drawLine(cx, cy, cx, cy - r, piePaint);
			canvas.restore();
		}
	}

	// 画出环
	private void drawRing(Canvas canvas, float cx, float cy, float r, int color, float strokeSize) {
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setStrokeWidth(strokeSize);
		p.setColor(color);
		p.setStyle(Paint.Style.STROKE);
		canvas.drawCircle(cx, cy, r, p);
	}

	// 画出渐变
	private void drawGradientCircle(Canvas canvas, float cx, float cy, float r, RadialGradient gradient) {
		Paint paint = new Paint();
		paint.setDither(true);
		paint.setShader(gradient);
		paint.setAntiAlias(true);
		canvas.drawCircle(cx, cy, r, paint);
	}

	// 画出背景
	private void drawBackground(Canvas canvas) {
		// 灰到黑渲染
		LinearGradient mGradient = new LinearGradient(0, 0, gradientLength, gradientLength, new int[] { 0xff888888, 0xff000000 }, null, Shader.TileMode.REPEAT);
		// REPEAT tiles the gradient into stripes every gradientLength pixels along the diagonal;
		// rotating by degree cancels onDraw's turn so the stripes stay fixed to the screen.
		Paint p = new Paint();
		p.setShader(mGradient);
		canvas.save();
		canvas.rotate(degree, centerX, centerY);
		canvas.drawRect(new RectF(0, 0, width, height), p);
		canvas.restore();
	}

	// List<GpsSatellite>用于取得所有卫星的信息（包括卫星的方位角、仰角……）
	// 画出卫星位置和信号强度柱状图
	private void drawSatellites(Canvas canvas) {
		// Counters are zeroed on every draw and rebuilt only from satellites with positive SNR, so
		// with no satellite list they all stay 0.
		GpsActivity.usedSatelliteCount = 0;
		GpsActivity.visibleSatelliteCount = 0;
		GpsActivity.cnUsedCount = 0;
		GpsActivity.cnVisibleCount = 0;
		GpsActivity.usUsedCount = 0;
		GpsActivity.usVisibleCount = 0;
		GpsActivity.ruUsedCount = 0;
		GpsActivity.ruVisibleCount = 0;
		GpsActivity.xxUsedCount = 0;
		GpsActivity.xxVisibleCount = 0;

		if (this.satellites != null) {
			float r = diameter / 2f - tickSize;

			// Each entry is {prn, snr as int}; the chart shows all used entries first, then the
			// unused ones, each in list order.
			List<int[]> usedPrn = new ArrayList<int[]>();
			List<int[]> unUsedPrn = new ArrayList<int[]>();

			for (GpsSatellite s : this.satellites) {
				float azimuth = s.getAzimuth();
				float elevation = s.getElevation();

				int prn = s.getPrn();
				int[] usedPrnSnr = new int[2];
				int[] unusedPrnSnr = new int[2];

				// Satellites with zero or negative SNR are neither counted, drawn nor charted.
				if (s.getSnr() > 0) {
					// These PRN ranges choose the constellation icon and counter. Any PRN outside
					// the listed ranges is counted and drawn under xx.
					if ((prn >= 1 && prn <= 64) || (prn >= 120 && prn <= 138)) {
						GpsActivity.currentSatelliteBitmap = GpsActivity.usSatelliteBitmap;
						GpsActivity.usVisibleCount++;
						if (s.usedInFix())
							GpsActivity.usUsedCount++;
					} else if (prn >= 65 && prn <= 89) {
						GpsActivity.currentSatelliteBitmap = GpsActivity.ruSatelliteBitmap;
						GpsActivity.ruVisibleCount++;
						if (s.usedInFix())
							GpsActivity.ruUsedCount++;
					} else if (prn >= 173 && prn <= 193) {
						GpsActivity.currentSatelliteBitmap = GpsActivity.xxSatelliteBitmap;
						GpsActivity.xxVisibleCount++;
						if (s.usedInFix())
							GpsActivity.xxUsedCount++;
					} else if (prn >= 201 && prn <= 237) {
						GpsActivity.currentSatelliteBitmap = GpsActivity.cnSatelliteBitmap;
						GpsActivity.cnVisibleCount++;
						if (s.usedInFix())
							GpsActivity.cnUsedCount++;
					} else {
						GpsActivity.currentSatelliteBitmap = GpsActivity.xxSatelliteBitmap;
						GpsActivity.xxVisibleCount++;
						if (s.usedInFix())
							GpsActivity.xxUsedCount++;
					}

					// Each counted satellite goes into exactly one of usedPrn or unUsedPrn, so
					// visibleSatelliteCount equals their combined size, which the chart loop
					// relies on when indexing.
					GpsActivity.visibleSatelliteCount++;

					if (s.usedInFix()) {
						GpsActivity.usedSatelliteCount++;
						usedPrnSnr[0] = prn;
						usedPrnSnr[1] = (int) s.getSnr();
						usedPrn.add(usedPrnSnr);
					} else {
						unusedPrnSnr[0] = prn;
						unusedPrnSnr[1] = (int) s.getSnr();
						unUsedPrn.add(unusedPrnSnr);
					}

					String prnText = String.format("%s", prn);
					Rect bounds = new Rect();
					Paint p = new Paint();
					p.setAntiAlias(true);
					p.setTextSize(labelSize);
					p.setColor(s.usedInFix() ? Color.GREEN : Color.GRAY);
					p.setTypeface(Typeface.DEFAULT_BOLD);
					p.setTextAlign(Paint.Align.CENTER);
					p.setStyle(Paint.Style.FILL);
					p.getTextBounds(prnText, 0, prnText.length(), bounds);

					// The marker is placed on the vertical above the center, then the azimuth
					// rotation below swings it clockwise from the top of the dial.
					float x = centerX;
					// Elevation maps linearly onto the radius. 90° places the satellite at the
					// center and 0° at the ring. For example, r=300 and elevation=30 gives y = centerY -
					// 200.
					float y = centerY - r + elevation * r / 90;

					// 画出星座图标
					canvas.save();
					canvas.rotate(azimuth, centerX, centerY);
					if (GpsActivity.currentSatelliteBitmap != null) {
						canvas.drawBitmap(GpsActivity.currentSatelliteBitmap, x - GpsActivity.satelliteIconOffsetX, y - GpsActivity.satelliteIconOffsetY, p);
					}
					// PRN text sits at the icon's top offset, green when used in the fix and gray
					// otherwise.
					canvas.drawText(prnText, x, y - GpsActivity.satelliteIconOffsetY, p);
					canvas.restore();
				}
			}

			Paint p = new Paint();
			p.setColor(Color.GREEN);
			p.setTextSize(MainActivity.screenShortSide / 27);
			p.setTypeface(Typeface.DEFAULT_BOLD);
			p.setTextAlign(Paint.Align.CENTER);

			canvas.save();
			// Cancels the -degree turn so the bar chart stays upright.
			canvas.rotate(degree, centerX, centerY);
			Paint mp = new Paint();
			mp.setAntiAlias(true);
			mp.setStyle(Paint.Style.FILL);
			mp.setTextAlign(Paint.Align.CENTER);
			mp.setTextSize(labelSize);

			Rect mBound = new Rect();
			// The width of a three-digit label fixes the label column, labelWidth being that width
			// plus 10, whatever PRNs are shown.
			mp.getTextBounds("202", 0, 3, mBound);

			int tw = mBound.right - mBound.left;
			int th = mBound.bottom - mBound.top;
			int totalSat = GpsActivity.visibleSatelliteCount;
			int[] rainbowColor = new int[] { 0xffff0000, 0xffffff00, 0xff00ff00 };

			float labelWidth = tw + 10;
			float barAreaLength = GpsActivity.chartSize - labelWidth;
			// Bar length is SNR × snrScale, so an SNR of 50 fills the whole barAreaLength. Higher values
			// overflow past it.
			float snrScale = barAreaLength / 50;

			if (GpsActivity.isPortrait) {
				// 横向显示
				p.setStyle(Paint.Style.FILL);
				// Each slot is one bar width plus a half-width gap, with a half-width margin at
				// both ends: 4 satellites on a 650-pixel width give perSatW 100 and bars at
				// 50–150, 200–300, 350–450 and 500–600. With no satellites the loop draws nothing.
				float perSatW = width / (0.5f + totalSat * 1.5f);
				float sx = perSatW / 2;
				// Bars grow upward from yBase; the gradient runs red at the base through yellow to
				// green at barAreaLength, which is SNR 50.
				float yBase = width + barAreaLength;
				p.setShader(new LinearGradient(sx, yBase, sx, yBase - barAreaLength, rainbowColor, null, Shader.TileMode.CLAMP));
				for (int i = 0; i < totalSat; i++) {
					if (i < usedPrn.size()) {
						canvas.drawRect(sx + 1.5f * i * perSatW, yBase - snrScale * usedPrn.get(i)[1], 1.5f * (i + 1) * perSatW, yBase, p);
						mp.setColor(Color.GREEN);
						// Turning -90° about the label's anchor and back again writes the PRN
						// vertically below its bar without changing the frame for later bars.
						canvas.rotate(-90f, (1.5f * i + 1f) * perSatW + th / 2, height - labelWidth / 2);
						canvas.drawText("" + usedPrn.get(i)[0], (1.5f * i + 1f) * perSatW + th / 2, height - labelWidth / 2, mp);
						canvas.rotate(90f, (1.5f * i + 1f) * perSatW + th / 2, height - labelWidth / 2);
					} else {
						mp.setColor(Color.LTGRAY);
						// Unused satellites are drawn with the label paint, so their bars are
						// plain light gray rather than gradient.
						canvas.drawRect(sx + 1.5f * i * perSatW, yBase - snrScale * unUsedPrn.get(i - usedPrn.size())[1], 1.5f * (i + 1) * perSatW, yBase, mp);

						canvas.rotate(-90f, (1.5f * i + 1f) * perSatW + th / 2, height - labelWidth / 2);
						canvas.drawText("" + unUsedPrn.get(i - usedPrn.size())[0], (1.5f * i + 1f) * perSatW + th / 2, height - labelWidth / 2, mp);
						canvas.rotate(90f, (1.5f * i + 1f) * perSatW + th / 2, height - labelWidth / 2);
					}
				}
			} else {
				// 纵向显示
				p.setStyle(Paint.Style.FILL);
				// Same slot layout as in portrait, spread along the height instead of the width.
				float perSatW = height / (0.5f + totalSat * 1.5f);
				float sy = perSatW / 2;
				// Bars start at the left edge of the label column and grow leftward; the gradient
				// is red at that edge and green barAreaLength to the left.
				p.setShader(new LinearGradient(diameter + GpsActivity.chartSize - labelWidth, sy, diameter + GpsActivity.chartSize - labelWidth - barAreaLength, sy, rainbowColor, null, Shader.TileMode.CLAMP));
				for (int i = 0; i < totalSat; i++) {
					if (i < usedPrn.size()) {
						canvas.drawRect(diameter + GpsActivity.chartSize - labelWidth - snrScale * usedPrn.get(i)[1], sy + 1.5f * i * perSatW, diameter + GpsActivity.chartSize - labelWidth, 1.5f * (i + 1)
								* perSatW, p);
						mp.setColor(Color.GREEN);
						// The label is centered in the column to the right of its bar.
						canvas.drawText("" + usedPrn.get(i)[0], diameter + GpsActivity.chartSize - labelWidth / 2, (1.5f * i + 1f) * perSatW + th / 2, mp);
					} else {
						mp.setColor(Color.LTGRAY);
						canvas.drawRect(diameter + GpsActivity.chartSize - labelWidth - snrScale * unUsedPrn.get(i - usedPrn.size())[1], sy + 1.5f * i * perSatW, diameter + GpsActivity.chartSize - labelWidth,
								1.5f * (i + 1) * perSatW, mp);
						canvas.drawText("" + unUsedPrn.get(i - usedPrn.size())[0], diameter + GpsActivity.chartSize - labelWidth / 2, (1.5f * i + 1f) * perSatW + th / 2, mp);
					}
				}
			}

			canvas.restore();
		}

	}

	// 刷新
	public void refresh() {
		// Only marks the view dirty; the drawing itself runs later through onDraw and
		// dispatchDraw.
		invalidate();
	}

	// 渲染布局
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Background goes first so the dial covers it, and the compass before the satellites so
		// markers sit on top; this order is also why the compass shows the last frame's counts.
		drawBackground(canvas);
		drawCompass(canvas);
		drawSatellites(canvas);
		super.dispatchDraw(canvas);
	}

	// 取得设定的角度
	public float getDegree() {
		return this.degree;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// When reserveChartSpace is set, the chart strip is taken out of the dial's size; for
		// example 1080 × 1920 with chartSize 300 gives diameter 780.
		this.diameter = Math.min(width, height);
		if (GpsActivity.reserveChartSpace)
			this.diameter -= GpsActivity.chartSize;
		// Portrait puts the dial top-centered with the strip below; otherwise the dial sits at the
		// left, vertically centered, with the strip to its right.
		if (GpsActivity.isPortrait) {
			// 横向显示
			centerX = width / 2;
			centerY = diameter / 2;
		} else {
			// 纵向显示
			centerX = diameter / 2;
			centerY = height / 2;
		}
		labelSize = diameter / 30;
		if (labelSize < 10)
			labelSize = 10f;
		// This turn is not restored here and carries into dispatchDraw, which the framework runs
		// after onDraw on the same canvas.
		canvas.rotate(-degree, centerX, centerY);
		super.onDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Only the spec sizes are kept, whatever the mode; onDraw derives the layout from them.
		this.width = MeasureSpec.getSize(widthMeasureSpec);
		this.height = MeasureSpec.getSize(heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	// 设置角度
	public void setDegree(float degree) {
		// Called on each heading update; every call triggers a full redraw.
		this.degree = degree;
		refresh();
	}

	public void setSatellites(List<GpsSatellite> ss) {
		// The list is kept by reference and read on the next draw.
		satellites = ss;
		invalidate();
	}

}
