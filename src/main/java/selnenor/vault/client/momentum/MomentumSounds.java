/*
 * Turns the momentum bar into a looping wind sound and a one-off whoosh. MomentumClient calls tick
 * once per client tick. That call only writes the target volume and pitch into static fields and
 * starts a WindLoopSound when none is running. The running sound reads those shared targets in its
 * own per-tick update and stops itself after enough silence. playTopSpeedWhoosh is called
 * separately at the top-speed beat.
 */
package selnenor.vault.client.momentum;

import selnenor.vault.init.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The momentum trinket's sound: a wind loop that gets louder and higher as the momentum bar
 * fills, and a whoosh in the one beat you reach full speed.
 *
 * The wind runs on a vanilla tickable sound instance; its volume and pitch glide towards a
 * per-tick target (exponential smoothing, coefficient {@link #WIND_CATCH_UP_PER_TICK} per tick)
 * instead of snapping.
 */
@OnlyIn(Dist.CLIENT)
final class MomentumSounds {

    private static final float TOP_SPEED_SOUND_VOLUME = 0.1F;
    private static final float TOP_SPEED_SOUND_PITCH = 1.35F;

    // ------------------------------------------------------------------------------------------
    // The wind's amplitude
    // ------------------------------------------------------------------------------------------

    /** Wind volume at full momentum; it scales with momentum squared. */
    private static final float WIND_VOLUME_AT_TOP_SPEED = 0.05f;

    // ------------------------------------------------------------------------------------------
    // The wind's start, pitch and fading
    // ------------------------------------------------------------------------------------------

    /** Below this momentum the wind's target volume is zero. */
    private static final double WIND_START_MOMENTUM = 0.02;

    private static final float WIND_LOWEST_PITCH = 0.8f;

    private static final float WIND_PITCH_RISE = 0.5f;

    /** Share of the gap to the target closed each tick. */
    private static final float WIND_CATCH_UP_PER_TICK = 0.25f;

    /** Ticks at zero target volume before the wind loop stops. */
    private static final int WIND_SILENT_TICKS_BEFORE_STOP = 40;

    private static WindLoopSound windLoop;

    private static float windTargetVolume;
    private static float windTargetPitch = WIND_LOWEST_PITCH;

    private MomentumSounds() {}

    static void tick(double momentum) {
        // Below 0.02 only the volume target is zeroed; the pitch target and any running loop are
        // left alone, so the loop fades out instead of being cut.
        if (momentum < WIND_START_MOMENTUM) {
            windTargetVolume = 0;
            return;
        }

        // Squaring keeps low momentum quiet: 0.5 gives 0.0125 and a full bar gives 0.05. Pitch
        // rises linearly from 0.8 to 1.3, for example 1.05 at 0.5.
        windTargetVolume = (float) (WIND_VOLUME_AT_TOP_SPEED * momentum * momentum);
        windTargetPitch = WIND_LOWEST_PITCH + WIND_PITCH_RISE * (float) momentum;

        // A new loop is created only when none exists or m_7801_ reports true for the old one, so
        // only one loop runs while momentum stays up.
        if (windLoop == null || windLoop.m_7801_()) {
            windLoop = new WindLoopSound(windTargetVolume, windTargetPitch);
            Minecraft.m_91087_().m_91106_().m_120367_(windLoop);
        }
    }

    /** Played when momentum reaches full. */
    static void playTopSpeedWhoosh(LocalPlayer player) {
        // Played at the player's position on their level with a fixed volume of 0.1 and pitch of
        // 1.35.
        player.f_19853_.m_7785_(player.m_20185_(), player.m_20186_(), player.m_20189_(),
                ModSounds.TAILWIND_WHOOSH, SoundSource.PLAYERS,
                TOP_SPEED_SOUND_VOLUME, TOP_SPEED_SOUND_PITCH, false);
    }

    /** Looping wind that follows the targets set by {@link #tick(double)}. */
    private static final class WindLoopSound extends AbstractTickableSoundInstance {

        private int silentTicks;

        private WindLoopSound(float startVolume, float startPitch) {
            super(ModSounds.TAILWIND_WIND, SoundSource.PLAYERS);
            this.f_119578_ = true; // loop until stopped
            this.f_119579_ = 0; // play immediately
            this.f_119582_ = true; // position relative to the listener
            this.f_119580_ = SoundInstance.Attenuation.NONE; // no distance falloff
            this.f_119573_ = startVolume; // start at the current targets
            this.f_119574_ = startPitch;
        }

        @Override
        public void m_7788_() {
            // Each tick closes a quarter of the gap, so a volume of 0.04 heading to 0 goes 0.03,
            // 0.0225, 0.0169 and never quite reaches the target.
            f_119573_ += (windTargetVolume - f_119573_) * WIND_CATCH_UP_PER_TICK;
            f_119574_ += (windTargetPitch - f_119574_) * WIND_CATCH_UP_PER_TICK;

            if (windTargetVolume > 0) {
                silentTicks = 0;
                return;
            }

            // This long silent, the loop stops; the next run starts a new one.
            silentTicks++;
            // silentTicks must exceed 40, so the 41st consecutive tick with a zero target calls
            // m_119609_; any nonzero target in between resets the count.
            if (silentTicks > WIND_SILENT_TICKS_BEFORE_STOP) {
                m_119609_();
            }
        }
    }
}
