/*
 * Draws a status bar that holds a location preview icon, which slides in from the left, and the
 * owner's description text to its right. update must run first: it sets the bar height and
 * iconSlotWidth and lays out the description text box. draw then centres the bar in the space
 * above the bar sprite, advances the owner's slide timer, and places the icon and text. The bar
 * shares state with WorldMapScreen: slideTime, slideDuration, paddingX/Y, descriptionText and the
 * static previewImage.
 */
package net.synero.android.game;

import net.synero.android.lib.gfx.BaseScreen;
import net.synero.android.lib.gfx.ImageSequence;
import net.synero.android.lib.gfx.draw.Graphics;
import net.synero.android.lib.sys.FixedPoint;
import net.synero.android.lib.ui.cell.FramedCell;
import net.synero.android.lib.ui.widget.Widget;

final class GameStatusBar extends Widget {
   final int previewWidth;
   final int previewHeight;
   int lineHeight;
   int iconSlotWidth;
   final WorldMapScreen owner;

   GameStatusBar(WorldMapScreen owner, int previewHeight, int previewWidth) {
      this.owner = owner;
      this.lineHeight = MainMenuScreen.textFont.getHeight();
      this.previewHeight = previewHeight;
      this.previewWidth = previewWidth;
   }

   /**
    * Does nothing while no preview image is loaded.
    */
   private void drawIcon(Graphics graphics, int location, int x, int y) {
      if (WorldMapScreen.previewImage != null) {
         // Centres the image vertically in the bar; subtraction binds tighter than the shift, so
         // height 60, image 40 and y 30 give (20 >> 1) + 30 = 40.
         FramedCell.drawBorder(graphics, WorldMapScreen.previewImage, location, x, (this.bounds.height - WorldMapScreen.previewImage.getHeight(0) >> 1) + y);
      }

   }

   @Override
   public final void draw(Graphics graphics) {
      // ScrollBar raises this flag after narrowing the clip, so the clip is widened to twice the
      // screen size before the bar is drawn.
      if (ImageSequence.clearPending) {
         graphics.setClip(0, 0, BaseScreen.screenWidth * 2, BaseScreen.screenHeight * 2);
         ImageSequence.clearPending = false;
      }

      if (WorldMapScreen.previewImage == null) {
         // With no preview image the bar starts at x 0.
         this.bounds.x = 0;
      }

      // The bar is centred in the space left above the bar image, e.g. freeHeight 100, height 60
      // and y 10 give barY (40 >> 1) + 10 = 30.
      int freeHeight = BaseScreen.usableHeight - this.bounds.y - MainMenuScreen.barSprite.getHeight(0);
      int barY = (freeHeight - this.bounds.height >> 1) + this.bounds.y;
      MainMenuScreen.drawTiledBar(graphics, barY, this.bounds.height);
      // slideTime grows by frameDelta on each draw and stops at slideDuration; with
      // slideDuration 0 the else branch runs, so divide never gets a zero divisor.
      this.owner.slideTime = FixedPoint.clamp(this.owner.slideTime + GameApp.frameDelta, 0, this.owner.slideDuration);
      if (this.owner.slideTime < this.owner.slideDuration) {
         // The fixed-point fraction slideTime/slideDuration is passed with a start of
         // -previewWidth and an end of the icon's resting x.
         int iconX = WorldMapScreen.interpolate(FixedPoint.divide(this.owner.slideTime, this.owner.slideDuration), -this.previewWidth, this.bounds.x + this.owner.paddingX);
         this.drawIcon(graphics, WorldMapScreen.getSelectedLocation(), iconX, barY);
      } else {
         this.drawIcon(graphics, WorldMapScreen.getSelectedLocation(), this.bounds.x + this.owner.paddingX, barY);
      }

      if (WorldMapScreen.previewImage != null) {
         // The text follows the bar's x only when a preview is shown; otherwise it keeps the x set
         // in update.
         this.owner.descriptionText.bounds.x = (short)(this.bounds.x + this.iconSlotWidth + BaseScreen.scaleX(4));
      }

      this.owner.descriptionText.bounds.y = (short)barY;
      this.owner.descriptionText.draw(graphics);
   }

   @Override
   public final void update() {
      // Height is at least previewHeight plus the padding on both sides, and at least 4 font lines (5
      // on screens 480 px or taller).
      if (BaseScreen.screenHeight < 480) {
         this.bounds.height = (short)Math.max(this.previewHeight + this.owner.paddingY * 2, this.lineHeight * 4);
      } else {
         this.bounds.height = (short)Math.max(this.previewHeight + this.owner.paddingY * 2, this.lineHeight * 5);
      }

      // The icon slot is the preview width plus padding on both sides: width 64 and paddingX 8
      // give 80, so the text starts at 80 + scaleX(4).
      this.iconSlotWidth = this.previewWidth + this.owner.paddingX * 2;
      this.owner.descriptionText.alignment = 3;
      this.owner.descriptionText.bounds.y = this.bounds.y;
      this.owner.descriptionText.bounds.x = (short)(this.iconSlotWidth + BaseScreen.scaleX(4));
      // The text box runs from its x to the right edge of the screen.
      this.owner.descriptionText.bounds.width = (short)(BaseScreen.screenWidth - this.owner.descriptionText.bounds.x);
      this.owner.descriptionText.bounds.height = this.bounds.height;
      // Runs after all the bounds are set, so the text is laid out for the new box.
      this.owner.descriptionText.layoutItems();
   }
}
