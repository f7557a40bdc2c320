package net.synero.android.lib.screen;

import android.util.Log;

import net.synero.android.lib.gfx.ShortRect;
import net.synero.android.lib.gfx.draw.Graphics;
import net.synero.android.lib.ui.widget.Widget;

/**
 * Rows of cells laid out with fixed or content-sized row heights and column widths. setCell fills
 * only row 0.
 */
public class GridLayout extends Container
{
	public int rowCount = 1;
	
	// has a variable width depending on the row
	public Widget[][] cells = new Widget[1][];
	public int[][] colWidths = new int[1][];
	public int[][] cellFlags = new int[1][];
	// a negative height sizes the row to its content
	public int[] rowHeights = new int[1];
	
	ShortRect savedBounds;
	ShortRect scratchBounds = new ShortRect(0,0,0,0);
	
	/**
	 * The third argument becomes the column width stored for row 0, and that cell's flags are
	 * reset to 0. The row 0 arrays must already be allocated. An out-of-range position only prints
	 * a trace before the array store throws.
	 */
	public final void setCell(int cellPosition, Widget cell, int colWidth)
	{
		if (this.rowCount <= 0)
			try { throw new Exception(); } catch (Exception e) { e.printStackTrace(); }
		
		if (cellPosition < 0 || cellPosition >= this.colWidths[0].length)
			try { throw new Exception(); } catch (Exception e) { e.printStackTrace(); }
		
		this.colWidths[0][cellPosition] = colWidth;
		this.cellFlags[0][cellPosition] = 0;
		this.cells[0][cellPosition] = cell;
	}
	
	@Override
	public void draw(Graphics g)
	{	
		Widget cell;
		
		for (int i = 0; i < rowCount; i++)
		{
			// Rows with zero height are not drawn.
			if (cells[i] == null || rowHeights[i] == 0)
				continue;
						
			for (int j = 0; j < cells[i].length; j++)
			{
				cell = cells[i][j];
				if (cell == null)
					continue;
				
				try
				{
					// restrict drawing to the cell bounds (specifically for vertical clipping)
					savedBounds = cell.bounds;
					
					scratchBounds.x = (short)(bounds.x + cell.bounds.x);
					scratchBounds.y = (short)(bounds.y + cell.bounds.y);
					
					// horizontal clip
					scratchBounds.width = (short)(Math.min(scratchBounds.x + cell.bounds.width, bounds.x + bounds.width) - scratchBounds.x);
					
					// vertical clip
					scratchBounds.height = (short)(Math.min(scratchBounds.y + cell.bounds.height, bounds.y + bounds.height) - scratchBounds.y);
					
					// check for totally invisible cells and not bother drawing if necessary
					if (scratchBounds.width <= 0 || scratchBounds.height <= 0)
					{
						// Original bounds are restored before skipping, so the cell keeps its
						// layout position.
						cell.bounds = savedBounds;
						continue;
					}
					
					// The cell draws with absolute, clipped bounds. Its own bounds are restored
					// afterwards.
					cell.bounds = scratchBounds;
					
					if (cell == null)
						try { throw new Exception(); } catch (Exception e) { e.printStackTrace(); }
					
					cell.draw(g);
					cell.bounds = savedBounds;
				} catch (Exception e) { Log.e("CellLayout", "CellLayout.paint() Exception: " + e); e.printStackTrace(); }
			}
		}
	}
	
	@Override
	public final boolean pointerPressed(float x, float y)
	{
		// don't currently forward this to the cells
		return false;
	}
	
	@Override
	public void onEnter()
	{
		layoutItems();
	}
	
	@Override
	public final void onHide(){
		for (int i = 0; i < rowCount; i++)
		{
			if (cells[i] == null)
				continue;
			
			for (int j = 0; j < cells[i].length; j++)
			{
				Widget cell = cells[i][j];
				// Nested containers are told about the hide as well.
				if (cell instanceof Container)
					((Container)cell).onHide();
			}
		}
	}
	
