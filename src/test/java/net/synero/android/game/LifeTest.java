/*
 * These tests drive the game through Host as Android would run it, on a 480x800 screen. Time
 * passes in frames, input comes as taps and keys, and the controller's pause, resume, stop,
 * restart and destroy calls stand in for the activity lifecycle. Each test then checks the static
 * state of Application, GameApp, MainMenuScreen and GameScreen, and the pixels from host.screen().
 * rgb565 and countPixels let those pixel checks compare colours in the form the screen bitmap
 * reads them back. These statics outlive a destroyed Host, so the second half of the
 * pause-and-stop test can show that a new instance lays out and offers the saved match afresh.
 */
package net.synero.android.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.KeyEvent;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

import net.synero.android.R;
import net.synero.android.lib.gfx.Host;
import net.synero.android.lib.gfx.HostedTest;
import net.synero.android.lib.screen.ScreenManager;
import net.synero.android.lib.screen.ScrollTextLayout;
import net.synero.android.lib.sys.Application;

/** The app's life as Android runs it: loading, pause and resume, stop and start, destroy, landscape. */
public class LifeTest extends HostedTest {

    /** Play, quick match, then OK through the description, character select and world map. */
    private void toMatch() {
        host.tap(240, 190);
        host.frames(30);
        host.tap(240, 254);
        host.frames(30);
        // Three OK taps, each followed by 30 frames so that one screen's transition ends before
        // the next tap. The extra 30 frames after the loop give the world map time to hand over to
        // the match.
        for (int i = 0; i < 3; i++) {
            host.tap(60, 770);
            host.frames(30);
        }
        host.frames(30);
    }

    @Test
    public void loadingShowsSplashThenBarThenComesToLife() {
        host = new Host(480, 800);
        // The first frame shows the splash and loading has not begun. The pixel at 240,300 is kept
        // to prove that the next frame paints over it.
        host.frames(1);
        assertFalse(Application.loading);
        int splash = host.screen().getPixel(240, 300);
        host.frames(1);
        assertTrue(Application.loading);
        assertFalse(Application.loaded);
        Bitmap bar = host.screen(); // over the splash
        // The expected background goes through rgb565, so it is rounded the same way as the screen
        // pixel it is compared with.
        assertEquals(rgb565(GameApp.menuScreen.backgroundColor), bar.getPixel(240, 300));
        assertFalse(splash == bar.getPixel(240, 300));
        assertTrue(countPixels(bar, 0xFFFFFFFF) > 50); // its text
        host.frames(1);
        // The third frame ends loading. The game is loaded, takes input and its menu screen is
        // active, all in one step.
        assertTrue(Application.loaded && Application.inputEnabled && GameApp.menuScreen.active);
        assertFalse(Application.loading);
        // the lock check ran and the game is open: its menu plays
        host.toMainMenu();
        assertSame(MainMenuScreen.mainMenu, ScreenManager.current);
    }

    @Test
    public void menuPauseReleasesSoundUnlessKeptAndResumePlaysItAgain() {
        host = new Host(480, 800);
        host.toMainMenu();
        assertEquals(R.raw.menu, Application.soundBank.getCurrentMusic());
        // keepSound makes the next pause leave the music playing. The second pause shows that the
        // first pause cleared the flag.
        Application.instance.keepSound = true;
        host.controller.pause();
        assertTrue(Application.soundBank.isMusicPlaying());
        host.controller.resume();
        host.controller.pause(); // kept for one pause only
        assertFalse(Application.soundBank.isMusicPlaying());
        // The track is still remembered in GameApp.currentMusicId after its release, which lets
        // resume start it again.
        assertEquals(R.raw.menu, GameApp.currentMusicId);
        host.controller.resume();
        host.frames(2);
        assertTrue(Application.soundBank.isMusicPlaying());
        assertEquals(R.raw.menu, Application.soundBank.getCurrentMusic());

        // stopped and started again, the music waits until the game is in front once more
        host.controller.pause().stop().restart();
        host.frames(2);
        assertFalse(Application.soundBank.isMusicPlaying());
        host.controller.resume();
        host.frames(2);
        assertTrue(Application.soundBank.isMusicPlaying());
    }

