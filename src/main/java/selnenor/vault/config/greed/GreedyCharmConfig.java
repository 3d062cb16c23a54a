/*
 * Holds the greedy charm's tunable numbers: two per-reputation ranges, a use count, and the
 * settings for charms dropping from caches. Both load and reset end in fillMissingDefaults, so
 * every getter has a value to return. Reset drops every value first so all fall back to defaults,
 * while load keeps what was read and fills only the gaps. getCacheDropChance turns a cache tier
 * into a probability, and rollCacheDrop tests it before making a charm with a random roll.
 */
package selnenor.vault.config.greed;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.Config;
import selnenor.vault.config.gear.EtchingTierConfig;
import selnenor.vault.gear.attribute.config.FloatAttributeGenerator;
import selnenor.vault.item.gear.GreedyCharmItem;

import java.util.Optional;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;

public class GreedyCharmConfig extends Config {
    @Expose private FloatAttributeGenerator.Range damagePerReputation;
    @Expose private FloatAttributeGenerator.Range damageTakenPerReputation;
    @Expose private Integer uses;
    /**
     * Lowest cache tier that can drop a charm; any lower tier gets chance zero.
     */
    @Expose private Integer cacheDropFromTier;
    @Expose private Double cacheDropChance;
    @Expose private Double cacheDropChancePerTier;

    @Override
    public String getName() {
        return "greed/greedy_charm";
    }

    @Override
    protected void onLoad(@Nullable Config oldConfigInstance) {
        this.fillMissingDefaults();
    }

    @Override
    protected void reset() {
        // Values are nulled before filling so that every setting returns to its default, unlike
        // onLoad which keeps loaded values.
        this.damagePerReputation = null;
        this.damageTakenPerReputation = null;
        this.uses = null;
        this.cacheDropFromTier = null;
        this.cacheDropChance = null;
        this.cacheDropChancePerTier = null;
        this.fillMissingDefaults();
    }

    /**
     * Sets every value that is still missing to its default.
     */
    private void fillMissingDefaults() {
        if (this.damagePerReputation == null) {
            this.damagePerReputation = new FloatAttributeGenerator.Range(0.0025F, 0.0125F, 0.0001F);
        }

        if (this.damageTakenPerReputation == null) {
            this.damageTakenPerReputation = new FloatAttributeGenerator.Range(0.0005F, 0.0020F, 0.0001F);
        }

        if (this.uses == null) {
            this.uses = 30;
        }

        if (this.cacheDropFromTier == null) {
            this.cacheDropFromTier = 12;
        }

        if (this.cacheDropChance == null) {
            this.cacheDropChance = 0.01D;
        }

        if (this.cacheDropChancePerTier == null) {
            this.cacheDropChancePerTier = 0.001D;
        }
    }

    public FloatAttributeGenerator.Range getDamagePerReputation() {
        return this.damagePerReputation;
    }

    public FloatAttributeGenerator.Range getDamageTakenPerReputation() {
        return this.damageTakenPerReputation;
    }

    public int getUses() {
        return this.uses;
    }

    public int getCacheDropFromTier() {
        return this.cacheDropFromTier;
    }

    /**
     * Picks a value from the range by mode: its minimum, its generated maximum, or a random value
     * from the range.
     */
    public static float roll(FloatAttributeGenerator.Range range, EtchingTierConfig.RollMode rollMode, Random random) {
        return switch (rollMode) {
            case LOWEST -> range.getMin();
            case HIGHEST -> range.generateMaximumNumber();
            case RANDOM -> range.generateNumber(random);
        };
    }

    /**
     * Rises linearly with tier above the threshold and is capped at 1.0; with defaults, tier 11
     * gives 0, tier 12 gives 0.01, and tier 22 gives 0.01 + 0.001 * 10 = 0.02.
     */
    public double getCacheDropChance(int cacheTier) {
        if (cacheTier < this.cacheDropFromTier) {
            return 0;
        }
        return Math.min(1.0D, this.cacheDropChance + this.cacheDropChancePerTier * (cacheTier - this.cacheDropFromTier));
    }

    public Optional<ItemStack> rollCacheDrop(int cacheTier, Random random) {
        // nextDouble lies in [0, 1), so a chance of 0 never drops and a chance of 1.0 always
        // drops.
        if (random.nextDouble() >= this.getCacheDropChance(cacheTier)) {
            return Optional.empty();
        }
        return Optional.of(GreedyCharmItem.create(EtchingTierConfig.RollMode.RANDOM, random));
    }
}
