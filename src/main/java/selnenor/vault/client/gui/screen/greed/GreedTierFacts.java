/*
 * Builds the rows and tooltips a greed tier screen shows, reading every value from the mod
 * configs, the modifier registry and the crate loot tables. Each Line pairs a function from a
 * greed tier to a number with a formatter for that number, so a caller can show the same row at
 * any tier; several rows return the tier itself and let the formatter read the config at that
 * tier. Crate drops, unlocks, crate odds, the charm stack and etching stacks are cached in
 * per-instance maps keyed by tier or id, and stay for the instance's life. Reward, difficulty and
 * unlock-row lists are rebuilt on each call. The static helpers at the end colour text and turn
 * numbers into short labels shared by all tooltips.
 */
package selnenor.vault.client.gui.screen.greed;

import selnenor.vault.block.VaultCrateBlock;
import selnenor.vault.client.gui.helper.UIHelper;
import selnenor.vault.config.gear.EtchingTierConfig;
import selnenor.vault.config.gear.VaultEtchingConfig;
import selnenor.vault.config.greed.GreedBoxConfig;
import selnenor.vault.config.greed.GreedTraderConfig;
import selnenor.vault.config.greed.GreedVaultsConfig;
import selnenor.vault.config.greed.VesselFightConfig;
import selnenor.vault.core.Version;
import selnenor.vault.core.vault.greed.GreedVaults;
import selnenor.vault.core.vault.modifier.modifier.DecoratorCascadeModifier;
import selnenor.vault.core.vault.modifier.modifier.GroupedModifier;
import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.core.world.loot.LootTableOdds;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.gear.EtchingItem;
import selnenor.vault.item.gear.GreedyCharmItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.function.DoubleFunction;
import java.util.function.IntFunction;
import java.util.function.IntToDoubleFunction;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * What one greed tier holds, read from the configs. Every lookup is cached.
 */
final class GreedTierFacts {

    /**
     * Packed RGB colour that named() gives to tooltip titles and unlock names.
     */
    static final int NAME_RGB = 0xFFE58A;

    /**
     * Wrap width used by wrapped() and the jackpot tooltip; the trial tooltip wraps at 200 and the
     * unlock tooltips at 180 instead.
     */
    static final int TOOLTIP_WRAP_WIDTH = 190;

    /** Fixed seed so display items roll the same every time. */
    private static final long DISPLAY_ROLL_SEED = 115855845L;

    /**
     * One display row: number maps a greed tier to a value and format turns that value into text.
     * For the coin, reputation and objective rows the value is the tier itself, and format reads
     * the config at it, so it may receive a fractional tier. countsInSteps is set only on the mob
     * health and mob damage rows. tooltip is built lazily, only when called, and tooltipStack is
     * an optional item to show with it.
     */
    record Line(
            String id,
            String label,
            @Nullable ItemStack icon,
            IntToDoubleFunction number,
            DoubleFunction<String> format,
            boolean countsInSteps,
            Supplier<List<Component>> tooltip,
            @Nullable ItemStack tooltipStack
    ) {}

    /** A reward first unlocked at a tier. */
    record Unlock(String id, String name, ItemStack icon,
                  Supplier<List<Component>> tooltip,
                  @Nullable ItemStack tooltipStack) {}

    /**
     * Key for the crate drop cache; as a record it compares by both ints, so (3, 2) and (2, 3) are
     * separate entries.
     */
    private record CrateDropsKey(int tier, int greedTier) {}

    /**
     * Keyed by both tiers because the built tooltips bake in the crate tier and the greed tier.
     */
    private final Map<CrateDropsKey, List<Line>> crateDropsByTier = new HashMap<>();
    /**
     * Keyed by the tier after clamping to at least 1, so tiers 0 and below share the tier 1 entry.
     */
    private final Map<Integer, List<LootTableOdds.ItemOdds>> crateTableOddsByTier = new HashMap<>();
    /**
     * Ungrouped unlock rows, with one entry per new etching.
     */
    private final Map<Integer, List<Unlock>> unlocksByTier = new HashMap<>();
    /**
     * Grouped unlock rows are kept apart because grouping changes which rows exist for the same
     * tier.
     */
    private final Map<Integer, List<Unlock>> groupedUnlocksByTier = new HashMap<>();
    /**
     * May hold an empty stack when no etching qualifies, so that case is cached as well.
     */
    private final Map<Integer, ItemStack> showcaseEtchingByTier = new HashMap<>();
    /**
     * Keyed by id alone, so the tier passed on the first request for an id decides the stack every
     * later request returns.
     */
    private final Map<ResourceLocation, ItemStack> etchingIconById = new HashMap<>();
    /**
     * Created on first use by charmDisplayStack() and reused after that.
     */
    @Nullable
    private ItemStack charmDisplayStack;

    // Greed Crate drops at a crate tier, cached per tier pair.
    List<Line> crateDrops(int tier, int greedTier) {
        // The builder only writes to other maps (crate odds, etching stacks), so the nested
        // computeIfAbsent calls never change this map while it is being updated.
        return crateDropsByTier.computeIfAbsent(
                new CrateDropsKey(tier, greedTier), k -> buildCrateDrops(tier, greedTier));
    }