    @Test
    public void matchCarriesOnAfterPauseAndStopAndANewInstanceStartsClean() {
        host = new Host(480, 800);
        host.toMainMenu();
        int menuTop = MainMenuScreen.mainMenu.bounds.y;
        toMatch();
        host.tap(240, 500); // serve
        host.frames(5);
        host.controller.pause();
        host.frames(1);
        assertEquals(GameScreen.MENU_SHOWN, GameScreen.gameMenu.state);
        Bitmap paused = host.screen();
        host.controller.stop();
        // stop writes the quick match to the activity's files directory, in a file named after the
        // package with "_quickgame".
        File saved = new File(host.controller.get().getFilesDir(), "net.synero.android_quickgame");
        assertTrue(saved.exists());
        host.controller.restart();
        host.controller.resume();
        host.frames(1);
        assertTrue(paused.sameAs(host.screen())); // the same screen, its images back
        // The ball position is cloned because the array is changed in place. Comparing it after
        // BACK closes the menu proves that the match moved on.
        int[] ball = GameScreen.gameState.ballPosition.clone();
        host.key(KeyEvent.KEYCODE_BACK);
        host.frames(5);
        assertEquals(GameScreen.MENU_HIDDEN, GameScreen.gameMenu.state);
        assertFalse(Arrays.equals(ball, GameScreen.gameState.ballPosition));

        host.controller.destroy(); // straight from the match, as the host does between tests
        host = new Host(480, 800);
        host.toMainMenu();
        // A fresh instance must place the main menu at the same height as the first one did.
        assertEquals(menuTop, MainMenuScreen.mainMenu.bounds.y);
        host.tap(240, 190);
        host.frames(30);
        host.tap(240, 254);
        host.frames(30);
        assertTrue(ScreenManager.current instanceof ScrollTextLayout); // go on with the saved match?
    }

    @Test
    public void landscapeShowsWarningAndStopsUntilTurnedBack() {
        host = new Host(480, 800);
        host.toMainMenu();
        toMatch();
        host.tap(240, 500);
        host.frames(5);
        host.rotate();
        host.frames(2);
        // More than 500 pixels of this colour show the warning on the rotated screen.
        assertTrue(countPixels(host.screen(), rgb565(0xFFC67000)) > 500);
        int[] ball = GameScreen.gameState.ballPosition.clone();
        // Neither a tap nor BACK may reach the game while it is turned. The ball stays put and the
        // in-game menu stays hidden.
        host.tap(240, 400);
        host.key(KeyEvent.KEYCODE_BACK);
        host.frames(30);
        assertArrayEquals(ball, GameScreen.gameState.ballPosition);
        assertEquals(GameScreen.MENU_HIDDEN, GameScreen.gameMenu.state);
        host.rotate();
        host.frames(3);
        // Turned back, no pixel of the warning colour is left, and the ball moves again.
        assertEquals(0, countPixels(host.screen(), rgb565(0xFFC67000)));
        assertFalse(Arrays.equals(ball, GameScreen.gameState.ballPosition));
    }

    /**
     * A 1x1 RGB_565 bitmap is filled with the colour and read back. This yields the colour as that
     * format stores it, so a screen pixel can be compared with ==.
     */
    static int rgb565(int color) {
        Bitmap b = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
        b.eraseColor(color);
        return b.getPixel(0, 0);
    }

    /**
     * Counts exact ARGB matches by calling getPixel on every pixel. A 480x800 screen takes 384000
     * calls.
     */
    static int countPixels(Bitmap b, int color) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                if (b.getPixel(x, y) == color) {
                    n++;
                }
            }
        }
        return n;
    }
}
