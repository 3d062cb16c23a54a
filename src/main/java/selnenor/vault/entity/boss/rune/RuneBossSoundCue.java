/*
 * Gives each Rune Boss sound cue a fixed sound event, volume and pitch, which the getters return
 * unchanged on every call.
 */
package selnenor.vault.entity.boss.rune;

import selnenor.vault.entity.boss.floor.FloorSoundCue;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/**
 * The Rune Boss's sounds, by name - each cue pairs a vanilla sound event with its volume and pitch.
 */
public enum RuneBossSoundCue implements FloorSoundCue {
    LOCK(SoundEvents.f_12217_, 0.9F, 1.4F),

    /**
     * Several cues reuse one event and differ only in volume and pitch: IMPACT, SLAM and CRACK all
     * share this event at volumes 0.5, 1.0 and 0.7.
     */
    IMPACT(SoundEvents.f_11913_, 0.5F, 1.2F),
    SLAM_RAISE(SoundEvents.f_11998_, 1.0F, 0.6F),
    SLAM(SoundEvents.f_11913_, 1.0F, 0.7F),
    SLAM_WAVE(SoundEvents.f_12363_, 0.6F, 0.6F),
    HAND_CRACK(SoundEvents.f_12442_, 1.0F, 0.6F),
    THROW(SoundEvents.f_12520_, 1.0F, 0.6F),
    HAND_LAND(SoundEvents.f_11668_, 0.6F, 0.6F),
    /**
     * HAND_REJOIN and CLAP_RISE reuse SLAM_RAISE's event, at pitches 1.2 and 0.4 against its 0.6.
     */
    HAND_REJOIN(SoundEvents.f_11998_, 0.6F, 1.2F),
    CLAP_RISE(SoundEvents.f_11998_, 1.0F, 0.4F),
    CLAP(SoundEvents.f_12600_, 1.0F, 0.8F),
    CRACK(SoundEvents.f_11913_, 0.7F, 0.9F),
    PUNCH(SoundEvents.f_12316_, 1.0F, 0.6F),
    SNARL(SoundEvents.f_12363_, 0.6F, 1.4F),
    LEAP(SoundEvents.f_12230_, 1.0F, 0.8F),
    LEAP_LAND(SoundEvents.f_12361_, 1.0F, 0.7F),
    VANISH(SoundEvents.f_11852_, 0.8F, 0.6F),
    WHISPER(SoundEvents.f_12404_, 1.0F, 0.8F),
    BLADE_HISS(SoundEvents.f_12344_, 1.0F, 0.7F),
    SLICE(SoundEvents.f_12317_, 1.0F, 0.9F),
    /**
     * Same event and volume as SLICE, with pitch raised from 0.9 to 1.2 for a higher variant.
     */
    SLICE_HIGH(SoundEvents.f_12317_, 1.0F, 1.2F),
    JAB(SoundEvents.f_12314_, 1.0F, 1.1F);

    /**
     * The fields are final and set only in the constructor, so a cue's values cannot change after
     * the enum loads.
     */
    private final SoundEvent soundEvent;
    private final float volume;
    private final float pitch;

    RuneBossSoundCue(SoundEvent soundEvent, float volume, float pitch) {
        this.soundEvent = soundEvent;
        this.volume = volume;
        this.pitch = pitch;
    }

    /** The event played on this cue. */
    @Override
    public SoundEvent getSoundEvent() {
        return this.soundEvent;
    }

    /** The playback volume. */
    @Override
    public float getVolume() {
        return this.volume;
    }

    /** The playback pitch. */
    public float getPitch() {
        return this.pitch;
    }
}
