/*
 * Manages a stack of Containers on top of BaseScreen, switching between them at once or through a
 * timed slide, and drives timers, WidgetTween effects and input each frame from updateOverlay.
 * Most state is static and shared: current, pending, the state code, timers and effects, with
 * instance pointing at the last manager built. onChanged and goBack either act at once in state 1
 * or record state 2 or 3, which handleCommand(1) later carries out; a slide is ended by timer
 * command 2. It also shows a message screen whose keys run caller-given command numbers.
 */
package net.synero.android.lib.screen;

import java.util.Vector;

import net.synero.android.lib.gfx.BaseScreen;
import net.synero.android.lib.gfx.ImageSequence;
import net.synero.android.lib.gfx.ImageSet;
import net.synero.android.lib.gfx.ShortRect;
import net.synero.android.lib.gfx.draw.Graphics;
import net.synero.android.lib.gfx.draw.Image;
import net.synero.android.lib.sys.Application;
import net.synero.android.lib.sys.FixedPoint;
import net.synero.android.lib.sys.InputState;
import net.synero.android.lib.ui.WidgetTween;
import net.synero.android.lib.ui.widget.Widget;
import net.synero.android.lib.ui.widget.WidgetGroup;
import net.synero.android.lib.ui.widget.WidgetListener;

