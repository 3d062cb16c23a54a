/*
 * Builds the loot-info block of an item tooltip on the client. appendTo reads the display option
 * and the player, then derives a PlayerLoot from the attribute snapshot, vault level and greed
 * tier. It turns each of the item's loot sources into a SourceLine and sorts them. Depending on
 * Screen.m_96638_() and the option, those lines become a StatSectionsTooltip table, one collapsed
 * line, or a hint. Lines sit in one static cache slot keyed by item and PlayerLoot, and the public
 * text helpers at the end are shared with other tooltip blocks.
 */
package selnenor.vault.client.gui.tooltip;

import selnenor.vault.client.data.ClientGreedTreeData;
import selnenor.vault.client.gui.overlay.VaultBarOverlay;
import selnenor.vault.client.gui.screen.player.StatisticsElementContainerScreenData;
import selnenor.vault.core.world.loot.LootSources;
import selnenor.vault.core.world.loot.LootTableOdds;
import selnenor.vault.gear.VaultGearState;
import selnenor.vault.gear.data.GearDataCache;
import selnenor.vault.gear.item.VaultGearItem;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModOptions;
import selnenor.vault.snapshot.AttributeSnapshot;
import selnenor.vault.snapshot.AttributeSnapshotHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Tooltip block showing where an item can be found, built on {@link selnenor.vault.core.world.loot.LootSources}.
 * Each line is a {@link LootSources.Source}: whether the player's current vault level or crate tier
 * reaches it, and how often it drops the item.
 *
 * <p>Chances account for the player's Item Quantity and Item Rarity. Those stats feed some sources
 * and not others, so a line shows the base chance beside the improved one whenever they differ.
 *
 * <p>The display is governed by the {@link selnenor.vault.init.ModOptions#LOOT_INFO_DISPLAY
 * display option}. The lines of the last shown item are cached.
 */
@OnlyIn(Dist.CLIENT)
public final class LootInfoTooltip {

    /** How many of the top lines the table shows when no main group has a line. */
    private static final int FALLBACK_ROWS = 2;

    /** Below this fraction a chance reads as "1 in N" rather than a percentage: 10%. */
    private static final double ONE_IN_BELOW = 0.1;

    /**
     * An expected count over a chance beyond this means the item drops in stacks, and the
     * "per opening" figure is shown.
     */
    private static final double STACK_DROP_AVERAGE = 1.05;

    /** A stat whose effect on the chance is within this fraction of the base chance counts as no change. */
    private static final double SHOWN_CHANGE = 0.005;

    /** Default colour of a source name. */
    private static final int SOURCE_COLOR = 0xD8D8D8;

    /**
     * Colours of the column headings, of the chance and average figures on reached rows, and of
     * the base column and unreached rows.
     */
    private static final int HEADER_COLOR = 0x8A8A8A;
    private static final int NUMBER_COLOR = 0xFFFFFF;
    private static final int BASE_COLOR = 0x9A9A9A;

    /** Main groups, in the order they get their lines. */
    private static final List<LootSources.Group> MAIN_GROUPS = List.of(
            LootSources.Group.CHESTS,
            LootSources.Group.COMPLETION_CRATES,
            LootSources.Group.DUNGEONS,
            LootSources.Group.TREASURE_ROOMS
    );

    /*
     * Computed lines for one item and one player, kept across calls so an open tooltip doesn't
     * re-derive them every time.
     */
    private record LinesForItem(Item item, PlayerLoot playerLoot, List<SourceLine> lines) {}

    /**
     * A single-entry cache. A new item, or any change in level, tier, Item Quantity or Item
     * Rarity, replaces it, so hovering back and forth between two items rebuilds every time.
     */
    private static LinesForItem lastLines;

