/*
 * Holds one Greed wager as a versioned, synced data object: its pillar position, the offered
 * reward kind, the wagered item, the cost kind and amount, plus presence flags for placement,
 * mid-run, broken and pending key delivery. create fills the offer fields, place records the
 * buyers and sets the placed flag, and holdKeyUntilTheStart then markKeyDelivered bracket the key
 * handoff. Payout methods switch on the Offer to build per-crate rewards, last-crate rewards and
 * reputation, using stored amounts when present and ModConfigs values otherwise. The text methods
 * build colored chat components for the same offers, and WagerList stores a list of wagers.
 */
package selnenor.vault.core.vault.objective.greed;

import selnenor.vault.config.gear.VaultEtchingConfig;
import selnenor.vault.config.greed.GreedBoxConfig;
import selnenor.vault.core.Version;
import selnenor.vault.core.data.DataList;
import selnenor.vault.core.data.DataObject;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.basic.EnumAdapter;
import selnenor.vault.core.data.adapter.vault.CompoundAdapter;
import selnenor.vault.core.data.compound.UUIDList;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.greed.house.HousePrices;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.gear.EtchingItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class GreedWager extends DataObject<GreedWager> {

    /**
     * Colors are 24-bit RGB values handed to coloredText; COST_RGB and the two performance colors
     * are public, while the others are used only inside this class.
     */
    private static final int REWARD_NAME_RGB = 0xFFF3D6;
    private static final int PAYOUT_HINT_RGB = 0xE8D9A8;
    public static final int COST_RGB = 0xFF8A7A;
    private static final int BET_RGB = 0xFF8C3A;
    public static final int PERFORMANCE_RGB = 0x9CE6FF;
    public static final int PERFORMANCE_REWARD_RGB = 0xFFD34E;

    /**
     * Every key below registers itself here, and getFields returns this registry; each key is
     * written to disk and all but KEY_RECEIVER are also sent to the client.
     */
    public static final FieldRegistry FIELDS = new FieldRegistry();
    public static final FieldKey<BlockPos> PILLAR_POS = FieldKey.of("pillar_pos", BlockPos.class)
            .with(Version.v1_68, Adapters.BLOCK_POS, DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<Offer> OFFER = FieldKey.of("offer", Offer.class)
            .with(Version.v1_68, Adapters.ofEnum(Offer.class, EnumAdapter.Mode.NAME), DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<ItemStack> ITEM = FieldKey.of("item", ItemStack.class)
            .with(Version.v1_68, Adapters.ITEM_STACK, DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<Cost> COST = FieldKey.of("cost", Cost.class)
            .with(Version.v1_68, Adapters.ofEnum(Cost.class, EnumAdapter.Mode.NAME), DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<Integer> COST_AMOUNT = FieldKey.of("cost_amount", Integer.class)
            .with(Version.v1_68, Adapters.INT_SEGMENTED_7, DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<UUIDList> BUYERS = FieldKey.of("buyers", UUIDList.class)
            .with(Version.v1_68, CompoundAdapter.of(UUIDList::create), DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    /**
     * A Void key acts as a flag: it is set without a value and tested with has, so its presence is
     * the whole state.
     */
    public static final FieldKey<Void> PLACED = FieldKey.of("placed", Void.class)
            .with(Version.v1_68, Adapters.ofVoid(), DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    /**
     * Keys from later versions may be absent on wagers written before them, which is why
     * getTargetBars falls back to 0 and sparkCoins and getReputationForCache fall back to config
     * values.
     */
    public static final FieldKey<Integer> TARGET_BARS = FieldKey.of("target_bars", Integer.class)
            .with(Version.v1_69, Adapters.INT_SEGMENTED_3, DISK.all().or(CLIENT.all()))
            .register(FIELDS);
    public static final FieldKey<Integer> REWARD_AMOUNT = FieldKey.of("reward_amount", Integer.class)
            .with(Version.v1_69, Adapters.INT_SEGMENTED_7, DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    // Player who receives the wagered key once the vault starts; removed after delivery.
    public static final FieldKey<UUID> KEY_RECEIVER = FieldKey.of("key_receiver", UUID.class)
            .with(Version.v1_74, Adapters.UUID, DISK.all())
            .register(FIELDS);

    public static final FieldKey<Void> MID_RUN = FieldKey.of("mid_run", Void.class)
            .with(Version.v1_79, Adapters.ofVoid(), DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    /**
     * Once set, BROKEN is never cleared by any method in this class.
     */
    public static final FieldKey<Void> BROKEN = FieldKey.of("broken", Void.class)
            .with(Version.v1_84, Adapters.ofVoid(), DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    /**
     * Starting with an empty BUYERS list lets isBuyer, getBuyers and place call get(BUYERS) on a
     * fresh wager without a missing-field case.
     */
    public GreedWager() {
        this.set(BUYERS, UUIDList.create());
    }

    /**
     * Leaves every flag and the later-version fields unset; setTargetBars and setRewardAmount
     * return this so they can be chained after create.
     */
    public static GreedWager create(BlockPos pillarPos, Offer offer, ItemStack item, Cost cost, int costAmount) {
        GreedWager wager = new GreedWager();
        wager.set(PILLAR_POS, pillarPos.m_7949_());
        wager.set(OFFER, offer);
        wager.set(ITEM, item.m_41777_());
        wager.set(COST, cost);
        wager.set(COST_AMOUNT, costAmount);
        return wager;
    }

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

    public BlockPos getPillarPos() {
        return this.get(PILLAR_POS);
    }

    public Offer getOffer() {
        return this.get(OFFER);
    }

    public ItemStack getItem() {
        return this.get(ITEM);
    }

    public Cost getCost() {
        return this.get(COST);
    }

    public int getCostAmount() {
        // Unboxes the stored Integer, so COST_AMOUNT must have been set, as create does.
        return this.get(COST_AMOUNT);
    }

    public boolean isMidRun() {
        return this.has(MID_RUN);
    }

    /**
     * Returns this so the flag can be set inline while building or passing the wager.
     */
    public GreedWager markMidRun() {
        this.set(MID_RUN);
        return this;
    }

    public boolean isPlaced() {
        return this.has(PLACED);
    }

    public boolean isBet() {
        return this.getOffer() == Offer.BET;
    }

    public boolean isPerformance() {
        // Delegates to Offer, so it is true only for UNBROKEN and TAXMANS_BOUNTY.
        return this.getOffer().isPerformance();
    }

    public boolean isBroken() {
        return this.has(BROKEN);
    }

    public void markBroken() {
        this.set(BROKEN);
    }

    /**
     * Returns 0 when absent, so getTargetGreedTier then equals the base tier.
     */
    public int getTargetBars() {
        return this.has(TARGET_BARS) ? this.get(TARGET_BARS) : 0;
    }

    public GreedWager setTargetBars(int targetBars) {
        this.set(TARGET_BARS, targetBars);
        return this;
    }

    public GreedWager setRewardAmount(int rewardAmount) {
        this.set(REWARD_AMOUNT, rewardAmount);
        return this;
    }

    /**
     * Reflects only buyers recorded by place; before place the list is empty and this returns
     * false.
     */
    public boolean isBuyer(UUID playerId) {
        return this.get(BUYERS).contains(playerId);
    }

    public List<UUID> getBuyers() {
        // Returns an unmodifiable snapshot, so callers cannot alter the stored list and later
        // changes to it do not show in the result.
        return List.copyOf(this.get(BUYERS));
    }

    // The stored reward amount if set, otherwise the item count at the house's plain spark price.
    private int sparkCoins() {
        if (this.has(REWARD_AMOUNT)) {
            return this.get(REWARD_AMOUNT);
        }
        // For example, a stack of 4 at a plain spark price of 25 yields 100 coins.
        return this.getItem().m_41613_() * HousePrices.plainSpark(ModConfigs.GREED_TRADER.getHouse(), 0F);
    }

    public void place(Collection<UUID> buyers) {
        // Clearing first means a second call replaces the buyers instead of adding to them.
        this.get(BUYERS).clear();
        this.get(BUYERS).addAll(buyers);
        this.set(PLACED);
    }

    /**
     * The receiver stays readable through getKeyReceiver until markKeyDelivered removes the key.
     */
    public void holdKeyUntilTheStart(UUID receiver) {
        this.set(KEY_RECEIVER, receiver);
    }

    public Optional<UUID> getKeyReceiver() {
        return this.getOptional(KEY_RECEIVER);
    }

    public void markKeyDelivered() {
        this.remove(KEY_RECEIVER);
    }

    // Rewards for one crate of the given tier; wagered etchings are rerolled at that tier.
    public List<ItemStack> createCacheRewards(int cacheTier, Random random) {
        List<ItemStack> rewards = new ArrayList<>();
        // Only TIER_ITEM and GREED_COINS add anything here; every other offer returns an empty
        // list.
        switch (this.getOffer()) {
            case TIER_ITEM -> rewards.add(copyForCache(this.getItem(), cacheTier, random));
            case GREED_COINS -> GreedBoxConfig.addGreedCoins(rewards, getCoinsForCache(cacheTier));
        }
        return rewards;
    }

    // Rewards for the vault's last crate.
    public List<ItemStack> createLastCacheRewards() {
        // GREEDY_SPARKS pays coins instead of its item, so it is checked before goesIntoLastCache,
        // which also covers it.
        if (this.getOffer() == Offer.GREEDY_SPARKS) {
            List<ItemStack> coins = new ArrayList<>();
            GreedBoxConfig.addGreedCoins(coins, this.sparkCoins());
            return coins;
        }
        // The other last-cache offers get a one-element list of the wagered stack passed through
        // m_41777_; every remaining offer gets an empty list.
        return this.getOffer().goesIntoLastCache() ? List.of(this.getItem().m_41777_()) : List.of();
    }

    // Greed Reputation for a crate of the given tier; 0 when this wager pays anything else.
    public int getReputationForCache(int cacheTier) {
        if (this.getOffer() != Offer.GREED_REPUTATION) {
            return 0;
        }
        // For example, a stored amount of 5 at crate tier 3 gives 15, and tier 0 or below is
        // raised to 1, giving 5.
        int perCrateTier = this.has(REWARD_AMOUNT)
                ? this.get(REWARD_AMOUNT)
                : ModConfigs.GREED_WAGERS.getLowestGreedReputationPerCrateTier();
        return perCrateTier * Math.max(1, cacheTier);
    }

    public Component getRewardName(int baseTier) {
        // A switch expression over the enum with no default must cover every Offer constant, so
        // adding a constant requires a case here and in getPayoutHint or compilation fails.
        return switch (this.getOffer()) {
            case TIER_ITEM -> coloredText("+1 ", REWARD_NAME_RGB).m_6881_().m_7220_(this.getItem().m_41786_());
            // The base tier stands in for the crate tier, so the shown amount is what a base-tier
            // crate pays.
            case GREED_COINS -> coloredText("+" + getCoinsForCache(baseTier) + " Greed Coins per crate", REWARD_NAME_RGB);
            case GREED_REPUTATION -> coloredText("+" + this.getReputationForCache(baseTier) + " Greed Reputation", REWARD_NAME_RGB);
            case GREED_KEY -> coloredText("Greed Key", REWARD_NAME_RGB);
            case SEAL_KEY -> coloredText("Seal Key", REWARD_NAME_RGB);
            case TAXMAN_DOUBLE -> coloredText("The Taxman pays double", REWARD_NAME_RGB);
            case TIMEKEEPER_TRIAL_DOUBLE -> coloredText("Timekeeper Trials pay double", REWARD_NAME_RGB);
            case HOARDKEEPER_TRIAL_DOUBLE -> coloredText("Hoardkeeper Trials pay double", REWARD_NAME_RGB);
            case BET -> coloredText("Double or Nothing", BET_RGB);
            case UNBROKEN -> coloredText("Unbroken", PERFORMANCE_RGB);
            case TAXMANS_BOUNTY -> coloredText("Taxman's Bounty", PERFORMANCE_RGB);
            // The wagered item's own name
            case ETCHING, GREEDY_CHARM, VESSEL_EFFIGY -> this.getItem().m_41786_().m_6881_();
            case GREEDY_SPARKS -> coloredText("+" + this.sparkCoins() + " Greed Coins", REWARD_NAME_RGB);
            case GREEDY_RESET -> coloredText("Greedy's Reset", REWARD_NAME_RGB);
        };
    }

    public int getTargetGreedTier(int baseTier) {
        // For example, base tier 4 with 2 target bars gives tier 6.
        return baseTier + this.getTargetBars();
    }

    public Component getBetTargetLine(int baseTier) {
        return coloredText("Reach Greed Tier " + this.getTargetGreedTier(baseTier), REWARD_NAME_RGB);
    }

    public Component getPerformanceConditionLine() {
        // Only UNBROKEN is tested; every other offer, performance or not, gets the Taxman line.
        return coloredText(this.getOffer() == Offer.UNBROKEN
                ? "Don't go under " + ModConfigs.GREED_WAGERS.describeUnbrokenHealth() + "!"
                : "Slay the Taxman", REWARD_NAME_RGB);
    }

    public Component getPerformanceRewardLine() {
        int crates = this.getOffer() == Offer.UNBROKEN
                ? ModConfigs.GREED_WAGERS.getUnbrokenBonusCrates()
                : ModConfigs.GREED_WAGERS.getTaxmansBountyCrates();
        // A count of 1 reads "+1 Greed Crate" and 3 reads "+3 Greed Crates".
        String crateText = "+" + crates + " " + (crates == 1 ? "Greed Crate" : "Greed Crates");
        return coloredText(this.getOffer() == Offer.UNBROKEN ? crateText + " when you cash out" : crateText + " each time", PERFORMANCE_REWARD_RGB);
    }

    public Component getPayoutHint(int baseTier) {
        String hint = switch (this.getOffer()) {
            case TIER_ITEM -> "One in every Greed Crate you claim";
            case GREED_COINS -> ModConfigs.GREED_WAGERS.getGreedCoinsPerCacheTier() + " for each crate tier, so deeper crates pay more";
            case GREED_REPUTATION -> "In every Greed Crate you claim, more in deeper ones";
            case GREED_KEY -> "Opens a Greed Chest. Yours when the vault starts";
            case SEAL_KEY -> "Opens one seal for free. Yours when the vault starts";
            case TAXMAN_DOUBLE -> "The Taxman's bounty is doubled";
            case TIMEKEEPER_TRIAL_DOUBLE -> "Timekeeper Trials give twice the time";
            case HOARDKEEPER_TRIAL_DOUBLE -> "Hoardkeeper Trials raise an extra Greed Chest";
            case BET -> "Every crate doubles at Greed Tier " + this.getTargetGreedTier(baseTier) + ". No crates if you fail!";
            case UNBROKEN -> "+" + ModConfigs.GREED_WAGERS.getUnbrokenBonusCrates() + " Greed Crates when you cash out, if nobody goes under " + ModConfigs.GREED_WAGERS.describeUnbrokenHealth();
            case TAXMANS_BOUNTY -> "+" + ModConfigs.GREED_WAGERS.getTaxmansBountyCrates() + " Greed Crate for everyone each time your party slays the Taxman";
            case ETCHING, GREEDY_CHARM, VESSEL_EFFIGY, GREEDY_SPARKS -> "Goes into your last crate";
            case GREEDY_RESET -> "Mr Greedy's rethink price starts over when you claim your crates";
        };
        return coloredText(hint, PAYOUT_HINT_RGB);
    }

    public static String getPlacedBannerTitle(Offer offer) {
        // Unlike the switches above this one has a default, so TIER_ITEM, the coin, reputation and
        // last-crate offers all show "Added to Crate!".
        return switch (offer) {
            case GREED_KEY -> "Greed Key!";
            case SEAL_KEY -> "Seal Key!";
            case TAXMAN_DOUBLE, TIMEKEEPER_TRIAL_DOUBLE, HOARDKEEPER_TRIAL_DOUBLE -> "Doubled!";
            case BET -> "Double or Nothing!";
            case UNBROKEN -> "Unbroken!";
            case TAXMANS_BOUNTY -> "Taxman's Bounty!";
            case GREEDY_RESET -> "Greedy's Reset!";
            default -> "Added to Crate!";
        };
    }

    public static String getBarCostText(int barCostPercent) {
        // For example, 25 produces "Bars +25% Requirement".
        return "Bars +" + barCostPercent + "% Requirement";
    }

    private static Component coloredText(String text, int rgb) {
        // Builds a new component on each call, with its style set from the given rgb.
        return new TextComponent(text).m_130948_(Style.f_131099_.m_178520_(rgb));
    }

    // Greed Coins per crate, scaled by the crate tier (at least 1).
    public static int getCoinsForCache(int cacheTier) {
        // For example, 10 coins per tier at tier 3 gives 30, and tier 0 or a negative tier is
        // treated as 1, giving 10.
        return ModConfigs.GREED_WAGERS.getGreedCoinsPerCacheTier() * Math.max(1, cacheTier);
    }

    // Etchings are rerolled at the crate tier where possible; anything else is an exact copy.
    private static ItemStack copyForCache(ItemStack wagered, int cacheTier, Random random) {
        // Only etchings are rerolled; when the reroll yields nothing, the code falls through to
        // the plain copy below.
        if (wagered.m_150930_(ModItems.ETCHING)) {
            Optional<ItemStack> etching = rerollEtchingAtCacheTier(wagered, cacheTier, random);
            if (etching.isPresent()) {
                return etching.get();
            }
        }
        return wagered.m_41777_();
    }

    private static Optional<ItemStack> rerollEtchingAtCacheTier(ItemStack etching, int cacheTier, Random random) {
        // Returns empty when the stack carries no etching attribute or the config has no entry for
        // it, so copyForCache keeps the original etching; otherwise the result of
        // EtchingItem.create is returned as is, which may itself be empty.
        VaultGearData data = VaultGearData.read(etching);
        Optional<ResourceLocation> etchingId = data.getFirstValue(ModGearAttributes.ETCHING);
        if (etchingId.isEmpty()) {
            return Optional.empty();
        }
        VaultEtchingConfig.EtchingEntry config = ModConfigs.ETCHINGS.getEtchingConfig(etchingId.get());
        if (config == null) {
            return Optional.empty();
        }
        return EtchingItem.create(etchingId.get(), config, random, cacheTier);
    }

    /**
     * Stored by constant name, so renaming a constant stops stored wagers with the old name from
     * reading back.
     */
    public enum Cost {
        TIME,
        BAR;
    }

    /**
     * Also stored by constant name; the lowercase id is a separate string, looked up by fromId.
     */
    public enum Offer {
        TIER_ITEM("tier_item"),
        GREED_COINS("greed_coins"),
        GREED_REPUTATION("greed_reputation"),
        GREED_KEY("greed_key"),
        SEAL_KEY("seal_key"),
        TAXMAN_DOUBLE("taxman_double"),
        TIMEKEEPER_TRIAL_DOUBLE("timekeeper_trial_double"),
        HOARDKEEPER_TRIAL_DOUBLE("hoardkeeper_trial_double"),
        BET("bet"),
        ETCHING("etching"),
        GREEDY_SPARKS("greedy_sparks"),
        GREEDY_CHARM("greedy_charm"),
        VESSEL_EFFIGY("vessel_effigy"),
        GREEDY_RESET("greedy_reset"),
        UNBROKEN("unbroken"),
        TAXMANS_BOUNTY("taxmans_bounty");

        private final String id;

        Offer(String id) {
            this.id = id;
        }

        public String getId() {
            return this.id;
        }

        public boolean givesKey() {
            return this == GREED_KEY || this == SEAL_KEY;
        }

        /**
         * Every offer except the three per-crate payouts counts as once per vault.
         */
        public boolean isOncePerVault() {
            return this != TIER_ITEM && this != GREED_COINS && this != GREED_REPUTATION;
        }

        public boolean goesIntoLastCache() {
            return this == ETCHING || this == GREEDY_SPARKS || this == GREEDY_CHARM || this == VESSEL_EFFIGY;
        }

        /**
         * True for the four last-crate offers and the two key offers.
         */
        public boolean showsRewardTooltip() {
            return this.goesIntoLastCache() || this.givesKey();
        }

        public boolean isPerformance() {
            return this == UNBROKEN || this == TAXMANS_BOUNTY;
        }

        /**
         * The retired offers still have cases in the text methods, so existing wagers that carry
         * them can still be displayed.
         */
        public boolean isRetired() {
            return this == TIMEKEEPER_TRIAL_DOUBLE || this == HOARDKEEPER_TRIAL_DOUBLE;
        }

        public boolean needsClusterVault() {
            return this == SEAL_KEY || this == TIMEKEEPER_TRIAL_DOUBLE || this == HOARDKEEPER_TRIAL_DOUBLE;
        }

        // Empty for an unknown id.
        public static Optional<Offer> fromId(String id) {
            // Scans all constants in order and returns the first whose id equals the argument;
            // since the ids are distinct, at most one can match.
            return Arrays.stream(values()).filter(offer -> offer.id.equals(id)).findFirst();
        }
    }

    /**
     * Each element is built with GreedWager::new before its data is read, so the constructor's
     * empty BUYERS list is in place first.
     */
    public static class WagerList extends DataList<WagerList, GreedWager> {
        public WagerList() {
            super(new ArrayList<>(), CompoundAdapter.of(GreedWager::new));
        }
    }
}
