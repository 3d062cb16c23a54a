/*
 * Gives each Vessel fight sound cue a name and a playback volume, and holds the sound event bound
 * to it at run time. bind must be called for a cue before getSoundEvent is read, or that read
 * throws.
 */
package selnenor.vault.entity.boss.vessel;

import selnenor.vault.entity.boss.floor.FloorSoundCue;

import net.minecraft.sounds.SoundEvent;

/**
 * Sound cues of the Vessel fight; each maps to a {@code vessel_<name>} sound event.
 */
public enum VesselSoundCue implements FloorSoundCue {

	/**
	 * The first argument is the suffix that getSoundName joins after the prefix; the second is the
	 * volume getVolume returns.
	 */
	SWING_WARN("swing_warn", 1.2f),
	SWING         ("swing", 1.6f),
	SWING_HEAVY("swing_heavy", 2f),
	SPIN_WARN("spin_warn", 1.6f),
	ROAR("roar", 3f),
	ROAR_VOID("roar_void", 3f),
	STOMP("stomp", 3f),
	IMPACT     ("impact",      1.6F),
	BOOM("boom", 3f),
	COLLAPSE("collapse", 3f),
	SLAM("slam", 2f),
	LOCK("lock", 1.6f),
	RUSH_AIM("rush_aim", 2f),
	RUSH("rush", 2f),
	GRAB_CAST("grab_cast", 2f),
	GRAB("grab", 2f),
	REWIND("rewind", 3f),
	CLAP("clap", 2f),
	SPEARS_CAST("spears_cast", 2f),
	SPEAR_FALL("spear_fall", 1.2f),
	SPEAR_LAND("spear_land",    1.2F),
	HOURGLASS("hourglass", 3f),
	ORBS_CAST("orbs_cast", 2f),
	ORB_LAUNCH("orb_launch",   1.4F),
	ORB_POP    ("orb_pop",     1.2F),
	ORB_BURN("orb_burn", 1.2f),
	TETHER("tether", 2f),
	TETHER_BREAK("tether_break", 2f),
	FORECLOSE      ("foreclose", 2F),
	LEDGER         ("ledger",     3f),
	STAMP("stamp", 2f),
	TAX_DRAW("tax_draw", 2f),
	BLINK_WARN("blink_warn", 1.4f),
	BLINK("blink", 1.6f),
	RIFT("rift", 1f),
	GONG("gong", 4f),
	TIME_STOP("time_stop", 4f),
	EMPTY("empty", 4f),
	VOLLEY("volley", 2f),
	VOLLEY_FLY("volley_fly", 2f),
	STAGGER("stagger", 3f),
	STAGGER_GAIN("stagger_gain", 0.8f),
	PICKUP("pickup", 0.6f),
	SPILL("spill", 1f),
	HURT("hurt", 1f),
	KILL("kill", 4f),
	ENRAGE("enrage", 4f),
	CURTAIN_RISE("curtain_rise", 3f),
	LEDGER_TOTAL("ledger_total", 3f),
	ROULETTE("roulette", 3f),
	WHEEL_TICK("wheel_tick", 2f),
	WHEEL_STOP("wheel_stop", 3f),
	LAST_CALL      ("last_call",  4F);

	/**
	 * Joined ahead of each cue name, so SWING_WARN yields "vessel_swing_warn".
	 */
	private static final String SOUND_PREFIX = "vessel_";

	private final String cueName;
	private final float volume;
	/**
	 * Enum constants are single shared instances, so one bind is seen by every user of that cue;
	 * the field stays null until bind runs.
	 */
	private SoundEvent soundEvent;

	VesselSoundCue(String cueName, float volume) {
		this.cueName = cueName;
		this.volume = volume;
	}

	public String getSoundName() {
		return SOUND_PREFIX + this.cueName;
	}

	@Override
	public float getVolume() {
		return this.volume;
	}

	@Override
	public SoundEvent getSoundEvent() {
		// Failing here names the missing sound at once, rather than handing a null event to the
		// caller.
		if (this.soundEvent == null) {
			throw new IllegalStateException("Vessel sound " + this.getSoundName()
				+ " is used before the sound registry event");
		}
		return this.soundEvent;
	}

	/** Binds the registered sound event to this cue. */
	public void bind(SoundEvent registeredEvent) {
		// A later call replaces the earlier event, and passing null makes getSoundEvent throw
		// again.
		this.soundEvent = registeredEvent;
	}
}
