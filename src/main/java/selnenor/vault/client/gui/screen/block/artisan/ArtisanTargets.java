/*
 * For a chosen gear modification and a gear stack, works out which rows of the artisan gear
 * display the modification will affect and which badge each row gets. of() reads the gear data,
 * picks a per-modification strategy and feeds modifiers or row keys into a Builder. The Builder
 * fills a map from row key to badge text ("" for certain, "1 in N", a percent or "moves"), a set
 * of panel parts to light, and warnings for legendary lines. build freezes these into an immutable
 * ArtisanTargets, keeping the legendary warnings only when the modification is one that
 * canWipeLegendary lists. Row keys come from ArtisanGearRows, and any modifier without a key is
 * skipped.
 */
package selnenor.vault.client.gui.screen.block.artisan;

import selnenor.vault.gear.VaultGearLegendaryHelper;
import selnenor.vault.gear.VaultGearModifierHelper;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.marks.GearLineRules;
import selnenor.vault.gear.marks.GearMark;
import selnenor.vault.gear.marks.GearMarks;
import selnenor.vault.gear.modification.GearModification;
import selnenor.vault.gear.modification.GearSealDeals;
import selnenor.vault.gear.modification.operation.SealGearModification;
import selnenor.vault.init.ModGearModifications;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

final class ArtisanTargets {

    /**
     * Panel parts that are not per-row; lightsPart tests these names.
     */
    static final String PART_RARITY = "rarity";
    static final String PART_LEVEL = "level";
    static final String PART_POTENTIAL = "potential";

    private static final String MOVES = "moves";
    /**
     * Chances at or above this get no badge, so a float share that is just below 1 never shows "1
     * in 1".
     */
    private static final float CERTAIN = 0.999F;

    /**
     * Shared empty result for stacks without vault gear data; all of its collections are
     * immutable.
     */
    private static final ArtisanTargets NONE = new ArtisanTargets(Map.of(), Set.of(), Set.of(), false);

    private final Map<String, String> shares;
    private final Set<String> warnings;
    private final Set<String> parts;
    private final boolean wipesLegendary;

    private ArtisanTargets(Map<String, String> shares,
                           Set<String> warnings,
                           Set<String> parts,
                           boolean wipesLegendary) {
        this.shares = shares;
        this.warnings = warnings;
        this.parts = parts;
        this.wipesLegendary = wipesLegendary;
    }

    static ArtisanTargets none() {
        return NONE;
    }

    Map<String, String> shares() {
        return this.shares;
    }

    Set<String> warnings() {
        return this.warnings;
    }

    boolean lightsPart(String part) {
        return this.parts.contains(part);
    }

    /**
     * True when there is any row badge or lit part; warnings are only ever recorded with a share,
     * so they cannot make this true alone.
     */
    boolean any() {
        return !this.shares.isEmpty() || !this.parts.isEmpty();
    }

    boolean wipesLegendary() {
        return this.wipesLegendary;
    }

    /**
     * Compares by identity against the registered modification instances.
     */
    static boolean canWipeLegendary(GearModification modification) {
        return modification == ModGearModifications.REFORGE_ALL_MODIFIERS
            || modification == ModGearModifications.REFORGE_PREFIXES
            || modification == ModGearModifications.REFORGE_SUFFIXES
            || modification == ModGearModifications.REMOVE_MODIFIER
            || modification == ModGearModifications.SEAL_GEAR;
    }

