/*
 * These tests play each menu job through the real menus, using the helpers inherited from
 * MenuTest: start or boot, choose an entry, ok, back, key, then on() to check the current screen.
 * The results are read from ScreenManager.current, from the music id, from texts compared with
 * string resources, and from screen pixels. Some tests write static state directly, such as
 * CharacterSelectScreen.unlocked and cleared or the scores, to skip play that is not the subject
 * of the test. promptShown, tap(HitArea) and loseMatch are local shortcuts for the blink count, a
 * tap on a widget's centre and a lost match.
 */
package net.synero.android.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.SoundPool;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import net.synero.android.R;
import net.synero.android.lib.gfx.BaseScreen;
import net.synero.android.lib.gfx.draw.Image;
import net.synero.android.lib.resources.LanguageManager;
import net.synero.android.lib.screen.ScreenManager;
import net.synero.android.lib.screen.ScrollTextLayout;
import net.synero.android.lib.sys.AdManager;
import net.synero.android.lib.sys.Application;
import net.synero.android.lib.ui.widget.HitArea;
import net.synero.android.lib.ui.widget.WidgetGroup;

/** One test for each menu job, played through the real menus. */
public class MenuJobsTest extends MenuTest {

    /** Frames out of 30 (one second) that show white pixels in the prompt's rows. */
    private int promptShown(MainMenuScreen menus) {
        // titleTextImage is a private field, so it is read by reflection; only its height is
        // needed.
        Image titleText = ReflectionHelpers.getField(menus, "titleTextImage");
        // The prompt's band starts 20 scaled pixels below the bottom of the title text and is one
        // small-font line tall. For example, with the title at y 100, an image 60 high and
        // scaleY(20) equal to 20, rows 180 up to 180 plus the font height minus one are scanned.
        int top = menus.titleTextPos[1] + titleText.getHeight() + BaseScreen.scaleY(20);
        int shown = 0;
        for (int f = 0; f < 30; f++) {
            host.frames(1);
            Bitmap screen = host.screen();
            boolean white = false;
            for (int y = top; y < top + BaseScreen.smallFont.getHeight(); y++) {
                for (int x = 0; x < W; x++) {
                    // One white pixel anywhere in the band counts the whole frame as shown. The
                    // scan still runs over the rest of the band.
                    white |= screen.getPixel(x, y) == 0xFFFFFFFF;
                }
            }
            shown += white ? 1 : 0;
        }
        // The result ranges from 0 to 30.
        return shown;
    }

    @Test
    public void startShowsLogoTitlePromptAndTheAnimatedMainMenu() {
        boot();
        // One frame after boot the menu screen is not yet active, and the overlay image (the
        // splash) is set.
        host.frames(1);
        MainMenuScreen menus = GameApp.menuScreen;
        // the splash logo while the game loads
        assertFalse(menus.active);
        assertNotNull(menus.overlayImage);
        host.frames(4);
        // the boy comes in from the right, the title from the left
        int boyX = menus.titleBoyPos[0];
        assertTrue(boyX > 0 && menus.titleTextPos[0] < 0);
        // After 90 frames the boy has moved left and the title has reached x 0 or more.
        host.frames(90);
        assertTrue(menus.titleBoyPos[0] < boyX && menus.titleTextPos[0] >= 0);
        // the prompt blinks: half of each second
        int shown = promptShown(menus);
        // A prompt shown for half of each second gives about 15 frames. The bounds 5 to 25 allow
        // for where the blink phase falls within the sampled second.
        assertTrue(shown > 5 && shown < 25);

        // A tap in the middle passes the title. Twenty frames later the sound prompt is up, with
        // the menu music already chosen.
        host.tap(W / 2, H / 2);
        host.frames(20);
        on(ScreenManager.messageScreen);
        assertEquals(string(R.string.menu_soundprompt), text(ScreenManager.messageScreen.textLayout).trim());
        assertEquals(R.raw.menu, music());
        back(); // no
        // Answering no leaves music() at -1 and disables the sound bank.
        assertEquals(-1, music());
        assertFalse(Application.soundBank.isEnabled());

        // the entries slide in, then the paddles and the ball play on the focused one
        on(MainMenuScreen.mainMenu);
        // isIdle is false while the entries slide in. Thirty frames are enough for the slide to
        // end.
        assertFalse(ScreenManager.isIdle());
        host.frames(30);
        assertTrue(ScreenManager.isIdle());
        // Once the menu is idle, the ball moves from one frame to the next.
        int ballX = MainMenuScreen.ballX;
        host.frames(1);
        assertNotEquals(ballX, MainMenuScreen.ballX);
        Bitmap screen = host.screen();
        WidgetGroup focused = MainMenuScreen.startItem;
        WidgetGroup other = (WidgetGroup) MainMenuScreen.mainMenu.items.elementAt(2);
        // The column is the middle of the paddle at its rightmost x. In the middle row of the
        // focused entry it must differ from the same column in entry 2, which has no paddles.
        int x = MainMenuScreen.paddleMaxX + MainMenuScreen.paddleSprite.getWidth(0) / 2;
        assertNotEquals(screen.getPixel(x, focused.bounds.y + focused.bounds.height / 2),
                screen.getPixel(x, other.bounds.y + other.bounds.height / 2));
    }

