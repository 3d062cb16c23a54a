/*
 * Limits how often a sound may start in one game tick: the same vanilla sound at most four times
 * per chunk, and once per player. Each level keeps a TickCounts, held by a weak key, whose
 * counters reset whenever game time moves on. Callers ask allow before playing a sound and skip it
 * on false.
 */
package selnenor.vault.world;

import com.google.common.collect.MapMaker;

import selnenor.vault.init.ModSounds;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;

public final class SoundFloodLimiter {
    private static final int MAX_SAME_SOUNDS_PER_CHUNK_PER_TICK = 4;
    private static final int MAX_SAME_SOUNDS_PER_PLAYER_PER_TICK = 1;

    private static final Map<ServerLevel, TickCounts> COUNTS = new MapMaker().weakKeys().makeMap();

    private SoundFloodLimiter() {
    }

    public static boolean allow(ServerLevel level, SoundEvent sound, double x, double z) {
        // Floors x and z and shifts right by 4 to get chunk coordinates; x -0.5 floors to -1 and
        // falls in chunk -1, not 0.
        return countsFor(level).allow(level.m_46467_(),
                new StartedInChunk(ModSounds.vanillaSoundOf(sound), Mth.m_14107_(x) >> 4, Mth.m_14107_(z) >> 4),
                MAX_SAME_SOUNDS_PER_CHUNK_PER_TICK);
    }

    public static boolean allowOncePerTick(ServerPlayer player, SoundEvent sound) {
        ServerLevel level = player.m_183503_();
        return countsFor(level).allow(level.m_46467_(),
                new StartedForPlayer(ModSounds.vanillaSoundOf(sound), player.m_142081_()),
                MAX_SAME_SOUNDS_PER_PLAYER_PER_TICK);
    }

    private static TickCounts countsFor(ServerLevel level) {
        // Weak keys let a level's counts be dropped once the level itself is gone.
        return COUNTS.computeIfAbsent(level, ignored -> new TickCounts());
    }

    public sealed interface StartedSound permits StartedInChunk, StartedForPlayer {
    }

    /** Keyed by the vanilla sound, so variants of the same sound share one count. */
    private record StartedInChunk(SoundEvent sound, int chunkX, int chunkZ) implements StartedSound {

    }

    private record StartedForPlayer(SoundEvent sound, UUID playerId) implements StartedSound {

    }

    public static final class TickCounts {
        private long gameTime = Long.MIN_VALUE;
        private final Object2IntOpenHashMap<StartedSound> started = new Object2IntOpenHashMap<>();

        private synchronized boolean allow(long now, StartedSound sound, int maxPerTick) {
            // The first call in a new game tick wipes every key, whatever its kind.
            if (now != this.gameTime) {
                this.gameTime = now;
                this.started.clear();
            }

            // addTo returns the count before adding, so with a limit of 4 the first four calls
            // pass; the fifth fails but is still counted.
            int startedThisTick = this.started.addTo(sound, 1);
            return startedThisTick < maxPerTick;
        }
    }
}