    static ArtisanTargets of(GearModification modification, ItemStack gear,
                             Set<VaultGearModifier.AffixType> facetedTypes, @Nullable String aimedLine) {
        if (gear.m_41619_() || !VaultGearData.hasData(gear)) {
            return NONE;
        }

        VaultGearData data = VaultGearData.read(gear);
        // Keys are looked up by modifier instance, so they are built from the same data object the
        // strategies read below.
        Builder builder = new Builder(data, ArtisanGearRows.keysOf(data));

        // Full reforges light every line that focus can touch with certainty and give each free
        // slot of that side an empty badge.
        if (modification == ModGearModifications.REFORGE_ALL_MODIFIERS) {
            builder.all(touchable(data, VaultGearModifier.AffixType.PREFIX))
                .all(touchable(data, VaultGearModifier.AffixType.SUFFIX))
                .empties(VaultGearModifier.AffixType.PREFIX)
                .empties(VaultGearModifier.AffixType.SUFFIX);
        } else if (modification == ModGearModifications.REFORGE_PREFIXES) {
            builder.all(touchable(data, VaultGearModifier.AffixType.PREFIX))
                .empties(VaultGearModifier.AffixType.PREFIX);
        } else if (modification == ModGearModifications.REFORGE_SUFFIXES) {
            builder.all(touchable(data, VaultGearModifier.AffixType.SUFFIX))
                .empties(VaultGearModifier.AffixType.SUFFIX);
        } else if (modification == ModGearModifications.REFORGE_RANDOM_TIER) {
            // An aimed line is used only when it is rerollable; otherwise every rerollable key is
            // marked with no chance badge.
            List<String> lines = VaultGearModifierHelper.rerollableLineKeys(gear);
            if (aimedLine != null && lines.contains(aimedLine)) {
                builder.row(aimedLine);
            } else {
                lines.forEach(builder::row);
            }
        } else if (modification == ModGearModifications.REFORGE_ALL_IMPLICITS) {
            builder.all(touchable(data, VaultGearModifier.AffixType.IMPLICIT));
        } else if (modification == ModGearModifications.REFORGE_BASE_ATTRIBUTES) {
            // Base attributes use fixed row keys rather than modifier lookups.
            builder.row("durability");
            builder.row("repairs");
        } else if (modification == ModGearModifications.LOCK_MODIFIER) {
            // Lock spreads over all explicit lines, including ones focus cannot touch; five
            // explicits give "1 in 5" on each.
            List<VaultGearModifier<?>> explicits = new ArrayList<>(data.getModifiers(VaultGearModifier.AffixType.PREFIX));
            explicits.addAll(data.getModifiers(VaultGearModifier.AffixType.SUFFIX));
            builder.spread(explicits);
        } else if (modification == ModGearModifications.RESET_POTENTIAL) {
            builder.part(PART_POTENTIAL);
        } else if (modification == ModGearModifications.ADD_MODIFIER) {
            builder.spreadEmpties(Set.of(VaultGearModifier.AffixType.PREFIX, VaultGearModifier.AffixType.SUFFIX));
        } else if (modification == ModGearModifications.REMOVE_MODIFIER) {
            // Remove spreads only over lines focus can touch, so untouchable lines get no badge.
            List<VaultGearModifier<?>> removable = new ArrayList<>(touchable(data, VaultGearModifier.AffixType.PREFIX));
            removable.addAll(touchable(data, VaultGearModifier.AffixType.SUFFIX));
            builder.spread(removable);
        } else if (modification == ModGearModifications.IMPROVE_MODIFIER) {
            // Helper candidates are matched back to this data's own instances, because the key map
            // is keyed by instance.
            builder.spread(matching(data, VaultGearModifierHelper.improveCandidates(gear)));
        } else if (modification == ModGearModifications.IMPROVE_RARITY) {
            builder.part(PART_RARITY);
        } else if (modification == ModGearModifications.MIDAS_TOUCH) {
            builder.spread(matching(data, VaultGearLegendaryHelper.greedyStarCandidates(gear)));
        } else if (modification == ModGearModifications.LEGENDARY_AFFIX) {
            builder.spread(matching(data, VaultGearLegendaryHelper.legendaryCandidates(gear)));
            // Runs after spread so the "moves" badge replaces any chance badge on the same
            // legendary row.
            for (VaultGearModifier.AffixType type : VaultGearModifier.AffixType.explicits()) {
                for (VaultGearModifier<?> modifier : data.getModifiers(type)) {
                    if (modifier.hasCategory(VaultGearModifier.AffixCategory.LEGENDARY)
                        && !GearLineRules.isLegendaryUniqueEffect(modifier)) {
                        builder.moves(modifier);
                    }
                }
            }
        } else if (modification == ModGearModifications.REFORGE_ALL_ADD_TAG) {
            builder.spreadEmpties(facetedTypes);
        } else if (modification == ModGearModifications.SEAL_GEAR
                && GearMarks.of(data).contains(GearMark.SEALED)) {
            builder.spreadPercent(SealGearModification.sealedLineOf(data)
                    .map(line -> List.<VaultGearModifier<?>>of((VaultGearModifier<?>) line.m_14419_()))
                    .orElse(List.of()), 1.0F);
        } else if (modification == ModGearModifications.SEAL_GEAR) {
            // Each sealable line gets an equal share of what addShare leaves: an addShare of 0.25
            // over three lines gives 0.75 / 3, shown as "25%" on each.
            builder.spreadPercent(sealable(gear, data), 1.0F - GearSealDeals.addShare(gear));
        }

        return builder.build(canWipeLegendary(modification));
    }

