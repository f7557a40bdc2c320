/*
 * Draws a tile frame inside a coloured border, with either a filled shadow and highlight or a
 * stepped drop shadow, and can clip the result. Instances draw through drawBorderFull, using the
 * visible screen rectangle as the clip. The static drawBorder draws without a clip and with a
 * one-pixel white border. The shared ImageSequence.clearPending flag links clipped and unclipped
 * drawing: clipped drawing sets it, and the next unclipped drawing resets the clip to twice the
 * screen size and clears the flag.
 */
package net.synero.android.lib.ui.cell;

import net.synero.android.lib.gfx.BaseScreen;
import net.synero.android.lib.gfx.ImageSequence;
import net.synero.android.lib.gfx.draw.Graphics;

// a cell that draws its image inside a coloured frame
public final class FramedCell extends ScrollingCell
{
	private int highlightColor = 0;
	private int borderColor = 0xFFFFFF;
	private int shadowColor = 0;
	private int borderWidth = 1;
	
	public FramedCell(ImageSequence tileSet, int index)
	{
		super(tileSet, index);
		// borderWidth still holds its initial 1 here, so this adds 3 pixels to the frame size set
		// by the super constructor. A later update() call resets the bounds to the bare frame
		// size.
		bounds.width += borderWidth * 3;
		bounds.height += borderWidth * 3;
		// 0XFFFFFFFF is the int -1, so instances take the drop-shadow branch in drawBorderFull.
		highlightColor = 0XFFFFFFFF;
		borderColor = 0xFF2973CE;
		shadowColor = 0xFF184379;
		borderWidth = 3;
	}
	
	public static void drawBorder(Graphics g, ImageSequence tileSet, int index, int x, int y)
	{
		drawBorderFull(g, tileSet, index, x, y, null, 0xFFFFFF, 0x0, 0x0, 1);
	}
	
	private static void drawBorderFull(Graphics g, ImageSequence tileSet, int index, int x, int y, int[] clipRect, int borderColor, int shadowColor, int highlightColor, int borderWidth)
	{
		// x2 + borderWidth equals x, so the shape sits at x horizontally and at y + borderWidth
		// vertically.
		final int x2 = x - borderWidth;
		
		if (clipRect == null)
		{
			if (ImageSequence.clearPending)
			{
				g.setClip(0, 0, BaseScreen.screenWidth * 2, BaseScreen.screenHeight * 2);
				ImageSequence.clearPending = false;
			}
			
			if (highlightColor != -1)
			{
				g.setColor(shadowColor);
				g.fillRect(x2 + borderWidth+1, y + borderWidth +1, tileSet.getWidth(index) + borderWidth, tileSet.getHeight(index) + borderWidth);
				g.setColor(highlightColor);
				g.fillRect(x2 + borderWidth, y + borderWidth, tileSet.getWidth(index), tileSet.getHeight(index));
			}
			else
			{
			    g.setColor(shadowColor);
			    // draw a drop shadow below and to the right of the shape, two lines per step
			    for (int i = 1; i < borderWidth; i++)
			    {
			    	g.drawLine(x2 + borderWidth*2 + tileSet.getWidth(index) + i, y+i, x2 + borderWidth*2 + tileSet.getWidth(index) + i, y + borderWidth*2 + tileSet.getHeight(index) + i);
			    	g.drawLine(x2 + i, y + borderWidth*2 + tileSet.getHeight(index) + i, x2 + borderWidth*2 + tileSet.getWidth(index) + i, y + borderWidth*2 + tileSet.getHeight(index) + i);
			    }
			}
			// draw the shape
			tileSet.draw(g, index, x2 + borderWidth, y+borderWidth);
			
			if (ImageSequence.clearPending)
			{
				g.setClip(0, 0, BaseScreen.screenWidth * 2, BaseScreen.screenHeight * 2);
				ImageSequence.clearPending = false;
			}
			// draw the border around the shape
			g.setColor(borderColor);
			// The rectangles nest from the outside in. With borderWidth 3 and a 20-pixel frame,
			// their widths are 25, 23 and 21.
			for (int i = 0; i < borderWidth; i++)
			{
				g.drawRect(x2+i, y+i, tileSet.getWidth(index) + (borderWidth - i) * 2 - 1, tileSet.getHeight(index) + (borderWidth - i) * 2 - 1);
			}
		}
		else
		{
			// Setting a clip marks it as pending, so the next unclipped draw, here or in TextCell,
			// restores the full clip.
			g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
			ImageSequence.clearPending = true;
			if (highlightColor != -1)
			{
				// draw a shadow for the shape
				g.setColor(shadowColor);
				g.fillRect(x2 + borderWidth+1, y + borderWidth +1, tileSet.getWidth(index) + borderWidth, tileSet.getHeight(index) + borderWidth);
				g.setColor(highlightColor);
				g.fillRect(x2 + borderWidth, y + borderWidth, tileSet.getWidth(index), tileSet.getHeight(index));
			}
			else
			{
			    g.setColor(shadowColor);
			    // draw a drop shadow below and to the right of the shape, two lines per step
			    for (int i = 1; i < borderWidth; i++)
			    {
			    	g.drawLine(x2 + borderWidth*2 + tileSet.getWidth(index) + i, y+i, x2 + borderWidth*2 + tileSet.getWidth(index) + i, y + borderWidth*2 + tileSet.getHeight(index) + i);
			    	g.drawLine(x2 + i, y + borderWidth*2 + tileSet.getHeight(index) + i, x2 + borderWidth*2 + tileSet.getWidth(index) + i, y + borderWidth*2 + tileSet.getHeight(index) + i);
			    }
			}
			// draw the shape
			tileSet.drawClipped(g, index, x2 + borderWidth + ((tileSet.getWidth(index) - tileSet.getBaseWidth(index)) >> 1), y+borderWidth + ((tileSet.getHeight(index) - tileSet.getBaseHeight(index)) >> 1), clipRect);
			// The shape above is centred by half the difference between the frame size and the
			// base size; for example, width 24 and base 20 shift it by 2. The clip is then set
			// again so the border uses the same rectangle.
			g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
			ImageSequence.clearPending = true;
			// draw the border around the shape
			g.setColor(borderColor);
			for (int i = 0; i < borderWidth; i++)
			{
				g.drawRect(x2+i, y+i, tileSet.getWidth(index) + (borderWidth - i) * 2 - 1, tileSet.getHeight(index) + (borderWidth - i) * 2 - 1);
			}
		}
	}
	
	@Override
	public final void draw(Graphics g)
	{
		// clipBounds is the static array shared with ScrollingCell, refilled from the visible
		// rectangle before each draw.
		clipBounds[0] = BaseScreen.visibleRect.x;
		clipBounds[1] = BaseScreen.visibleRect.y;
		clipBounds[2] = BaseScreen.visibleRect.width;
		clipBounds[3] = BaseScreen.visibleRect.height;
		drawBorderFull(g, tileSet, index, bounds.x, bounds.y, clipBounds, borderColor, shadowColor, highlightColor, borderWidth);
	}
}