    @Test
    public void mainMenuOpensEachEntryAndItsUnlabelledKeyAsksToQuit() {
        start(true);
        // The order follows the entries that choose(i) opens, from index 0 to index 3.
        Object[] screens = { MainMenuScreen.gameModeMenu, MainMenuScreen.optionsMenu, MainMenuScreen.helpMenu,
                MainMenuScreen.aboutMenu };
        for (int i = 0; i < screens.length; i++) {
            choose(i);
            assertSame(screens[i], ScreenManager.current);
            back();
            // Thirty frames let the transition back end before on() checks the main menu.
            host.frames(30);
            on(MainMenuScreen.mainMenu);
        }
        back(); // the right soft key has no label here
        host.frames(30);
        on(ScreenManager.messageScreen);
        assertEquals(string(R.string.menu_confirm_quit), text(ScreenManager.messageScreen.textLayout).trim());
        back(); // no
        host.frames(30);
        on(MainMenuScreen.mainMenu);
        // BACK again reopens the quit prompt. This time OK answers yes, and the activity is
        // finishing.
        back();
        host.frames(30);
        ok(); // yes
        assertTrue(host.controller.get().isFinishing());
    }

    @Test
    public void optionsToggleSoundAndRelabelTheMenusInTheChosenLanguage() {
        start(true);
        // The private SoundPool is fetched so that the Robolectric shadow can tell whether the
        // effect's resource was played.
        SoundPool pool = ReflectionHelpers.getField(Application.soundBank, "soundPool");
        int effect = GameApp.sfxIds[0];
        choose(1);
        // The options screen opens with sound as its focused entry, so DPAD_CENTER toggles it.
        key(KeyEvent.KEYCODE_DPAD_CENTER); // sound off
        assertEquals(-1, music());
        // While sound is off, playSound must not reach the pool. Once sound is on, the same effect
        // does reach it.
        Application.soundBank.playSound(effect);
        assertFalse(shadowOf(pool).wasResourcePlayed(effect));
        key(KeyEvent.KEYCODE_DPAD_CENTER); // and on again
        assertEquals(R.raw.menu, music());
        Application.soundBank.playSound(effect);
        assertTrue(shadowOf(pool).wasResourcePlayed(effect));

        // The label is kept before the switch to prove that the entry is relabelled.
        String play = label(MainMenuScreen.startItem);
        choose(1);
        on(MainMenuScreen.languageMenu);
        // The language menu holds one entry more than there are languages. The language names sit
        // at indices 1 onward.
        assertEquals(1 + LanguageManager.languageNames.length, MainMenuScreen.languageMenu.items.size());
        for (int i = 0; i < LanguageManager.languageNames.length; i++) {
            assertEquals(LanguageManager.languageNames[i],
                    label((WidgetGroup) MainMenuScreen.languageMenu.items.elementAt(i + 1)));
        }
        choose(1); // the second language
        on(MainMenuScreen.optionsMenu);
        assertEquals(LanguageManager.languageCodes[1], LanguageManager.getCurrentLanguage());
        assertNotEquals(play, label(MainMenuScreen.startItem));
        // After the switch the entry's label matches string(), which resolves in the chosen
        // language.
        assertEquals(string(R.string.menu_main_start), label(MainMenuScreen.startItem));
        // The title sprite's name is a fixed prefix plus the language code.
        assertEquals("pngmenu_title_" + LanguageManager.languageCodes[1], MainMenuScreen.menuTitleSprite.name);
    }