    /**
     * Explicit lines that can be modified and are not warded; the order is by affix type, then
     * data order.
     */
    static List<VaultGearModifier<?>> sealable(ItemStack gear, VaultGearData data) {
        List<VaultGearModifier<?>> sealable = new ArrayList<>();
        for (VaultGearModifier.AffixType type : VaultGearModifier.AffixType.explicits()) {
            for (VaultGearModifier<?> modifier : data.getModifiers(type)) {
                if (modifier.canBeModified() && !GearSealDeals.isWarded(gear, modifier)) {
                    sealable.add(modifier);
                }
            }
        }
        return sealable;
    }

    private static List<VaultGearModifier<?>> touchable(VaultGearData data, VaultGearModifier.AffixType type) {
        List<VaultGearModifier<?>> touchable = new ArrayList<>();
        for (VaultGearModifier<?> modifier : data.getModifiers(type)) {
            if (GearLineRules.focusCanTouch(modifier)) {
                touchable.add(modifier);
            }
        }
        return touchable;
    }

    /**
     * Scans every affix type, so implicit lines can match too, and two identical lines both match
     * the same candidate.
     */
    private static List<VaultGearModifier<?>> matching(VaultGearData data, List<VaultGearModifier<?>> candidates) {
        List<VaultGearModifier<?>> matched = new ArrayList<>();
        for (VaultGearModifier.AffixType type : VaultGearModifier.AffixType.values()) {
            for (VaultGearModifier<?> modifier : data.getModifiers(type)) {
                if (candidates.stream().anyMatch(candidate -> sameAffix(candidate, modifier))) {
                    matched.add(modifier);
                }
            }
        }
        return matched;
    }

    /**
     * Compares the serialized value, so lines sharing a group and identifier but with different
     * rolls count as different.
     */
    private static boolean sameAffix(VaultGearModifier<?> first, VaultGearModifier<?> second) {
        return Objects.equals(first.getModifierGroup(), second.getModifierGroup())
            && Objects.equals(first.getModifierIdentifier(), second.getModifierIdentifier())
            && Objects.equals(savedValue(first), savedValue(second));
    }

    private static <T> Tag savedValue(VaultGearModifier<T> modifier) {
        return modifier.getAttribute().getType().nbtWrite(modifier.getValue());
    }

    /**
     * Whole percents drop the decimal and others keep one, using the root locale so the separator
     * is a dot: 0.25 gives "25%" and 1/3 gives "33.3%".
     */
    static String percentText(float share) {
        float percent = share * 100.0F;
        String digits = percent == Math.round(percent)
            ? String.valueOf(Math.round(percent))
            : String.format(Locale.ROOT, "%.1f", percent);
        return digits + "%";
    }

    /**
     * A chance of 1.0 gives "", 0.25 gives "1 in 4" and 1/3 rounds to "1 in 3".
     */
    static String chanceText(float chance) {
        if (chance >= CERTAIN) {
            return "";
        }
        return "1 in " + Math.round(1.0F / chance);
    }

    /**
     * Mutable accumulator used for a single of() call; a later write to the same key overwrites
     * the earlier badge.
     */
    private static final class Builder {

