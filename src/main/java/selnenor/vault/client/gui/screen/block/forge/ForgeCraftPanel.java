/*
 * Builds and draws the "Your craft" stat list, which describes what crafting at the player's
 * current proficiency step yields. draw rebuilds the rows only when the step index or level
 * changes. On a step change after the first build, it records StatListChanges between the old and
 * new rows so ROLLER can animate numbers. Rows come from the step's config: rarity and odds from
 * its roll pool, greater-affix chance, crafting potential coloured by thresholds, repair slots,
 * soulbound chance and durability outcome.
 */
package selnenor.vault.client.gui.screen.block.forge;

import selnenor.vault.client.gui.screen.greed.GreedScreenEffects;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.gui.screen.stats.StatList;
import selnenor.vault.client.gui.screen.stats.StatListChanges;
import selnenor.vault.client.gui.screen.stats.StatListGroup;
import selnenor.vault.client.gui.screen.stats.StatListRow;
import selnenor.vault.client.gui.screen.stats.StatListText;
import selnenor.vault.config.gear.VaultGearCraftingConfig;
import selnenor.vault.config.gear.VaultGearTypeConfig;
import selnenor.vault.gear.VaultGearRarity;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.util.data.WeightedList;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;

final class ForgeCraftPanel {
    private static final String GROUP_KEY = "craft";
    private static final String GROUP_TITLE = "Your craft";
    private static final int VALUE_RGB = 16777215;
    private static final int LABEL_RGB = 11184810;
    private static final int QUIET_RGB = 5592405;
    private static final int GREEN_RGB = 5635925;
    private static final int YELLOW_RGB = 16777045;
    private static final int RED_RGB = 16733525;
    private static final int GREATER_RGB = 5886486;
    private static final float GOOD_POTENTIAL = 1.0F;
    private static final float FAIR_POTENTIAL = 0.5F;
    // Animates numeric rows from the old value to the new one when the suffix matches.
    private static final StatListChanges.Roller ROLLER = (oldRow, newRow) -> {
        Object oldPayload = oldRow.getPayload();
        if (oldPayload instanceof RolledNumber from) {
            Object newPayload = newRow.getPayload();
            if (newPayload instanceof RolledNumber to
                    && from.suffix().equals(to.suffix())
                    && from.value() != to.value()) {
                int color = newRow.getValueColor();
                // Each frame builds a row showing the rounded value between from and to at the
                // eased progress. It keeps the `to` payload so a later change rolls on from the
                // final value.
                return eased -> StatListRow.stat(newRow.getKey(), newRow.getLabel())
                        .value(Math.round(Mth.m_14179_(eased, (float)from.value(), (float)to.value())) + to.suffix(), color)
                        .payload(to);
            }
        }

        return null;
    };
    private final StatList list;
    private List<StatListGroup> shown = List.of();
    @Nullable
    private StatListChanges changes;
    /**
     * Starts at -1 so the first draw always builds the rows.
     */
    private int shownStepIndex = -1;
    private int shownLevel = -1;

    ForgeCraftPanel(OptionsCanvas canvas, OptionsInput input, GreedScreenEffects effects) {
        this.list = new StatList(canvas, input, "forge").effects(effects);
    }

    void draw(int proficiency, int level, float tooltipMinScreenY, long now) {
        int stepIndex = ForgeSteps.indexAt(proficiency, level);
        if (stepIndex != this.shownStepIndex || level != this.shownLevel) {
            List<StatListGroup> groups = groups(ForgeSteps.all().get(stepIndex), level);
            // A change in level alone replaces the rows without animation. The first build has
            // nothing to compare against.
            if (!this.shown.isEmpty() && stepIndex != this.shownStepIndex) {
                this.changes = StatListChanges.between(this.shown, groups, now, ROLLER);
            }

            this.shown = groups;
            this.shownStepIndex = stepIndex;
            this.shownLevel = level;
        }

        this.list.draw(187.0F, 8.0F, 146.0F, 98.0F, StatList.Content.of(this.shown).changes(this.changes).tooltipLeftOfCursor(tooltipMinScreenY));
    }

