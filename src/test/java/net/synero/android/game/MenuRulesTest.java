/*
 * Plays the game's menus through taps and key presses to check rules that menu navigation relies
 * on. These rules are focus wrapping, the order of unlock screens, the sound and language choices
 * kept across a restart, and the save prompt. Each test starts from the main menu after answering
 * the sound prompt. It then reads focus indexes, screen text and app statics to check the outcome.
 */
package net.synero.android.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;

import net.synero.android.R;
import net.synero.android.lib.resources.LanguageManager;
import net.synero.android.lib.sys.Application;

/** The rules the menu jobs rest on. */
public class MenuRulesTest extends MenuTest {

    @Test
    public void focusWrapsAtBothEndsAndSkipsTitles() {
        // Moving up from index 0 lands on the last entry, and moving down from there lands back on
        // 0.
        start(true);
        assertEquals(0, MainMenuScreen.mainMenu.focusIndex);
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(MainMenuScreen.mainMenu.items.size() - 1, MainMenuScreen.mainMenu.focusIndex);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(0, MainMenuScreen.mainMenu.focusIndex);
        // On the help menu the first focusable entry is 1, so wrapping runs between 3 and 1 and
        // never stops on 0.
        choose(2); // help: its title comes first and takes no focus
        assertEquals(1, MainMenuScreen.helpMenu.focusIndex);
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(3, MainMenuScreen.helpMenu.focusIndex);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(1, MainMenuScreen.helpMenu.focusIndex);
    }

    @Test
    public void newOpponentsShowLatestFirstThenCharacterSelect() {
        start(true);
        playMatch(1);
        // The win then queues character 2 after 5, and the latest one, 2, is the one shown first.
        MainMenuScreen.unlockOpponent(5); // a second unlock waits beside the one the win brings
        winMatch();
        assertTrue(text(MainMenuScreen.opponentMenu).contains(CharacterSelectScreen.characterName(2)));
        ok();
        host.frames(5);
        assertTrue(text(MainMenuScreen.opponentMenu).contains(CharacterSelectScreen.characterName(5)));
        ok();
        host.frames(30);
        // Once both unlock screens are confirmed, the flow goes on to character select.
        on(MainMenuScreen.characterSelectMenu);
    }

    @Test
    public void languageAndSoundAreKeptAcrossARestart() {
        start(true);
        choose(1);
        key(KeyEvent.KEYCODE_DPAD_CENTER); // sound off
        choose(1);
        choose(3); // the fourth language
        // The run goes through pause, stop and destroy, and a new host passes the title again.
        restart();
        on(MainMenuScreen.mainMenu); // no sound prompt without sound
        assertFalse(Application.soundBank.isEnabled());
        assertEquals(LanguageManager.languageCodes[3], LanguageManager.getCurrentLanguage());
        // The start label equals the string looked up now, so the labels follow the chosen
        // language.
        assertEquals(string(R.string.menu_main_start), label(MainMenuScreen.startItem));
        // The title sprite is picked by the language code, here the fourth code.
        assertEquals("pngmenu_title_" + LanguageManager.languageCodes[3], MainMenuScreen.menuTitleSprite.name);
    }

    @Test
    public void savePromptContinuesOrDeletesTheMatchAndStartsOver() {
        start(true);
        playMatch(0);
        back();
        host.frames(5);
        // These three choices reach the prompt about the match saved in mode 0.
        choose(1);
        choose(0);
        choose(0);
        ok(); // continue
        host.frames(30);
        assertEquals(GameApp.STATE_GAME, GameApp.currentState);
        back();
        host.frames(5);
        choose(1);
        choose(0);
        choose(0);
        // The right soft key, BACK or NO, drops the saved match instead of continuing it.
        back(); // a new game
        host.frames(30);
        on(MainMenuScreen.gameDescMenu);
        assertFalse(GameApp.hasSavedGame(0));
    }
}