    /**
     * Rows come out in a fixed order: etchings, coins, reputation, then each crate loot item with
     * a positive chance, then the charm when the tier allows it.
     */
    private List<Line> buildCrateDrops(int tier, int greedTier) {
        GreedBoxConfig box = ModConfigs.GREED_BOX;
        List<Line> lines = new ArrayList<>();
        // The number is the etching count at whatever tier the caller passes; etchingCountText
        // turns 1.25 into "x1 +25%".
        lines.add(new Line("etchings", "Etchings", new ItemStack(ModItems.ETCHING),
                box::getEtchingsPerCrate, GreedTierFacts::etchingCountText, false,
                () -> etchingsTooltip(tier),
                null));
        // The number passes the tier through unchanged so the formatter can read the coin range
        // between two tiers; the tooltip uses the exact crate tier instead.
        lines.add(new Line("coins", "Greed Coins", new ItemStack(ModItems.GREED_COIN),
                greedTier2 -> greedTier2, shownTier -> rangeText(rangeAt(shownTier, box::getCoinRange)), false,
                () -> List.of(
                        gray(rangeText(box.getCoinRange(tier)) + " in every Greed Crate."),
                        darkGray("Spend them at Mr Greedy.")),
                new ItemStack(ModItems.GREED_COIN)));
        // Same pass-through as the coin row, with the reputation range; its tooltip also quotes
        // the trial threshold for greedTier.
        lines.add(new Line("reputation", "Greed Reputation", new ItemStack(ModItems.GREED_KEY),
                greedTier2 -> greedTier2, shownTier -> rangeText(rangeAt(shownTier, box::getReputationRange)), false,
                () -> reputationTooltip(tier, greedTier),
                null));
        // Only items in this tier's loot table become rows, but each row's number looks the key up
        // again at the tier it is asked for and reads 0 where that table lacks the item.
        for (LootTableOdds.ItemOdds odds : crateTableOdds(tier)) {
            // Items with a zero or negative chance get no row.
            if (odds.chance() <= 0) {
                continue;
            }
            String key = odds.key();
            // The tooltip also quotes the chance at the first tier, from 1 up, where the item
            // drops, found by firstCrateTierOf.
            lines.add(new Line("drop:" + key, odds.stack().m_41786_().getString(), odds.stack(),
                    greedTier2 -> crateItemChance(greedTier2, key), GreedTierFacts::chanceText, false,
                    () -> itemDropTooltip(tier, greedTier2 -> crateItemChance(greedTier2, key),
                            firstCrateTierOf(key, tier)),
                    odds.stack()));
        }
        // The charm chance comes from its own config and not from the crate loot table, so it is
        // added as a separate row.
        int charmFromTier = ModConfigs.GREEDY_CHARM.getCacheDropFromTier();
        // Below the charm's first drop tier the row is left out entirely.
        if (tier >= charmFromTier) {
            lines.add(new Line("charm", "Greedy Charm", charmDisplayStack(),
                    ModConfigs.GREEDY_CHARM::getCacheDropChance, GreedTierFacts::chanceText, false,
                    () -> itemDropTooltip(tier, ModConfigs.GREEDY_CHARM::getCacheDropChance, charmFromTier),
                    charmDisplayStack()));
        }
        return lines;
    }

    /** Chance that a Greed Crate at this tier is a jackpot. */
    double jackpotChance(int tier) {
        // Read straight from the config each call; not cached.
        return ModConfigs.GREED_BOX.getJackpotChance(tier);
    }

    /**
     * With a chance of 0.05 and a multiplier of 3, the first sentence reads "5.0% of Greed Crates
     * at Greed Tier 4 are a jackpot: everything in it x3."; chanceText keeps a decimal below 10%.
     */
    List<Component> jackpotTooltip(int tier) {
        int times = ModConfigs.GREED_BOX.getJackpotMultiplier();
        List<Component> lines = new ArrayList<>();
        lines.add(named("Jackpot"));
        lines.addAll(UIHelper.wrapToTooltipLines(
                chanceText(jackpotChance(tier)) + " of Greed Crates at Greed Tier " + tier
                        + " are a jackpot: everything in it x" + times + ".",
                TOOLTIP_WRAP_WIDTH, ChatFormatting.GRAY));
        lines.addAll(UIHelper.wrapToTooltipLines(
                "Etchings, coins and reputation x" + times + ", item chances rolled " + times + " times.",
                TOOLTIP_WRAP_WIDTH, ChatFormatting.GRAY));
        lines.addAll(UIHelper.wrapToTooltipLines(
                "Goes up every crate tier, and every bar you fill is one crate tier more.",
                TOOLTIP_WRAP_WIDTH, ChatFormatting.DARK_GRAY));
        return lines;
    }

