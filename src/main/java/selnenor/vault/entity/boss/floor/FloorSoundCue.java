package selnenor.vault.entity.boss.floor;

import net.minecraft.sounds.SoundEvent;

/**
 * A sound event together with the volume it is played at.
 */
public interface FloorSoundCue {
	SoundEvent getSoundEvent();

	/**
	 * Volume paired with getSoundEvent() when the cue is played.
	 */
	float getVolume();
}
