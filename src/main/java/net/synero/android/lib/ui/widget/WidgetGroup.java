/*
 * Wraps at most one child widget. draw shows the child moved by the group's origin and cut at the
 * group's right and bottom edges; with no child, it outlines the group instead. update updates the
 * child and copies its size into the group, but not its position. mode, hidden, pressed,
 * nextScreen and owner are not read in this class.
 */
package net.synero.android.lib.ui.widget;

import net.synero.android.lib.gfx.BaseScreen;
import net.synero.android.lib.gfx.ImageSequence;
import net.synero.android.lib.gfx.ShortRect;
import net.synero.android.lib.gfx.draw.Graphics;
import net.synero.android.lib.screen.Container;

public final class WidgetGroup extends Widget {
   public int mode;
   public boolean hidden;
   public boolean enabled;
   public boolean pressed;
   public Widget child;
   public Container nextScreen;
   public Container owner;
   ShortRect savedBounds;
   ShortRect childBounds;
   public HitArea hitArea;

   public WidgetGroup(Container nextScreen) {
      this.mode = 0;
      this.hidden = false;
      this.enabled = false;
      this.pressed = false;
      this.nextScreen = null;
      this.childBounds = new ShortRect(0, 0, 0, 0);
      this.nextScreen = nextScreen;
      this.enabled = true;
   }

   /**
    * This constructor sets no next screen.
    */
   public WidgetGroup(boolean enabled) {
      this.mode = 0;
      this.hidden = false;
      this.enabled = false;
      this.pressed = false;
      this.nextScreen = null;
      this.childBounds = new ShortRect(0, 0, 0, 0);
      this.enabled = enabled;
   }

   @Override
   public final void draw(Graphics graphics) {
      if (this.child != null) {
         // draw the child with its bounds translated and clipped to this group
         this.savedBounds = this.child.bounds;
         this.childBounds.x = (short)(this.bounds.x + this.child.bounds.x);
         this.childBounds.y = (short)(this.bounds.y + this.child.bounds.y);
         this.childBounds.width = (short)(Math.min(this.childBounds.x + this.child.bounds.width, this.bounds.x + this.bounds.width) - this.childBounds.x);
         this.childBounds.height = (short)(Math.min(this.childBounds.y + this.child.bounds.height, this.bounds.y + this.bounds.height) - this.childBounds.y);
         this.child.bounds = this.childBounds;
         this.child.draw(graphics);
         // Restores the child's own bounds, which stay relative to the group.
         this.child.bounds = this.savedBounds;
      } else {
         if (ImageSequence.clearPending) {
            graphics.setClip(0, 0, BaseScreen.screenWidth * 2, BaseScreen.screenHeight * 2);
            ImageSequence.clearPending = false;
         }

         graphics.setColor(-1);
         graphics.drawRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
      }

      if (this.hitArea != null) {
         HitArea area = this.hitArea;
      }

   }

   @Override
   public final void update() {
      if (this.child != null) {
         this.child.update();
         // Only the size follows the child; the group's x and y stay as set.
         this.bounds.width = this.child.bounds.width;
         this.bounds.height = this.child.bounds.height;
      }

   }
}