    @Test
    public void helpTextsScrollCreditsRollByAndAboutShowsTheVersion() {
        start(true);
        choose(2);
        choose(1); // how to play
        ScrollTextLayout help = (ScrollTextLayout) ScreenManager.current;
        // A drag from three quarters to one quarter of the height, in 10 steps, scrolls the text
        // up, so scrollY becomes negative.
        host.drag(W / 2, H * 3 / 4, W / 2, H / 4, 10);
        float dragged = help.textLayout.scrollY;
        assertTrue(dragged < 0);
        // One key step up raises scrollY, and one step down brings it back to exactly the dragged
        // value, so the two steps are the same size.
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(help.textLayout.scrollY > dragged);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(dragged, help.textLayout.scrollY, 0);
        // a finger held still after a move leaves the text where the move put it
        host.touch(MotionEvent.ACTION_DOWN, W / 2, H / 2);
        host.frames(1);
        host.touch(MotionEvent.ACTION_MOVE, W / 2, H / 2 + 10);
        host.frames(1);
        float moved = help.textLayout.scrollY;
        assertTrue(moved > dragged);
        // Five frames with the finger held still must leave scrollY unchanged: the text does not
        // drift after a move.
        host.frames(5);
        assertEquals(moved, help.textLayout.scrollY, 0);
        host.touch(MotionEvent.ACTION_UP, W / 2, H / 2 + 10);
        host.frames(1);
        back();
        host.frames(30);

        choose(2); // credits
        on(MainMenuScreen.creditsMenu);
        host.frames(30);
        assertTrue(MainMenuScreen.creditsMenu.scrollY < 0);
        // Waits up to 300 rounds of 10 frames for the credits to finish rolling. At the end, the
        // credits screen gives way to the help menu by itself.
        for (int i = 0; i < 300 && ScreenManager.current == MainMenuScreen.creditsMenu; i++) {
            host.frames(10);
        }
        host.frames(30);
        on(MainMenuScreen.helpMenu);
        back();
        host.frames(30);

        choose(3);
        // The About text shows the version from the descriptor, after a "V".
        assertTrue(text(MainMenuScreen.aboutMenu.textLayout).contains("V" + Application.instance.getProperty("MIDlet-Version")));
    }

    private void tap(HitArea area) {
        // Taps the centre of the area's bounds; integer division rounds the centre down.
        host.tap(area.bounds.x + area.bounds.width / 2, area.bounds.y + area.bounds.height / 2);
    }

