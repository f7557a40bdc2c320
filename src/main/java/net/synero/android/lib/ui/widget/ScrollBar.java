package net.synero.android.lib.ui.widget;

import net.synero.android.lib.gfx.BaseScreen;
import net.synero.android.lib.gfx.ImageSequence;
import net.synero.android.lib.gfx.draw.Graphics;
import net.synero.android.lib.sys.FixedPoint;

/**
 * Draws a bordered track and a highlight thumb. The thumb's offset and size are scaled from
 * content units (length, thumbLength, position) to pixels of the track's inner span. draw narrows
 * the clip to the bar's bounds and raises ImageSequence.clearPending so a later drawer can widen
 * it again. visible records whether the last draw drew anything; update does nothing.
 */
public final class ScrollBar extends Widget {
   public int length;
   public int thumbLength;
   public int trackColor;
   public int thumbColor;
   public int highlightColor;
   public int borderWidth;
   public boolean visible;
   public float position;
   private int orientation;

   public ScrollBar() {
      this.length = BaseScreen.screenHeight;
      this.position = 0.0F;
      this.thumbLength = BaseScreen.screenHeight;
      this.trackColor = -5263441;
      this.thumbColor = -5263441;
      this.highlightColor = -1;
      this.borderWidth = 1;
      this.visible = true;
      this.orientation = 2;
   }

   public final void setPosition(float position) {
      // Keeps the thumb inside the track: length 1000 and thumbLength 200 allow positions 0 to
      // 800.
      this.position = FixedPoint.clampFloat(position, 0.0F, (float)(this.length - this.thumbLength));
   }

   @Override
   public final void draw(Graphics graphics) {
      int border = 0;
      // Draws only when the thumb fits and length is positive, which also keeps the divisions by
      // length nonzero.
      if (this.length >= this.thumbLength && this.length > 0) {
         graphics.setClip(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
         ImageSequence.clearPending = true;
         graphics.setColor(this.trackColor);

         // Draws borderWidth nested outlines, each inset 1 pixel more than the last.
         for(; border < this.borderWidth; ++border) {
            graphics.drawRect(this.bounds.x + border, this.bounds.y + border, this.bounds.width - 1 - border * 2, this.bounds.height - 1 - border * 2);
         }

         graphics.setColor(this.thumbColor);
         graphics.fillRect(this.bounds.x + this.borderWidth, this.bounds.y + this.borderWidth, this.bounds.width - this.borderWidth * 2, this.bounds.height - this.borderWidth * 2);
         graphics.setColor(this.highlightColor);
         // Orientation 1 runs the thumb along the width; any other value, including the
         // constructor's 2, runs it along the height.
         if (this.orientation == 1) {
            graphics.fillRect(this.bounds.x + this.borderWidth + (int)(this.position * (this.bounds.width - this.borderWidth * 2) / this.length), this.bounds.y + this.borderWidth, this.thumbLength * (this.bounds.width - this.borderWidth * 2) / this.length, this.bounds.height - this.borderWidth * 2);
         } else {
            // Height 202 with border 1 leaves 200 inner pixels; with length 1000, position 500
            // gives an offset of 100 and thumbLength 200 gives a thumb 40 high.
            graphics.fillRect(this.bounds.x + this.borderWidth, this.bounds.y + this.borderWidth + (int)(this.position * (this.bounds.height - this.borderWidth * 2) / this.length), this.bounds.width - this.borderWidth * 2, this.thumbLength * (this.bounds.height - this.borderWidth * 2) / this.length);
         }

         this.visible = true;
      } else {
         this.visible = false;
      }

   }

   @Override
   public final void update() {
   }
}
