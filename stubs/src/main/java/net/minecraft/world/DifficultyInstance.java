// Stand-in for Minecraft 1.18.2: net.minecraft.world.DifficultyInstance (only what the mod uses).
package net.minecraft.world;

/**
 * Unlike Minecraft's class, this stub has no getters, so neither the base nor the computed
 * effective difficulty can be read back.
 */
public class DifficultyInstance {
    private final Difficulty base;
    private final float effectiveDifficulty;

    public DifficultyInstance(Difficulty base, long levelTime, long chunkInhabitedTime, float moonBrightness) {
        this.base = base;
        this.effectiveDifficulty = this.calculateDifficulty(base, levelTime, chunkInhabitedTime, moonBrightness);
    }

    private float calculateDifficulty(Difficulty difficulty, long levelTime, long chunkInhabitedTime, float moonBrightness) {
        if (difficulty == Difficulty.PEACEFUL) {
            return 0.0F;
        }
        boolean hard = difficulty == Difficulty.HARD;
        float f = 0.75F;
        float timeFactor = Math.max(0.0F, Math.min(1.0F, ((float) levelTime - 72000.0F) / 1440000.0F)) * 0.25F;
        f += timeFactor;
        float g = 0.0F;
        g += Math.max(0.0F, Math.min(1.0F, (float) chunkInhabitedTime / 3600000.0F)) * (hard ? 1.0F : 0.75F);
        g += Math.max(0.0F, Math.min(moonBrightness * 0.25F, timeFactor));
        if (difficulty == Difficulty.EASY) {
            g *= 0.5F;
        }
        f += g;
        return (float) difficulty.m_19028_() * f;
    }
}
