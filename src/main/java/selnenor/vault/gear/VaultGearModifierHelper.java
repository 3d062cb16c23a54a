/*
 * Carries out the artisan affix operations on gear. Each write operation reads VaultGearData from
 * the stack and resolves its tier config, with the unique config first for unique gear. It then
 * changes the affix lists and writes the data back, returning a Result: errorInternal when there
 * is no config, a keyed action error when nothing applies, or success. Frozen affixes survive
 * removal and reforging and are left out of the rerollable keys. Slot room comes from
 * GearRollHelper.freeSlots. Rolls avoid modifier groups already on the gear, so a group never
 * appears twice among explicits. improveCandidates, rerollableLineKeys, facetedEntries and
 * facetedLandings only read.
 */
package selnenor.vault.gear;

import selnenor.vault.config.gear.VaultGearTagConfig;
import selnenor.vault.config.gear.VaultGearTierConfig;
import selnenor.vault.config.gear.VaultGearTierConfig.ModifierAffixTagGroup;
import selnenor.vault.config.gear.VaultGearTierConfig.ModifierTierGroup;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.marks.GearLineKeys;
import selnenor.vault.gear.modification.GearModification.Result;
import selnenor.vault.init.ModGearAttributes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

import net.minecraft.util.Tuple;
import net.minecraft.world.item.ItemStack;

/**
 * The affix operations behind the artisan foci: add, remove, reforge and improve affixes, and
 * seal or corrupt gear. Frozen (locked) affixes are never removed or rerolled.
 */
public class VaultGearModifierHelper {
    /**
     * The frozen category is what marks an affix as locked for every operation here.
     */
    private static boolean isLocked(VaultGearModifier<?> modifier) {
        return modifier.hasCategory(VaultGearModifier.AffixCategory.FROZEN);
    }

    private static Optional<VaultGearTierConfig> configOf(ItemStack stack, VaultGearData data) {
        // Unique gear falls back to its own config only when no unique config exists.
        if (data.getRarity() == VaultGearRarity.UNIQUE) {
            return VaultGearTierConfig.getUniqueConfig().or(() -> VaultGearTierConfig.getConfig(stack));
        }
        return VaultGearTierConfig.getConfig(stack);
    }

    /**
     * A new affix in a free prefix or suffix slot (chosen at random when both have room).
     */
    public static Result addNewModifier(ItemStack stack, long gameTime, Random random) {
        // The data is read first because its rarity picks the config.
        VaultGearData data = VaultGearData.read(stack);
        Optional<VaultGearTierConfig> config = configOf(stack, data);
        if (config.isEmpty()) {
            return Result.errorInternal();
        }
        List<VaultGearModifier.AffixType> open = new ArrayList<>();
        // Only explicit types with room are offered; for example, with one free prefix slot and no
        // free suffix slot, the new affix is always a prefix.
        for (VaultGearModifier.AffixType type : VaultGearModifier.AffixType.explicits()) {
            if (GearRollHelper.freeSlots(data, type) > 0) {
                open.add(type);
            }
        }
        if (open.isEmpty()) {
            return Result.makeActionError("no_open_slots");
        }
        VaultGearModifier.AffixType type = open.get(random.nextInt(open.size()));
        // Groups already on the gear are passed so the roll can't duplicate one.
        Set<String> taken = new HashSet<>(data.getExistingModifierGroups(VaultGearData.Type.EXPLICIT_MODIFIERS));
        Optional<VaultGearModifier<?>> rolled = config.get().getRandomModifier(type, data.getItemLevel(), random, taken);
        // Nothing rollable at this level outside the taken groups; the stack isn't written.
        if (rolled.isEmpty()) {
            return Result.makeActionError("no_modifiers");
        }
        rolled.get().setGameTimeAdded(gameTime);
        data.addModifier(type, rolled.get(), true);
        data.write(stack);
        return Result.makeSuccess();
    }

    public static Result removeRandomModifier(ItemStack stack, Random random) {
        VaultGearData data = VaultGearData.read(stack);
        // Only frozen affixes are skipped, so legendary affixes can be removed too.
        List<VaultGearModifier<?>> removable = new ArrayList<>();
        for (VaultGearModifier.AffixType type : VaultGearModifier.AffixType.explicits()) {
            data.getModifiers(type).stream().filter(modifier -> !isLocked(modifier)).forEach(removable::add);
        }
        if (removable.isEmpty()) {
            return Result.makeActionError("no_modifiers");
        }
        // The pick is uniform over all unlocked explicit affixes together, not per type.
        data.removeModifier(removable.get(random.nextInt(removable.size())));
        data.write(stack);
        return Result.makeSuccess();
    }

