package selnenor.vault.config.greed;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Holds the pool of item demands and how many coins fulfilling one pays out.
 */
public class GreedCauldronConfig extends Config {

    @Expose
    private int globalCoinOutputMin = 1;       // Global minimum coins per demand fulfillment
    @Expose
    private int globalCoinOutputMax = 8;       // Global maximum coins per demand fulfillment
    @Expose
    private boolean scaleCoinOutputWithGreedTier = true;  // Whether coin output scales with Greed tree tier
    @Expose
    private double greedTierScalar = 1.1D;    // Scalar for coin output scaling with Greed tree tier
    @Expose
    private CompletionScaling completionScaling = new CompletionScaling();

    @Expose
    private List<DemandEntry> demands = new ArrayList<>();

    @Override
    public String getName() {
        return "greed/greed_cauldron";
    }

    @Override
    protected void reset() {
        this.globalCoinOutputMin = 1;
        this.globalCoinOutputMax = 8;
        this.scaleCoinOutputWithGreedTier = true;
        this.greedTierScalar = 1.1D;
        this.completionScaling = new CompletionScaling();
        this.demands = new ArrayList<>();

        this.demands.add(new DemandEntry("the_vault:gem_larimar", 600, 1000, null));
        this.demands.add(new DemandEntry("the_vault:gem_benitoite", 600, 1000, null));
        this.demands.add(new DemandEntry("the_vault:gem_alexandrite", 450, 750, null));
        this.demands.add(new DemandEntry("the_vault:gem_painite", 450, 750, null));
        this.demands.add(new DemandEntry("the_vault:gem_black_opal", 300, 500, null));
        this.demands.add(new DemandEntry("the_vault:gem_iskallium", 150, 250, null));
        this.demands.add(new DemandEntry("the_vault:gem_gorginite", 150, 250, null));
        this.demands.add(new DemandEntry("the_vault:gem_sparkletine", 150, 250, null));
        this.demands.add(new DemandEntry("the_vault:gem_wutodie", 150, 250, null));
        this.demands.add(new DemandEntry("the_vault:gem_ashium", 150, 250, null));
        this.demands.add(new DemandEntry("the_vault:gem_bomignite", 150, 250, null));
        this.demands.add(new DemandEntry("the_vault:gem_tubium", 150, 250, null));
        this.demands.add(new DemandEntry("the_vault:gem_upaline", 150, 250, null));
        this.demands.add(new DemandEntry("the_vault:gem_puffium", 150, 250, null));
        this.demands.add(new DemandEntry("the_vault:gem_petzanite", 150, 250, null));
        this.demands.add(new DemandEntry("the_vault:gem_xenium", 150, 250, null));
        this.demands.add(new DemandEntry("the_vault:gem_echo", 35, 65, null));
        this.demands.add(new DemandEntry("the_vault:vault_essence", 1100, 1900, null));
        this.demands.add(new DemandEntry("the_vault:driftwood", 750, 1250, null));
        this.demands.add(new DemandEntry("the_vault:vault_plating", 600, 1000, null));
        this.demands.add(new DemandEntry("the_vault:magic_silk", 375, 625, null));
        this.demands.add(new DemandEntry("the_vault:carbon", 375, 625, null));
        this.demands.add(new DemandEntry("the_vault:vault_scrap", 300, 500, null));
        this.demands.add(new DemandEntry("the_vault:silver_scrap", 300, 500, null));
        this.demands.add(new DemandEntry("the_vault:vault_diamond", 300, 500, null));
    }

    // ==================== Demand Rolling ====================

    /**
     * Roll a random demand from the configured pool.
     * Returns a DemandResult containing the rolled item and quantity.
     */
    public DemandResult rollDemand(Random random) {
        // With no demands configured, the result is always one diamond.
        if (demands.isEmpty()) {
            // Fallback to diamond if no demands configured
            return new DemandResult(
                ForgeRegistries.ITEMS.getValue(new ResourceLocation("minecraft", "diamond")),
                1
            );
        }

        // Pick a random demand entry
        DemandEntry entry = demands.get(random.nextInt(demands.size()));

        // Roll quantity within the range
        int amount = entry.minAmount + random.nextInt(entry.maxAmount - entry.minAmount + 1);

        // Resolve the item
        Item item = ForgeRegistries.ITEMS.getValue(parseItemId(entry.item));

        return new DemandResult(item, amount);
    }

    // ==================== Coin Output Calculation ====================

