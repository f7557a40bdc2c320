/*
 * Flows word cells into wrapped lines, aligns them and draws only the visible ones through a
 * scroll offset. setText splits a string into TextCell items and records forced line breaks.
 * layoutItems must then run before draw shows anything, since it places each item, computes
 * contentRect and sets layoutValid. scrollBy moves the vertical offset within the content, and
 * reset or onHide empties the layout.
 */
package net.synero.android.lib.screen;

import android.util.Log;

import java.util.Vector;

import net.synero.android.lib.gfx.BaseScreen;
import net.synero.android.lib.gfx.ShortRect;
import net.synero.android.lib.gfx.draw.Graphics;
import net.synero.android.lib.sys.FixedPoint;
import net.synero.android.lib.sys.InputState;
import net.synero.android.lib.ui.BitmapFont;
import net.synero.android.lib.ui.cell.TextCell;
import net.synero.android.lib.ui.widget.Widget;

public final class TextLayout extends Container
{
    public TextLayout()
    {
	contentRect = new ShortRect(0, 0, 0, 0);
	scrollX = (scrollY = 0.0F);
	layoutValid = true;
	scrollFp = 0;
	clipRect = new ShortRect(0, 0, 0, 0);
	items = new Vector();
    }

    @Override
    public void layoutItems()
    {
	// Layout also puts the scroll back to the top, so each relayout, including the one from
	// onEnter, loses the scroll position.
	layoutValid = false;
	scrollX = (scrollY = 0.0F);
	scrollFp = 0;
	int count = items.size();
	for (int i = 0; i < count; i++)
	    ((Widget)items.elementAt(i)).update();
	int lineWidth = 0;
	int y = 0;
	int lineCount = 0;
	Vector lineWidths = new Vector();
	Vector lineCounts = new Vector();
	int maxWidth = 0;
	// Bit 0x80 lets lines wrap at the screen width, then shrinks the width to the widest line
	// after the first pass.
	if ((alignment & 0x80) != 0)
	    bounds.width = (short)BaseScreen.screenWidth;
	int lineHeight = 0;
	for (int i = 0; i < count; i++)
	{
	    ShortRect rect = ((Widget)items.elementAt(i)).bounds;
	    // A new line starts when the item would overflow a line that already has items, or when
	    // setText recorded a break before it; an item wider than the view still gets a line to
	    // itself.
	    if ((lineCount > 0 && rect.width + lineWidth > bounds.width) || hasLineBreakAt(i))
	    {
		// With lineSpacing -1 a line advances by its tallest item; otherwise each line advances by
		// the fixed spacing.
		y += lineSpacing != -1 ? lineSpacing : lineHeight;
		maxWidth = Math.max(maxWidth, lineWidth);
		lineWidths.addElement(new Integer(lineWidth));
		lineCounts.addElement(new Integer(lineCount));
		lineCount = 0;
		lineHeight = 0;
		lineWidth = 0;
	    }
	    lineHeight = Math.max(lineHeight, rect.height);
	    rect.x = (short)lineWidth;
	    rect.y = (short)y;
	    lineWidth += rect.width;
	    lineCount++;
	}

	// y now holds the total height of the text
	y += lineSpacing != -1 ? lineSpacing : lineHeight;
	maxWidth = Math.max(maxWidth, lineWidth);
	lineWidths.addElement(new Integer(lineWidth));
	lineCounts.addElement(new Integer(lineCount));
	if ((alignment & 0x80) != 0)
	    bounds.width = (short)maxWidth;
	if (alignment != 0)
	{
	    int line = 0;
	    int lines = lineWidths.size();
	    lineCount = ((Integer)lineCounts.elementAt(0)).intValue();
	    lineWidth = ((Integer)lineWidths.elementAt(0)).intValue();
	    int indexInLine = 0;
	    short currentY = 0;
	    int rowHeight = 0;
	    for (int i = 0; i < count; i++)
	    {
		ShortRect rect = ((Widget)items.elementAt(i)).bounds;
		// The second pass finds line starts again by a change in the y set in the first pass or by
		// a recorded break, stepping through the stored widths and counts in step.
		if ((indexInLine > 0 && currentY != rect.y) || hasLineBreakAt(i))
		{
		    currentY = rect.y;
		    if (++line < lines)
		    {
			lineWidth = ((Integer)lineWidths.elementAt(line)).intValue();
			lineCount = ((Integer)lineCounts.elementAt(line)).intValue();
		    }
		    indexInLine = 0;
		    rowHeight = 0;
		}
		rowHeight = Math.max(rowHeight, rect.height);
		if ((alignment & 1) != 0)
		    rect.x += (bounds.width - lineWidth) / 2;
		else
		if ((alignment & 4) != 0)
		{
		    if ((alignment & 0x14) != 0)
		    {
			if (lineCount > 1)
			    rect.x += ((bounds.width - lineWidth) * indexInLine) / (lineCount - 1);
			else
			    rect.x += ((bounds.width - lineWidth) / 2);
		    } else
		    {
			rect.x += ((bounds.width - lineWidth) * (indexInLine + 1)) / (lineCount + 2);
		    }
		} else
		if ((alignment & 0x200) != 0)
			rect.x += (bounds.width - lineWidth) - 1;
		if ((alignment & 2) != 0)
		{
		    int offset = (bounds.height - y) / 2;
		    if (offset > 0)
			rect.y += offset;
		} else
		if ((alignment & 8) != 0)
		{
		    if ((alignment & 0x28) != 0)
		    {
			// The offset grows with the line index, from 0 on the first line to the full spare
			// height on the last.
			if (lines > 1)
			    rect.y += ((bounds.height - y) * line) / (lines - 1);
		    } else
		    {
			rect.y += ((bounds.height - y) / 2);
		    }
		}
		// Each item is then centered vertically in its line slot: the fixed spacing, or the
		// tallest item so far on that line.
		if (lineSpacing != -1 && lineSpacing > rect.height)
			rect.y += (lineSpacing - rect.height) >> 1;
		if (lineSpacing == -1 && rowHeight > rect.height)
			rect.y += (rowHeight - rect.height) >> 1;
		indexInLine++;
	      }
	  }
	contentRect.x = 0;
	// The vertical centering offset, never below 0, which scrollBy uses as its upper limit.
	contentRect.y = (short)((alignment & 2) != 0 ? (bounds.height - y) / 2 : 0);
	contentRect.y = (short)Math.max(0, contentRect.y);
	contentRect.width = bounds.width;
	contentRect.height = (short)y;
	if ((alignment & 0x100) != 0)
	    bounds.height = contentRect.height;
	layoutValid = true;
    }

