/*
 * Wraps the world data and overworld data through DerivedLevelData, but replaces the difficulty
 * with a fixed HARD value and exposes one constant regional difficulty built from fixed inputs.
 */
package selnenor.vault.core.world.storage;

import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.level.storage.DerivedLevelData;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.level.storage.WorldData;

public class VirtualWorldLevelData extends DerivedLevelData {
    public static final Difficulty PINNED_DIFFICULTY = Difficulty.HARD;


    private static final long FULLY_AGED_LEVEL_TIME = 1512000L; // 63 in-game days in ticks.
    private static final long NO_CHUNK_INHABITED_TIME = 0L;
    private static final float AVERAGE_MOON_BRIGHTNESS = 0.5F;
    /**
     * Built once from constants, so every caller sees the same instance whatever level or chunk it
     * concerns.
     */
    public static final DifficultyInstance PINNED_REGIONAL_DIFFICULTY = new DifficultyInstance(
        PINNED_DIFFICULTY, FULLY_AGED_LEVEL_TIME, NO_CHUNK_INHABITED_TIME, AVERAGE_MOON_BRIGHTNESS
    );

    public VirtualWorldLevelData(WorldData worldData, ServerLevelData overworldData) {
        super(worldData, overworldData);
    }

    @Override
    public Difficulty m_5472_() {
        // Ignores the wrapped data's difficulty, so the value never changes.
        return PINNED_DIFFICULTY;
    }

    @Override
    public boolean m_5474_() {
        // Always true, whatever the wrapped data holds.
        return true;
    }
}