	@Override
	public void layoutItems()
	{ 
		try
		{ // calculate & position all the cells using our own coordinate system
			Widget cell;
			// rows are measured and positioned first, then the cells within each row
			int i;
			int j;
			// total of the fixed row heights
			int flexibleTotal = 0;
			// Fixed row heights act as weights for sharing the space that content-sized rows leave
			// over.
			for (i = 0; i < this.rowCount; i++)
			{
				if (rowHeights[i] < 0)
					continue;
				// add on the amount of fixed sized rows
				flexibleTotal += rowHeights[i];
			}
			if (flexibleTotal < 0){
				try { throw new Exception(); } catch (Exception e) { e.printStackTrace(); }
			}
			
			int[] rowYs = new int[rowCount];
			int[] rowHs = new int[rowCount];
			
			int yTotal = 0;
			// total height of the rows sized to their content
			int wrapTotal = 0;
			int extraTotal = 0;
			int extraHeight = bounds.height;
			
			for (i = 0; i < rowCount; i++)
			{
				int rowHeight = 0;
				// measure cells within this row if necessary
				if (cells[i] != null)
				{
					for (j = 0; j < cells[i].length; j++)
					{
						cell = cells[i][j];
						if (cell != null)
						{
							try
							{
								// Cells are updated here so the content-sized heights below use
								// current sizes.
								cell.update();
								rowHeight = Math.max(rowHeight, cell.bounds.height);
							} catch (Exception e) { Log.e("CellLayout", "exception: " + e); }
						}
					}
				}
				if (rowHeights[i] < 0)
					wrapTotal += rowHeight;
			}
			
			extraHeight -= wrapTotal;
			
			if (extraHeight <= 0 || flexibleTotal == 0)
			{
				// With no space left, or no fixed rows, fixed rows get zero height. The container
				// shrinks to the content rows, and the divisor of 1 avoids division by zero.
				flexibleTotal = 1;
				extraHeight = 0;
				bounds.height = (short)wrapTotal;
			}
			
			for (j = 0; j < rowCount; j++)
			{
				// Positions are scaled from running totals. A height of 100, one content row of 20
				// and fixed rows weighted 1 and 3 give fixed heights of 20 and 60.
				rowYs[j] = yTotal * extraHeight / flexibleTotal + extraTotal;
				if (rowHeights[j] < 0)
				{
					int rowHeight = 0;
					// measure cells within this row
					if (cells[j] != null)
					{
						for (i = 0; i < cells[j].length; i++)
						{
							if (cells[j][i] != null)
								rowHeight = Math.max(rowHeight, cells[j][i].bounds.height);
						}
					}
					extraTotal += rowHeight;
				}
				else
					yTotal += rowHeights[j];
				// Each height is the difference of cumulative positions, so rounding leaves no
				// gaps between rows.
				rowHs[j] = yTotal * extraHeight / flexibleTotal + extraTotal - rowYs[j];
			}
			
			// calculate the width of all the columns
			int finalWidth = 0;
			
			for (i = 0; i < rowCount; i++)
			{
				if (colWidths[i] == null)
				{
					Log.d("CellLayout", "CellLayout.layout() - row#" + i + " is not initialised!");
					continue;
				}
				
				int leftX = 0;
				extraTotal = 0;
				extraHeight = 0;
				flexibleTotal = 0;
				int width = bounds.width;
				
				// A negative column width sizes the column to its cell, so that cell must be
				// non-null.
				for (j = 0; j < colWidths[i].length; j++)
				{
					if (colWidths[i][j] >= 0)
					{
						// add on the amount of fixed sized columns
						flexibleTotal += colWidths[i][j];
					}
					else
					{
						// if this cell does not specify a width, measure it to find the width
						cell = cells[i][j];
						extraTotal += cell.bounds.width;
					}
				}
				if (flexibleTotal < 0){
					try { throw new Exception(); } catch (Exception e) { e.printStackTrace(); }
				}
				
				extraHeight = width - extraTotal;
				
				// The same fallback as for rows. finalWidth keeps the widest content-sized row.
				if (extraHeight <= 0 || flexibleTotal == 0)
				{
					finalWidth = Math.max(finalWidth, extraTotal);
					flexibleTotal = 1;
					extraHeight = 0;
				}
				else
					finalWidth = bounds.width;
				
				leftX = 0;
				extraTotal = 0;
				
				try {
				for (j = 0; j < colWidths[i].length; j++)
				{
					cell = cells[i][j];
					if (cell == null){
						leftX += colWidths[i][j];
						continue;
					}
					int x = leftX * extraHeight / flexibleTotal + extraTotal;
					int y = rowYs[i];
					int w = 0;
					int h = rowHs[i];
					// Column positions and widths follow the same proportional scheme as the rows.
					if (colWidths[i][j] >= 0) leftX += colWidths[i][j]; else extraTotal += cell.bounds.width;
					w = leftX * extraHeight / flexibleTotal + extraTotal - x;
					
					// flag 2 centres the cell vertically
					if ((cellFlags[i][j] & 2) != 0)
					{
						if (h - cell.bounds.height > 0)
							cell.bounds.y = (short)(y + ((h - cell.bounds.height) >> 1));
						else
							// set the cell bounds to fill the container as it is larger
						{
							cell.bounds.y = (short)y;
							cell.bounds.height = (short)h;
						}
					}
					else
					{
						cell.bounds.y = (short)y;
						cell.bounds.height = (short)h;
					}
					
					// flag 1 centres the cell horizontally
					if ((cellFlags[i][j] & 1) != 0)
					{
						if (w - cell.bounds.width > 0)
							cell.bounds.x = (short)(x + ((w - cell.bounds.width) >> 1));
						else
							cell.bounds.x = (short)x;
					}
					else
					{
						cell.bounds.x = (short)x;
						cell.bounds.width = (short)w;
					}
					// Nested containers are laid out only after their own bounds are final.
					if (cell instanceof Container)
						((Container)cell).layoutItems();
				}} catch (Exception e){ Log.e("CellLayout", "CellLayout.layout() Exception: " + e); }
			}
			// the cell container's width may need to be expanded for the last row
			if (finalWidth != 0)
				bounds.width = (short)finalWidth;
		} catch (Exception e) { Log.e("CellLayout", "Exception in CellLayout: " + e); try { throw new Exception(); } catch (Exception d) { d.printStackTrace(); } }
	}
	
	// returns true if the event has been trapped
	@Override
	public boolean handleKey()
	{
		boolean result = false;
		
		// find the first container cell and pass the key to it
		for (int i = 0; i < rowCount; i++)
		{
			if (cells[i] == null)
				continue;
			for (int j = 0; j < cells[i].length; j++)
			{
				Widget cell = cells[i][j];
				if (cell == null || !(cell instanceof Container))
					continue;
				// Only the first container cell receives the key, and its result is returned even
				// when false.
				result = ((Container)cell).handleKey();
				return result;
			}
		}
		return result;
	}
}
