/*
 * The four sounds that SoundPlayer maps to bundled raw resources.
 */
package com.dalnedor.soundManager;

public enum SoundTypeEnum
{
    Suceeded,
    Failed,
    PresentCard,
    RemoveCard
}
