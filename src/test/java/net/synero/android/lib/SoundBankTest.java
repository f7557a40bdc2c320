package net.synero.android.lib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import net.synero.android.lib.sound.SoundBank;

public class SoundBankTest extends LibTest {
    @Test
    public void theSoundChoiceIsSavedAndReadBack() {
        assertTrue(new SoundBank(activity).isMusicUnset());
        new SoundBank(activity).setEnabled(true);
        assertTrue(new SoundBank(activity).isEnabled());
        new SoundBank(activity).setEnabled(false);
        SoundBank later = new SoundBank(activity);
        assertFalse(later.isEnabled());
        assertFalse(later.isMusicUnset());
    }
}