    @Test
    public void gameModeLeadsThroughCharacterSelectAndTheMapToTheMatch() {
        start(true);
        choose(0);
        choose(0); // quick match
        on(MainMenuScreen.gameDescMenu);
        assertTrue(text(MainMenuScreen.gameDescMenu.textLayout).startsWith(string(R.string.gamedesc_quickmatch_title)));
        ok();
        host.frames(30);
        CharacterSelectScreen select = MainMenuScreen.characterSelectMenu;
        on(select);
        // its title bar comes below the ad banner: the same bar as the soft keys' at the bottom
        Bitmap screen = host.screen();
        int barMiddle = MainMenuScreen.barSprite.getHeight(0) / 2;
        // The pixel at a quarter of the width, in the middle row of the soft-key bar, must equal
        // the pixel in the middle row just below the ad banner. This shows that the same bar is
        // drawn there.
        assertEquals(screen.getPixel(W / 4, MainMenuScreen.barImageY + barMiddle),
                screen.getPixel(W / 4, AdManager.adHeight + barMiddle));
        // the strip: one row
        assertEquals(select.portraitElements[0].bounds.y, select.portraitElements[1].bounds.y);
        assertEquals(0, CharacterSelectScreen.p2Index);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(1, CharacterSelectScreen.p2Index);
        // The left arrow steps the opponent back from 1 to 0, and a tap on the second portrait
        // selects 1 again.
        tap(BaseScreen.touchArrows[0]); // the arrow left of the name
        assertEquals(0, CharacterSelectScreen.p2Index);
        tap(select.portraitElements[1]);
        assertEquals(1, CharacterSelectScreen.p2Index);
        // Index 2 is expected to be locked on a fresh start, so OK leaves character select in
        // place.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        ok(); // locked: no OK
        host.frames(30);
        on(select);
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        ok();
        host.frames(30);
        on(MainMenuScreen.worldMapMenu);
        // The expected stage is the next of the three, wrapping around: from 2, DPAD_RIGHT gives
        // 0.
        int location = (WorldMapScreen.selectedLocation + 1) % 3;
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        ok();
        host.frames(30);
        assertEquals(GameApp.STATE_GAME, GameApp.currentState);
        assertEquals(location, GameScreen.stageId);
        // The opponent's skill is the index chosen in character select.
        assertEquals(1, GameLogic.playerSkill[1]);

        back(); // the pause menu, and from it the main menu
        host.frames(5);
        choose(1);
        choose(0);
        // The chain is Play, then the challenge entry.
        choose(1); // challenge
        assertTrue(text(MainMenuScreen.gameDescMenu.textLayout).startsWith(string(R.string.gamedesc_challenge_title)));
        ok();
        host.frames(30);
        // the bracket: the first two share a column
        assertEquals(select.portraitElements[0].bounds.x, select.portraitElements[1].bounds.x);
        assertNotEquals(select.portraitElements[0].bounds.y, select.portraitElements[1].bounds.y);
        ok();
        // In challenge mode OK goes on to the world map, which then starts the match by itself
        // after about 70 frames, with no choice made.
        host.frames(60);
        on(MainMenuScreen.worldMapMenu);
        host.frames(70);
        assertEquals(GameApp.STATE_GAME, GameApp.currentState);
        assertEquals(WorldMapScreen.selectedLocation, GameScreen.stageId);
    }

    /** Puts the match at its summary, lost. */
    private void loseMatch() {
        // Giving the opponent GAMES_TO_WIN games and jumping to the summary phase ends the match
        // as lost without playing it. finishMatch then leaves the summary.
        GameScreen.setScores[1] = GameScreen.GAMES_TO_WIN;
        GameScreen.gameState.setPhase(GameScreen.PHASE_SUMMARY);
        finishMatch();
    }

    @Test
    public void afterQuickMatchTheMainMenuAfterLostChallengeTheRetry() {
        start(true);
        playMatch(0);
        winMatch();
        on(MainMenuScreen.mainMenu);

        playMatch(1);
        loseMatch();
        on(ScreenManager.messageScreen);
        assertEquals(string(R.string.game_retry_lost), text(ScreenManager.messageScreen.textLayout).trim());
        // Retry starts the match again from 0 games. The second loss is answered with back, which
        // declines the retry and returns to the game mode menu.
        ok(); // retry
        host.frames(30);
        assertEquals(GameApp.STATE_GAME, GameApp.currentState);
        assertEquals(0, GameScreen.setScores[1]);
        loseMatch();
        back();
        host.frames(30);
        on(MainMenuScreen.gameModeMenu);
    }

