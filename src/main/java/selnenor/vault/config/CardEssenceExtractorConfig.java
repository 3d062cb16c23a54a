package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * What upgrading a card in the card essence extractor costs, per card tier.
 */
public class CardEssenceExtractorConfig extends Config {

    @Expose
    private Map<Integer, TierConfig> tiers;

    @Override
    public String getName() {
        return "card_essence_extractor";
    }

    @Override
    protected void reset() {
        this.tiers = new LinkedHashMap<>();
        this.tiers.put(1, new TierConfig(50));
        this.tiers.put(2, new TierConfig(100));
        this.tiers.put(3, new TierConfig(200));
        this.tiers.put(4, new TierConfig(400));
        this.tiers.put(5, new TierConfig(800));
    }

    /** The costs for cards of this tier, if the config lists the tier. */
    public Optional<TierConfig> getConfig(int tier) {
        return Optional.ofNullable(this.tiers.get(tier));
    }

    public static class TierConfig {
        @Expose
        private int essencePerUpgrade;

        public TierConfig(int essencePerUpgrade) {
            this.essencePerUpgrade = essencePerUpgrade;
        }

        /** Essence (card juice) one upgrade of a card at this tier uses. */
        public int getEssencePerUpgrade() {
            return this.essencePerUpgrade;
        }
    }
}
