package net.synero.android.game;

import static org.junit.Assert.assertSame;

import android.view.KeyEvent;

import java.util.Arrays;

import org.junit.After;
import org.robolectric.util.ReflectionHelpers;

import net.synero.android.lib.gfx.BaseScreen;
import net.synero.android.lib.gfx.Host;
import net.synero.android.lib.gfx.HostedTest;
import net.synero.android.lib.resources.LanguageManager;
import net.synero.android.lib.screen.Container;
import net.synero.android.lib.screen.ScreenManager;
import net.synero.android.lib.screen.TextLayout;
import net.synero.android.lib.sys.Application;
import net.synero.android.lib.ui.cell.TextCell;
import net.synero.android.lib.ui.widget.WidgetGroup;

/** The game started on a 480x800 host and played through its menus with taps and keys. */
abstract class MenuTest extends HostedTest {
    static final int W = 480, H = 800;

    /** A fresh start: what earlier tests in this JVM left in the app's statics is put back. */
    void boot() {
        LanguageManager.currentIndex = -1;
        Arrays.fill(CharacterSelectScreen.unlocked, (byte) 0);
        CharacterSelectScreen.unlocked[0] = 1;
        CharacterSelectScreen.unlocked[1] = 1;
        Arrays.fill(CharacterSelectScreen.cleared, false);
        ReflectionHelpers.setStaticField(MainMenuScreen.class, "opponentCount", 0);
        MainMenuScreen.gameWon = false;
        BaseScreen.cheatsEnabled = false;
        host = new Host(W, H);
    }

    /** Boots, passes the title and answers the sound prompt: on the main menu. */
    void start(boolean sound) {
        boot();
        host.passTitle();
        if (sound) {
            ok();
        } else {
            back();
        }
        host.frames(30);
    }

    /** Ends this run of the app and starts it again, as far as the main menu. */
    void restart() {
        host.controller.pause().stop().destroy();
        host = new Host(W, H);
        host.passTitle();
        if (ScreenManager.current == ScreenManager.messageScreen) {
            ok(); // the sound prompt, asked while the music plays
            host.frames(30);
        }
    }

    @After
    public void noCheats() {
        BaseScreen.cheatsEnabled = false;
    }

    /** The left soft key: OK, GO or YES. */
    void ok() {
        host.tap(W / 8, H - MainMenuScreen.buttonBarHeight / 2);
    }

    /** The right soft key: BACK or NO. */
    void back() {
        host.tap(W - W / 8, H - MainMenuScreen.buttonBarHeight / 2);
    }

    void key(int code) {
        host.key(code);
    }

    /** Moves the focus down n entries and chooses that entry, then waits for the next screen. */
    void choose(int down) {
        for (int i = 0; i < down; i++) {
            key(KeyEvent.KEYCODE_DPAD_DOWN);
        }
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        host.frames(30);
    }

    void on(Container screen) {
        assertSame(screen, ScreenManager.current);
    }

    /** All the words a text screen shows, one string. */
    static String text(TextLayout layout) {
        StringBuilder sb = new StringBuilder();
        for (Object item : layout.items) {
            if (item instanceof TextCell) {
                sb.append(((TextCell) item).text);
            }
        }
        return sb.toString();
    }

    /** The label of a menu entry. */
    static String label(WidgetGroup item) {
        java.util.Vector<?> children = ReflectionHelpers.getField(item.child, "children");
        return ((TextCell) children.get(1)).text;
    }

    static String string(int id) {
        return LanguageManager.getLocalizedString(id);
    }

    /** Main menu, Play, a mode, GO, OK on the first opponent, GO on the map: in the match. */
    void playMatch(int mode) {
        choose(0);
        choose(mode);
        ok();
        host.frames(30);
        ok();
        host.frames(30);
        if (mode == 0) {
            ok();
        }
        host.frames(mode == 0 ? 30 : 130);
    }

    /** Wins the match with the cheat and leaves its summary. */
    void winMatch() {
        BaseScreen.cheatsEnabled = true;
        key(KeyEvent.KEYCODE_STAR);
        finishMatch();
    }

    /** Taps through the outcome until the summary, then leaves it. */
    void finishMatch() {
        for (int i = 0; i < 20 && GameScreen.gameState.phase != GameScreen.PHASE_SUMMARY; i++) {
            host.frames(20);
            ok();
        }
        host.frames(20);
        ok();
        host.frames(30);
    }

    /** The music playing now, or -1. */
    static int music() {
        return Application.soundBank.isMusicPlaying() ? Application.soundBank.getCurrentMusic() : -1;
    }
}
