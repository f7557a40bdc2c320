/*
 * Checks how InputState turns key events into bits for each frame. keyPressed and keyReleased
 * record events, latch fixes the state that queries read, and unlatch ends the frame. A press
 * reads as just pressed on one latch only and as held after that, and a release reads as just
 * released. The test masks stand for the bits that DPAD_CENTER, KEYCODE_4 and MENU map to.
 */
package net.synero.android.lib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;

import net.synero.android.lib.gfx.BaseScreen;
import net.synero.android.lib.gfx.draw.Graphics;
import net.synero.android.lib.sys.Application;
import net.synero.android.lib.sys.InputState;

public class InputStateTest extends LibTest {
    private static final int FIRE = 0x10;
    private static final int LEFT = 2;
    private static final int MENU = 0x80000;

    /**
     * InputState is static, so each test needs an active current screen, a running and unpaused
     * app, and reset input.
     */
    @Before
    public void activeScreen() {
        BaseScreen screen = new BaseScreen() {
            @Override
            public void paintContent(Graphics g) {
            }

            @Override
            public void onPause() {
            }
        };
        screen.active = true;
        BaseScreen.setCurrent(screen);
        Application.running = true;
        Application.paused = false;
        InputState.resetInput();
    }

    /**
     * One empty frame, with no queries between latch and unlatch.
     */
    private static void frame() {
        InputState.latch();
        InputState.unlatch();
    }

    @Test
    public void aHeldKeyIsJustPressedOnceThenJustReleased() {
        InputState.keyPressed(KeyEvent.KEYCODE_DPAD_CENTER);
        InputState.latch();
        assertTrue(InputState.isJustPressed(FIRE));
        assertFalse(InputState.isJustPressed(LEFT));
        InputState.unlatch();

        // No new event: the key is no longer just pressed but is still held.
        InputState.latch();
        assertFalse(InputState.isJustPressed(FIRE));
        assertTrue(InputState.isHeld(FIRE));
        InputState.unlatch();

        InputState.keyReleased(KeyEvent.KEYCODE_DPAD_CENTER);
        InputState.latch();
        assertTrue(InputState.isJustReleased(FIRE));
        assertFalse(InputState.isHeld(FIRE));
        InputState.unlatch();

        // the menu key is let go as well
        InputState.keyPressed(KeyEvent.KEYCODE_MENU);
        frame();
        InputState.keyReleased(KeyEvent.KEYCODE_MENU);
        frame();
        InputState.latch();
        assertFalse(InputState.isHeld(MENU));
        InputState.unlatch();
        InputState.keyPressed(KeyEvent.KEYCODE_MENU);
        InputState.latch();
        assertTrue(InputState.isJustPressed(MENU));
    }

    @Test
    public void aTapBetweenTwoFramesIsStillSeen() {
        frame();
        // Both events come before one latch, yet the press is still seen, and only once.
        InputState.keyPressed(KeyEvent.KEYCODE_4);
        InputState.keyReleased(KeyEvent.KEYCODE_4);
        InputState.latch();
        assertTrue(InputState.isJustPressed(LEFT));
        InputState.unlatch();
        InputState.latch();
        assertFalse(InputState.isJustPressed(LEFT));
    }

    @Test
    public void keysAreIgnoredWhilePaused() {
        // While paused, a key press is dropped, so FIRE is not held.
        Application.paused = true;
        InputState.keyPressed(KeyEvent.KEYCODE_DPAD_CENTER);
        InputState.latch();
        assertFalse(InputState.isHeld(FIRE));
    }
}