    @Test
    public void wonChallengeUnlocksTheNextOpponentAndTheLastWinsTheTrophy() {
        start(true);
        playMatch(1);
        winMatch();
        on(MainMenuScreen.opponentMenu);
        // The opponent screen names character 2, the one the win just unlocked.
        assertTrue(text(MainMenuScreen.opponentMenu).contains(CharacterSelectScreen.characterName(2)));
        assertEquals(1, CharacterSelectScreen.unlocked[2]);
        ok();
        host.frames(30);
        on(MainMenuScreen.characterSelectMenu);
        assertEquals(1, CharacterSelectScreen.p2Index);

        // All 15 opponents are opened and the first 14 marked cleared, so index 14 is the last one
        // left.
        for (int i = 0; i < 15; i++) {
            CharacterSelectScreen.unlocked[i] = 1;
            CharacterSelectScreen.cleared[i] = i < 14;
        }
        // Two steps left from 1 wrap around the 15 entries: from 1 to 0, then to 14.
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(14, CharacterSelectScreen.p2Index);
        ok();
        // The 130 frames cover the world map's automatic start of the challenge match.
        host.frames(130);
        winMatch();
        on(MainMenuScreen.characterSelectMenu);
        assertEquals(6, CharacterSelectScreen.state); // the trophy
        // and its words below the ad banner
        Bitmap screen = host.screen();
        int words = 0;
        // The band from the bottom of the ad banner down three game-font lines is scanned for the
        // words' light yellow: red above 230, green above 220, blue between 120 and 230.
        for (int y = AdManager.adHeight; y < AdManager.adHeight + MainMenuScreen.gameFont.getHeight() * 3; y++) {
            for (int x = 0; x < W; x++) {
                int c = screen.getPixel(x, y);
                words += Color.red(c) > 230 && Color.green(c) > 220 && Color.blue(c) > 120 && Color.blue(c) < 230 ? 1 : 0;
            }
        }
        assertTrue(words > 0);
        ok();
        host.frames(30);
        on(MainMenuScreen.creditsMenu);
        // Only the first word of the well-done string is searched for in the credits text.
        assertTrue(text(MainMenuScreen.creditsMenu).contains(string(R.string.menu_help_credits_well_done).split(" ")[0]));
    }

    @Test
    public void savedMatchAsksToContinueAndResumesWhereItWas() {
        start(true);
        playMatch(0);
        // The scores are set directly to 7 and 4 so that the restored match can be recognised.
        GameScreen.gameState.scoreCount[0] = 7;
        GameScreen.gameState.scoreCount[1] = 4;
        back();
        host.frames(5);
        choose(1); // main menu
        on(MainMenuScreen.mainMenu);
        // After restart, Play and then Quick Match find the saved match and ask whether to
        // continue it.
        restart();
        choose(0);
        choose(0);
        on(ScreenManager.messageScreen);
        assertEquals(string(R.string.menu_confirm_new_game), text(ScreenManager.messageScreen.textLayout).trim());
        ok(); // continue
        host.frames(30);
        assertEquals(GameApp.STATE_GAME, GameApp.currentState);
        assertEquals(7, GameScreen.gameState.scoreCount[0]);
        assertEquals(4, GameScreen.gameState.scoreCount[1]);
    }

    @Test
    public void eachScreenPlaysItsMusic() {
        start(true);
        assertEquals(R.raw.menu, music());
        choose(0);
        // Challenge mode: the description's OK brings character select's music, and the world map
        // keeps that music.
        choose(1);
        ok();
        host.frames(30);
        assertEquals(R.raw.charselect, music());
        ok();
        host.frames(30);
        on(MainMenuScreen.worldMapMenu);
        assertEquals(R.raw.charselect, music());
        // After 100 frames the map has started the match, and the stage music is looked up by
        // stageId.
        host.frames(100);
        int[] stageMusic = { R.raw.china2, R.raw.america2, R.raw.europe2 };
        assertEquals(stageMusic[GameScreen.stageId], music());
        // With cheats on, STAR and then OK every 20 frames, for at most 20 rounds, lead to the
        // summary and its win music.
        BaseScreen.cheatsEnabled = true;
        key(KeyEvent.KEYCODE_STAR);
        for (int i = 0; i < 20 && GameScreen.gameState.phase != GameScreen.PHASE_SUMMARY; i++) {
            host.frames(20);
            ok();
        }
        assertEquals(R.raw.win, music());
        host.frames(20);
        ok();
        host.frames(5);
        on(MainMenuScreen.opponentMenu);
        host.frames(70); // the jingle ends
        assertEquals(R.raw.charselect, music());
        ok();
        host.frames(30);
        back();
        host.frames(30);
        on(MainMenuScreen.gameModeMenu);
        assertEquals(R.raw.menu, music());
    }
}
