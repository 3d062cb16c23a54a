/*
 * Lists the royale king's sound cues, each pairing a sound event with a fixed volume and pitch.
 * The fight host plays them as FloorSoundCue values and reads their pitch through a type check.
 */
package selnenor.vault.entity.boss.royale;

import selnenor.vault.entity.boss.floor.FloorSoundCue;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

public enum RoyaleKingSoundCue implements FloorSoundCue {
    LOCK(SoundEvents.f_12217_, 0.9F, 1.2F),
    IMPACT(SoundEvents.f_11913_, 0.5F, 1.2F),
    STRIKE_WINDUP(SoundEvents.f_11669_, 0.5F, 1.6F),
    STRIKE(SoundEvents.f_12317_, 1.0F, 0.7F),
    FANGS(SoundEvents.f_11865_, 1.0F, 0.9F),
    LEAP(SoundEvents.f_12230_, 1.0F, 0.6F),
    HANG(SoundEvents.f_11699_, 0.8F, 1.4F),
    /**
     * IMPACT, SLAM and ROAR_BLAST share one sound event and differ only in volume and pitch.
     */
    SLAM(SoundEvents.f_11913_, 1.0F, 0.8F),
    SKULL_CHARGE(SoundEvents.f_12423_, 1.0F, 0.5F),
    SKULL_RAIN(SoundEvents.f_12558_, 0.8F, 0.9F),
    SKULL_LAND(SoundEvents.f_12381_, 1.0F, 0.8F),
    SPIN_WINDUP(SoundEvents.f_11998_, 1.0F, 0.7F),
    SPIN(SoundEvents.f_12317_, 0.7F, 1.3F),
    ROAR(SoundEvents.f_12563_, 1.5F, 0.8F),
    ROAR_BLAST(SoundEvents.f_11913_, 1.0F, 0.6F);

    private final SoundEvent soundEvent;
    private final float volume;
    private final float pitch;

    RoyaleKingSoundCue(SoundEvent soundEvent, float volume, float pitch) {
        this.soundEvent = soundEvent;
        this.volume = volume;
        this.pitch = pitch;
    }

    @Override
    public SoundEvent getSoundEvent() {
        return this.soundEvent;
    }

    @Override
    public float getVolume() {
        return this.volume;
    }

    /**
     * This is not part of FloorSoundCue, so the fight host's pitchOf reaches it only after
     * checking the cue's type.
     */
    public float getPitch() {
        return this.pitch;
    }
}
