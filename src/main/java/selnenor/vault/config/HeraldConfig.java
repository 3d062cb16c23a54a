package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.world.VaultDifficulty;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The Herald boss fight: the radius of its kill zone per vault difficulty.
 */
public class HeraldConfig extends Config {

    @Expose
    private Map<VaultDifficulty, Integer> zoneRadius;
    @Expose
    private int defaultZoneRadius;

    @Override
    public String getName() {
        return "herald";
    }

    @Override
    protected void reset() {
        this.defaultZoneRadius = 24;
        this.zoneRadius = new LinkedHashMap<>();
        int radius = 32;
        for (VaultDifficulty difficulty : VaultDifficulty.values()) {
            // Easier difficulties give a wider zone, shrinking by 2 blocks a step.
            this.zoneRadius.put(difficulty, Math.max(12, radius));
            radius -= 2;
        }
    }

    /** The kill zone radius in blocks for this difficulty. */
    public int getZoneRadius(VaultDifficulty difficulty) {
        return this.zoneRadius.getOrDefault(difficulty, this.defaultZoneRadius);
    }
}
