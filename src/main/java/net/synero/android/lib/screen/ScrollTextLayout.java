/*
 * Shows a TextLayout beside a vertical ScrollBar in a grid of one row and two columns. layoutItems
 * sizes and lays out the text first, then hides or shows the scrollbar column by the resulting
 * content height before the grid lays out. onEnter and handleKey copy the text's scroll offset
 * into the scrollbar position.
 */
package net.synero.android.lib.screen;

import net.synero.android.lib.ui.widget.ScrollBar;
import net.synero.android.lib.ui.widget.Widget;

public final class ScrollTextLayout extends GridLayout
{

    public ScrollTextLayout()
    {
	scrollbarWidth = bounds.width / 30;
	textLayout = new TextLayout();
	scrollbar = new ScrollBar();
	scrollbar.bounds.width = (short)scrollbarWidth;
	// only reports a grid without rows, layout goes on
	if (rowCount <= 0)
		try {
		    throw new Exception();
		}
		catch(Exception exception) {
		    exception.printStackTrace();			
		}
	rowHeights[0] = -1;
	colWidths[0] = new int[2];
	for (int i = 0; i < 2; i++)
	    colWidths[0][i] = 1;

	cellFlags[0] = new int[2];
	cells[0] = new Widget[2];
	// The text takes column 0 with weight 1 and the scrollbar column 1 with -1, the value
	// layoutItems swaps with 0 to hide it.
	super.setCell(0, textLayout, 1);
	super.setCell(1, scrollbar, -1);
    }

    @Override
    public void layoutItems()
    {
	textLayout.bounds.width = bounds.width;
	textLayout.bounds.height = bounds.height;
	textLayout.layoutItems();
	// The scrollbar shows whenever the text overflows.
	if (textLayout.contentRect.height < bounds.height)
	{
	    // Equal heights count as overflow, so text exactly as tall as the view still shows the
	    // scrollbar.
	    colWidths[0][1] = 0;
	    scrollbar.visible = false;
	} else
	{
	    colWidths[0][1] = -1;
	    scrollbar.visible = true;
	}
	scrollbar.bounds.height = bounds.height;
	scrollbar.thumbLength = bounds.height;
	scrollbar.length = textLayout.contentRect.height;
	super.layoutItems();
    }

    @Override
    public void onEnter()
    {
	super.onEnter();
	// TextLayout keeps scrollY at zero or below, so its negation gives the scrollbar a position of
	// zero or more.
	scrollbar.setPosition(-textLayout.scrollY);
    }

    @Override
    public boolean handleKey()
    {
	boolean flag = super.handleKey();
	if (scrollbar.visible)
	    scrollbar.setPosition(-textLayout.scrollY);
	return flag;
    }

    public TextLayout textLayout;
    public ScrollBar scrollbar;
    public int scrollbarWidth;
}