    /** Rewards that grow with the greed tier. */
    List<Line> rewards(int tier) {
        // Read once, so the XP row and its tooltip both use the value from the moment this list is
        // built.
        double xpPer = ModConfigs.GREED_RUSH.getVaultXpPercentPerGreedTier();
        // A new list on every call. Example: xpPer 2.5 at greed tier 4 gives 10.0, shown as
        // "+10%".
        return List.of(
                new Line("vault_xp", "Vault XP", null,
                        greedTier -> xpPer * greedTier, pct -> "+" + Math.round(pct) + "%", false,
                        () -> List.of(
                                new TextComponent("Vault XP"),
                                gray("In Greed Rush, +" + formatDecimal(xpPer) + "% for every greed tier you play.")),
                        null),
                new Line("etching_tier", "Etchings", null,
                        greedTier -> greedTier, t -> "Tier " + Math.round(t), false,
                        () -> wrapped("Etchings in your crates roll at this tier, one tier more for every bar.",
                                ChatFormatting.DARK_GRAY),
                        showcaseEtching(tier)),
                new Line("vault_reputation", "Reputation", null,
                        greedTier -> greedTier, shownTier -> rangeText(rangeAt(shownTier, GreedTierFacts::vaultReputationSpan)), false,
                        () -> vaultReputationTooltip(tier),
                        null),
                new Line("vault_chests", "Chests", null,
                        greedTier -> chestPercentPerGreedTier() * greedTier,
                        pct -> "+" + Math.round(pct) + "%", false,
                        () -> vaultChestsTooltip(tier),
                        null));
    }

    /** Children of the greed tier modifier group, or none. */
    private static List<VaultModifier<?>> greedTierStackChildren() {
        // Gives an empty list when the modifier id is not registered or the modifier is not a
        // GroupedModifier, so callers need no null checks.
        return VaultModifierRegistry.getOpt(GreedVaults.GREED_TIER_MODIFIER_ID)
                .map(modifier -> modifier instanceof GroupedModifier grouped
                        ? grouped.properties().getChildren()
                        : List.<VaultModifier<?>>of())
                .orElse(List.of());
    }

    private static double chestPercentPerGreedTier() {
        // Takes the highest chance among the cascade children, as a percent: children with chances
        // 0.05 and 0.1 give 10.0. With no cascade child it gives 0, so the chest row shows "+0%".
        return greedTierStackChildren().stream()
                .filter(DecoratorCascadeModifier.class::isInstance)
                .mapToDouble(child -> ((DecoratorCascadeModifier) child).properties().getChance() * 100.0)
                .max().orElse(0);
    }

    /**
     * Lists one gray line per cascade child, each description formatted at this tier; other child
     * kinds are skipped.
     */
    private static List<Component> vaultChestsTooltip(int tier) {
        List<Component> lines = new ArrayList<>();
        lines.add(named("Chests"));
        lines.addAll(wrapped("Normal vaults at Greed Tier " + tier + " spawn more:", ChatFormatting.GRAY));
        for (VaultModifier<?> child : greedTierStackChildren()) {
            if (child instanceof DecoratorCascadeModifier) {
                lines.add(gray(child.getDisplayDescriptionFormatted(tier)));
            }
        }
        lines.addAll(wrapped("Stacks with catalysts. Greed Rush pays Greed Crates instead.",
                ChatFormatting.DARK_GRAY));
        return lines;
    }

    /**
     * Lowest and highest reputation a normal vault pays at this tier, over every
     * objective, the 5x5 bingo weight included.
     */
    private static GreedBoxConfig.Range vaultReputationSpan(int tier) {
        // The minimum uses each objective's plain weight. The maximum uses the larger of the 5x5
        // weight and the plain weight, so a 5x5 weight below the plain one cannot lower it.
        GreedVaultsConfig vaults = ModConfigs.GREED_VAULTS;
        // Starts at Integer.MAX_VALUE so the first objective always replaces it; with no
        // objectives the sentinel is turned into 0 below.
        int min = Integer.MAX_VALUE;
        // Starts at 0, so a maximum never reads below 0, and with no objectives the span is 0-0.
        int max = 0;
        for (GreedVaultsConfig.ObjectiveEntry objective : vaults.getObjectives().values()) {
            min = Math.min(min, vaults.getReputationRange(objective.getWeight(false), tier).min());
            int weight = objective.getLargeBingoBoardWeight()
                    .map(large -> Math.max(large, objective.getWeight(false)))
                    .orElse(objective.getWeight(false));
            max = Math.max(max, vaults.getReputationRange(weight, tier).max());
        }
        return new GreedBoxConfig.Range(min == Integer.MAX_VALUE ? 0 : min, max);
    }

    /**
     * Prints one line per objective, plus a 5x5 line when the objective has a large bingo weight;
     * that line uses the large weight as it stands, without the max taken in vaultReputationSpan.
     */
    private static List<Component> vaultReputationTooltip(int tier) {
        GreedVaultsConfig vaults = ModConfigs.GREED_VAULTS;
        List<Component> lines = new ArrayList<>();
        lines.add(named("Vault Reputation"));
        lines.addAll(wrapped("Greed Reputation for completing a normal vault at Greed Tier " + tier + ":",
                ChatFormatting.GRAY));
        for (GreedVaultsConfig.ObjectiveEntry objective : vaults.getObjectives().values()) {
            lines.add(gray(objective.getName() + " "
                    + rangeText(vaults.getReputationRange(objective.getWeight(false), tier))));
            objective.getLargeBingoBoardWeight().ifPresent(large -> lines.add(
                    gray(objective.getName() + " 5x5 " + rangeText(vaults.getReputationRange(large, tier)))));
        }
        lines.addAll(wrapped("No Greed Coins or etchings. A lower tier makes vaults easier and pays less.",
                ChatFormatting.DARK_GRAY));
        return lines;
    }

