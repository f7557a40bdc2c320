/*
 * Keeps a vertical list of WidgetGroups with one focused entry and turns keys and taps into focus
 * moves or activations. layoutItems stacks the shown groups inside bounds and gives each enabled
 * one a hit area, which pointerPressed depends on, so layout has to run before taps can land.
 * Focus moves by stepping focusIndex with wraparound until it reaches a group that is enabled and
 * not hidden. Activating calls the owning container's manager.onPress and, for a group with
 * nextScreen, asks that manager for an animated change.
 */
package net.synero.android.lib.screen;

import java.util.Vector;

import net.synero.android.lib.gfx.BaseScreen;
import net.synero.android.lib.gfx.ShortRect;
import net.synero.android.lib.gfx.draw.Graphics;
import net.synero.android.lib.sys.InputState;
import net.synero.android.lib.ui.widget.HitArea;
import net.synero.android.lib.ui.widget.WidgetGroup;

/**
 * Vertical list of WidgetGroups with one focused entry. Entries whose hidden flag is set are
 * skipped when drawing, hit testing, laying out and moving focus.
 */
public final class FocusGroup
  extends Container
{
  /**
   * Index into items of the focused group; focus moves keep it within 0 to size - 1.
   */
  public int focusIndex = 0;

  /**
   * Bit 0x1 centers each group horizontally, else 0x200 puts it against the right edge, else
   * groups sit at bounds.x.
   */
  public int alignFlags = 1;

  /**
   * Set by layoutItems to the widest group that is both shown and enabled.
   */
  public int maxWidth;

  public int gap = 10;

  public boolean needsLayout = false;

  /**
   * Record which half of the screen held the tap that last activated the focused group.
   */
  public boolean leftPressed = false;
  public boolean rightPressed = false;

  public Vector items = new Vector();


  private void activateFocused()
  {
    // Input is cleared first, even when the group turns out to be disabled and nothing else
    // happens.
    InputState.resetInput();
    WidgetGroup group = (WidgetGroup)this.items.elementAt(this.focusIndex);

    if (!group.enabled) {
      return;
    }

    if (group.owner == null) {
      try {
        throw new Exception();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }

    if (group.owner.manager == null) {
      try {
        throw new Exception();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }

    group.owner.manager.onPress(group.owner, group);
    BaseScreen.sideArrows[0].bounded = false;
    BaseScreen.sideArrows[1].bounded = false;

    // A group with a next screen asks the manager for an animated change to that container.
    if (group.nextScreen != null) {
      group.owner.manager.onChanged(group.nextScreen, true);
    }
  }

  /**
   * Both insertFirst and append set owner, which activateFocused reads to reach the manager; only
   * insertFirst sets needsLayout.
   */
  public final void insertFirst(WidgetGroup group)
  {
    this.needsLayout = true;
    this.items.add(0, group);
    group.owner = this;
  }

  @Override
  public final void draw(Graphics g)
  {
    int count = this.items.size();

    for (int i = 0; i < count; i++) {
      WidgetGroup group = (WidgetGroup)this.items.elementAt(i);

      if (group.hidden) continue;
      group.draw(g);
    }
  }

  @Override
  public final boolean pointerPressed(float x, float y)
  {
    boolean result = false;

    for (int i = 0; i < this.items.size(); i++) {
      WidgetGroup group = (WidgetGroup)this.items.elementAt(i);

      // Hidden groups and groups that never got a hit area from layoutItems cannot be tapped.
      if ((!group.hidden) && (group.hitArea != null) && (group.hitArea.contains(x, y)))
      {
        // A first tap on a group only moves focus to it; a second tap on the now focused group
        // activates it. Example: with screenWidth 480, a tap at x 200 is left of 240 and sets
        // leftPressed.
        if (this.focusIndex == i) {
          if (x < BaseScreen.screenWidth >> 1) {
            this.leftPressed = true;
            this.rightPressed = false;
          } else {
            this.rightPressed = true;

            this.leftPressed = false;
          }

          activateFocused();
        }
        else {
          this.focusIndex = i;
        }

        result = true;
      }
    }

    return result;
  }

  public final void focusNext()
  {
    // Caps the search at 2 × size steps, so when no group is enabled and shown the loop stops on
    // whatever index it reached.
    int remaining = this.items.size() + this.items.size();
    do
    {
      // Example: with 3 items and focus 2, the step gives 3, which the wrap brings back to 0; the
      // loop repeats while that group is disabled or hidden.
      this.focusIndex += 1;

      if (this.items.size() - 1 < 0) {
        try {
          throw new Exception();
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }

      // wrap the index into the item range
      while (this.focusIndex < 0) {
        this.focusIndex += (this.items.size() - 1 - 0 + 1);
      }
      while (this.focusIndex > this.items.size() - 1) {
        this.focusIndex -= (this.items.size() - 1 - 0 + 1);
      }
    } while ((--remaining > 0) &&
      ((!((WidgetGroup)this.items.elementAt(this.focusIndex)).enabled) ||
      (((WidgetGroup)this.items.elementAt(this.focusIndex)).hidden)));
  }


  public final void append(WidgetGroup group)
  {
    this.items.addElement(group);
    group.owner = this;
  }

  @Override
  public final void onEnter()
  {
    // Stepping back one first makes the search start at the current index, so focus stays if that
    // group is selectable and otherwise moves on. Example: focus 0 with group 0 disabled goes -1,
    // then 0, then 1.
    this.focusIndex -= 1;

    int remaining = this.items.size() + this.items.size();
    do
    {
      this.focusIndex += 1;

      if (this.items.size() - 1 < 0) {
        try {
          throw new Exception();
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }

      // wrap the index into the item range
      while (this.focusIndex < 0) {
        this.focusIndex += (this.items.size() - 1 - 0 + 1);
      }
      while (this.focusIndex > this.items.size() - 1) {
        this.focusIndex -= (this.items.size() - 1 - 0 + 1);
      }
    } while ((--remaining > 0) &&
      ((!((WidgetGroup)this.items.elementAt(this.focusIndex)).enabled) ||
      (((WidgetGroup)this.items.elementAt(this.focusIndex)).hidden)));

    for (int i = 0; i < this.items.size(); i++) {
      WidgetGroup group = (WidgetGroup)this.items.elementAt(i);

      if (group == null) {
        try {
          throw new Exception();
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }

      // Every group, hidden ones included, is updated before this container lays them out.
      group.update();
    }

    layoutItems();
  }


  @Override
  public final void onHide()
  {
  }

  @Override
  public final void layoutItems()
  {
    int count = this.items.size();
    int shownCount = 0;
    int widest = 0;
    int totalHeight = 0;

    for (int i = 0; i < count; i++) {
      WidgetGroup group = (WidgetGroup)this.items.elementAt(i);

      if (group.hidden) {
        continue;
      }

      if (group.enabled) {
        widest = Math.max(widest, group.bounds.width);
      }

      totalHeight += group.bounds.height;
      shownCount++;
    }

    this.maxWidth = widest;

    // Spacing is the scaled gap unless the free height split into shownCount + 1 gaps is smaller.
    // Example: height 400, groups totalling 250, 2 shown gives 150 / 3 = 50 above, between and
    // below. Groups taller than bounds make it negative, so they overlap.
    int spacing = Math.min(BaseScreen.scaleY(this.gap), (this.bounds.height - totalHeight) / (shownCount + 1));
    int startY = spacing;

    for (int i = 0; i < count; i++) {
      WidgetGroup group = (WidgetGroup)this.items.elementAt(i);

      if (group.hidden) continue;
      ShortRect rect = group.bounds;

      if ((this.alignFlags & 0x1) != 0) {
        rect.x = (short)(this.bounds.x + (this.bounds.width - rect.width) / 2);
      }
      else if ((this.alignFlags & 0x200) != 0)
      {
        rect.x = (short)(this.bounds.x + (this.bounds.width - rect.width));
      } else {
        rect.x = this.bounds.x;
      }

      rect.y = (short)(this.bounds.y + startY);
      startY += rect.height + spacing;

      // Only enabled groups get a fresh hit area; a disabled group keeps whatever hitArea it
      // already had.
      if (group.enabled) {
        group.hitArea = new HitArea(rect.x, rect.y, rect.width, rect.height);
      }
    }
  }

  @Override
  public final boolean handleKey()
  {
    boolean handled = false;

    // Code 1 steps focus back with the same wrapping search and returns at once, so codes 8 and
    // 32784 are not checked in that call.
    if (InputState.isJustPressed(1)) {
      int remaining = this.items.size() + this.items.size();
      do
      {
        this.focusIndex -= 1;

        if (this.items.size() - 1 < 0) {
          try {
            throw new Exception();
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }

        // wrap the index into the item range
        while (this.focusIndex < 0) {
          this.focusIndex += (this.items.size() - 1 - 0 + 1);
        }
        while (this.focusIndex > this.items.size() - 1) {
          this.focusIndex -= (this.items.size() - 1 - 0 + 1);
        }
      } while ((--remaining > 0) &&
        ((!((WidgetGroup)this.items.elementAt(this.focusIndex)).enabled) ||
        (((WidgetGroup)this.items.elementAt(this.focusIndex)).hidden)));
      return true;
    }
    if (InputState.isJustPressed(8)) {
      focusNext();
      handled = true;
    }
    else if (InputState.isJustPressed(32784)) {
      activateFocused();
      handled = true;
    }

    return handled;
  }
}