        private final VaultGearData data;
        private final Map<VaultGearModifier<?>, String> keys;
        private final Map<String, String> shares = new HashMap<String, String>();
        private final Set<String> warnings = new HashSet<String>();
        private final Set<String> parts = new HashSet<String>();
        private boolean touchesLegendary;

        private Builder(VaultGearData data, Map<VaultGearModifier<?>, String> keys) {
            this.data = data;
            this.keys = keys;
        }

        private Builder all(List<VaultGearModifier<?>> modifiers) {
            modifiers.forEach(modifier -> light(modifier, 1.0F));
            return this;
        }

        private Builder spread(List<VaultGearModifier<?>> modifiers) {
            // Each line gets 1 / size; an empty list runs no iteration, so nothing is written.
            modifiers.forEach(modifier -> light(modifier, 1.0F / modifiers.size()));
            return this;
        }

        /**
         * Lights each modifier and labels its row with an equal percent share of {@code totalShare}.
         */
        private void spreadPercent(List<VaultGearModifier<?>> modifiers, float totalShare) {
            for (VaultGearModifier<?> modifier : modifiers) {
                // Lighting with 1.0 writes an empty badge and records any legendary warning, and
                // the percent written just after replaces that badge.
                light(modifier, 1.0F);
                String key = this.keys.get(modifier);
                if (key != null) {
                    this.shares.put(key, ArtisanTargets.percentText(totalShare / modifiers.size()));
                }
            }
        }

        private Builder empties(VaultGearModifier.AffixType type) {
            // Free slots are recounted on each pass, but the data does not change inside this
            // loop.
            for (int index = 0; index < freeSlots(type); index++) {
                this.shares.put(ArtisanGearRows.emptyKey(type, index), "");
            }
            return this;
        }

        /**
         * Every free slot of the given types shares one chance: two free prefix slots and one free
         * suffix slot give "1 in 3" on each; with no free slots the loops write nothing.
         */
        private void spreadEmpties(Set<VaultGearModifier.AffixType> types) {
            int total = 0;
            for (VaultGearModifier.AffixType type : types) {
                total += freeSlots(type);
            }
            for (VaultGearModifier.AffixType type : VaultGearModifier.AffixType.explicits()) {
                if (types.contains(type)) {
                    for (int index = 0; index < freeSlots(type); index++) {
                        shares.put(ArtisanGearRows.emptyKey(type, index), ArtisanTargets.chanceText(1.0F / total));
                    }
                }
            }
        }

        /**
         * Clamped at zero, so gear holding more lines than slots shows no empty rows.
         */
        private int freeSlots(VaultGearModifier.AffixType type) {
            return Math.max(0, ArtisanGearRows.slotCount(this.data, type) - this.data.getModifiers(type).size());
        }

        private void moves(VaultGearModifier<?> modifier) {
            String key = this.keys.get(modifier);
            if (key != null) {
                this.shares.put(key, MOVES);
            }
        }

        private void row(String key) {
            this.shares.put(key, "");// empty string = certain row with no chance badge
        }

        private void part(String part) {
            this.parts.add(part);
        }

        /**
         * Rows without a key are skipped entirely, so they add neither a badge nor a legendary
         * warning.
         */
        private void light(VaultGearModifier<?> modifier, float chance) {
            String key = this.keys.get(modifier);
            if (key == null) {
                return;
            }

            this.shares.put(key, ArtisanTargets.chanceText(chance));
            if (modifier.hasCategory(VaultGearModifier.AffixCategory.LEGENDARY)) {
                this.touchesLegendary = true;
                this.warnings.add(key);// this line will be erased
            }
        }

        private ArtisanTargets build(boolean wipeOperation) {
            boolean wipes = wipeOperation && this.touchesLegendary;// outcome for the operation picked, not merely for the gear
            // The collections are copied into immutable ones, and the warnings are dropped
            // entirely unless the operation wipes a legendary line.
            return new ArtisanTargets(
                Map.copyOf(this.shares),
                wipes ? Set.copyOf(this.warnings) : Set.of(),
                Set.copyOf(this.parts),
                wipes
            );
        }

    }

}