    /** What a greed tier makes of the mobs and the objectives. */
    List<Line> difficulty(int tier) {
        // One tooltip supplier is shared by both mob rows.
        Supplier<List<Component>> mobTip = () -> List.of(
                new TextComponent("Mobs"),
                gray("In Greed Rush and your normal vaults, against a level 100 vault mob."),
                darkGray("In Greed Rush every bar you fill counts as one tier more."));
        // Only the two mob rows set countsInSteps; their numbers come straight from the Greed Rush
        // multiplier per tier, formatted by formatTimes.
        return List.of(
                new Line("mob_health", "Mob Health", null,
                        ModConfigs.GREED_RUSH::getMobHealthMultiplier, GreedTierFacts::formatTimes, true, mobTip, null),
                new Line("mob_damage", "Mob Damage", null,
                        ModConfigs.GREED_RUSH::getMobDamageMultiplier, GreedTierFacts::formatTimes, true, mobTip, null),
                new Line("objectives", "Objectives", null,
                        greedTier -> greedTier, GreedTierFacts::objectiveIncreaseText, false,
                        () -> objectivesTooltip(tier),
                        null));
    }

    /**
     * The spread of objective target increases at a tier, as one percentage when
     * all objectives agree.
     */
    private static String objectiveIncreaseText(double shownTier) {
        // Starts at Double.MAX_VALUE so any objective replaces it; it is still the sentinel only
        // when there are no objectives.
        double min = Double.MAX_VALUE;
        // Starts at 0, so the upper end never reads below 0.
        double max = 0;
        for (GreedVaultsConfig.ObjectiveEntry objective
                : ModConfigs.GREED_VAULTS.getObjectives().values()) {
            // Example: increases of 0.05 and 0.1 per tier at shown tier 3 give 0.15 and 0.3, so
            // the text reads "+15-30%".
            double increase = objective.getTargetIncreasePerGreedTier() * shownTier;
            min = Math.min(min, increase);
            max = Math.max(max, increase);
        }
        if (min == Double.MAX_VALUE) {
            return "+0%";
        }
        // Both ends are rounded to whole percents before comparing, so values that round to the
        // same percent show as one number.
        long lo = Math.round(min * 100);
        long hi = Math.round(max * 100);
        return lo == hi ? "+" + lo + "%" : "+" + lo + "-" + hi + "%";
    }

    /**
     * Each line rounds perTier × tier × 100 at the exact integer tier, the same rounding the row
     * text uses.
     */
    private static List<Component> objectivesTooltip(int tier) {
        List<Component> lines = new ArrayList<>();
        lines.add(named("Objectives"));
        lines.addAll(wrapped("Normal vaults at Greed Tier " + tier + " ask for more:", ChatFormatting.GRAY));
        for (GreedVaultsConfig.ObjectiveEntry objective
                : ModConfigs.GREED_VAULTS.getObjectives().values()) {
            lines.add(gray(objective.getName() + " +"
                    + Math.round(objective.getTargetIncreasePerGreedTier() * tier * 100.0) + "%"));
        }
        lines.addAll(wrapped("Stacks with sigils. Greed Rush grows with its bars instead.",
                ChatFormatting.DARK_GRAY));
        return lines;
    }

    /** Greed points and Greedy Card growth a greed tier adds. */
    List<Line> unlockRows(int tier) {
        // Config values are read once here and captured by the row lambdas below.
        int pointsPerTier = ModConfigs.GREED_TREE.getEconomy().getPointsPerTier();
        float growthMin = ModConfigs.GREED.getGreedCardGrowthPercentMin();
        float growthMax = ModConfigs.GREED.getGreedCardGrowthPercentMax();
        // The points row returns pointsPerTier whatever tier it is asked for, while its tooltip
        // totals pointsPerTier × tier. The card row's number is tier + 1: growth 1.5-3 at tier 2
        // gives 3 steps, shown as "+5-9%" (4.5 rounds up to 5).
        return List.of(
                new Line("greed_points", "Greed Points", null,
                        greedTier -> pointsPerTier, p -> "+" + Math.round(p), false,
                        () -> withTitle("Greed Points",
                                "+" + pointsPerTier + " for every greed tier, " + (pointsPerTier * tier)
                                        + " in all at Greed Tier " + tier + "."),
                        null),
                new Line("greedy_cards", "Greedy Cards", null,
                        greedTier -> greedTier + 1,
                        steps -> "+" + Math.round(growthMin * steps) + "-"
                                + Math.round(growthMax * steps) + "%", false,
                        () -> withTitle("Greedy Cards",
                                "Each one adds its rolled " + formatDecimal(growthMin) + "-"
                                        + formatDecimal(growthMax) + "% x (your highest greed tier + 1) to the"
                                        + " card it points at."),
                        null)
        );
    }

    /**
     * Rewards first unlocked at a tier; several new etchings fold into one entry
     * when grouped.
     */
    List<Unlock> unlocksAt(int tier, boolean groupEtchings) {
        // The flag picks the cache, so grouped and ungrouped rows for one tier never overwrite
        // each other.
        Map<Integer, List<Unlock>> cache = groupEtchings ? groupedUnlocksByTier : unlocksByTier;
        return cache.computeIfAbsent(tier, t -> buildUnlocks(t, groupEtchings));
    }

