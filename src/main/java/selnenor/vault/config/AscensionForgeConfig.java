package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.VaultMod;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * The ascension forge: what it sells for embers (gear transmogs, items, crate looks), what
 * rerolling the challenge offer and buying artifacts cost, which crystal levels it takes, and what
 * ascending a rank costs.
 */
public class AscensionForgeConfig extends Config {

    @Expose
    private List<AscensionForgeListing> listings;
    @Expose
    private int crystalLevelWindow;
    @Expose
    private int rerollBasePrice;
    @Expose
    private int rerollPricePerLevel;
    @Expose
    private float rerollPriceGrowth;
    @Expose
    private int artifactBasePrice;
    @Expose
    private int artifactPricePerDiscovered;
    @Expose
    private int duplicateArtifactEmbers;
    @Expose
    private int ascensionRankPrice;
    @Expose
    private boolean ascensionRankNeedsEveryTransmog;
    @Expose
    private boolean sigilRewardsInChallenges;

    @Override
    public String getName() {
        return "ascension_forge";
    }

    @Override
    protected void reset() {
        this.listings = new ArrayList<>();
        this.listings.add(new AscensionForgeListing(VaultMod.id("gear/sword/ascension_blade"), null, null, 250));
        this.listings.add(new AscensionForgeListing(VaultMod.id("gear/shield/ascension_bulwark"), null, null, 250));
        this.listings.add(new AscensionForgeListing(VaultMod.id("gear/armor/ascension/helmet"), null, null, 200));
        this.listings.add(new AscensionForgeListing(VaultMod.id("gear/armor/ascension/chestplate"), null, null, 200));
        this.listings.add(new AscensionForgeListing(VaultMod.id("gear/armor/ascension/leggings"), null, null, 200));
        this.listings.add(new AscensionForgeListing(VaultMod.id("gear/armor/ascension/boots"), null, null, 200));
        this.crystalLevelWindow = 5;
        this.rerollBasePrice = 10;
        this.rerollPricePerLevel = 1;
        this.rerollPriceGrowth = 0.5F;
        this.artifactBasePrice = 100;
        this.artifactPricePerDiscovered = 10;
        this.duplicateArtifactEmbers = 3;
        this.ascensionRankPrice = 1000;
        this.ascensionRankNeedsEveryTransmog = true;
        this.sigilRewardsInChallenges = false;
    }

    @Override
    protected void onLoad(@Nullable Config oldConfigInstance) {
        super.onLoad(oldConfigInstance);
        if (this.listings == null) {
            this.listings = new ArrayList<>();
        }
    }

    /** The configured listings themselves; commands add to them and then write the config. */
    public List<AscensionForgeListing> getListings() {
        return this.listings;
    }

    /** How many levels a challenge crystal may be above or below the player's level. */
    public int getCrystalLevelWindow() {
        return this.crystalLevelWindow;
    }

    public boolean isCrystalLevelInWindow(int crystalLevel, int playerLevel) {
        return Math.abs(crystalLevel - playerLevel) <= this.crystalLevelWindow;
    }

    /**
     * Embers for a reroll: a base plus a share of the player's level, growing with every reroll
     * since the last forge. E.g. level 50 with base 10, 1 per level and growth 0.5: 60, 90, 120...
     */
    public int getRerollPrice(int playerLevel, int rerollsSinceForge) {
        int base = this.rerollBasePrice + Math.max(0, playerLevel) * this.rerollPricePerLevel;
        return Math.round(base * (1.0F + Math.max(0, rerollsSinceForge) * this.rerollPriceGrowth));
    }

    /** Embers for an artifact, rising with how many the player has discovered. */
    public int getArtifactPrice(int discoveredArtifacts) {
        return this.artifactBasePrice + Math.max(0, discoveredArtifacts) * this.artifactPricePerDiscovered;
    }

    /** Embers given back for each duplicate artifact handed in. */
    public int getDuplicateArtifactEmbers() {
        return this.duplicateArtifactEmbers;
    }

    public int getAscensionRankPrice() {
        return this.ascensionRankPrice;
    }

    public boolean ascensionRankNeedsEveryTransmog() {
        return this.ascensionRankNeedsEveryTransmog;
    }

    /** Whether challenge vaults still give sigils as rewards. */
    public boolean sigilRewardsInChallenges() {
        return this.sigilRewardsInChallenges;
    }

    /**
     * One thing the forge sells: a gear model to unlock, an item, or a crate look (stash look key).
     * A listing uses the first of these it has.
     */
    public static class AscensionForgeListing {
        @Expose
        @Nullable
        private ResourceLocation modelId;
        @Expose
        @Nullable
        private ItemStack stack;
        @Expose
        @Nullable
        private String stashLook;
        @Expose
        private int cost;

        public AscensionForgeListing(@Nullable ResourceLocation modelId, @Nullable ItemStack stack, int cost) {
            this(modelId, stack, null, cost);
        }

        public AscensionForgeListing(@Nullable ResourceLocation modelId, @Nullable ItemStack stack, @Nullable String stashLook, int cost) {
            this.modelId = modelId;
            this.stack = stack;
            this.stashLook = stashLook;
            this.cost = cost;
        }

        @Nullable
        public ResourceLocation modelId() {
            return this.modelId;
        }

        @Nullable
        public ItemStack stack() {
            return this.stack;
        }

        @Nullable
        public String stashLook() {
            return this.stashLook;
        }

        public int cost() {
            return this.cost;
        }
    }
}
