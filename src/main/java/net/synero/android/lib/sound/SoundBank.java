/*
 * Plays short effects through a SoundPool and one background track through a MediaPlayer, gated by
 * an on/off state saved by SoundBankOptions. Effects are loaded by resource id into a map of pool
 * ids and played by resource id. Music goes through startMusic, which skips the track already
 * current, or forcePlayMusic, which always restarts. currentMusic tracks that track and is cleared
 * whenever music is stopped or released.
 */
package net.synero.android.lib.sound;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.synero.android.R;
import net.synero.android.lib.sys.Application;

public final class SoundBank
{
    
    public SoundBank(Context c)
    {
        loaded = false;
        stateUnset = -1;
        stateOff = 0;
        stateOn = 1;
        savedState = stateUnset;
        state = stateUnset;
        sfxVolume = 1.0F;
        musicVolume = 1.0F;
        loadedCount = 0;
        reserved = 0;
        soundIds = new HashMap();
        context = c;
         ((Activity)context).setVolumeControlStream(AudioManager.STREAM_MUSIC);
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        // Loading runs after the defaults above, so saved state and volumes replace them.
        optionsStore = new SoundBankOptions(this, Application.appContext, "sound");
        optionsStore.load();
        musicCursor = -1;
        musicCursorBackup = musicCursor;
        currentMusic = -1;
        currentMusicBackup = currentMusic;
    }

    public void loadSounds(int resources[])
    {
        for(int i = 0; i < resources.length; i++)
        {
            int resID = resources[i];
            // Priority 1; each load adds to loadedCount, so loading one resource twice counts
            // twice and the map keeps the later pool id.
            int loadedId = soundPool.load(context, resID, 1);
            soundIds.put(resID, loadedId);
            loadedCount++;
        }

    }

    public void unloadSounds()
    {
        for(Iterator iterator = soundIds.values().iterator(); iterator.hasNext(); loadedCount--)
        {
            int soundId = ((Integer)iterator.next()).intValue();
            soundPool.stop(soundId);
            soundPool.unload(soundId);
        }

    }

    public void playSound(int id)
    {
        try
        {
            // Effects play once at sfxVolume only when enabled and not muted; an id never loaded
            // fails on unboxing and the exception is swallowed.
            if(state == stateOn && !Application.muted)
            {
                int sound = ((Integer)soundIds.get(id)).intValue();
                soundPool.setLoop(sound, 0);
                soundPool.play(((Integer)soundIds.get(id)).intValue(), sfxVolume, sfxVolume, 1, 0, 1.0F);
            }
        }
        catch(Exception exception) { }
    }

    public boolean isEnabled()
    {
        return state == stateOn;
    }

    public void setEnabled(boolean enabled)
    {
        // Written to the options store at once.
        state = enabled ? stateOn : stateOff;
        savedState = state;
        optionsStore.save();
    }

    /**
     * Unlike playMusic, this ignores the mute flag and the current-track check, restarts even the
     * same track and plays at full volume; loopcount -1 loops, any other value plays once.
     */
    public void forcePlayMusic(int resID, int loopcount)
    {
        try
        {
            stopMusic();
            if(state == stateOn)
            {
                loadMusic(resID);
                if(loopcount == -1)
                    music.setLooping(true);
                else
                    music.setLooping(false);
                music.setVolume(1.0F, 1.0F);
                music.start();
                currentMusic = resID;
            }
        }
        catch(Exception e)
        {
            Log.e("SoundBank", "Error in forcePlayMusic", e);
        }
    }

    /* Play Confirm Sound */
    public void playConfirm()
    {
        try
        {		 
            // The confirm sound goes through the music player, so it replaces any background
            // track, and it is skipped while it is itself the current track.
            startMusic(R.raw.confirm, 0, musicVolume);
        }
        catch(Exception exception) { }
    }
    
    public void playMusic(int resID, int loopcount)
    {
        try
        {
            startMusic(resID, loopcount, musicVolume);
        }
        catch(Exception exception) { }
    }

    public void stopMusic()
    {
        try
        {
            if(music != null && music.isPlaying())
                music.stop();
            // the stopped track may start again
            currentMusic = -1;
        }
        catch(Exception e)
        {
            Log.e("SoundBank", "Error in stopMusic()", e);
        }
    }
    
    /* Start Music Player */
    private void startMusic(int resID, int loopcount, float volume)
    {	
        try
        {
            // The last track started does not start again until it is stopped or released.
            if(currentMusic == resID)
                return;
            stopMusic();
	    
            // currentMusic is set only after a start, so a call while muted or disabled leaves it
            // at -1 after the stop above.
            if(state == stateOn && !Application.muted)
            {		
		loadMusic(resID);		    
		if(loopcount == -1){
		    music.setLooping(true);
		}else{
		    music.setLooping(false);
		}
  		music.setVolume(volume, volume);
		music.start();
		currentMusic = resID;
            }			   
        }catch(Exception exception) { }
    }
    
    private void loadMusic(int resID)
    {
        // the player of the last track goes before a new one is made
        releaseMusic();
        music = MediaPlayer.create(context, resID);
    }
    
    public void releaseMusic()
    {
        if(music == null) return;
        try {
            if(music.isPlaying()) {
                music.stop();
            }
        }
        catch(Exception exception) { }
        music.release();
        // the released player plays nothing, so the same track may start again
        currentMusic = -1;
    }

    public int getCurrentMusic()
    {
        return currentMusic;
    }

    public boolean isMusicPlaying()
    {
        boolean ret = false;
        try
        {
            // Before any player is made, or when the call fails, the caught exception leaves the
            // answer false.
            ret = music.isPlaying();
        }
        catch(Exception exception) { }
        return ret;
    }

    public boolean isSoundUnset()
    {
	// Reads the store again first, so the answer follows what is saved rather than the in-memory
	// state alone.
	optionsStore.load();
	return state == stateUnset;
    }

    public static SoundBankOptions optionsStore;
    private SoundPool soundPool;
    static private HashSet activeSounds = new HashSet();
    Context context;
    Map soundIds;
    boolean loaded;
    /**
     * state and savedState hold one of these three values, both starting at stateUnset.
     */
    public byte stateUnset;
    public byte stateOff;
    public byte stateOn;
    byte savedState;
    byte state;
    float sfxVolume;
    float musicVolume;
    public int loadedCount;
    int reserved;
    private MediaPlayer music;
    private int currentMusic;
    private int currentMusicBackup;
    private int musicCursor;
    private int musicCursorBackup;
    
    public void stopAllSounds() {
        Set keys = soundIds.keySet();
        Iterator iterator = keys.iterator();
        while (iterator.hasNext()) {
            Integer key = (Integer)iterator.next();
            Integer value = (Integer)soundIds.get(key);
            if (value != null) {
                soundPool.stop(value);
            }
        }
    }
}