    @Override
    public void onEnter()
    {
	layoutItems();
    }

    @Override
    public void onHide()
    {
	reset();
	Log.d("TextLayout", "Clearing text from textlayout");
    }

    public void setText(BitmapFont bitmapfont, String s)
    {
	layoutValid = false;
	int end = 0;
	for (int start = 0; start < s.length(); start = end)
	{
	    if (pendingBreak)
	    {
		lineBreaks.addElement(new Integer(items.size()));
		pendingBreak = false;
	    }
	    // Each word keeps its trailing space; indexOf gives -1, so end and lineEnd become 0, once
	    // no space or newline remains.
	    end = s.indexOf(' ', start) + 1;
	    int lineEnd = s.indexOf('\n', start) + 1;
	    if (end > 0 && (end < lineEnd || lineEnd == 0))
	    {
		// keep a following ':', '?' or '!' on the same word
		if (s.indexOf(':', end - 1) == end)
		    end++;
				else if (s.indexOf('?', end - 1) == end)
				end++;
				else if (s.indexOf('!', end - 1) == end)
				end++;
	    } else
	    if (lineEnd > 0)
	    {
		// The word ends just after the newline, and pendingBreak makes the next word, even one
		// from a later setText call, start a new line.
		end = lineEnd;
		pendingBreak = true;
	    } else
	    {
		end = s.length();
	    }
	    String word = s.substring(start, end);
	    addWidget(new TextCell(bitmapfont, word));
	}

    }