    /**
     * The trial against the Vessel at this greed tier: its strength, what beating
     * it unlocks, and what is still missing.
     */
    List<Component> trialTooltip(int greedTier, int reputation, boolean beaten) {
        // Beating the trial at greedTier leads to greedTier + 1, so the unlock rows and unlocks
        // below are read at that next tier.
        int tier = greedTier + 1;
        List<Component> lines = new ArrayList<>();
        lines.add(new TextComponent("Greed Trial").m_130948_(Style.f_131099_.m_178520_(0xFCBA03)));
        lines.addAll(UIHelper.wrapToTooltipLines(
                "The Vessel: " + formatHealth(ModConfigs.VESSEL_FIGHT.getMaxHealthForGreedTier(greedTier))
                        + " health, "
                        + formatTimes(ModConfigs.VESSEL_FIGHT.getFight().getDamageGrowthToGreedTier(greedTier))
                        + " the damage of the first trial.",
                200, ChatFormatting.GRAY));
        // May be null when no awakening applies at this greed tier; then the title line is left
        // out.
        VesselFightConfig.Awakening awakening =
                ModConfigs.VESSEL_FIGHT.getAwakeningForGreedTier(greedTier);
        if (awakening != null) {
            lines.add(new TextComponent(awakening.getTitle())
                    .m_130948_(Style.f_131099_.m_178520_(awakening.getColor())));
        }
        lines.add(TextComponent.f_131282_);
        lines.add(gray("Beat it to reach Greed Tier " + tier + ":"));
        // Each row's number is evaluated at the next tier and then formatted, in the same way the
        // screen rows are, and printed white after the gray label.
        for (Line row : unlockRows(tier)) {
            lines.add(gray(row.label() + " ")
                    .m_7220_(new TextComponent(row.format().apply(row.number().applyAsDouble(tier)))
                            .m_130940_(ChatFormatting.WHITE)));
        }
        // Uses grouped unlocks, so several new etchings appear as one line such as "3 etchings".
        for (Unlock unlock : unlocksAt(tier, true)) {
            lines.add(named(unlock.name()));
        }
        lines.add(TextComponent.f_131282_);
        // Not beaten gives the red line at every tier; beaten gives the green line only at greed
        // tier 0 and nothing at higher tiers.
        if (!beaten) {
            lines.add(new TextComponent("Defeat the Herald first").m_130940_(ChatFormatting.RED));
        } else if (greedTier == 0) {
            lines.add(new TextComponent("Herald defeated").m_130940_(ChatFormatting.GREEN));
        }
        // A threshold of 0 or less hides the reputation line; otherwise it is green once
        // reputation meets it and red until then.
        int needed = ModConfigs.GREED.getReputationThreshold(greedTier);
        if (needed > 0) {
            lines.add(new TextComponent("Reputation " + formatWhole(reputation)
                    + " / " + formatWhole(needed))
                    .m_130940_(reputation >= needed ? ChatFormatting.GREEN : ChatFormatting.RED));
        }
        lines.addAll(UIHelper.wrapToTooltipLines(
                "Beating the Vessel resets your reputation. Die and you keep it.",
                200, ChatFormatting.DARK_GRAY));
        return lines;
    }