    private static List<StatListGroup> groups(VaultGearCraftingConfig.ProficiencyStep step, int level) {
        List<StatListRow> rows = new ArrayList<>();
        rows.add(StatListRow.stat("step", step.getProficiencyName()).labelColor(step.getColor() & 16777215).value("Level " + level, 11184810).signature(step.getProficiencyName()));
        VaultGearTypeConfig.RollType pool = ModConfigs.VAULT_GEAR_TYPE_CONFIG.getRollPool(step.getPool()).orElse(null);
        List<WeightedList.Entry<VaultGearRarity>> odds = ForgeSteps.odds(pool);
        // The rarity and odds rows appear only when the pool yields odds. The first entry is shown
        // as the minimum rarity.
        if (!odds.isEmpty()) {
            VaultGearRarity lowest = odds.get(0).value;
            rows.add(StatListRow.stat("rarity", "Rarity").value(ForgeSteps.rarityName(lowest) + " or better", pool.color & 16777215));
            rows.add(oddsRow(odds));
        }

        rows.add(number("greater", "Greater affix", percent(step.getGreaterModifierChance()), "%", step.getGreaterModifierChance() > 0.0F ? 5886486 : 5592405));
        float potential = step.getCraftingPotentialMultiplier();
        // 1.0 and above is green, 0.5 and above is yellow, anything lower is red. For example,
        // 0.75 shows as 75% in yellow.
        rows.add(number("potential", "Crafting Potential", percent(potential), "%", potential >= 1.0F ? 5635925 : (potential >= 0.5F ? 16777045 : 16733525)));
        rows.add(number("repairs", "Repair Slots", step.getMaximumRepairSlots(), "", 16777215));
        rows.add(number("soulbound", "Soulbound", percent(step.getSoulboundChance()), "%", 16777215));
        rows.add(StatListRow.stat("durability", "Durability").value(step.getDurabilityOutcomeName(), 16777215));
        return List.of(StatListGroup.of("craft", "Your craft", rows).keepingZeros());
    }

    /**
     * The RolledNumber payload is what lets ROLLER animate this row when the step changes.
     */
    private static StatListRow number(String key, String label, int value, String suffix, int color) {
        return StatListRow.stat(key, label).value(value + suffix, color).payload(new RolledNumber(value, suffix));
    }

    private static StatListRow oddsRow(List<WeightedList.Entry<VaultGearRarity>> odds) {
        // Each share is weight divided by the total and rounded, so weights 3 and 1 give 75% and
        // 25%. Rounded shares may not add up to 100.
        double total = odds.stream().mapToDouble(entry -> entry.weight).sum();
        List<StatListText> parts = new ArrayList<>();
        StringBuilder signature = new StringBuilder();

        for(WeightedList.Entry<VaultGearRarity> entry : odds) {
            String share = Math.round(entry.weight / total * 100.0) + "%";
            // The signature joins every rarity name with its share.
            signature.append(entry.value.name()).append(share);
            parts.add(new StatListText(parts.isEmpty() ? share : " " + share, rarityRgb(entry.value)));
        }

        return StatListRow.stat("odds", "Odds").valueParts(parts).signature(signature.toString());
    }

    /**
     * Uses the colour of the roll pool named after the rarity, or the rarity's own colour when no
     * such pool exists.
     */
    private static int rarityRgb(VaultGearRarity rarity) {
        return ModConfigs.VAULT_GEAR_TYPE_CONFIG
                .getRollPool(ForgeSteps.rarityName(rarity))
                .map(roll -> roll.color & 16777215)
                .orElse(rarity.getColor().m_131265_());
    }

    /**
     * Rounds to a whole percent, so 0.125 gives 13.
     */
    private static int percent(float share) {
        return Math.round(share * 100.0F);
    }

    private static record RolledNumber(int value, String suffix) {
    }
}
