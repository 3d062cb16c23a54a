package selnenor.vault.entity.boss.fight;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * The pre-fight countdown: a short count before the fight opens, with a bell played on each
 * full second.
 */
public final class BossCountdown {
    public static final int SECONDS = 3;
    public static final int TICKS_PER_SECOND = 20;
    public static final int TICKS = SECONDS * TICKS_PER_SECOND;

    /** Bell loudness and base pitch. */
    private static final float BELL_VOLUME = 1.0F;
    private static final float BELL_PITCH = 1.0F;
    /** Each successive bell one step up, so 3-2-1 reads as a rising sequence. */
    private static final float BELL_PITCH_STEP = 0.2F;

    private BossCountdown() {
    }

    /** Whether the countdown has elapsed and the fight may open. */
    public static boolean isDone(int ticksIn) {
        return ticksIn >= TICKS;
    }

    /**
     * The number to show this tick — {@code SECONDS} at the start, counting down to 1, and
     * never 0.
     */
    public static int secondsLeft(int ticksIn) {
        // Integer division gives 3 for ticks 0–19, 2 for 20–39 and 1 for 40–59. From tick 60 the
        // clamp holds it at 1.
        return Math.max(1, SECONDS - ticksIn / TICKS_PER_SECOND);
    }

    /** Sound one bell on each full second until the countdown is done. */
    public static void playSecondBell(ServerLevel level, BlockPos pos, int ticksIn) {
        // Bells sound on ticks 0, 20 and 40 only. Tick 60 counts as done, so there is no fourth
        // bell.
        if (ticksIn % TICKS_PER_SECOND != 0 || isDone(ticksIn)) {
            return;
        }

        // The pitches are 1.0, 1.2 and 1.4 for 3, 2 and 1.
        float pitch = BELL_PITCH + BELL_PITCH_STEP * (ticksIn / TICKS_PER_SECOND);
        level.m_5594_(null, pos, SoundEvents.f_12210_, SoundSource.HOSTILE, BELL_VOLUME, pitch);
    }
}