    /**
     * Collects unlocks in a fixed order: tier 1 features, the Drip, the charm, crate items new at
     * this tier, Vessel awakenings, then etchings.
     */
    private List<Unlock> buildUnlocks(int tier, boolean groupEtchings) {
        List<Unlock> rows = new ArrayList<>();
        // Tier 0 and below unlock nothing.
        if (tier <= 0) {
            return rows;
        }
        GreedTraderConfig trader = ModConfigs.GREED_TRADER;
        // Greed Rush and Mr Greedy always belong to tier 1 and are not read from config.
        if (tier == 1) {
            rows.add(new Unlock("greed_rush", "Greed Rush",
                    new ItemStack(VaultCrateBlock.getCrateBlock(VaultCrateBlock.Type.GREED)),
                    () -> {
                        List<Component> lines = new ArrayList<>();
                        lines.add(new TextComponent("Greed Rush and the Greed Tree")
                                .m_130948_(Style.f_131099_.m_178520_(0xFCBA03)));
                        lines.addAll(UIHelper.wrapToTooltipLines(
                                "Greed Rush crystals at the Vault Altar, and your first greed points.",
                                180, ChatFormatting.GRAY));
                        return lines;
                    },
                    null));
            rows.add(new Unlock("house", "Mr Greedy", new ItemStack(ModBlocks.GREEDY_ANCHOR),
                    () -> {
                        List<Component> lines = new ArrayList<>();
                        lines.add(new TextComponent("Mr Greedy").m_130948_(Style.f_131099_.m_178520_(0xFCBA03)));
                        lines.addAll(UIHelper.wrapToTooltipLines(
                                "Three deals at a time, a paid rethink, and his luck for sale.",
                                180, ChatFormatting.GRAY));
                        return lines;
                    },
                    null));
        }
        // An exact match is needed, so each of these config unlocks lists only at its own tier.
        if (trader.getDripUnlockTier() == tier) {
            rows.add(new Unlock("drip", "The Drip", new ItemStack(ModItems.GREED_COIN),
                    () -> List.of(
                            new TextComponent("The Drip").m_130948_(Style.f_131099_.m_178520_(0xFCBA03)),
                            gray("Plain sparks and Drip deals at Mr Greedy")),
                    null));
        }
        // Listed at its first drop tier only; later tiers show the charm in the crate drops.
        if (ModConfigs.GREEDY_CHARM.getCacheDropFromTier() == tier) {
            rows.add(new Unlock("charm", "Greedy Charm", charmDisplayStack(),
                    () -> List.of(TextComponent.f_131282_,
                            darkGray("Drops in Greed Crates from Greed Tier " + tier)),
                    charmDisplayStack()));
        }
        for (LootTableOdds.ItemOdds odds : crateTableOdds(tier)) {
            // An item is new only when its first tier with a positive chance, counting up from 1,
            // is this tier; one that drops from tier 1 lists at tier 1 only.
            if (odds.chance() <= 0 || firstCrateTierOf(odds.key(), tier) != tier) {
                continue;
            }
            ItemStack drop = odds.stack();
            rows.add(new Unlock("drop:" + odds.key(), drop.m_41786_().getString(), drop,
                    () -> List.of(TextComponent.f_131282_,
                            darkGray("Drops in Greed Crates from Greed Tier " + tier)),
                    drop));
        }
        // Each awakening lists at the one greed tier it starts from.
        for (VesselFightConfig.Awakening awakening : ModConfigs.VESSEL_FIGHT.getAwakenings()) {
            if (awakening.getFromGreedTier() == tier) {
                rows.add(new Unlock("awakening:" + awakening.getKey(), awakening.getTitle(),
                        new ItemStack(ModItems.CRYSTAL_SEAL_VESSEL),
                        () -> {
                            List<Component> lines = new ArrayList<>();
                            lines.add(new TextComponent(awakening.getTitle())
                                    .m_130948_(Style.f_131099_.m_178520_(awakening.getColor())));
                            lines.addAll(UIHelper.wrapToTooltipLines(
                                    "At T" + tier + " the Vessel learns " + awakening.getName()
                                            + ": " + awakening.getPreview(),
                                    180, ChatFormatting.GRAY));
                            return lines;
                        },
                        null));
            }
        }
        List<ResourceLocation> etchingsHere = new ArrayList<>();
        // Only etchings whose minimum greed tier is exactly this tier are collected; entries
        // without a config are skipped.
        for (ResourceLocation id : ModConfigs.ETCHINGS.getEtchingIds()) {
            VaultEtchingConfig.EtchingEntry entry = ModConfigs.ETCHINGS.getEtchingConfig(id);
            if (entry != null && entry.getMinGreedTier() == tier) {
                etchingsHere.add(id);
            }
        }
        // Grouping needs at least two etchings; a single new etching still gets its own row with
        // an icon.
        if (groupEtchings && etchingsHere.size() > 1) {
            rows.add(new Unlock("etchings", etchingsHere.size() + " etchings", new ItemStack(ModItems.ETCHING),
                    () -> {
                        List<Component> lines = new ArrayList<>();
                        lines.add(new TextComponent(etchingsHere.size() + " new etchings")
                                .m_130948_(Style.f_131099_.m_178520_(0xFCBA03)));
                        // Names are read again when the tooltip is built, one named line per
                        // etching in collection order.
                        etchingsHere.forEach(id -> lines.add(
                                named(ModConfigs.ETCHINGS.getEtchingConfig(id).getName())));
                        lines.add(TextComponent.f_131282_);
                        lines.add(darkGray("Click the tier to read them."));
                        return lines;
                    },
                    null));
        } else {
            // Each etching row uses its icon stack both as icon and as tooltip stack, and its
            // tooltip list is empty.
            for (ResourceLocation id : etchingsHere) {
                ItemStack stack = etchingIcon(id, tier);
                rows.add(new Unlock("etching:" + id, ModConfigs.ETCHINGS.getEtchingConfig(id).getName(), stack,
                        List::of,
                        stack));
            }
        }
        return rows;
    }

    /**
     * Same count split as etchingCountText, spelled out: 2.3 gives "2 etchings, and 30% for one
     * more", and 0.4 gives "40% chance of an etching".
     */
    private List<Component> etchingsTooltip(int tier) {
        double etchings = ModConfigs.GREED_BOX.getEtchingsPerCrate(tier);
        // The tiny epsilon keeps a value such as 1.9999999999 from flooring to 1 and then showing
        // "100%" for one more.
        int whole = (int) Math.floor(etchings + 1.0E-9);
        long chance = Math.round((etchings - whole) * 100);
        String count = whole == 0
                ? chance + "% chance of an etching"
                : whole + (whole == 1 ? " etching" : " etchings") + (chance > 0 ? ", and " + chance + "% for one more" : "");
        List<Component> lines = new ArrayList<>();
        lines.add(named("Etchings"));
        lines.addAll(wrapped(count + " in every Greed Crate.", ChatFormatting.GRAY));
        lines.addAll(wrapped("Tier " + tier + " etchings, each rolled at the crate's tier.", ChatFormatting.GRAY));
        lines.addAll(wrapped("Every bar you fill makes the next crate one tier more.", ChatFormatting.DARK_GRAY));
        return lines;
    }