    /**
     * Calculate coin output for delivering a specific item.
     *
     * @param item The item being delivered
     * @param greedTier The player's Greed tree tier
     * @param random Random instance for roll-based outputs
     * @return Coin output amount
     */
    public int rollCoinOutput(Item item, int greedTier, Random random) {
        // Completion scaling is not applied here. Callers apply calculateCompletionMultiplier
        // separately.
        int base = rollBaseCoinOutput(item, random);

        if (this.scaleCoinOutputWithGreedTier && greedTier > 0) {
            // With a scalar of 1.1 and tier 3, the multiplier is 1.3, so a base of 8 pays
            // round(10.4) = 10.
            base = (int) Math.round(base * calculateGreedTierMultiplier(greedTier));
        }

        // Also guards against a scalar below 1. A scalar of 0.5 at tier 3 gives a multiplier of
        // -0.5, and the result still pays 1.
        return Math.max(1, base); // Ensure at least 1 coin is always awarded
    }

    /**
     * Roll the base coin output for an item (without completion or tier scaling).
     */
    private int rollBaseCoinOutput(Item item, Random random) {
        // Check if this specific item has a configured coinOutput
        for (DemandEntry entry : this.demands) {
            // Resolves every entry's id on each call. The first entry for the item with a non-null
            // coinOutput wins, and entries for it with a null coinOutput are skipped.
            Item entryItem = ForgeRegistries.ITEMS.getValue(parseItemId(entry.item));
            if (entryItem == item && entry.coinOutput != null) {
                return entry.coinOutput;
            }
        }

        // Fall back to global range
        if (this.globalCoinOutputMin >= this.globalCoinOutputMax) {
            return this.globalCoinOutputMin;
        }
        // The default 1..8 rolls nextInt(8), giving 1 to 8 inclusive.
        return this.globalCoinOutputMin + random.nextInt(this.globalCoinOutputMax - this.globalCoinOutputMin + 1);
    }

    /**
     * Calculate the completion multiplier for the given number of completions.
     *
     * @param completionCount The player's total completions
     * @return Multiplier (e.g., 1.3 means 130%)
     */
    public double calculateCompletionMultiplier(int completionCount) {
        return completionScaling.calculateMultiplier(completionCount);
    }

    /**
     * Calculate the Greed tree tier multiplier.
     * Formula: 1 + (greedTier * (greedTierScalar - 1))
     *
     * @param greedTier Current tier in Greed skill tree
     * @return Multiplier for the given tier
     */
    public double calculateGreedTierMultiplier(int greedTier) {
        // The multiplier grows linearly, not compounding: scalar 1.1 at tier 10 gives 2.0, not
        // 1.1^10.
        return 1.0D + (greedTier * (greedTierScalar - 1.0D));
    }

    // ==================== Helper Methods ====================

    private static ResourceLocation parseItemId(String itemId) {
        // Splits at the first colon. An id without one, such as "diamond", resolves to
        // minecraft:diamond. itemId must not be null.
        int colonIdx = itemId.indexOf(':');
        if (colonIdx >= 0) {
            return new ResourceLocation(itemId.substring(0, colonIdx), itemId.substring(colonIdx + 1));
        }
        return new ResourceLocation("minecraft", itemId);
    }

    // ==================== Inner Classes ====================

    /**
     * Result of rolling a demand - contains the item and required quantity.
     */
    public record DemandResult(Item item, int amount) {}

    /**
     * A single demand entry from the config.
     */
    public static class DemandEntry {
        @Expose
        private String item;
        @Expose
        private int minAmount;
        @Expose
        private int maxAmount;
        /**
         * Fixed coin output for this item. If null, falls back to global range.
         * Tier scaling is applied when enabled and greedTier > 0.
         */
        @Expose
        private Integer coinOutput;

        public DemandEntry(String item, int minAmount, int maxAmount, Integer coinOutput) {
            this.item = item;
            this.minAmount = minAmount;
            this.maxAmount = maxAmount;
            this.coinOutput = coinOutput;
        }
    }

    /**
     * Completion-based scaling configuration.
     * Formula: 1 + (incrementPerCompletion × completionCount).
     */
    public static class CompletionScaling {
        @Expose
        private double incrementPerCompletion = 0.1D;

        public double calculateMultiplier(int completionCount) {
            // With the default 0.1, three completions give 1.3. A negative count would push the
            // multiplier below 1.
            return 1.0D + (completionCount * this.incrementPerCompletion);
        }
    }
}
