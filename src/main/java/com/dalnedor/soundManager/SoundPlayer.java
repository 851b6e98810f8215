/*
 * Plays short feedback sounds that are bundled as raw resources. The resource is chosen from a
 * SoundType's enum value, and its volume is applied to both channels. At most one MediaPlayer is
 * held at a time: PlaySound releases the previous one before it creates the next, and Dispose
 * releases the last one.
 */
package com.dalnedor.soundManager;

import android.content.Context;
import android.media.MediaPlayer;

import androidx.appcompat.app.AppCompatActivity;

import com.dravator.paycorptransactlib.R;

public class SoundPlayer {

    private final Context _context;
    /**
     * Null until the first PlaySound, and null again after Dispose.
     */
    private MediaPlayer mediaPlayer;

    public SoundPlayer(final AppCompatActivity activity)
    {
        // Only the activity's base context is kept, and it is used to load the raw resources.
        _context = activity.getBaseContext();
    }

    public void PlaySound(SoundType soundType) {
        try
        {
            // Releasing first means a quick second call cuts off the sound still playing instead
            // of overlapping it.
            if (mediaPlayer != null)
            {
                if (mediaPlayer.isPlaying ())
                {
                    mediaPlayer.stop ();
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }

            // succeeded1 is the fallback, so Suceeded and any value that none of the checks below
            // match play it.
            int soundId = R.raw.succeeded1;

            if (soundType.SoundType == SoundTypeEnum.Failed)
            {
                soundId = R.raw.failed1;
            }

            if (soundType.SoundType == SoundTypeEnum.PresentCard)
            {
                soundId = R.raw.presentcard1;
            }

            if (soundType.SoundType == SoundTypeEnum.Suceeded)
            {
                soundId = R.raw.succeeded1;
            }

            if (soundType.SoundType == SoundTypeEnum.RemoveCard)
            {
                soundId = R.raw.removecard1;
            }

            // If create cannot prepare the resource it returns null, setVolume then throws, and
            // the catch only prints the exception, so nothing plays.
            mediaPlayer = MediaPlayer.create(_context, soundId);
            mediaPlayer.setVolume(soundType.VolumeLevel, soundType.VolumeLevel);
            mediaPlayer.start();
        }
        catch (Exception exc)
        {
            exc.printStackTrace();
        }
    }

    public void Dispose() {

        if (mediaPlayer != null) {

            if (mediaPlayer.isPlaying ()) {
                mediaPlayer.stop();
            }

            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