    private boolean hasLineBreakAt(int i)
    {
	boolean flag = false;
	for (int k = 0; k < lineBreaks.size(); k++)
	    if (((Integer)lineBreaks.elementAt(k)).intValue() == i)
	    {
			flag = true;
			break;
	    }

	return flag;
    }

    public void addWidget(Widget widget)
    {
	items.addElement(widget);
    }

    @Override
    public boolean handleKey()
    {
	// true when a key of mask 9 has just been pressed
	return ((InputState.keyDownBits ^ InputState.lastKeyBits) & InputState.keyDownBits & 9) != 0;
    }

    @Override
    public boolean pointerPressed(float x, float y)
    {
	return false;
    }

    @Override
    public void draw(Graphics graphics)
    {
	if (!layoutValid)
			return;
	BaseScreen.pushVisibleRect(bounds);
	for (int i = 0; i < items.size(); i++)
	{
	    Widget widget = (Widget)items.elementAt(i);
	    // Widgets lying fully outside the view once the scroll offset is applied are not drawn.
	    if (widget.bounds.x + widget.bounds.width + scrollX <= (float)0 || widget.bounds.x + scrollX >= (float)(0 + bounds.width) || widget.bounds.y + widget.bounds.height + scrollY <= (float)0 || widget.bounds.y + scrollY >= (float)(0 + bounds.height))
	    {
            continue;
        }

	    if (!layoutValid)
	      break;
	    // Each drawn widget briefly takes the shared clipRect as its bounds, in screen coordinates
	    // and cut at the view's right and bottom edges, then gets its own bounds back.
	    savedRect = widget.bounds;
	    clipRect.x = (short)(bounds.x + widget.bounds.x + scrollX);
	    clipRect.y = (short)(bounds.y + widget.bounds.y + scrollY);
	    clipRect.width = (short)(Math.min(clipRect.x + widget.bounds.width, bounds.x + bounds.width) - clipRect.x);
	    clipRect.height = (short)(Math.min(clipRect.y + widget.bounds.height, bounds.y + bounds.height) - clipRect.y);
	    widget.bounds = clipRect;
	    widget.draw(graphics);
	    widget.bounds = savedRect;
	}

	BaseScreen.popVisibleRect();
    }

    public boolean scrollBy(int amount)
    {
	int lastFp = scrollFp;
	// With content 300 high in a view 100 high and contentRect.y 0, scrollFp stays between the
	// fixed-point values of -200 and 0.
	int maxScroll = Math.max(0, contentRect.height - bounds.height);
	int minY = -maxScroll;
	int maxY = -contentRect.y;
	scrollFp = FixedPoint.clamp(scrollFp + amount, FixedPoint.fromInt(minY), FixedPoint.fromInt(maxY));
	scrollY = FixedPoint.toInt(scrollFp);
	Log.v("TextLayout", (new StringBuilder()).append("fp_lastY != fp_y = ").append(lastFp != scrollFp).append(" fp_moveamount == 0 = ").append(amount == 0).toString());
	// True when the position moved or when asked to move by zero; false when the clamp stopped a
	// nonzero move.
	return lastFp != scrollFp || amount == 0;
    }

    public void reset()
    {
	pendingBreak = false;
	items.removeAllElements();
	lineBreaks.removeAllElements();
	contentRect.height = 0;
	layoutValid = false;
    }

    public Vector lineBreaks;
    public int alignment;
    public int lineSpacing;
    boolean pendingBreak;
    public ShortRect contentRect;
    public float scrollX;
    public float scrollY;
    public boolean layoutValid;
    public int scrollFp;
    ShortRect clipRect;
    public Vector items;
    ShortRect savedRect;

    {
	lineBreaks = new Vector();
	alignment = 0;
	lineSpacing = -1;
	pendingBreak = false;
    }
}
