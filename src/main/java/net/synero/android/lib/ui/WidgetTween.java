/*
 * Moves a widget in a straight line by (deltaX, deltaY) over duration milliseconds, starting after
 * delay milliseconds. The start position and start time are captured at construction. Each update
 * call sets the bounds from the time elapsed since then. After the end, the tween snaps the widget
 * into place, runs endCommand through ScreenManager when it is positive, and removes itself from
 * ScreenManager's effects.
 */
package net.synero.android.lib.ui;

import net.synero.android.lib.screen.ScreenManager;
import net.synero.android.lib.ui.widget.Widget;

public final class WidgetTween {
   int startX;
   int startY;
   int deltaX;
   int deltaY;
   int duration;
   int delay;
   long startTime;
   int endCommand;
   Widget widget;

   public WidgetTween(int delay, int duration, Widget widget, int deltaX, int deltaY) {
      this.delay = delay;
      this.duration = duration;
      this.startTime = System.currentTimeMillis();
      this.widget = widget;
      this.endCommand = 0;
      this.startX = this.widget.bounds.x;
      this.startY = this.widget.bounds.y;
      this.deltaX = deltaX;
      this.deltaY = deltaY;
   }

   public final void update() {
      // Elapsed is negative during the delay, so the widget is not moved.
      int elapsed = (int)(System.currentTimeMillis() - this.startTime) - this.delay;
      // When the tween ends, endCommand runs if it is positive, the tween removes
      // itself, and the widget snaps to the exact end.
      if (elapsed > this.duration) {
         if (this.endCommand > 0) {
            ScreenManager.instance.handleCommand(this.endCommand);
         }

         ScreenManager.removeEffect(this);
         this.widget.bounds.x = (short)(this.startX + this.deltaX);
         this.widget.bounds.y = (short)(this.startY + this.deltaY);
      } else if (elapsed > 0) {
         // Multiplies before dividing to keep precision: deltaX 100, elapsed 250 and duration 1000
         // give 25. With duration 0, any positive elapsed takes the first branch, so there is no
         // division by zero.
         this.widget.bounds.x = (short)(this.startX + this.deltaX * elapsed / this.duration);
         this.widget.bounds.y = (short)(elapsed * this.deltaY / this.duration + this.startY);
      }

   }
}
