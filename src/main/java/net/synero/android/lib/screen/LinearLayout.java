/*
 * Arranges widgets along one axis. Each cell is added with a position on that axis. layoutItems
 * centres each cell on its position and centres it across the axis, and the container's cross size
 * becomes that of its largest cell. Cell bounds stay relative to the container: draw shifts each
 * cell by the container origin only while it draws. onEnter refreshes every cell's size before
 * laying out. With restrictFocus set, the press flags from handleKey decide which of two paired
 * cells draws on the next frame.
 */
package net.synero.android.lib.screen;

import java.util.Vector;

import net.synero.android.lib.gfx.draw.Graphics;
import net.synero.android.lib.sys.InputState;
import net.synero.android.lib.ui.widget.Widget;

public class LinearLayout extends Container
{
	private Vector cells;
	private Vector cellPositions;
	
	/**
	 * When true, cells 0 and 3 draw normally, and cells 1 and 4 replace them for one draw after a
	 * left or right press; cells at any other index always draw.
	 */
	public boolean restrictFocus = false;
	
	boolean leftPressed = false;
	boolean rightPressed = false;
	
	private int layoutMode;
	
	public LinearLayout(int layoutMode)
	{
		this.layoutMode = layoutMode;
		
		cells = new Vector();
		cellPositions = new Vector();
		
		// assume auto-resize
		this.bounds.width = 0;
		bounds.height = 0;
	}
	
	public final void addCell(Widget cell, int cellPosition)
	{
		cells.addElement(cell);
		cellPositions.addElement(new Integer(cellPosition));
	}
	
	@Override
	public void draw(Graphics g)
	{
		for(int i = 0, j =  cells.size(); i < j; i++)
		{
			Widget cell = (Widget)cells.elementAt(i);
			cell.bounds.x += bounds.x;
			cell.bounds.y += bounds.y;
			if(restrictFocus){
				if(i == 0){
					if(!leftPressed){
						cell.draw(g);
					}
				}
				else if(i == 1){
					if(leftPressed){
						cell.draw(g);
						// Cleared after one draw, so the pressed cell shows for a single frame
						// until handleKey sets the flag again.
						leftPressed = false;
					}
				}
				else if(i == 3){
					if(!rightPressed){
						cell.draw(g);
					}
				}
				else if(i == 4){
					if(rightPressed){
						cell.draw(g);
						rightPressed = false;
					}
				}
				else{
					cell.draw(g);
				}
			}
			else{
				cell.draw(g);
			}
			// Undo the offset so the next layout or draw starts from local coordinates.
			cell.bounds.x -= bounds.x;
			cell.bounds.y -= bounds.y;
		}
	}
	
	@Override
	public final boolean pointerPressed(float x, float y)
	{
		return false;
	}
	
	@Override
	public void onEnter()
	{
		for (int i = 0; i < cells.size(); i++)
		{
			((Widget)cells.elementAt(i)).update();
		}
		layoutItems();
	}
	
	@Override
	public void onHide()
	{
	}
	
	@Override
	public void layoutItems()
	{
		int count = cells.size();
		int i;
		Widget cell;
		
		// bit 1 of the layout mode lays the cells out in a row
		if ((layoutMode & 1) != 0)
		{
			// height of container is fixed to the maximum cell height
			bounds.height = 0;
			for (i = 0; i < count; i++)
			{
				cell = (Widget)cells.elementAt(i);
				if (cell.bounds.height > bounds.height)
					bounds.height = cell.bounds.height;
			}
			// centre each cell horizontally on its position and vertically in the container
			for (i = 0; i < count; i++)
			{
				cell = (Widget)cells.elementAt(i);
				int position = ((Integer)cellPositions.elementAt(i)).intValue();
				// For example, position 100 and width 40 give x = 80; container height 30 and cell
				// height 20 give y = 5.
				cell.bounds.x = (short)(position - (cell.bounds.width >> 1));
				cell.bounds.y = (short)((bounds.height - cell.bounds.height) >> 1);
			}
		}
		else
		{
			// width of container is fixed to the maximum cell width
			bounds.width = 0;
			for (i = 0; i < count; i++)
			{
				cell = (Widget)cells.elementAt(i);
				if (cell.bounds.width > bounds.width)
					bounds.width = cell.bounds.width;
			}
			// centre each cell vertically on its position and horizontally in the container
			for (i = 0; i < count; i++)
			{
				cell = (Widget)cells.elementAt(i);
				int position = ((Integer)cellPositions.elementAt(i)).intValue();
				cell.bounds.y = (short)(position - (cell.bounds.height >> 1));
				cell.bounds.x = (short)((bounds.width - cell.bounds.width) >> 1);
			}
		}
	}
	
	@Override
	public boolean handleKey()
	{
		// Only digits 1 and 2 set a flag. The method returns false in every case, so the key is
		// never reported as trapped.
		if (InputState.isJustPressed(131072))
		{
			if(InputState.lastDigit == 1)
			{
				leftPressed = true;
			}
			else if(InputState.lastDigit == 2)
			{
				rightPressed = true;
			}
			return false;
		}
		return false;
	}
}