    /**
     * The trial line uses the threshold for greedTier, while the range uses the crate tier.
     */
    private List<Component> reputationTooltip(int tier, int greedTier) {
        return List.of(
                named("Greed Reputation"),
                gray(rangeText(ModConfigs.GREED_BOX.getReputationRange(tier)) + " in every Greed Crate."),
                darkGray("The Tier " + greedTier + " trial asks for "
                        + formatWhole(ModConfigs.GREED.getReputationThreshold(greedTier)) + "."));
    }

    /**
     * The first line shows the chance at the crate tier; chance is the same lookup the row's
     * number uses.
     */
    private List<Component> itemDropTooltip(int tier, IntToDoubleFunction chance, int firstTier) {
        List<Component> lines = new ArrayList<>(wrapped(chanceText(chance.applyAsDouble(tier))
                + " in every Greed Crate at Greed Tier " + tier + ".", ChatFormatting.GRAY));
        // The second line appears only when the item started dropping at an earlier positive tier;
        // at its own first tier it is left out.
        if (firstTier > 0 && firstTier < tier) {
            lines.add(darkGray("From Greed Tier " + firstTier + ": "
                    + chanceText(chance.applyAsDouble(firstTier)) + "."));
        }
        return lines;
    }

    // Odds of each item in the crate loot table at a tier; tiers below 1 read tier 1.
    private List<LootTableOdds.ItemOdds> crateTableOdds(int tier) {
        // The loot table key is resolved for Version.latest() and the odds are computed for that
        // version too. A tier with no table caches an empty list, so it gives no drop rows.
        return crateTableOddsByTier.computeIfAbsent(Math.max(1, tier), greedTier ->
                GreedBoxConfig.findCrateLootTable(greedTier)
                        .map(key -> key.get(Version.latest()))
                        .map(table -> LootTableOdds.chanceOfEachItem(table, Version.latest()))
                        .orElse(List.of()));
    }

    /**
     * Linear scan of the cached odds; the first entry with a matching key wins, and a missing key
     * reads 0.
     */
    private double crateItemChance(int tier, String key) {
        for (LootTableOdds.ItemOdds odds : crateTableOdds(tier)) {
            if (odds.key().equals(key)) {
                return odds.chance();
            }
        }
        return 0;
    }

    /** First crate tier up to {@code reached} that drops this item, or
     * {@code reached} when none does. */
    private int firstCrateTierOf(String key, int reached) {
        // Each probe builds and caches the odds for that lower tier. When no tier up to reached
        // drops the item, it returns reached, which makes itemDropTooltip skip its extra line.
        for (int tier = 1; tier <= reached; tier++) {
            if (crateItemChance(tier, key) > 0) {
                return tier;
            }
        }
        return reached;
    }

    /**
     * Created once with the fixed seed and the lowest roll; the same stack object is then returned
     * to every caller.
     */
    private ItemStack charmDisplayStack() {
        if (charmDisplayStack == null) {
            charmDisplayStack = GreedyCharmItem.create(
                    EtchingTierConfig.RollMode.LOWEST, new Random(DISPLAY_ROLL_SEED));
        }
        return charmDisplayStack;
    }

    private @Nullable ItemStack showcaseEtching(int tier) {
        // Picks the first etching, in getEtchingIds order, that needs no greed tier and builds it
        // at this tier with the lowest roll. When none qualifies or creation fails, the empty
        // stack is stored.
        return showcaseEtchingByTier.computeIfAbsent(tier, greedTier -> {
            for (ResourceLocation id : ModConfigs.ETCHINGS.getEtchingIds()) {
                VaultEtchingConfig.EtchingEntry entry = ModConfigs.ETCHINGS.getEtchingConfig(id);
                if (entry != null && entry.getMinGreedTier() <= 0) {
                    return EtchingItem.create(id, entry, new Random(DISPLAY_ROLL_SEED), greedTier,
                            EtchingTierConfig.RollMode.LOWEST).orElse(ItemStack.f_41583_);
                }
            }
            return ItemStack.f_41583_;
        });
    }

    /**
     * The etching item for {@code id} at the given tier, with its lowest roll,
     * cached per id.
     */
    private ItemStack etchingIcon(ResourceLocation id, int tier) {
        // Falls back to a plain etching item when creation gives nothing, so unlock rows always
        // have an icon.
        return etchingIconById.computeIfAbsent(id, etchingId ->
                EtchingItem.create(etchingId, ModConfigs.ETCHINGS.getEtchingConfig(etchingId),
                        new Random(DISPLAY_ROLL_SEED), tier, EtchingTierConfig.RollMode.LOWEST)
                        .orElse(new ItemStack(ModItems.ETCHING)));
    }

