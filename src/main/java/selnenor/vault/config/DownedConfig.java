/*
 * Holds settings for the downed state: bleed-out seconds per difficulty name, a cumulative
 * shortening for each down, and revive channel time, health, range and particle range. Values in
 * seconds are turned into ticks at 20 per second.
 */
package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import java.util.LinkedHashMap;
import java.util.Map;

public class DownedConfig extends Config {

    @Expose
    public Map<String, Integer> bleedOutTimersByDifficulty;

    @Expose
    public int cumulativeTimerReductionPercent;

    @Expose
    public float reviveChannelSeconds;

    @Expose
    public float reviveHealthPercent;

    @Expose
    public float postReviveInvulnerabilitySeconds;

    @Expose
    public float reviveRange;

    @Expose
    public int beaconParticleRange;

    @Override
    public String getName() {
        return "downed";
    }

    @Override
    protected void reset() {
        bleedOutTimersByDifficulty = new LinkedHashMap<>();
        bleedOutTimersByDifficulty.put("PIECE_OF_CAKE", 120);
        bleedOutTimersByDifficulty.put("EASY", 90);
        bleedOutTimersByDifficulty.put("NORMAL", 90);
        bleedOutTimersByDifficulty.put("HARD", 60);
        bleedOutTimersByDifficulty.put("IMPOSSIBLE", 45);
        bleedOutTimersByDifficulty.put("FRAGGED", 30);
        cumulativeTimerReductionPercent = 10;
        reviveChannelSeconds = 5.0f;
        reviveHealthPercent = 0.3f;
        postReviveInvulnerabilitySeconds = 3.0f;
        reviveRange = 3.0f;
        beaconParticleRange = 32;
    }

    public int getBleedOutSeconds(String difficulty) {
        // Difficulty names that are not listed fall back to 90 seconds.
        return bleedOutTimersByDifficulty.getOrDefault(difficulty, 90);
    }

    public int getBleedOutTicks(String difficulty, int downCount) {
        int baseSeconds = getBleedOutSeconds(difficulty);
        // Each earlier down removes cumulativeTimerReductionPercent of the base time: HARD with
        // downCount 3 gives 1 - 0.3 = 0.7, and 60 × 20 × 0.7 = 840 ticks. At downCount 10 on
        // NORMAL the multiplier reaches 0 and is clamped to 0.1, giving 180 ticks.
        float reductionMultiplier = 1.0f - (downCount * cumulativeTimerReductionPercent / 100.0f);
        reductionMultiplier = Math.max(reductionMultiplier, 0.1f); // Minimum 10% of base time
        return (int) (baseSeconds * 20 * reductionMultiplier);
    }

    public int getReviveChannelTicks() {
        // The cast truncates any fractional tick; the default 5 seconds gives 100 ticks.
        return (int) (reviveChannelSeconds * 20.0f);
    }

    public int getInvulnerabilityTicks() {
        return (int) (postReviveInvulnerabilitySeconds * 20.0f);
    }
}
