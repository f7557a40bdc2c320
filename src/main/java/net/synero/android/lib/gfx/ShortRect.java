/*
 * Rectangle held both as short fields and as an android Rect built from the same values; rect is
 * set once, in the constructor.
 */
package net.synero.android.lib.gfx;

import android.graphics.Rect;

public final class ShortRect {
	public short x;
	public short y;
	public short width;
	public short height;

	public Rect rect;

	public ShortRect (int x, int y, int width, int height) {
		this.rect = new Rect(x, y, x+width, y+height);
		this.x = (short)x;
		this.y = (short)y;
		this.width = (short)width;
		this.height = (short)height;
	}
}
