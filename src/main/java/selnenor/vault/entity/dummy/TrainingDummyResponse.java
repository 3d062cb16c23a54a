/*
 * Turns one attacker's damage into a reaction strength measured against that attacker's usual
 * damage. Direct hits are compared with a running baseline, which restarts after a gap of more
 * than 1200 ticks and moves 8 percent of the way, on a log scale, toward each new hit.
 * Damage-over-time hits get their own small score and leave the baseline and the hit timer
 * unchanged.
 */
package selnenor.vault.entity.dummy;

public final class TrainingDummyResponse {
    private static final int BASELINE_EXPIRY_TICKS = 1200;
    private static final double BASELINE_UPDATE_SHARE = 0.08;

    private double baselineDamage;
    private int lastDirectHitTick = Integer.MIN_VALUE;

    public float hit(float damage, boolean damageOverTime, int tick) {
        if (!Float.isFinite(damage) || damage <= 0) {
            return 0;
        }
        if (damageOverTime) {
            double reference = this.baselineDamage > 0 ? this.baselineDamage : damage;
            // Result stays between 0.08 and 0.32; damage equal to the baseline gives 0.2.
            return (float) Math.min(0.32, 0.08 + 0.12 * Math.sqrt(damage / reference));
        }

        // Restart the baseline after a long pause between direct hits.
        if (this.lastDirectHitTick == Integer.MIN_VALUE || tick - this.lastDirectHitTick > BASELINE_EXPIRY_TICKS) {
            this.baselineDamage = damage;
        }
        double ratio = damage / this.baselineDamage;
        // Ratio 1 gives 0.12 + 0.88 = 1.0 and ratio 3 gives 1.88; the 2.4 cap is reached at a
        // ratio of about 5.
        float response = (float) Math.min(2.4, 0.12 + 0.88 * Math.log1p(ratio) / Math.log(2));
        // Drift the baseline geometrically toward the latest damage.
        double boundedRatio = Math.max(0.25, Math.min(4.0, ratio));
        this.baselineDamage *= Math.exp(Math.log(boundedRatio) * BASELINE_UPDATE_SHARE);
        this.lastDirectHitTick = tick;
        return response;
    }
}
