/*
 * Draws one frame of an image sequence at its bounds, clipped to the visible screen rectangle. It
 * can draw this over a second frame that scrolls horizontally and wraps. update sets the bounds to
 * the current frame's size and runs once at construction.
 */
package net.synero.android.lib.ui.cell;

import net.synero.android.lib.gfx.BaseScreen;
import net.synero.android.lib.gfx.ImageSequence;
import net.synero.android.lib.gfx.draw.Graphics;
import net.synero.android.lib.sys.Application;
import net.synero.android.lib.sys.FixedPoint;
import net.synero.android.lib.ui.widget.Widget;

public class ScrollingCell extends Widget
{
	public int index = 0;
	public ImageSequence tileSet;
	
	// shared clip rectangle: x, y, width, height
	protected static int[] clipBounds = new int[4];
	
	// frame scrolled behind the main frame, -1 for none
	public int scrollIndex = -1;
	private int scrollOffset = 0;
	
	public ScrollingCell(ImageSequence tileSet, int index)
	{
		this.tileSet = tileSet;
		this.index = index;
		
		if (tileSet == null)
			try { throw new Exception(); } catch (Exception e) { e.printStackTrace(); }
		if (index >= tileSet.frameCount)
			try { throw new Exception(); } catch (Exception e) { e.printStackTrace(); }
		
		update();
	}
	
	@Override
	public void draw(Graphics g)
	{
		clipBounds[0] = BaseScreen.visibleRect.x;
		clipBounds[1] = BaseScreen.visibleRect.y;
		clipBounds[2] = BaseScreen.visibleRect.width;
		clipBounds[3] = BaseScreen.visibleRect.height;
		
		if (scrollIndex != -1)
		{
			short clipWidth = tileSet.getWidth(scrollIndex);
			
			// The offset is in FixedPoint units and advances by frameDelta*80 on each draw, so the
			// scroll speed follows frame time.
			scrollOffset += Application.frameDelta*80;
			
			if(FixedPoint.fromInt(clipWidth) < 0)
				try { throw new Exception(); } catch (Exception e) { e.printStackTrace(); }
				
			// Wrap the offset into the range 0 to the frame width. Each wrap moves by the width
			// plus one unit; for example, with width W, an offset of W+5 becomes 4.
			while (scrollOffset < 0)
			{
				// add on one extra unit otherwise the copies run together after the wrap
	            scrollOffset += (FixedPoint.fromInt(clipWidth) + 0);
	            scrollOffset += 1;
	        }
			while (scrollOffset > FixedPoint.fromInt(clipWidth))
	        {
	            scrollOffset -= (FixedPoint.fromInt(clipWidth) + 0);
	            scrollOffset -= 1;
	        }

			// Two copies, one at the offset and one a full frame width to its left, cover the cell
			// with no gap.
			tileSet.drawClipped(g, scrollIndex, bounds.x + FixedPoint.toInt(scrollOffset), bounds.y, clipBounds);
			tileSet.drawClipped(g, scrollIndex, bounds.x + FixedPoint.toInt(scrollOffset) - clipWidth, bounds.y, clipBounds);
		}
		// The main frame is drawn last, on top of the scrolling frame.
		tileSet.drawClipped(g, index, bounds.x, bounds.y, clipBounds);
	}
	
	// recompute the bounds from the current frame
	@Override
	public final void update()
	{
		if (tileSet != null)
		{
			bounds.width = tileSet.getWidth(index);
			bounds.height = tileSet.getHeight(index);
		}
	}
}