    /**
     * Every unlocked affix of the given types is rolled again from the config.
     */
    public static Result reforgeModifiers(ItemStack stack, Random random, VaultGearModifier.AffixType... types) {
        VaultGearData data = VaultGearData.read(stack);
        Optional<VaultGearTierConfig> config = configOf(stack, data);
        if (config.isEmpty()) {
            return Result.errorInternal();
        }
        for (VaultGearModifier.AffixType type : types) {
            // Only locked affixes are kept; every other affix of these types is dropped before new
            // rolls.
            List<VaultGearModifier<?>> kept = data.getModifiers(type).stream().filter(VaultGearModifierHelper::isLocked).toList();
            data.setModifiers(type, new ArrayList<>(kept));
        }
        // A call for implicits alone regenerates them with generateImplicits instead of filling
        // slots.
        if (types.length == 1 && types[0] == VaultGearModifier.AffixType.IMPLICIT) {
            for (VaultGearModifier<?> implicit : config.get().generateImplicits(data.getItemLevel(), random)) {
                data.addModifier(VaultGearModifier.AffixType.IMPLICIT, implicit, true);
            }
        } else {
            // Taken after clearing, so it holds the frozen affixes' groups and grows with each
            // roll, which keeps new rolls from sharing a group.
            Set<String> taken = new HashSet<>(data.getExistingModifierGroups(VaultGearData.Type.EXPLICIT_MODIFIERS));
            for (VaultGearModifier.AffixType type : types) {
                // Counted after clearing; for example, three prefix slots with one frozen prefix
                // give two rolls.
                int free = GearRollHelper.freeSlots(data, type);
                for (int i = 0; i < free; i++) {
                    Optional<VaultGearModifier<?>> rolled = config.get().getRandomModifier(type, data.getItemLevel(), random, taken);
                    if (rolled.isEmpty()) {
                        // When the config has nothing left for this type, the remaining slots stay
                        // empty and the result is still success.
                        break;
                    }
                    taken.add(rolled.get().getModifierGroup());
                    data.addModifier(type, rolled.get(), true);
                }
            }
        }
        data.write(stack);
        return Result.makeSuccess();
    }

    public static Result reForgeAllModifiers(ItemStack stack, Random random) {
        return reforgeModifiers(stack, random, VaultGearModifier.AffixType.explicits());
    }

    /**
     * The gear takes the new level and its affixes are rolled again at it; with keepTiers, each
     * affix keeps its group and only its value is rolled anew.
     */
    public static Result reforgeModifiersForNewLevel(ItemStack stack, int level, Random random, boolean keepTiers) {
        VaultGearData data = VaultGearData.read(stack);
        Optional<VaultGearTierConfig> config = configOf(stack, data);
        if (config.isEmpty()) {
            return Result.errorInternal();
        }
        // The new level must be strictly higher; an equal level gives level_too_low and nothing
        // changes.
        if (level <= data.getItemLevel()) {
            return Result.makeActionError("level_too_low");
        }
        // Set before either path, so every roll below uses the new level.
        data.setItemLevel(level);
        if (!keepTiers) {
            // The write must come first because each reforgeModifiers call reads the stack again;
            // without it, the rolls would use the old level.
            data.write(stack);
            reforgeModifiers(stack, random, VaultGearModifier.AffixType.IMPLICIT);
            // The implicit reforge's result is ignored; the explicit reforge's result is returned.
            return reforgeModifiers(stack, random, VaultGearModifier.AffixType.explicits());
        }
        // This path covers every affix type, implicits included.
        for (VaultGearModifier.AffixType type : VaultGearModifier.AffixType.values()) {
            List<VaultGearModifier<?>> rerolled = new ArrayList<>();
            for (VaultGearModifier<?> modifier : data.getModifiers(type)) {
                VaultGearModifier<?> fresh = keepTiers && modifier.getModifierIdentifier() != null
                        ? config.get().generateModifier(modifier.getModifierIdentifier(), level, random) : null;
                // An affix with no identifier, or one the config can't generate, is kept
                // unchanged.
                if (fresh == null) {
                    rerolled.add(modifier);
                } else {
                    // Categories carry over, so a frozen or legendary affix keeps its markers on a
                    // plain roll at the new level.
                    modifier.getCategories().forEach(fresh::addCategory);
                    rerolled.add(fresh);
                }
            }
            data.setModifiers(type, rerolled);
        }
        data.write(stack);
        return Result.makeSuccess();
    }

