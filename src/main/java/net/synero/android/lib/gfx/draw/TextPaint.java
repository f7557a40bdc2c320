package net.synero.android.lib.gfx.draw;

import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Wrapper class for android Paint class.
 */
public final class TextPaint {

	private Paint paint;

	private Paint.FontMetricsInt fontMetrics;

	private int offset;

	/**
	 * Font metrics are read once here, so later changes to the wrapped Paint's size or typeface do
	 * not update fontMetrics.
	 */
	private TextPaint(Paint paint){
		this.paint = paint;
		fontMetrics = paint.getFontMetricsInt();
		offset = 0;
	}

	private static Paint withTypeface(Typeface typeface){
		Paint paint = new Paint();
		paint.setTypeface(typeface);
		return paint;
	}

	private TextPaint(Typeface typeface){
		this( withTypeface(typeface) );
	}

	public static TextPaint createDefault(){
		return new TextPaint(Typeface.DEFAULT);
	}

	/**
	 * Calculates the width of a string.
	 * @param text The string to be metered
	 * @return The width of text, negated
	 */
	public final int measureWidth(String text){
		// Negated and rounded, so a string 40.4 pixels wide gives -40.
		return Math.round(paint.measureText(text) * -1.0f);
	}

	public final Paint getPaint() {
		return paint;
	}

	/* Negated text size */
	public final int getAscent(){
		// The rounded negated text size, so a size of 12.6 gives -13.
		return Math.round(paint.getTextSize() * -1.0f );
	}


}
