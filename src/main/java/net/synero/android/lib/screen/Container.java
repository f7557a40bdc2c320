/*
 * Abstract screen driven by a screen manager: update is sealed to re-run layoutItems, and
 * subclasses supply entering, hiding, layout, drawing, pointer and key handling.
 */
package net.synero.android.lib.screen;

import net.synero.android.lib.gfx.draw.Graphics;
import net.synero.android.lib.ui.widget.Widget;
import net.synero.android.lib.ui.widget.WidgetListener;

public abstract class Container extends Widget
{
  public WidgetListener manager;

  public abstract void onEnter();

  public abstract void onHide();

  public abstract void layoutItems();

  @Override
  public final void update()
  {
    layoutItems();
  }

  public abstract boolean pointerPressed(float x, float y);

  @Override
  public abstract void draw(Graphics g);

  public abstract boolean handleKey();
}