    /**
     * A range read at a fractional tier: interpolates between the neighbouring
     * integer tiers' ranges (min->min, max->max). Integer tiers return that
     * tier's range.
     */
    private static GreedBoxConfig.Range rangeAt(double tier, IntFunction<GreedBoxConfig.Range> ofTier) {
        // Floors rather than truncating, so a negative fractional tier reads from the integer
        // below it.
        int lo = (int) Math.floor(tier);
        GreedBoxConfig.Range from = ofTier.apply(lo);
        // At an integer tier only one range is read, so ofTier is never asked for the tier above.
        if (tier == lo) {
            return from;
        }
        GreedBoxConfig.Range to = ofTier.apply(lo + 1);
        // Example: tier 2.5 between 10-20 at tier 2 and 20-40 at tier 3 gives 15-30.
        double frac = tier - lo;
        return new GreedBoxConfig.Range(
                (int) Math.round(from.min() + (to.min() - from.min()) * frac),
                (int) Math.round(from.max() + (to.max() - from.max()) * frac));
    }

    /**
     * The title is left untinted; the body is wrapped gray at the shared width.
     */
    private static List<Component> withTitle(String title, String body) {
        List<Component> lines = new ArrayList<>();
        lines.add(new TextComponent(title));
        lines.addAll(wrapped(body, ChatFormatting.GRAY));
        return lines;
    }

    /**
     * Returns several components when the text needs more than one line at TOOLTIP_WRAP_WIDTH.
     */
    static List<Component> wrapped(String text, ChatFormatting color) {
        return UIHelper.wrapToTooltipLines(text, TOOLTIP_WRAP_WIDTH, color);
    }

    /**
     * Tints with NAME_RGB through a fresh style; used for tooltip titles and unlock names.
     */
    static MutableComponent named(String name) {
        return new TextComponent(name).m_130948_(Style.f_131099_.m_178520_(NAME_RGB));
    }

    static MutableComponent gray(String text) {
        return new TextComponent(text).m_130940_(ChatFormatting.GRAY);
    }

    static MutableComponent darkGray(String text) {
        return new TextComponent(text).m_130940_(ChatFormatting.DARK_GRAY);
    }

    /**
     * 1.25 gives "x1 +25%", 2.0 gives "x2", 0.6 gives "60%", and 0 gives "0%"; the epsilon has the
     * same job as in etchingsTooltip.
     */
    static String etchingCountText(double etchings) {
        int whole = (int) Math.floor(etchings + 1.0E-9);
        long chance = Math.round((etchings - whole) * 100);
        if (whole == 0) {
            return chance + "%";
        }
        return "x" + whole + (chance > 0 ? " +" + chance + "%" : "");
    }

    /**
     * Both ends get thousands separators, so 1000-2500 reads "1,000-2,500".
     */
    static String rangeText(GreedBoxConfig.Range range) {
        return formatWhole(range.min()) + "-" + formatWhole(range.max());
    }

    /**
     * Takes a fraction and not a percent: 0.456 gives "46%", 0.035 gives "3.5%".
     */
    static String chanceText(double chance) {
        // Chances of 10% and up round to a whole percent; smaller ones keep a decimal.
        return chance >= 0.1
                ? Math.round(chance * 100) + "%"
                : String.format(Locale.ROOT, "%.1f%%", chance * 100);
    }

    /**
     * Rounds to a whole number first, then groups with Locale.ROOT commas: 1234567.6 gives
     * "1,234,568".
     */
    static String formatWhole(double value) {
        return String.format(Locale.ROOT, "%,d", Math.round(value));
    }

    /**
     * Whole values drop the decimal, so 2.0 gives "2" and 2.5 gives "2.5".
     */
    static String formatDecimal(double value) {
        return value == Math.rint(value)
                ? String.valueOf(Math.round(value))
                : String.format(Locale.ROOT, "%.1f", value);
    }

    /** A multiplier as {@code x1.4}, {@code x1,200}, {@code x3.0M} or {@code x40B}. */
    static String formatTimes(double value) {
        // Below 10 keeps one decimal: 1.44 gives "x1.4".
        if (value < 10) {
            return String.format(Locale.ROOT, "x%.1f", value);
        }
        // Up to a million shows a grouped whole number, such as "x1,200".
        if (value < 1.0E6) {
            return "x" + formatWhole(value);
        }
        if (value < 1.0E9) {
            // One decimal below 10 million ("x3.0M"), none above it ("x40M").
            return String.format(Locale.ROOT, value < 1.0E7 ? "x%.1fM" : "x%.0fM", value / 1.0E6);
        }
        // The same split for billions: 4.0E9 gives "x4.0B" and 4.0E10 gives "x40B".
        return String.format(Locale.ROOT, value < 1.0E10 ? "x%.1fB" : "x%.0fB", value / 1.0E9);
    }

    /** A health value, shortened to M, B or T when large. */
    static String formatHealth(double value) {
        // Below a million the full number is grouped: 999999 gives "999,999". Above that every
        // unit keeps one decimal, so 2.5E6 gives "2.5M".
        if (value < 1.0E6) {
            return formatWhole(value);
        }
        if (value < 1.0E9) {
            return String.format(Locale.ROOT, "%.1fM", value / 1.0E6);
        }
        if (value < 1.0E12) {
            return String.format(Locale.ROOT, "%.1fB", value / 1.0E9);
        }
        // Anything from a trillion up stays in T, so 5.0E15 reads "5000.0T".
        return String.format(Locale.ROOT, "%.1fT", value / 1.0E12);
    }
}
