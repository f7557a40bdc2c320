/*
 * Overlays two widgets, with the scrolling cell drawn first and the other on top, both centred in
 * a box as large as the bigger of the two. update sizes the box and centres the children in local
 * coordinates. draw moves each child to the container origin by swapping in a shared scratch
 * rectangle, then restores the child's own bounds.
 */
package net.synero.android.lib.ui.cell;

import java.util.Iterator;
import java.util.Vector;

import net.synero.android.lib.gfx.ShortRect;
import net.synero.android.lib.gfx.draw.Graphics;
import net.synero.android.lib.ui.BitmapFont;
import net.synero.android.lib.ui.widget.Widget;

// stacks a scrolling cell and another cell, centred on each other
public final class CompositeCell extends Widget
{
	ShortRect savedBounds;
	ShortRect scratchBounds = new ShortRect(0,0,0,0);
	
	private Vector children;
	
	public CompositeCell(Widget clipCell, ScrollingCell scrollCell)
	{
		// -1 marks an unset field; update turns each one into 0 before measuring.
		bounds = new ShortRect(-1, -1, -1, -1);
		children = new Vector();
		children.add(scrollCell);
		children.add(clipCell);
	}
	
	public CompositeCell(BitmapFont textEngine, String string, ScrollingCell scrollCell)
	{
		bounds = new ShortRect(-1, -1, -1, -1);
		children = new Vector();
		children.add(scrollCell);
		children.add(new TextCell(textEngine, string));
	}
	
	@Override
	public final void draw(Graphics g)
	{
		final Iterator iterator = children.iterator();
		
		while (iterator.hasNext())
		{
			Widget child = (Widget)iterator.next();
			
			savedBounds = child.bounds;
			// Only x and y of the scratch rectangle are written. Restoring the saved reference
			// afterwards keeps the child's local position intact.
			scratchBounds.x = (short)(bounds.x + child.bounds.x);
			scratchBounds.y = (short)(bounds.y + child.bounds.y);
			child.bounds = scratchBounds;
			child.draw(g);
			child.bounds = savedBounds;
		}
	}
	
	// sizes the cell to its largest child and centres the children
	@Override
	public final void update()
	{
		if (bounds.x == -1)
			bounds.x = 0;
		if (bounds.y == -1)
			bounds.y = 0;
		if (bounds.width == -1)
			bounds.width = 0;
		if (bounds.height == -1)
			bounds.height = 0;
		
		Iterator iterator = children.iterator();
		
		while (iterator.hasNext())
		{
			Widget child = (Widget)iterator.next();
			
			child.update();
			// Width and height start from their previous values, so they grow to fit the children
			// but never shrink between calls.
			bounds.width = (short)Math.max(bounds.width, child.bounds.width);
			bounds.height = (short)Math.max(bounds.height, child.bounds.height);
		}
		
		iterator = children.iterator();
		
		while (iterator.hasNext())
		{
			final Widget child = (Widget)iterator.next();
			
			// For example, a box width of 50 and a child width of 30 give x = 10.
			child.bounds.x = (short)((bounds.width - child.bounds.width) >> 1);
			child.bounds.y = (short)((bounds.height - child.bounds.height) >> 1);
		}
	}
}
