/*
 * Draws a string in a bitmap font at its bounds, clipped to the visible screen rectangle. setText
 * stores the text, upper-cased when the font requires it, and recomputes the bounds from the font.
 */
package net.synero.android.lib.ui.cell;

import net.synero.android.lib.gfx.BaseScreen;
import net.synero.android.lib.gfx.ImageSequence;
import net.synero.android.lib.gfx.draw.Graphics;
import net.synero.android.lib.ui.BitmapFont;
import net.synero.android.lib.ui.widget.Widget;

public final class TextCell extends Widget
{
	// set false to hide the text without deleting it
	public boolean visible = true;
	
	// draw options as specified in BitmapFont
	public int cellWidth = 0;
	
	private BitmapFont textEngine;
	public String text;
	
	public TextCell(BitmapFont textEngine, String string)
	{
		this.textEngine = textEngine;
		setText(string);
	}
	
	public final void setText(String string)
	{
		if (textEngine.needsUpperCase)
			text = BitmapFont.toUpper(string);
		else
			text = string;
		update();
	}
	
	@Override
	public final void draw(Graphics g)
	{
		if (visible)
		{
			// Resets a clip left pending by a clipped draw elsewhere.
			if (ImageSequence.clearPending)
			{
				g.setClip(0, 0, BaseScreen.screenWidth * 2, BaseScreen.screenHeight * 2);
				ImageSequence.clearPending = false;
			}
			textEngine.drawTextSpaced(g, text, bounds.x, bounds.y, BaseScreen.visibleRect, cellWidth);
		}
	}
	
	@Override
	public final void update()
	{
		if (textEngine != null)
		{
			// The bounds follow text and cellWidth only when update runs, so changing cellWidth
			// needs an update call.
			bounds.width = textEngine.getWidth(text, cellWidth);
			bounds.height = textEngine.getHeight();
		}
	}
}