    /** One row of the table: the source, whether it is reached, and the item's expected drops there. */
    public record SourceLine(
            LootSources.Source source,
            LootSources.Availability availability,
            LootTableOdds.ItemExpectation expectation,
            /** Same figures ignoring every stat — the base to compare the uplift against. */
            LootTableOdds.ItemExpectation withoutStats,
            /** With Item Quantity alone — for the stats note on Item Rarity sources. */
            LootTableOdds.ItemExpectation quantityOnly
    ) {
        /** Whether the player's current level or tier reaches the source. */
        public boolean here() {
            // True only for the HERE reach. LATER and capped lines carry NONE expectations and
            // must not have their figures shown.
            return this.availability.reach() == LootSources.Reach.HERE;
        }

        /** Whether the player's stats move the chance away from the base by more than a shown figure's worth. */
        public boolean statsChangeIt() {
            // The gate is usesPlayerItemQuantity alone, since sourceLineOf only fills a distinct
            // base for such sources. Example: base 0.20 gives a threshold of 0.001, so 0.2005
            // counts as unchanged and 0.202 as changed. With a base of 0, any positive chance
            // counts as a change.
            return this.source.usesPlayerItemQuantity()
                    && Math.abs(this.expectation.chanceOfAtLeastOne() - this.withoutStats.chanceOfAtLeastOne())
                    > SHOWN_CHANGE * this.withoutStats.chanceOfAtLeastOne();
        }

        /** Whether drops come in stacks — plural payouts that "1 in N" understates. */
        public boolean dropsInStacks() {
            // Expected count divided by chance is the average number of items in a drop that
            // happens at all. Example: chance 0.5 with expectation 1.0 gives 2.0, which counts as
            // stacks. Expectation 0.51 gives 1.02, which does not. A zero chance is excluded
            // first, so the division never runs on 0.
            return this.expectation.chanceOfAtLeastOne() > 0
                    && this.expectation.expectedCount() / this.expectation.chanceOfAtLeastOne() > STACK_DROP_AVERAGE;
        }
    }

    /**
     * Also the cache key: record equality compares all four fields, so a tiny stat change is
     * enough to rebuild the lines.
     */
    public record PlayerLoot(int vaultLevel, int crateTier, float itemQuantity, float itemRarity) {}

    /**
     * Only static members are used; the class is never instantiated.
     */
    private LootInfoTooltip() {}

    /** Appends the loot-info block to the tooltip, per the options. */
    public static void appendTo(ItemStack stack, List<Component> tooltip) {
        LootInfoDisplay display = ModOptions.LOOT_INFO_DISPLAY.getValue();
        Player player = Minecraft.m_91087_().f_91074_;
        // Unidentified gear still passes this check; only gear in any other state is skipped.
        if (display == LootInfoDisplay.OFF || player == null || isIdentifiedGear(stack)) {
            return;
        }

        PlayerLoot playerLoot = playerLootOf(player);
        List<SourceLine> lines = cachedSourceLinesOf(stack.m_41720_(), playerLoot);
        // With no source reachable in any way, no block is added at all, not even the hint.
        if (lines.isEmpty()) {
            return;
        }

        // This check comes before the option check, so the table shows under this condition in
        // both LINE_AND_SHIFT and SHIFT_ONLY modes.
        if (Screen.m_96638_()) {
            appendTable(lines, playerLoot, tooltip);
        } else if (display == LootInfoDisplay.LINE_AND_SHIFT) {
            // The first main-group line, or else the best line overall.
            SourceLine best = mainLines(lines).stream().findFirst().orElse(lines.get(0));
            // lines.get(0) cannot fail because the list was checked as non-empty above. It is the
            // top of the sorted list when no main group has a line.
            tooltip.add(bestLine(best).m_7220_(shiftHint()));
        } else {
            tooltip.add(new TextComponent("Loot Info").m_130940_(ChatFormatting.DARK_GRAY)
                    .m_7220_(shiftHint()));
        }
    }

    /** The line for one source of one item — for other blocks to reuse. */
    public static SourceLine lineFor(LootSources.Source source, Item item, Player player) {
        // Not cached: every call computes the reach and up to three expectations afresh.
        return sourceLineOf(source, item, playerLootOf(player));
    }

