/*
 * Finds, places and moves legendary affixes on gear, working on VaultGearData read from the stack
 * and changing the stack only when data.write runs. The tier config comes from configOf: unique
 * gear prefers the unique config, and other gear uses its own config. A candidate is an explicit
 * affix that isn't legendary and whose tier group the config knows. addLegendary picks one
 * candidate at random, raises it with maxAndIncreaseTier and marks it legendary.
 * moveLegendaryToRandomAffix first rolls each legendary affix again as a plain one, then runs
 * addLegendary with those affixes excluded. The greedy star flow is markGreedyStarPending, then
 * checkGreedyStar as the gate, then useGreedyStar.
 */
package selnenor.vault.gear;

import selnenor.vault.config.gear.VaultGearTagConfig;
import selnenor.vault.config.gear.VaultGearTierConfig;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.data.ReadOnlyVaultGearData;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.modification.GearModification.Result;
import selnenor.vault.init.ModConfigs;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Legendary affixes: an explicit affix raised above the tiers its level allows and marked
 * legendary. The legendary focus moves it to another affix; a greedy star gives unique gear back a
 * legendary it lost.
 */
public class VaultGearLegendaryHelper {
    /**
     * Key on the stack's tag; while it reads true, checkGreedyStar lets unique gear that already
     * holds a legendary take a star again.
     */
    private static final String GREEDY_STAR_PENDING = "greedyStarPending";
    /**
     * Passed to maxAndIncreaseTier as how far the chosen affix is raised.
     */
    private static final int LEGENDARY_TIER_INCREASE = 1;

