/*
 * Checks two parts of SoundBank. The sound choice outlives the object, since each new SoundBank on
 * the same activity reads it back. A stopped track can start again, and switching tracks ends the
 * earlier player.
 */
package net.synero.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import net.synero.android.R;
import net.synero.android.lib.sound.SoundBank;

public class SoundBankTest extends LibTest {
    @Test
    public void theSoundChoiceIsSavedAndReadBack() {
        // Before any setEnabled, a new bank reports the choice as unset.
        assertTrue(new SoundBank(activity).isSoundUnset());
        new SoundBank(activity).setEnabled(true);
        assertTrue(new SoundBank(activity).isEnabled());
        new SoundBank(activity).setEnabled(false);
        SoundBank later = new SoundBank(activity);
        assertFalse(later.isEnabled());
        assertFalse(later.isSoundUnset());
    }

    @Test
    public void aStoppedTrackStartsAgainAndANewTrackReleasesTheLastPlayer() {
        // The shadow player needs media info for each source: every source gets a length of 2000
        // ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        SoundBank bank = new SoundBank(activity);
        bank.setEnabled(true);
        bank.playMusic(R.raw.menu, -1);
        bank.stopMusic();
        bank.playMusic(R.raw.menu, -1);
        assertTrue(bank.isMusicPlaying());
        // The private field holds the player of the menu track before the switch.
        MediaPlayer menu = ReflectionHelpers.getField(bank, "music");
        bank.playMusic(R.raw.charselect, -1);
        // END is the state of a released player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(menu).getState());
        assertTrue(bank.isMusicPlaying());
    }
}
