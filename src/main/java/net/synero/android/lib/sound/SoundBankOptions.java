/*
 * Saves and restores a SoundBank's on/off state and volumes through the SaveGame stream hooks,
 * reading and writing the bank's fields directly.
 */
package net.synero.android.lib.sound;

import android.content.Context;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import net.synero.android.lib.resources.persistence.SaveGame;

public final class SoundBankOptions extends SaveGame
{
    public SoundBankOptions(SoundBank soundBank, Context context, String name)
    {
        super(context, name);
        this.soundBank = soundBank;
    }

    @Override
    protected final void writeTo(DataOutputStream dos)
    {
        try
        {
            // An unset saved state takes the current state before writing, so the record carries a
            // real value once one has been set.
            if(soundBank.savedState == soundBank.stateUnset)
                soundBank.savedState = soundBank.state;
            // Order is saved state, state, effect volume, music volume; readFrom reads in this
            // same order.
            dos.writeByte(soundBank.savedState);
            dos.writeByte(soundBank.state);
            dos.writeFloat(soundBank.sfxVolume);
            dos.writeFloat(soundBank.musicVolume);
        }
        catch(Exception e)
        {
            Log.e("SoundBank", "\n\n*******************************************************\n EXP saveOptions()" + e.toString() + "\n*******************************************************\n\n");
            e.printStackTrace();
        }
    }

    @Override
    protected final void readFrom(DataInputStream dis)
    {
        try
        {
            // Fields are set as they are read, so a stream that ends early leaves the bank's
            // earlier values in the fields after that point.
            soundBank.savedState = dis.readByte();
            soundBank.state = dis.readByte();
            soundBank.sfxVolume = dis.readFloat();
            soundBank.musicVolume = dis.readFloat();
        }
        catch(Exception e)
        {
            Log.e("SoundBank", "\n\n*******************************************************\n EXP loadOptions()" + e.toString() + "\n*******************************************************\n\n");
            e.printStackTrace();
        }
    }

    final SoundBank soundBank;
}