    /**
     * Affixes whose group has a tier above the rolled one at the gear's level.
     */
    public static List<VaultGearModifier<?>> improveCandidates(ItemStack gear) {
        List<VaultGearModifier<?>> candidates = new ArrayList<>();
        // Missing data or config gives an empty list.
        if (!VaultGearData.hasData(gear)) {
            return candidates;
        }
        VaultGearData data = VaultGearData.read(gear);
        Optional<VaultGearTierConfig> config = configOf(gear, data);
        if (config.isEmpty()) {
            return candidates;
        }
        for (VaultGearModifier.AffixType type : VaultGearModifier.AffixType.explicits()) {
            for (VaultGearModifier<?> modifier : data.getModifiers(type)) {
                ModifierTierGroup group = config.get().getTierGroupOf(modifier);
                // Legendary affixes are never offered for improvement.
                if (group == null || modifier.hasCategory(VaultGearModifier.AffixCategory.LEGENDARY)) {
                    continue;
                }
                VaultGearTierConfig.ModifierTier<?> highest = group.getHighestForLevel(data.getItemLevel());
                // For example, if the highest tier at the gear's level is 5, an affix rolled at
                // tier 3 qualifies and one at tier 5 doesn't.
                if (highest != null && highest.getModifierTier() > modifier.getRolledTier()) {
                    candidates.add(modifier);
                }
            }
        }
        return candidates;
    }

    /**
     * The line keys of the unlocked explicit affixes.
     */
    public static List<String> rerollableLineKeys(ItemStack gear) {
        VaultGearData data = VaultGearData.read(gear);
        Map<VaultGearModifier<?>, String> keys = GearLineKeys.keysOf(data);
        List<String> rerollable = new ArrayList<>();
        for (VaultGearModifier.AffixType type : VaultGearModifier.AffixType.explicits()) {
            for (VaultGearModifier<?> modifier : data.getModifiers(type)) {
                // Keys follow the order of explicit types and then of affixes within each type.
                if (!isLocked(modifier)) {
                    rerollable.add(keys.get(modifier));
                }
            }
        }
        return rerollable;
    }

    /**
     * The modifier groups of the gear's config that carry one of the tag group's tags and roll at
     * the gear's level.
     */
    public static List<Tuple<ModifierAffixTagGroup, ModifierTierGroup>> facetedEntries(VaultGearTagConfig.ModTagGroup group, ItemStack gear) {
        if (!VaultGearData.hasData(gear)) {
            return List.of();
        }
        VaultGearData data = VaultGearData.read(gear);
        Optional<VaultGearTierConfig> config = configOf(gear, data);
        if (config.isEmpty()) {
            return List.of();
        }
        // A group qualifies when it shares a tag with the tag group's modifier tags and has at
        // least one modifier at the gear's item level.
        return config.get().getGenericGroupsFulfilling(tierGroup -> tierGroup.getTags().stream().anyMatch(group.getModifierTags()::contains)
                        && !tierGroup.getModifiersForLevel(data.getItemLevel()).isEmpty())
                .stream()
                .filter(entry -> entry.m_14418_().isGenericGroup() && entry.m_14418_().getTargetAffixType() != VaultGearModifier.AffixType.IMPLICIT)
                .toList();
    }

    /**
     * The entries that could land now: a free slot of their affix type and a group not on the gear.
     */
    public static List<Tuple<ModifierAffixTagGroup, ModifierTierGroup>> facetedLandings(VaultGearTagConfig.ModTagGroup group, ItemStack gear) {
        List<Tuple<ModifierAffixTagGroup, ModifierTierGroup>> entries = facetedEntries(group, gear);
        if (entries.isEmpty()) {
            return entries;
        }
        VaultGearData data = VaultGearData.read(gear);
        Set<String> taken = data.getExistingModifierGroups(VaultGearData.Type.EXPLICIT_MODIFIERS);
        return entries.stream()
                .filter(entry -> GearRollHelper.freeSlots(data, entry.m_14418_().getTargetAffixType()) > 0)
                .filter(entry -> !taken.contains(entry.m_14419_().getModifierGroup()))
                .toList();
    }

    public static Result setGearCorrupted(ItemStack stack) {
        // Gear without vault data can't be corrupted.
        if (!VaultGearData.hasData(stack)) {
            return Result.errorUnmodifiable();
        }
        VaultGearData data = VaultGearData.read(stack);
        // Replaces any earlier value, so corrupting twice leaves the same state.
        data.createOrReplaceAttributeValue(ModGearAttributes.IS_CORRUPTED, true);
        data.write(stack);
        return Result.makeSuccess();
    }

    public static Result setGearSealed(ItemStack stack) {
        // Gear without vault data can't be sealed.
        if (!VaultGearData.hasData(stack)) {
            return Result.errorUnmodifiable();
        }
        VaultGearData data = VaultGearData.read(stack);
        data.createOrReplaceAttributeValue(ModGearAttributes.IS_SEALED, true);
        data.write(stack);
        return Result.makeSuccess();
    }
}