    /**
     * Stops at the first affix carrying the legendary category; gear with no affixes gives false.
     */
    public static boolean hasLegendaryAffix(ReadOnlyVaultGearData data) {
        for (VaultGearModifier<?> modifier : data.getAllModifierAffixes()) {
            if (modifier.hasCategory(VaultGearModifier.AffixCategory.LEGENDARY)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The faceted focus tag of the gear's legendary group: the first tag whose modifier tags the
     * legendary affix's tier group carries. Empty when no legendary affix has such a tag.
     */
    public static Optional<String> legendaryTag(ItemStack gear) {
        // Resolved once for the whole scan; when it is empty, every tierGroup below is null and no
        // tag can match.
        Optional<VaultGearTierConfig> config = configOf(gear);
        // With several legendary affixes, the first one that matches any tag decides, and tags are
        // tried in getTags order.
        for (VaultGearModifier<?> modifier : VaultGearData.read(gear).getModifiersFulfilling(m -> m.hasCategory(VaultGearModifier.AffixCategory.LEGENDARY))) {
            VaultGearTierConfig.ModifierTierGroup tierGroup = config.map(c -> c.getTierGroupOf(modifier)).orElse(null);
            for (String tag : ModConfigs.VAULT_GEAR_TAG_CONFIG.getTags()) {
                VaultGearTagConfig.ModTagGroup group = ModConfigs.VAULT_GEAR_TAG_CONFIG.getGroupTag(tag);
                // Matches when any tag of the tier group is among the tag group's modifier tags;
                // for example, tier tags {A, B} against modifier tags {B} matches.
                if (tierGroup != null && group != null && tierGroup.getTags().stream().anyMatch(group.getModifierTags()::contains)) {
                    return Optional.of(tag);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * The explicit affixes that could take the legendary: those not legendary yet whose group the
     * gear's config knows.
     */
    public static List<VaultGearModifier<?>> legendaryCandidates(ItemStack gear) {
        List<VaultGearModifier<?>> candidates = new ArrayList<>();
        // Gear without vault data yields an empty list before anything is read.
        if (!VaultGearData.hasData(gear)) {
            return candidates;
        }
        Optional<VaultGearTierConfig> config = configOf(gear);
        VaultGearData data = VaultGearData.read(gear);
        for (VaultGearModifier.AffixType type : VaultGearModifier.AffixType.explicits()) {
            for (VaultGearModifier<?> modifier : data.getModifiers(type)) {
                if (!modifier.hasCategory(VaultGearModifier.AffixCategory.LEGENDARY)
                        && config.map(c -> c.getTierGroupOf(modifier) != null).orElse(false)) {
                    candidates.add(modifier);
                }
            }
        }
        return candidates;
    }

    /**
     * A greedy star works only on unique gear that lost its legendary (or never had one).
     */
    public static List<VaultGearModifier<?>> greedyStarCandidates(ItemStack gear) {
        // Any failing check (no data, not unique, already legendary and not pending) gives no
        // candidates.
        if (!checkGreedyStar(gear).success()) {
            return List.of();
        }
        return legendaryCandidates(gear);
    }

    private static Optional<VaultGearTierConfig> configOf(ItemStack gear) {
        VaultGearData data = VaultGearData.read(gear);
        if (data.getRarity() == VaultGearRarity.UNIQUE) {
            // The gear's own config is looked up only when no unique config exists.
            return VaultGearTierConfig.getUniqueConfig().or(() -> VaultGearTierConfig.getConfig(gear));
        }
        return VaultGearTierConfig.getConfig(gear);
    }

    /**
     * Turns one random candidate of the data into a legendary affix; false when none can take it.
     */
    public static boolean addLegendary(VaultGearData data, VaultGearTierConfig config, Random random) {
        // Nothing is excluded, so every candidate in the data may be picked.
        return addLegendary(data, config, random, List.of());
    }

    private static boolean addLegendary(VaultGearData data, VaultGearTierConfig config, Random random, List<VaultGearModifier<?>> excluded) {
        // types and candidates are parallel lists: the entry at one index in each describes the
        // same affix, so both must lose the same index together.
        List<VaultGearModifier.AffixType> types = new ArrayList<>();
        List<VaultGearModifier<?>> candidates = new ArrayList<>();
        for (VaultGearModifier.AffixType type : VaultGearModifier.AffixType.explicits()) {
            for (VaultGearModifier<?> modifier : data.getModifiers(type)) {
                if (!modifier.hasCategory(VaultGearModifier.AffixCategory.LEGENDARY) && config.getTierGroupOf(modifier) != null
                        && excluded.stream().noneMatch(m -> m == modifier)) {
                    types.add(type);
                    candidates.add(modifier);
                }
            }
        }
        while (!candidates.isEmpty()) {
            // Each failed pick is removed, so the loop tries each candidate at most once before
            // giving up.
            int index = random.nextInt(candidates.size());
            VaultGearModifier.AffixType type = types.remove(index);
            VaultGearModifier<?> chosen = candidates.remove(index);
            VaultGearModifier<?> raised = config.maxAndIncreaseTier(type, chosen, data.getItemLevel(), LEGENDARY_TIER_INCREASE, random);
            // The config could not raise this affix; the next random candidate is tried.
            if (raised == null) {
                continue;
            }
            // The old affix's categories, such as frozen, carry over before legendary is added.
            chosen.getCategories().forEach(raised::addCategory);
            raised.addCategory(VaultGearModifier.AffixCategory.LEGENDARY);
            List<VaultGearModifier<?>> list = new ArrayList<>(data.getModifiers(type));
            // The raised affix takes the chosen one's position in its type's list, so affix order
            // is kept.
            list.set(list.indexOf(chosen), raised);
            data.setModifiers(type, list);
            // One legendary per call; the caller writes the data.
            return true;
        }
        return false;
    }

    /**
     * The legendary leaves its affix (which is rolled again at a tier its level allows) and goes to
     * another affix chosen at random.
     */
    public static Result moveLegendaryToRandomAffix(ItemStack stack, long gameTime, Random random) {
        Optional<VaultGearTierConfig> config = configOf(stack);
        if (config.isEmpty()) {
            return Result.errorInternal();
        }
        VaultGearData data = VaultGearData.read(stack);
        // Checked before any stripping, so gear with no possible target is left unchanged.
        if (legendaryCandidates(stack).isEmpty()) {
            return Result.makeActionError("no_modifiers");
        }
        List<VaultGearModifier<?>> stripped = new ArrayList<>();
        for (VaultGearModifier.AffixType type : VaultGearModifier.AffixType.explicits()) {
            List<VaultGearModifier<?>> list = new ArrayList<>(data.getModifiers(type));
            for (int i = 0; i < list.size(); i++) {
                VaultGearModifier<?> modifier = list.get(i);
                // Legendary affixes without an identifier can't be generated again and keep their
                // legendary category.
                if (!modifier.hasCategory(VaultGearModifier.AffixCategory.LEGENDARY) || modifier.getModifierIdentifier() == null) {
                    continue;
                }
                VaultGearModifier<?> plain = config.get().generateModifier(modifier.getModifierIdentifier(), data.getItemLevel(), random);
                // When no plain roll can be made, the existing affix keeps its raised value and
                // only loses the legendary category.
                if (plain == null) {
                    modifier.removeCategory(VaultGearModifier.AffixCategory.LEGENDARY);
                    plain = modifier;
                } else {
                    // Categories are copied before legendary is removed; in the other order, the
                    // copy would bring legendary back.
                    modifier.getCategories().forEach(plain::addCategory);
                    plain.removeCategory(VaultGearModifier.AffixCategory.LEGENDARY);
                }
                plain.setGameTimeAdded(gameTime);
                list.set(i, plain);
                // Collected so addLegendary can't give the legendary straight back to an affix
                // that just lost it.
                stripped.add(plain);
            }
            data.setModifiers(type, list);
        }
        // When the stripped affixes were the only possible targets, added is false.
        boolean added = addLegendary(data, config.get(), random, stripped);
        // The stripping is written whether or not a new legendary landed.
        data.write(stack);
        return added ? Result.makeSuccess() : Result.makeActionError("no_modifiers");
    }

    public static void markGreedyStarPending(ItemStack stack) {
        // Marks the stack as pending, so a later checkGreedyStar succeeds even if a legendary is
        // present.
        stack.m_41784_().m_128379_(GREEDY_STAR_PENDING, true);
    }

    /**
     * Checks run in order: no data is unmodifiable, any rarity but unique is not_unique, a
     * legendary without the pending key is already_legendary, and anything else succeeds.
     */
    public static Result checkGreedyStar(ItemStack stack) {
        if (!VaultGearData.hasData(stack)) {
            return Result.errorUnmodifiable();
        }
        VaultGearData data = VaultGearData.read(stack);
        if (data.getRarity() != VaultGearRarity.UNIQUE) {
            return Result.makeActionError("not_unique");
        }
        CompoundTag tag = stack.m_41783_();
        // A stack with no tag counts as not pending.
        boolean pending = tag != null && tag.m_128471_(GREEDY_STAR_PENDING);
        if (!pending && hasLegendaryAffix(data)) {
            return Result.makeActionError("already_legendary");
        }
        return Result.makeSuccess();
    }

    /**
     * Rarity and any existing legendary aren't checked here; that gate is checkGreedyStar.
     */
    public static boolean useGreedyStar(ItemStack stack, Player player, Random random) {
        Optional<VaultGearTierConfig> config = configOf(stack);
        if (config.isEmpty()) {
            return false;
        }
        VaultGearData data = VaultGearData.read(stack);
        // On failure nothing is written and the pending key stays as it was.
        if (!addLegendary(data, config.get(), random)) {
            return false;
        }
        data.write(stack);
        // The pending key is handled only after the new legendary is written.
        stack.m_41784_().m_128473_(GREEDY_STAR_PENDING);
        return true;
    }
}
