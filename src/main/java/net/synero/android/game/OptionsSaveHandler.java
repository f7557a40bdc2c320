/*
 * Persists progress kept across matches through SaveGame. writeTo() and readFrom() walk
 * CharacterSelectScreen's unlocked and cleared arrays, then creditsPending and
 * GameScreen.bestRally, so the two methods must change together. An error is logged and ends the
 * walk.
 */
package net.synero.android.game;

import android.content.Context;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import net.synero.android.lib.resources.persistence.SaveGame;

/**
 * Stores unlock bytes, cleared flags, the music flag and the best rally, in that order.
 */
public final class OptionsSaveHandler extends SaveGame {

    final MainMenuScreen menuScreen;

    public OptionsSaveHandler(final MainMenuScreen screen, final Context context, final String storageId) {
        super(context, storageId);
        this.menuScreen = screen;
    }

    @Override
    protected final void readFrom(DataInputStream istream) {


        try {


            // Array lengths are not stored. The reader takes as many entries as the arrays hold
            // now: one byte per unlocked entry and one boolean per cleared entry.
            for (int i = 0; i < CharacterSelectScreen.unlocked.length; i++) {
                CharacterSelectScreen.unlocked[i] = istream.readByte();
            }

            for (int i = 0; i < CharacterSelectScreen.cleared.length; i++) {
                CharacterSelectScreen.cleared[i] = istream.readBoolean();
            }

            CharacterSelectScreen.creditsPending = istream.readBoolean();
            GameScreen.bestRally = istream.readInt();


        } catch (Exception e) {
            // On failure, the values read before the error stay set and the rest keep their
            // previous values.
            Log.e(MainMenuScreen.logTag, "\n\n*******************************************************\n EXP loadOptions()" + e.toString() + "\n*******************************************************\n\n");
            e.printStackTrace();
        }
    }

    @Override
    protected final void writeTo(DataOutputStream ostream) {
        try {


            for (int i = 0; i < CharacterSelectScreen.unlocked.length; i++) {
                ostream.writeByte(CharacterSelectScreen.unlocked[i]);
            }

            for (int i = 0; i < CharacterSelectScreen.cleared.length; i++) {
                ostream.writeBoolean(CharacterSelectScreen.cleared[i]);
            }

            ostream.writeBoolean(CharacterSelectScreen.creditsPending);
            // The only int in the record, written last.
            ostream.writeInt(GameScreen.bestRally);

        } catch (Exception e) {
            Log.e(MainMenuScreen.logTag, "\n\n*******************************************************\n EXP saveOptions()" + e.toString() + "\n*******************************************************\n\n");
            e.printStackTrace();
        }

    }
}