public abstract class ScreenManager extends BaseScreen
        implements WidgetListener {

    /**
     * Set by the constructor; handleCommand reaches showPending and popScreen through it.
     */
    public static ScreenManager instance = null;

    public static ScrollTextLayout messageScreen = new ScrollTextLayout();

    /**
     * Containers in show order; after showPending or popScreen the last element is current.
     */
    protected Vector screenStack;

    public static Container current = null;

    public static Container pending = null;

    /**
     * Bit 0x1 lets the back key code run an animated goBack; showPending resets it for every new
     * screen.
     */
    public int flags = 0;

    public static ImageSequence leftSoftKey;
    public static ImageSequence rightSoftKey;

    private int pendingCount = 0;

    private boolean popPrevious = false;

    public static int margin = 16;
    /**
     * Computed once when the class loads, so later changes to margin do not move it; drags and
     * taps at or below it are ignored.
     */
    public static int bottomLimit = usableHeight - margin;

    public static int primaryAction = 1;
    public static int secondaryAction = 2;

    private String resourceName = "";

    /**
     * Shared state code: only in 1 does updateOverlay act on command keys; 2 and 3 mark a forward
     * or backward change waiting for handleCommand(1).
     */
    public static int state = 0;

    private boolean animated = false;

    public static int tertiaryAction = 3;

    private static Vector effects = new Vector();

    private static Vector timers = new Vector();

    private boolean dragged = false;
    private float dragOffset = 0;

    /**
     * Passed to the current manager's onPress to tell which of the three command keys was pressed.
     */
    public static WidgetGroup leftCmd = new WidgetGroup(true);
    public static WidgetGroup rightCmd = new WidgetGroup(true);
    public static WidgetGroup fireCmd = new WidgetGroup(true);

    /**
     * Edge mask for the next animated change, as in addEffect; lastSlideEdges keeps it so a later
     * goBack can reverse it.
     */
    public static int slideEdges = 0;

    public static int lastSlideEdges = 0;

    public static Image snapshot = null;

    public static WidgetGroup backdrop = new WidgetGroup(false);

    public static ShortRect screenRect = new ShortRect(0, 0,
            screenWidth, screenHeight);

    public static int slideX = 0;
    public static int slideY = 0;

    /**
     * While true, updateOverlay ignores all input; timer command 2 clears it.
     */
    public static boolean transitioning = false;

    public ScreenManager() {
        instance = this;
        screenStack = new Vector();
    }

    private void requestState(int newState) {
        // Repeated requests for the same state are ignored, except 2, which always reaches
        // setState.
        if (newState != state
                || newState == 2) {
            setState(newState);
        }
    }

    public static final void addTimer(int command, int time) {
        // Stored as {command, remaining time}. updateOverlay counts it down by the frame delta and
        // runs handleCommand when it reaches zero.
        timers.addElement(new int[]{command, time});
    }

    // edges: 1 left, 2 right, 4 top, 8 bottom; 0x10 starts off screen and moves back in
    public static final void addEffect(Widget target, int edges,
                                       int inTime, int outTime) {
        int dx = 0;
        int dy = 0;

        if ((edges & 1) != 0) {
            // Example: a widget at x 100, width 50, with edge 1 gets dx = -(100 + 50 + 16) = -166,
            // its right edge 16 past the left side. With both bits of a pair set, right wins over
            // left and bottom over top.
            dx = -(target.bounds.x + target.bounds.width + 16);
        }

        if ((edges & 2) != 0) {
            dx = (screenWidth - target.bounds.x + 16);
        }

        if ((edges & 4) != 0) {
            dy = -(target.bounds.y + target.bounds.height + 16);
        }

        if ((edges & 8) != 0) {
            dy = (screenHeight - target.bounds.y + 16);
        }

        // The widget is moved to the off-screen spot now and the tween gets the opposite offset,
        // so it travels back to where it started.
        if ((edges & 0x10) != 0) {
            target.bounds.x += dx;
            target.bounds.y += dy;
            dx = -dx;
            dy = -dy;
        }

        WidgetTween effect = new WidgetTween(inTime,
                outTime, target, dx, dy);

        effects.addElement(effect);
    }

    public static final void removeEffect(WidgetTween effect) {
        effects.removeElement(effect);
    }

    private boolean popScreen() {
        InputState.resetInput();
        resetTouchArrows();

        if (current != null) {
            current.onHide();
            // The top entry is dropped and the one below becomes current, is pushed and
            // re-entered; with none left, current is null and layoutItems runs. Nothing is popped
            // when no screen is current.
            screenStack.removeElementAt(screenStack.size() - 1);

            if (screenStack.size() > 0) {
                current = ((Container) screenStack.elementAt(screenStack.size() - 1));

                push(current);
                current.onEnter();
            } else {
                current = null;
            }
        }

        if (current == null) {
            layoutItems();
        }

        return current != null;
    }

    private void showPending() {
        if (pending == null) {
            try {
                throw new Exception();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // The old screen is hidden before current changes, and manager is filled in before onEnter
        // so the new screen's groups can report presses.
        if (pending != null) {
            if (current != null) {
                current.onHide();
            }

            current = pending;
            screenStack.addElement(pending);

            if (current.manager == null) {
                current.manager = this;
            }

            // Clears flags, so each screen has to set bit 0x1 again to allow the back key.
            flags = 0;
            resetTouchArrows();

            push(pending);
            current.onEnter();

            // With popPrevious set, the entry just below the new top is removed so the new screen
            // takes the old one's place; the flag is then cleared.
            if (popPrevious) {
                if (screenStack.size() > 1) {
                    screenStack.removeElementAt(screenStack.size() - 2);
                } else if (screenStack.size() <= 1) {
                    try {
                        throw new Exception();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                popPrevious = false;
            }

            InputState.resetInput();

            refreshStack();
        }
    }

    private void refreshStack() {
        for (int i = screenStack.size() - 1; i >= 0; i--) {
            screenStack.elementAt(i);
        }
    }

    private void startTransition() {
        // Paints the screen being left into a full-size image before current changes; backdrop
        // then slides out along slideEdges over 500, and timer command 2 ends the transition after
        // the same time.
        snapshot = Image.createBlank(screenWidth, screenHeight);
        paintContent(snapshot.getGraphics());

        backdrop.bounds.x = 0;
        backdrop.bounds.y = 0;

        addEffect(backdrop, slideEdges, 0, 500);
        addTimer(2, 500);

        // A vertical mask (0x4 or 0x8) puts a full-height offset in slideY, otherwise a full-width
        // one goes in slideX. Example: slideEdges 1 gives slideX = screenRect.width.
        if ((slideEdges & 0xC) != 0) {
            slideX = 0;

            if ((slideEdges & 0x4) != 0) {
                slideY = screenRect.height;
            } else {
                slideY = -screenRect.height;
            }
        } else {
            slideY = 0;

            if ((slideEdges & 0x1) != 0) {
                slideX = screenRect.width;
            } else {
                slideX = -screenRect.width;
            }
        }

        transitioning = true;
    }

    private static void pruneTimers() {
        for (int i = 0; i < timers.size(); i++) {
            // Drops timers whose command is below 2, keeping command 2 so a slide under way still
            // ends.
            if (((int[]) timers.elementAt(i))[0] < 2) {
                timers.removeElementAt(i);
                i--;
            }
        }
    }

    public static final boolean isIdle() {
        return effects.size() == 0;
    }

    public final void setResourceName(String resourceName) {
        // Loads only when no overlay is held or the name changed; a failed lookup leaves
        // overlayImage null, so the next call retries even with the same name.
        if ((overlayImage == null)
                || (!resourceName.equals(this.resourceName))) {
            this.resourceName = resourceName;

            if (overlayImage != null) {
                overlayImage.dispose();
            }

            overlayImage = ImageSet.findTexture(resourceName);

            if (overlayImage != null) {
                requestRepaint();
            }
        }
    }

    public final void showMessage(String text, int primaryAction,
                                  int secondaryAction, int tertiaryAction, boolean animated) {
        ScreenManager.tertiaryAction = tertiaryAction;
        ScreenManager.primaryAction = primaryAction;
        ScreenManager.secondaryAction = secondaryAction;
        // The flag is stored negated, so passing true shows and dismisses the message without a
        // transition. A secondaryAction of -1 disables the second key.
        this.animated = (!animated);

        messageScreen = new ScrollTextLayout();
        messageScreen.textLayout.alignment = 3;
        messageScreen.bounds.y = 0;
        messageScreen.bounds.height = ((short) (usableHeight - margin));
        messageScreen.textLayout.setText(textFont, text);
        messageScreen.layoutItems();

        onChanged(messageScreen, !animated);
    }

    @Override
    public final void onChanged(Container container, boolean animateTransition)
    {
        refreshStack();
        pending = container;

        // Animated changes only record state 2 and wait for handleCommand(1); otherwise state
        // becomes 1 and the pending screen is shown at once.
        if (animateTransition)
        {
            requestState(2);
        }
        else
        {
            requestState(1);
            showPending();
        }
    }

    @Override
    public void paintContent(Graphics g)
    {
        // Background fill and overlayImage are used only with no current screen. Example: a 200
        // wide image on a 480 wide screen is drawn at x 140.
        if ((current == null) && (!Application.skipBackground))
        {
            g.setColor(overlayColor);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }

        if (current != null)
        {
            current.draw(g);
        }
        else if (overlayImage != null)
        {
            g.drawImage(overlayImage, (screenWidth - overlayImage.getWidth()) / 2, (screenHeight - overlayImage.getHeight()) / 2, 20);
        }
    }

    public final void goBack(boolean animate)
    {
        if (animate) {
            requestState(3);
        } else
        {
            requestState(1);
            popScreen();
        }
    }

    @Override
    protected boolean onDrag(float x, float y) {
        super.onDrag(x, y);

        // Only drags above bottomLimit on a ScrollTextLayout are recorded; updateOverlay doubles
        // the delta and then clears it.
        if ((dragY < bottomLimit) && ((current instanceof ScrollTextLayout))) {
            dragged = true;

            dragOffset = (dragY - lastTouchY);
        }

        return true;
    }

    public void handleCommand(int command)
    {
        switch (command)
        {
    case 1:
      switch (state)
      {
      case 0:
        requestState(1);
        break;
      case 2:
        // With slideEdges set, the snapshot is taken before the pending screen is shown, and state
        // stays 2 until timer command 2 resets it to 0.
        if (slideEdges != 0) {
          lastSlideEdges = slideEdges;
          startTransition();
          instance.showPending();
          break;
        }
        lastSlideEdges = 0;
        instance.showPending();
        requestState(0);
        break;
      case 3:
        // Going back reverses the slide, so left becomes right and top becomes bottom. Other masks
        // keep the current slideEdges.
        if (lastSlideEdges != 0) {
          if ((lastSlideEdges & 0x1) != 0) {
            slideEdges = 2;
          }

          if ((lastSlideEdges & 0x4) != 0) {
            slideEdges = 8;
          }

          // startTransition paints the leaving screen before popScreen changes current.
          startTransition();
          instance.popScreen();
          break;
        }
        instance.popScreen();
        requestState(0);
        break;
      default:
        break;
      }
      break;
    case 2:
      slideEdges = 0;
      transitioning = false;

      requestState(0);
      break;
    default:
      break;
    }
  }

  public abstract void push(Container container);

  /**
   * Leaving state 0 for 2 or 3 clears running effects and timers other than command 2; the result
   * is always 0.
   */
  protected int setState(int newState)
  {
    if (state == 0)
    {
      if ((newState == 2) || (newState == 3))
      {
        effects.removeAllElements();
        pruneTimers();
      }
    }

    state = newState;
    return 0;
  }

  public final void setRoot(Container container)
  {
    // Empties the stack and effects first, so the given container becomes the only entry; it is
    // shown in state 1 and state then returns to 0.
    screenStack.setSize(0);
    effects.removeAllElements();
    pruneTimers();
    onChanged(container, false);
    requestState(0);
  }

  public abstract void layoutItems();

  @Override
  public void updateOverlay()
  {
    boolean handled = false;

    super.updateOverlay();

    for (int i = 0; i < timers.size(); i++) {
      int[] timer = (int[])timers.elementAt(i);
      // Each timer loses the frame time; at or below zero it runs its command and is removed, with
      // i stepped back so no entry is skipped. Timers that command adds are appended and counted
      // in the same pass.
      timer[1] -= Application.frameTime;

      if (timer[1] <= 0) {
        instance.handleCommand(timer[0]);
        timers.removeElementAt(i);
        i--;
      }
    }

    for (int i = 0; i < effects.size(); i++) {
      ((WidgetTween)effects.elementAt(i)).update();
    }

    if (!transitioning)
    {
      if (current == messageScreen)
      {
        if (state == 1)
        {
          // goBack runs before the command, so the message is already leaving when the chosen
          // action executes.
          if (InputState.isJustPressed(32784)) {
            goBack(animated);
            handleCommand(primaryAction);
          } else if ((InputState.isJustPressed(65536)) && (secondaryAction != -1))
          {
            goBack(animated);
            handleCommand(secondaryAction);
          } else if (InputState.isJustPressed(262144))
          {
            goBack(animated);
            handleCommand(tertiaryAction);
          }
        }

      }
      else
      {
        if (state == 1)
        {
          boolean commandHandled = false;
          // Each check overwrites commandHandled, so with several command keys down only the last
          // onPress result decides whether back may act.
          if (InputState.isJustPressed(32768)) {
            commandHandled = current.manager.onPress(current, rightCmd);
          }
          if (InputState.isJustPressed(65536)) {
            commandHandled = current.manager.onPress(current, leftCmd);
          }
          if (InputState.isJustPressed(262144)) {
            commandHandled = current.manager.onPress(current, fireCmd);
          }
          // Back needs flags bit 0x1, an unhandled press and key code 327680; returning skips the
          // rest of the frame.
          if ((!commandHandled) && ((flags & 0x1) != 0) && (InputState.isJustPressed(327680)))
          {
            goBack(true);
            return;
          }

          if ((InputState.isHeld(2048)) && (dragY < bottomLimit) && ((current instanceof ScrollTextLayout)))
          {
            ScrollTextLayout layout = (ScrollTextLayout)current;

            int tx = (int)dragX;
            float offset = dragOffset * 2.0F;

            if (layout.scrollbar.visible)
            {
              // Dragging outside the scrollbar column adds the doubled delta to scrollY; dragging
              // on the column subtracts it.
              if ((tx - layout.scrollbar.bounds.x < 0) || (tx - layout.scrollbar.bounds.x >= layout.scrollbarWidth))
              {
                layout.textLayout.scrollY += offset;
              }
              else
              {
                layout.textLayout.scrollY -= offset;
              }

              // Limits scrollY to between -(content height - view height), never above 0, and
              // -contentRect.y. Example: content 1000, view 400, contentRect.y 0 give -600 to 0;
              // scrollFp and the scrollbar then follow.
              layout.textLayout.scrollY = FixedPoint.clampFloat(layout.textLayout.scrollY, -Math.max(0, layout.textLayout.contentRect.height - layout.textLayout.bounds.height), -layout.textLayout.contentRect.y);

              layout.textLayout.scrollFp = FixedPoint.fromFloat(layout.textLayout.scrollY);
              layout.scrollbar.setPosition(-layout.textLayout.scrollY);
            }
            // each move scrolls once: a pointer held still scrolls no further
            dragOffset = 0;

          }

          // A tap above bottomLimit goes to the current screen; if it hits, handleKey is skipped
          // this frame.
          if ((InputState.isJustPressed(2048)) && (dragY < bottomLimit) && ((current instanceof Container)))
          {
            handled = current.pointerPressed(dragX, dragY);
          }

        }

        // Outside the message screen, handleKey runs in every state, not only 1, whenever no tap
        // was handled.
        if ((current != null) && (!handled)) {
          current.handleKey();
        }
      }
    }
  }
}
