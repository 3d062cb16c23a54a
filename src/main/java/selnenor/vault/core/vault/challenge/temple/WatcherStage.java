/*
 * One row of the stage ladder holds its chest count and its light size and speed. It is written
 * and read as a three-key compound, and readNbt range-checks it.
 */
package selnenor.vault.core.vault.challenge.temple;

import selnenor.vault.core.vault.challenge.base.ChallengeConfigNbt;

import net.minecraft.nbt.CompoundTag;

/**
 * One row of the stage ladder.
 */
public record WatcherStage(int chests, float lightRadius, float lightBlocksPerSecond) {
    /**
     * The stage's config keys (see {@link TempleWatchersConfig#isCurrentShape}).
     */
    static final String[] KEYS = {"chests", "lightRadius", "lightBlocksPerSecond"};

    public double lightBlocksPerTick() {
        // At 20 ticks per second, 10 blocks per second gives 0.5 blocks per tick.
        return this.lightBlocksPerSecond / 20.0;
    }

    public CompoundTag writeNbt() {
        var nbt = new CompoundTag();
        nbt.m_128405_("chests", this.chests);
        nbt.m_128350_("lightRadius", this.lightRadius);
        nbt.m_128350_("lightBlocksPerSecond", this.lightBlocksPerSecond);
        return nbt;
    }

    public static WatcherStage readNbt(CompoundTag nbt) {
        ChallengeConfigNbt.requireNumbers(nbt, "temple stage", KEYS);
        var stage = new WatcherStage(nbt.m_128451_("chests"), nbt.m_128457_("lightRadius"),
                nbt.m_128457_("lightBlocksPerSecond"));
        // Zero chests is allowed, but a zero or negative light radius or speed throws, and the
        // error names all three limits.
        if (stage.chests < 0 || stage.lightRadius <= 0F || stage.lightBlocksPerSecond <= 0F) {
            throw new IllegalStateException(
                    "temple stage needs chests >= 0, lightRadius > 0 and lightBlocksPerSecond > 0: " + nbt);
        }
        return stage;
    }
}
