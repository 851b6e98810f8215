/*
 * Pairs a sound choice with a playback volume, which starts at 0.8.
 */
package com.dalnedor.soundManager;

public class SoundType {

    public SoundTypeEnum SoundType;

    public float VolumeLevel;

    public SoundType(SoundTypeEnum soundType)
    {
        SoundType = soundType;
        VolumeLevel = 0.8f;
    }
}
