/*
 * Base for drawable elements; bounds start as the full screen when constructed, and subclasses
 * supply draw and update.
 */
package net.synero.android.lib.ui.widget;

import net.synero.android.lib.gfx.BaseScreen;
import net.synero.android.lib.gfx.ShortRect;
import net.synero.android.lib.gfx.draw.Graphics;

public abstract class Widget {
   public String label;
   public ShortRect bounds = new ShortRect(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);

   public abstract void draw(Graphics graphics);

   public abstract void update();
}
