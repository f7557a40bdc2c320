/*
 * Colour and drawing helpers for screens: fixed-point colour blending, an opaque colour setter, a
 * grid of lines, and triangle drawing. drawGrid narrows the clip and sets
 * ImageSequence.clearPending, and drawClipped widens the clip again the next time it runs.
 */
package net.synero.android.lib.gfx;

import net.synero.android.lib.gfx.draw.Graphics;
import net.synero.android.lib.sys.FixedPoint;

public final class GfxUtil {
	private static int lastColor;

	static {
		lastColor = -1;
	}

	/**
	 * Moves each channel from bottom toward top by factor, a fixed-point fraction, and masks each
	 * result to 8 bits; a factor of one half with a red of 0 in bottom and 200 in top gives 100.
	 */
	public static final int blendColor(int factor, int bottom, int top) {
		int da = ((top >> 24) & 255) - ((bottom >> 24) & 255);
		int dr = ((top >> 16) & 255) - ((bottom >> 16) & 255);
		int dg = ((top >> 8) & 255) - ((bottom >> 8) & 255);
		int db = (top & 255) - (bottom & 255);

		int a = (FixedPoint.toInt(FixedPoint.multiplySigned(FixedPoint.fromInt(da), factor)) + (bottom >> 24) & 255) << 24;
		int r = (FixedPoint.toInt(FixedPoint.multiplySigned(FixedPoint.fromInt(dr), factor)) + (bottom >> 16) & 255) << 16;

		int b = FixedPoint.toInt(FixedPoint.multiplySigned(FixedPoint.fromInt(db), factor)) + (bottom & 255) & 255;
		int g = (FixedPoint.toInt(FixedPoint.multiplySigned(FixedPoint.fromInt(dg), factor)) + (bottom >> 8) & 255) << 8;
		return a | r | g | b;
	}

	public static void setColor(Graphics g, int color) {
		// Forces alpha to 255 and keeps the low 24 colour bits.
		lastColor = 255 << 24 | color & 16777215;
		g.setColor(lastColor);
	}

	public static final void drawGrid(Graphics g, int color, int top, int width,
			int height) {
		// The clip stays narrowed after return; clearPending tells drawClipped to widen it.
		g.setClip(0, top, width, height);
		ImageSequence.clearPending = true;
		g.setColor(color);
		int dashSize = 7;
		int dashGap = BaseScreen.scaleX(dashSize);
		for (int j = 0; j < width; j += dashGap)
			g.drawLine(j, top, j + width, top + width);
		for (int i = 0; i < height; i += dashGap)
			g.drawLine(0, top + i, height, top + i + height);
	}

	public static void drawClipped(Graphics g, int x1, int y1, int x2, int y2,
			int x3, int y3) {
		if (ImageSequence.clearPending) {
			g.setClip(0, 0, BaseScreen.screenWidth * 2,
					BaseScreen.screenHeight * 2);
			ImageSequence.clearPending = false;
		}
		g.drawTriangles(x1, y1, x2, y2, x3, y3);
	}
}
