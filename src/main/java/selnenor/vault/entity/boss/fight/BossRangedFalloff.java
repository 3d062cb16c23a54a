package selnenor.vault.entity.boss.fight;

/**
 * Distance falloff for a ranged boss hit: full damage up to {@link #fullDamageUpToBlocks()}, then
 * the damage drops until it is {@link #maxReductionPercent()} lower at
 * {@link #lowestDamageFromBlocks()} and beyond.
 */
public record BossRangedFalloff(double fullDamageUpToBlocks, double lowestDamageFromBlocks, double maxReductionPercent) {
    /**
     * The share of full damage a hit this many blocks off the boss deals.
     */
    public double damageShare(double distance) {
        if (distance <= fullDamageUpToBlocks) {
            return 1.0;
        }
        // A zero or negative span treats any distance past full range as the lowest damage.
        double span = lowestDamageFromBlocks - fullDamageUpToBlocks;
        double progress = span <= 0.0 ? 1.0 : Math.min(1.0, (distance - fullDamageUpToBlocks) / span);
        // Quadratic: damage falls fastest right after the full-damage range and levels off
        // at the full reduction.
        double remaining = 1.0 - progress;
        // Example: full to 10, lowest from 30, 60 percent reduction. At 20 blocks remaining is
        // 0.5, so the share is 1 - 0.6 * 0.75 = 0.55. From 30 blocks on it is 0.4.
        return 1.0 - (maxReductionPercent / 100.0) * (1.0 - remaining * remaining);
    }
}
