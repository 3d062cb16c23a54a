package selnenor.vault.config;

import com.google.gson.annotations.Expose;

import selnenor.vault.config.entry.LevelEntryList;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.TextColor;

/**
 * The vault potion: its tiers (each unlocked by a research, the first by none), how much a drink
 * heals, its cooldown, and what refills it inside a vault.
 */
public class PotionConfig extends Config {

    @Expose
    private List<Tier> tiers;
    @Expose
    private int drinkCooldownTicks;
    @Expose
    private int draughtTicks;
    @Expose
    private float lowHealthShare;
    @Expose
    private float lowHealthHealMultiplier;
    @Expose
    private float refillCostGrowth;
    @Expose
    private LevelEntryList<RefillCost> refillCosts;

    @Override
    public String getName() {
        return "potion";
    }

    @Override
    protected void reset() {
        this.tiers = new ArrayList<>();
        this.tiers.add(new Tier("Vault Potion", TextColor.m_131266_(0xD9D9D9), null, 3, 6.0F, 1));
        this.tiers.add(new Tier("Strong Vault Potion", TextColor.m_131266_(0x55FF55), "Potion Tier 2", 4, 8.0F, 2));
        this.tiers.add(new Tier("Greater Vault Potion", TextColor.m_131266_(0x5555FF), "Potion Tier 3", 5, 10.0F, 3));
        this.tiers.add(new Tier("Supreme Vault Potion", TextColor.m_131266_(0xFFAA00), "Potion Tier 4", 6, 12.0F, 4));
        this.drinkCooldownTicks = 20;
        this.draughtTicks = 100;
        this.lowHealthShare = 0.3F;
        this.lowHealthHealMultiplier = 1.5F;
        this.refillCostGrowth = 0.25F;
        this.refillCosts = LevelEntryList.of(
            new RefillCost(0, 20.0F, 8.0F),
            new RefillCost(25, 30.0F, 10.0F),
            new RefillCost(50, 40.0F, 12.0F),
            new RefillCost(75, 50.0F, 14.0F),
            new RefillCost(100, 60.0F, 16.0F));
    }

    @Override
    protected boolean isValid() {
        return this.tiers != null && !this.tiers.isEmpty() && this.refillCosts != null && !this.refillCosts.isEmpty();
    }

    public int getTierCount() {
        return this.tiers.size();
    }

    /** The tier at this index, clamped to the configured tiers. */
    public Tier getTier(int index) {
        return this.tiers.get(Math.max(0, Math.min(index, this.tiers.size() - 1)));
    }

    public int getDrinkCooldownTicks() {
        return this.drinkCooldownTicks;
    }

    public int getDraughtTicks() {
        return this.draughtTicks;
    }

    /** Below this share of max health a drink heals more. */
    public float getLowHealthShare() {
        return this.lowHealthShare;
    }

    public float getLowHealthHealMultiplier() {
        return this.lowHealthHealMultiplier;
    }

    /** Each refill within one vault costs this share more than the one before. */
    public float getRefillCostGrowth() {
        return this.refillCostGrowth;
    }

    /** The refill cost for a vault of this level; below every entry, the lowest one. */
    public RefillCost getRefillCost(int level) {
        return this.refillCosts.getForLevel(level).orElseGet(() -> this.refillCosts.get(0));
    }

    public static class Tier {
        @Expose
        private String name;
        @Expose
        private TextColor nameColor;
        @Expose
        @Nullable
        private String research;
        @Expose
        private int charges;
        @Expose
        private float heal;
        @Expose
        private int slots;

        public Tier(String name, TextColor nameColor, @Nullable String research, int charges, float heal, int slots) {
            this.name = name;
            this.nameColor = nameColor;
            this.research = research;
            this.charges = charges;
            this.heal = heal;
            this.slots = slots;
        }

        public String getName() {
            return this.name;
        }

        public TextColor getNameColor() {
            return this.nameColor;
        }

        /** The research that unlocks the tier, or null when it needs none. */
        @Nullable
        public String getResearch() {
            return this.research;
        }

        public int getCharges() {
            return this.charges;
        }

        /** Health a drink gives back. */
        public float getHeal() {
            return this.heal;
        }

        /** How many effect slots the potion has at this tier. */
        public int getSlots() {
            return this.slots;
        }
    }

    /** What the first refill in a vault costs, in kill value and in looted chests. */
    public static class RefillCost implements LevelEntryList.ILevelEntry {
        @Expose
        private int level;
        @Expose
        private float kills;
        @Expose
        private float chests;

        public RefillCost(int level, float kills, float chests) {
            this.level = level;
            this.kills = kills;
            this.chests = chests;
        }

        @Override
        public int getLevel() {
            return this.level;
        }

        public float getKills() {
            return this.kills;
        }

        public float getChests() {
            return this.chests;
        }
    }
}
