/*
 * Keeps a static bit set of which keys are down, fed by keyPressed and keyReleased and read
 * through snapshot copies. Each key code maps to a bit; digits also set a shared 0x20000 bit, and
 * several digits share bits with the D-pad. keyReleased records in keyUpBits the releases that no
 * snapshot saw as held. latch copies keyDownBits and keyUpBits into the latched fields, and
 * isHeld, isJustPressed and isJustReleased read only those copies and lastKeyBits. unlatch clears
 * the latched release bits and moves latchedDownBits into lastKeyBits, so the next snapshot is
 * compared with this one.
 */
package net.synero.android.lib.sys;

import android.util.Log;
import android.view.KeyEvent;

import net.synero.android.lib.gfx.BaseScreen;

public class InputState 
{
	/**
	 * The query asserts expect this to be false.
	 */
	public static boolean latched = false;
	public static int keyDownBits = 0;
	public static int keyUpBits = 0;
	/**
	 * latchedDownBits as of the last unlatch; the just-pressed and just-released tests compare the
	 * current snapshot against it.
	 */
	public static int lastKeyBits = 0;
	public static int latchedUpBits = 0;
	public static int latchedDownBits = 0;
	/**
	 * The digit of the latest key press, or -1 when that press was not a digit or after
	 * resetInput.
	 */
	public static int lastDigit = -1;

    public static void latch()
    {
        latchedDownBits = keyDownBits;
        latchedUpBits = keyUpBits;
        latched = true;
    }
    
    public static boolean isHeld(int mask) 
	{
		// The assert's message expression writes to the log only when the check fails, just before
		// the AssertionError; with assertions disabled nothing is checked.
		assert latched == false : Log.println(Log.ASSERT, "Input", "Assertion Failure: " + latched + "\nBaseScreen.java[541]");
		// A key counts as held if it was down at the snapshot or released since, so a tap between
		// two snapshots still reads as held once.
		return ((latchedDownBits | latchedUpBits) & mask) != 0;
	}
	
	public static void unlatch() 
	{
		latched = false;
		
		// only clear the 'just released' bits that were latched
		keyUpBits &= ~latchedUpBits;
		
		// Lets the next snapshot tell new presses and releases from keys that stayed down or up.
		lastKeyBits = latchedDownBits;
	}

    public static boolean isJustPressed(int mask)
    {
        assert latched == false : Log.println(Log.ASSERT, "Input", "Assertion Failure: " + latched + "\nBaseScreen.java[546]");
        // Down now but not in lastKeyBits, or released since: with lastKeyBits 0 and
        // latchedDownBits 0x10, mask 0x10 gives (0x10 ^ 0) & 0x10 & 0x10, so true; after unlatch
        // both are 0x10 and the XOR is 0.
        return ((latchedDownBits ^ lastKeyBits) & latchedDownBits & mask) != 0 || (latchedUpBits & mask) != 0;
    }
    
    public static void resetInput() 
	{
		// The latched flag is left as it is.
		keyDownBits = keyUpBits = latchedDownBits = lastKeyBits = latchedUpBits = 0;
		lastDigit = -1;
	}
    
    public static boolean isJustReleased(int mask) 
	{
		assert latched == false : Log.println(Log.ASSERT, "Input", "Assertion Failure: " + latched + "\nBaseScreen.java[551]");
		// Down in lastKeyBits but not in this snapshot, or a recorded release.
		return ((latchedDownBits ^ lastKeyBits) & lastKeyBits & mask) != 0 || (latchedUpBits & mask) != 0;
	}
    
    public static boolean keyPressed(int keyCode)
    {
        // While the app is not running or paused, no active screen exists, or
        // BaseScreen.sizeTooSmall is set, the event is dropped; true is returned either way.
        if (!Application.running || Application.paused || BaseScreen.currentScreen == null || !BaseScreen.currentScreen.active || BaseScreen.sizeTooSmall)
        {
            return true;
        }

        // lastDigit holds only the digit of the latest press, and any other key clears it.
        lastDigit = -1;

        // A digit sets both the shared digit bit and, in the switch below, its own bit: KEYCODE_5
        // sets 0x20000 and 0x10.
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
        {
            lastDigit = keyCode - KeyEvent.KEYCODE_0;
            keyDownBits |= 0x20000; // any number key
        }
        
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                keyDownBits |= 0x40000;
                break;

            case KeyEvent.KEYCODE_0:
                keyDownBits |= 0x1000;
                break;

            case KeyEvent.KEYCODE_1:
                keyDownBits |= 0x20;
                break;

            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_DPAD_UP:
                keyDownBits |= 1; // up
                break;

            case KeyEvent.KEYCODE_3:
                keyDownBits |= 0x40;
                break;

            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_DPAD_LEFT:
                keyDownBits |= 2; // left
                break;

            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                keyDownBits |= 0x10; // fire
                break;

            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                keyDownBits |= 4; // right
                break;

            case KeyEvent.KEYCODE_7:
                keyDownBits |= 0x80;
                break;

            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                keyDownBits |= 8; // down
                break;

            case KeyEvent.KEYCODE_9:
                keyDownBits |= 0x100;
                break;

            case KeyEvent.KEYCODE_STAR:
                keyDownBits |= 0x4000;
                break;

            case KeyEvent.KEYCODE_POUND:
                keyDownBits |= 0x2000;
                break;

            case KeyEvent.KEYCODE_MENU:
                keyDownBits |= 0x80000;
                break;

            default:
                break;
        }
        
        return true;
    }
    
    public static boolean keyReleased(int keyCode)
    {
        if (!Application.running || Application.paused || BaseScreen.currentScreen == null || !BaseScreen.currentScreen.active || BaseScreen.sizeTooSmall)
        {
            return true;
        }

        // Kept to find which bits this release clears.
        int oldKeys = keyDownBits;

        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
        {
            // Releasing any digit clears the shared digit bit, even while another digit is still
            // down.
            keyDownBits &= ~0x20000;
        }

        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                keyDownBits &= ~0x40000;
                break;

            case KeyEvent.KEYCODE_0:
                keyDownBits &= ~0x1000;
                break;

            case KeyEvent.KEYCODE_1:
                keyDownBits &= ~0x20;
                break;

            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_DPAD_UP:
                keyDownBits &= ~1;
                break;

            case KeyEvent.KEYCODE_3:
                keyDownBits &= ~0x40;
                break;

            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_DPAD_LEFT:
                keyDownBits &= ~2;
                break;

            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                keyDownBits &= ~0x10;
                break;

            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                keyDownBits &= ~4;
                break;

            case KeyEvent.KEYCODE_7:
                keyDownBits &= ~0x80;
                break;

            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                keyDownBits &= ~8;
                break;

            case KeyEvent.KEYCODE_9:
                keyDownBits &= ~0x100;
                break;

            case KeyEvent.KEYCODE_STAR:
                keyDownBits &= ~0x4000;
                break;

            case KeyEvent.KEYCODE_POUND:
                keyDownBits &= ~0x2000;
                break;

            case KeyEvent.KEYCODE_MENU:
                keyDownBits &= ~0x80000;
                break;

            default:
                break;
        }

        // remember released keys that were not seen as held at the last latch
        int changed = oldKeys ^ keyDownBits;
        // Cleared bits join keyUpBits only when none was down at the last snapshot: a fire press
        // and release between two latches sets 0x10 here so queries still see it, while a key the
        // snapshot saw held is left to the lastKeyBits comparison.
        if ((changed != 0) && ((latchedDownBits & changed) == 0))
        {
	        keyUpBits = changed | keyUpBits;
        }
        return true;
    }

}