    /** Same data as {@link #lineFor}, as tooltip text: the chance, then how the player's stats change it. */
    public static List<Component> sourceLineText(LootSources.Source source, Item item) {
        Player player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return List.of();
        }
        SourceLine line = sourceLineOf(source, item, playerLootOf(player));
        // An unreached source gets only its reach text, because its expectations are NONE.
        if (!line.here()) {
            return List.of(new TextComponent(reachText(line))
                    .m_130940_(ChatFormatting.GRAY));
        }
        List<Component> text = new java.util.ArrayList<>();
        String chance = "Chance: " + chanceText(line.expectation().chanceOfAtLeastOne());
        if (line.dropsInStacks()) {
            // Example: chance 0.3 and expected 0.9 per chest give "Chance: 30%, 0.90 per chest on
            // average".
            chance += ", " + averagePerOpening(line);
        }
        text.add(new TextComponent(chance).m_130940_(ChatFormatting.WHITE));
        // These sources hold the same figure in all three expectations, so a stats breakdown would
        // repeat one number.
        if (!source.usesPlayerItemQuantity()) {
            text.add(new TextComponent("Your Item Quantity and Item Rarity don't change this")
                    .m_130940_(ChatFormatting.DARK_GRAY));
            return text;
        }
        // The three lines read as a progression: no stats, then Item Quantity alone, then both
        // stats. The last applies only where Item Rarity counts.
        text.add(new TextComponent("Without your stats: " + chanceText(line.withoutStats().chanceOfAtLeastOne()))
                .m_130940_(ChatFormatting.GRAY));
        text.add(new TextComponent("Your Item Quantity makes it "
                + chanceText(line.quantityOnly().chanceOfAtLeastOne()))
                .m_130938_(style -> style.m_178520_(quantityColor())));
        if (source.usesPlayerItemRarity()) {
            text.add(new TextComponent("Your Item Rarity makes it "
                    + chanceText(line.expectation().chanceOfAtLeastOne()))
                    .m_130938_(style -> style.m_178520_(rarityColor())));
        }
        return text;
    }

    // Identified gear gets no loot-info block.
    private static boolean isIdentifiedGear(ItemStack stack) {
        // Only gear items are read through GearDataCache; other items return false without any
        // lookup.
        return stack.m_41720_() instanceof VaultGearItem
                && GearDataCache.readVaultGear(stack).getState() != VaultGearState.UNIDENTIFIED;
    }

    private static PlayerLoot playerLootOf(Player player) {
        AttributeSnapshot snapshot = AttributeSnapshotHelper.getInstance().getSnapshot(player);
        // Both stats come from the same snapshot and are read as fractions, as the percentText
        // footer assumes: 0.25 prints as 25%.
        float itemQuantity = (float) StatisticsElementContainerScreenData.snapshotSum(snapshot, ModGearAttributes.ITEM_QUANTITY);
        float itemRarity = (float) StatisticsElementContainerScreenData.snapshotSum(snapshot, ModGearAttributes.ITEM_RARITY);
        return new PlayerLoot(
                VaultBarOverlay.vaultLevel,
                Math.max(1, ClientGreedTreeData.getTree().getPickedGreedTier()),
                itemQuantity,
                itemRarity);
    }

    private static List<SourceLine> cachedSourceLinesOf(Item item, PlayerLoot playerLoot) {
        LinesForItem cached = lastLines;
        // The item is compared by identity, which fits because Item instances are shared
        // singletons in Minecraft. PlayerLoot is compared by value.
        if (cached == null || cached.item() != item || !cached.playerLoot().equals(playerLoot)) {
            cached = new LinesForItem(item, playerLoot, sourceLinesOf(item, playerLoot));
            lastLines = cached;
        }
        return cached.lines();
    }

    /** Every reachable line for the item, best reach first, then highest expected count, then lowest bound. */
    private static List<SourceLine> sourceLinesOf(Item item, PlayerLoot playerLoot) {
        // NOWHERE lines are dropped, so every line kept is either reached now or has a bound to
        // report.
        List<SourceLine> lines = new java.util.ArrayList<>();
        for (LootSources.Source source : LootSources.sourcesOf(item)) {
            SourceLine line = sourceLineOf(source, item, playerLoot);
            if (line.availability().reach() != LootSources.Reach.NOWHERE) {
                lines.add(line);
            }
        }
        // Sorts by Reach ordinal, then by expected count from highest to lowest (the key is
        // negated), then by lower bound. mainLines and the fallback rows rely on this order.
        lines.sort(Comparator.<SourceLine>comparingInt(line -> line.availability().reach().ordinal())
                .thenComparing(line -> -line.expectation().expectedCount())
                .thenComparingInt(line -> line.availability().bound()));
        return lines;
    }

    private static SourceLine sourceLineOf(LootSources.Source source, Item item, PlayerLoot playerLoot) {
        // Crate-tier sources are measured against the greed tier; all other sources against the
        // vault level.
        int scaleValue = source.scale() == LootSources.Scale.CRATE_TIER
                ? playerLoot.crateTier() : playerLoot.vaultLevel();

        LootSources.Availability availability = LootSources.availabilityOf(source, item, scaleValue);
        // Unreached sources skip all three expectation lookups and carry NONE, which here() guards
        // against display.
        if (availability.reach() != LootSources.Reach.HERE) {
            return new SourceLine(source, availability,
                    LootTableOdds.ItemExpectation.NONE,
                    LootTableOdds.ItemExpectation.NONE,
                    LootTableOdds.ItemExpectation.NONE);
        }

        LootTableOdds.ItemExpectation expectation = LootSources.expectationAt(
                source, item, scaleValue, playerLoot.itemQuantity(), playerLoot.itemRarity());
        // Sources that ignore Item Quantity get one lookup reused for all three figures. Reused
        // this way, statsChangeIt and the base column see no difference.
        if (!source.usesPlayerItemQuantity()) {
            // Neither stat touches this source; one figure is every figure.
            return new SourceLine(source, availability, expectation, expectation, expectation);
        }

        // Two more lookups, at zero stats and at Item Quantity alone, give the base and the middle
        // step of the stats breakdown.
        LootTableOdds.ItemExpectation withoutStats = LootSources.expectationAt(
                source, item, scaleValue, 0.0F, 0.0F);
        LootTableOdds.ItemExpectation quantityOnly = LootSources.expectationAt(
                source, item, scaleValue, playerLoot.itemQuantity(), 0.0F);
        return new SourceLine(source, availability, expectation, withoutStats, quantityOnly);
    }

    /** One best line per main group, present ones only, in the fixed group order. */
    private static List<SourceLine> mainLines(List<SourceLine> lines) {
        List<SourceLine> main = new java.util.ArrayList<>();
        for (LootSources.Group group : MAIN_GROUPS) {
            // Several sources can share a group: keep only the best of each.
            java.util.Optional<SourceLine> best = lines.stream()
                    .filter(line -> line.source().group() == group)
                    .findFirst(); // already sorted reach-first, so the first in the group is the best
            best.ifPresent(main::add);
        }
        // Reached sources first, keeping the group order otherwise.
        main.sort(Comparator.comparingInt(line -> line.availability().reach().ordinal()));
        return main;
    }

    /** The single collapsed line: where the item is found, and its chance or reach there. */
    private static MutableComponent bestLine(SourceLine best) {
        MutableComponent line = new TextComponent("");
        line.m_7220_(new TextComponent("Found in: ").m_130940_(ChatFormatting.GRAY));
        line.m_7220_(new TextComponent(best.source().name().getString())
                .m_130938_(style -> style.m_178520_(colorOf(best.source()))));
        String rest;
        if (!best.here()) {
            // Example: a LATER vault-level source with bound 20 reads "Found in: <name> from level
            // 20".
            rest = " " + reachText(best).toLowerCase(java.util.Locale.ROOT);
        } else if (best.dropsInStacks()) {
            // Stacking sources show the average count instead of the chance, because "1 in N"
            // would understate them.
            rest = ", " + averagePerOpening(best);
        } else {
            rest = ", " + chanceText(best.expectation().chanceOfAtLeastOne());
        }
        line.m_7220_(new TextComponent(rest).m_130940_(ChatFormatting.GRAY));
        return line;
    }

    private static Component shiftHint() {
        // Appended after the collapsed line or the hint.
        return new TextComponent(" [Shift]").m_130940_(ChatFormatting.DARK_GRAY);
    }

    /**
     * The full table, as {@link StatSectionsTooltip}: one section headed with the current level,
     * a row per main group, an optional average column, the chance and the chance without stats.
     */
    private static void appendTable(List<SourceLine> lines, PlayerLoot playerLoot, List<Component> tooltip) {
        // Without any main-group line, the top lines stand in.
        List<SourceLine> shown = mainLines(lines);
        if (shown.isEmpty()) {
            // subList is a view of the cached list. It is only read here, so the cache stays
            // intact.
            shown = lines.subList(0, Math.min(FALLBACK_ROWS, lines.size()));
        }
        // The average column exists while some shown source drops in stacks.
        boolean showAverage = shown.stream().anyMatch(line -> line.here() && line.dropsInStacks());
        java.util.List<StatSectionsTooltip.Row> rows = new java.util.ArrayList<>();
        // A null average drops that cell from the header and every row alike, so the columns stay
        // aligned.
        rows.add(row("", HEADER_COLOR,
                showAverage ? "avg" : null, HEADER_COLOR,
                "chance", HEADER_COLOR, "without your stats", HEADER_COLOR));
        boolean anyStats = false;
        for (SourceLine line : shown) {
            rows.add(rowOf(line, showAverage));
            // The stats footer appears only if at least one reached row is affected by Item
            // Quantity.
            anyStats |= line.here() && line.source().usesPlayerItemQuantity();
        }

        tooltip.add(StatSectionsTooltip.of(List.of(new StatSectionsTooltip.Section(
                "Found in", "Level " + playerLoot.vaultLevel(), rows)), 1));

        // Counts every reachable line that is not in the table. Example: 6 lines with 3 main-group
        // rows gives "+3 more".
        int more = lines.size() - shown.size();
        if (more > 0) {
            tooltip.add(new TextComponent("+" + more + " more, press R")
                    .m_130940_(ChatFormatting.DARK_GRAY));
        }

        if (anyStats) {
            MutableComponent footer = new TextComponent("Your ").m_130940_(ChatFormatting.DARK_GRAY);
            // Example: 0.25 Item Quantity and 0.1 Item Rarity print "Your 25% Item Quantity and
            // 10% Item Rarity work on chests only".
            footer.m_7220_(new TextComponent(percentText(playerLoot.itemQuantity()) + " Item Quantity")
                    .m_130938_(style -> style.m_178520_(quantityColor())));
            footer.m_7220_(new TextComponent(" and ").m_130940_(ChatFormatting.DARK_GRAY));
            footer.m_7220_(new TextComponent(percentText(playerLoot.itemRarity()) + " Item Rarity")
                    .m_130938_(style -> style.m_178520_(rarityColor())));
            footer.m_7220_(new TextComponent(" work on chests only").m_130940_(ChatFormatting.DARK_GRAY));
            tooltip.add(footer);
        }
    }

    /** A source row of the table. */
    private static StatSectionsTooltip.Row rowOf(SourceLine line, boolean showAverage) {
        String name = line.source().name().getString();
        int nameColor = colorOf(line.source());
        if (!line.here()) {
            // The base cell carries the reach text instead of a number.
            return row(name, nameColor,
                    showAverage ? "" : null, BASE_COLOR,
                    "", BASE_COLOR, reachText(line), BASE_COLOR);
        }

        // Three states: null drops the cell, an empty string leaves a blank in the column, and a
        // count fills it for stacking sources.
        String average = showAverage
                ? (line.dropsInStacks() ? countText(line.expectation().expectedCount()) : "") : null;
        // The base cell carries the chance with every stat ignored, or "same" when the stats don't change it.
        String base = line.statsChangeIt()
                ? chanceText(line.withoutStats().chanceOfAtLeastOne()) : "same";
        return row(name, nameColor,
                average, NUMBER_COLOR,
                chanceText(line.expectation().chanceOfAtLeastOne()), NUMBER_COLOR,
                base, BASE_COLOR);
    }

    /** A row of the table: the optional average column first, then chance, then the base reading. */
    private static StatSectionsTooltip.Row row(String name, int nameColor,
            String average, int averageColor,
            String chance, int chanceColor,
            String base, int baseColor) {
        List<StatSectionsTooltip.Cell> cells = new java.util.ArrayList<>();
        // The average cell comes before the chance cell, matching the header row built in
        // appendTable.
        if (average != null) {
            cells.add(new StatSectionsTooltip.Cell(average, averageColor));
        }
        cells.add(new StatSectionsTooltip.Cell(chance, chanceColor));
        return new StatSectionsTooltip.Row(null, name, nameColor, base, baseColor, cells);
    }

    public static int colorOf(LootSources.Source source) {
        // A hunter target takes precedence over the GREED group colour. Sources with neither use
        // SOURCE_COLOR.
        if (source.hunterTarget() != null) {
            return ModOptions.getHunterColor(source.hunterTarget(), SOURCE_COLOR);
        }
        if (source.group() == LootSources.Group.GREED) {
            return ModOptions.HUNTER_GREED_CHESTS_COLOR.getValue();
        }
        return SOURCE_COLOR;
    }

    /** The tooltip's Item Quantity colour, for use on other blocks' rows too. */
    public static int quantityColor() {
        return selnenor.vault.init.ModGearAttributes.ITEM_QUANTITY.getReader().getRgbColor();
    }

    /** The tooltip's Item Rarity colour, for use on other blocks' rows too. */
    public static int rarityColor() {
        return selnenor.vault.init.ModGearAttributes.ITEM_RARITY.getReader().getRgbColor();
    }

    private static String averagePerOpening(SourceLine line) {
        // The switch expression covers every Group constant, so adding a constant requires a case
        // here or the code won't compile.
        String noun = switch (line.source().group()) {
            case CHESTS, TREASURE_ROOMS, OTHER -> "chest";
            case COMPLETION_CRATES, GREED -> "crate";
            case DUNGEONS -> "barrel";
            case REWARDS -> "reward";
        };
        // Example: expected 2.34 in a DUNGEONS source gives "2.3 per barrel on average".
        return countText(line.expectation().expectedCount()) + " per " + noun + " on average";
    }

    /** A later source says from where; a capped one says up to where. */
    public static String reachText(SourceLine line) {
        String scale = line.source().scale() == LootSources.Scale.CRATE_TIER ? "Tier " : "Level ";
        // Every reach other than LATER reads as an upper bound, so this should only be called for
        // unreached lines. Example: a LATER crate-tier source with bound 3 gives "From Tier 3".
        return line.availability().reach() == LootSources.Reach.LATER
                ? "From " + scale + line.availability().bound()
                : "Up to " + scale + line.availability().bound();
    }

    /** An expected count, with fewer decimals the larger it is. */
    public static String countText(double count) {
        // Examples: 12.4 gives "12", 2.34 gives "2.3", and 0.456 gives "0.46". Locale.ROOT keeps
        // the decimal point a dot in every client language.
        if (count >= 10) {
            return String.format(java.util.Locale.ROOT, "%.0f", count);
        }
        if (count >= 1) {
            return String.format(java.util.Locale.ROOT, "%.1f", count);
        }
        return String.format(java.util.Locale.ROOT, "%.2f", count);
    }

    /** Chances below 10% read as "1 in N", others as a percentage. */
    public static String chanceText(double chance) {
        // Also covers the NONE expectation if it carries a zero chance, so a zero chance never
        // reaches the 1/chance division below.
        if (chance <= 0) {
            return "never";
        }
        if (chance < ONE_IN_BELOW) {
            // Example: 0.04 gives 1/0.04 = 25, so "1 in 25"; 0.033 gives 30.3, rounded to "1 in
            // 30". Exactly 0.1 falls through and reads "10%".
            return "1 in " + Math.round(1.0 / chance);
        }
        // Capped at 99%: a drop is never shown as certain.
        return String.format(java.util.Locale.ROOT, "%.0f%%", Math.min(99D, chance * 100));
    }

    /** Integer percent for the stats note. */
    private static String percentText(float value) {
        // Rounds to the nearest whole percent: 0.125 gives 12.5, which rounds to "13%".
        return Math.round(value * 100F) + "%";
    }
}
