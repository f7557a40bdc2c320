/*
 * Rectangular touch region with a tag. A rectangle set through the 4-argument constructor or
 * setBounds is fixed from then on. Until then, contains returns false.
 */
package net.synero.android.lib.ui.widget;

import net.synero.android.lib.gfx.ShortRect;

public final class HitArea {
   public String tag;
   public boolean bounded;
   private int activeColor;
   private int idleColor;
   public ShortRect bounds;

   public HitArea() {
      this.tag = "";
      this.bounded = false;
      this.activeColor = -256;
      this.idleColor = -256;
      this.bounds = new ShortRect(0, 0, 0, 0);
      this.bounded = false;
   }

   public HitArea(int x, int y, int width, int height) {
      this.tag = "";
      this.bounded = false;
      this.activeColor = -256;
      this.idleColor = -256;
      this.bounds = new ShortRect(x, y, width, height);
      this.bounded = true;
   }

   public final void resetColor() {
      this.activeColor = 1442775040;
      this.activeColor = this.idleColor;
   }

   /**
    * Only the first call has an effect; it is also ignored after the 4-argument constructor.
    */
   public final void setBounds(int x, int y, int width, int height) {
      if (!this.bounded) {
         this.bounds.x = (short)x;
         this.bounds.y = (short)y;
         this.bounds.width = (short)width;
         this.bounds.height = (short)height;
         this.bounded = true;
      }

   }

   public final boolean contains(float x, float y) {
      // Edges are inclusive: for bounds (10, 10, 20, 20), the point (30, 30) is inside.
      return this.bounded && x >= (float)this.bounds.x && x <= (float)(this.bounds.x + this.bounds.width) && y >= (float)this.bounds.y && y <= (float)(this.bounds.y + this.bounds.height);
   }
}
