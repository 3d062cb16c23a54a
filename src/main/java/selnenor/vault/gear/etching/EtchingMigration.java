/*
 * Upgrades etched gear whose stored layout number is below CURRENT_LAYOUT, in place on the stack.
 * migrateIfNeeded is the only entry that rewrites rolls: it first runs migrate for stacks from
 * before VULNERABLE_BAND_LAYOUT, which may raise the greed tier and replace, rescale, clamp or
 * keep each etching implicit through migratedRoll. It then restores a missing roll when a holder
 * is given, and stamps the layout last. Every range comes from the first attribute group of the
 * etching's config at the gear's greed tier, so ModConfigs must be loaded first.
 */
package selnenor.vault.gear.etching;

import com.mojang.datafixers.util.Pair;

import selnenor.vault.VaultMod;
import selnenor.vault.config.gear.EtchingTierConfig;
import selnenor.vault.config.gear.VaultEtchingConfig;
import selnenor.vault.gear.attribute.VaultGearAttribute;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.attribute.config.ConfigurableAttributeGenerator;
import selnenor.vault.gear.attribute.config.DoubleAttributeGenerator;
import selnenor.vault.gear.attribute.config.FloatAttributeGenerator;
import selnenor.vault.gear.data.GearDataCache;
import selnenor.vault.gear.data.ReadOnlyVaultGearData;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.marks.GearLineRules;
import selnenor.vault.gear.marks.GearMark;
import selnenor.vault.gear.marks.GearMarks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.item.gear.EtchingItem;
import selnenor.vault.util.Throuple;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Upgrades etched gear rolled at an older layout, tracked in the stack's {@code EtchingLayout} tag.
 */
public final class EtchingMigration {
    private static final String LAYOUT_TAG = "EtchingLayout";
    private static final int PER_GREED_TIER_LAYOUT = 2;
    private static final int POWER_AUDIT_LAYOUT = 6;
    private static final int ADDITIVE_POOL_LAYOUT = 7;
    private static final int EARLY_CURVE_LAYOUT = 8;
    private static final int VULNERABLE_BAND_LAYOUT = 9;
    private static final int ROLL_RESTORE_LAYOUT = 10;
    /**
     * A stack stored at or above this number is never touched again. A new step needs its own
     * threshold check in migrateIfNeeded before markCurrentLayout.
     */
    private static final int CURRENT_LAYOUT = ROLL_RESTORE_LAYOUT;
    /**
     * Floor for the greed tier of gear from before EARLY_CURVE_LAYOUT; it is applied only in
     * migrate.
     */
    private static final int FIRST_GREED_TIER = 1;

    /**
     * Etchings whose meaning changed in 4.0.0; a roll from before {@link #PER_GREED_TIER_LAYOUT}
     * is replaced outright.
     */
    private static final Set<String> MEANING_CHANGED_IN_4_0_0 = Set.of(
            "etching_ice_bolt_chunk_damage",
            "etching_ice_bolt_multicast",
            "etching_lucky_low_health",
            "etching_nova_recast",
            "etching_piercing_javelin_ricochet",
            "etching_storm_arrow_blizzard_damage",
            "etching_mana_shield_nova",
            "etching_rampage_lucky_hit",
            "etching_dash_warp_nova",
            "etching_spirit_walk_ability",
            "etching_life_tap_extra_damage",
            "etching_life_tap_lucky_hit",
            "etching_earthquake_recast_delay",
            "etching_lightning_strike_delay",
            "etching_lightning_orb_triple_damage");

    private EtchingMigration() {
    }

    /**
     * Marks the stack as rolled at the current layout.
     */
    public static void markCurrentLayout(ItemStack stack) {
        // Once this is stored, migrateIfNeeded returns at its first check for this stack.
        stack.m_41784_().m_128405_(LAYOUT_TAG, CURRENT_LAYOUT);
    }

    public static void migrateIfNeeded(ItemStack stack) {
        // With no holder, the layout steps still run, but a missing roll is left for a later call
        // that has a holder.
        migrateIfNeeded(stack, null);
    }

    /**
     * Migrates the stack in place if it is etched gear rolled before the current layout. A
     * missing roll is only restored when a holder is given.
     */
    public static void migrateIfNeeded(ItemStack stack, @Nullable ServerPlayer holder) {
        CompoundTag nbt = stack.m_41783_();
        // A stack with no tag, or one already at the current layout, is left alone. Configs are
        // required because every range is read from ModConfigs.ETCHINGS.
        if (nbt == null || nbt.m_128451_(LAYOUT_TAG) >= CURRENT_LAYOUT || !ModConfigs.isInitialized()) {
            return;
        }
        if (!GearMarks.has(stack, GearMark.ETCHED)) {
            return; // not an etched piece
        }
        int fromLayout = nbt.m_128451_(LAYOUT_TAG);
        // The old steps and the stamp at VULNERABLE_BAND_LAYOUT go together. If restoration is
        // then put off, a later call skips migrate and only retries the restore. For example,
        // layout 5 with no holder runs migrate, is stored as 9 and returns; the next call with a
        // holder restores the roll and stores 10.
        if (fromLayout < VULNERABLE_BAND_LAYOUT) {
            migrate(stack, fromLayout);
            stack.m_41784_().m_128405_(LAYOUT_TAG, VULNERABLE_BAND_LAYOUT);
        }
        if (isGearMissingItsRoll(stack)) {
            if (holder == null) {
                return; // restored later, once a holder is present
            }
            restoreRoll(stack);
        }
        // This is also reached when restoreRoll found no attribute or tier and added nothing, so
        // such a stack is not retried.
        markCurrentLayout(stack);
    }

    /** Whether the gear names an etching but carries no etching roll among its implicits. */
    private static boolean isGearMissingItsRoll(ItemStack stack) {
        // Etching items themselves never count as missing a roll; only gear carrying an ETCHING
        // value does.
        if (stack.m_41720_() instanceof EtchingItem) {
            return false;
        }
        ReadOnlyVaultGearData data = GearDataCache.readVaultGear(stack);
        return data.getFirstValue(ModGearAttributes.ETCHING).isPresent()
                && data.getModifiers(VaultGearModifier.AffixType.IMPLICIT).stream()
                        .noneMatch(GearLineRules::isEtchingRoll);
    }

    private static void restoreRoll(ItemStack stack) {
        VaultGearData data = VaultGearData.read(stack);
        ResourceLocation etching = data.getFirstValue(ModGearAttributes.ETCHING).orElse(null);
        VaultGearAttribute<?> attribute = etching == null ? null : EtchingHelper.attributeOf(etching);
        // The etching names no rolled attribute, so nothing is written and the caller still stamps
        // the current layout.
        if (attribute == null) {
            return; // no rolled attribute for this etching
        }
        int greedTier = data.getFirstValue(ModGearAttributes.GREED_TIER).orElse(0);
        // Uses the stored greed tier as it stands (0 when absent), with no floor, and takes the
        // HIGHEST roll. The stack is written only if a tier exists at that greed tier.
        rollOfGreedTier(etching, greedTier, EtchingTierConfig.RollMode.HIGHEST).ifPresent(roll -> {
            data.addModifier(VaultGearModifier.AffixType.IMPLICIT, roll, true);
            data.write(stack);
        });
    }

    private static Optional<VaultGearModifier<?>> rollOfGreedTier(
            ResourceLocation etching, int greedTier, EtchingTierConfig.RollMode rollMode) {
        // Empty when no range is configured; each call rolls with a fresh Random.
        return rangeAtGreedTier(etching, greedTier)
                .map(range -> range.makeModifier(rollMode, new Random()));
    }

    private static Optional<EtchingTierConfig.EtchingModifierOutcome<?>> rangeAtGreedTier(
            ResourceLocation etching, int greedTier) {
        VaultEtchingConfig.EtchingEntry config = ModConfigs.ETCHINGS.getEtchingConfig(etching);
        if (config == null || config.getAttributes().isEmpty()) {
            return Optional.empty();
        }
        // Only the first group is used, whatever group identifier the old roll carries.
        EtchingTierConfig.EtchingModifierTierGroup group = config.getAttributes().get(0);
        EtchingTierConfig.EtchingModifierTier<?> tier = group.getTierForGreedTier(greedTier);
        // The group has no tier for this greed tier, so no range and no roll.
        if (tier == null) {
            return Optional.empty();
        }
        return Optional.of(new EtchingTierConfig.EtchingModifierOutcome<>(tier, group));
    }

    private static void migrate(ItemStack stack, int fromLayout) {
        VaultGearData data = VaultGearData.read(stack);
        ResourceLocation etching = data.getFirstValue(ModGearAttributes.ETCHING).orElse(null);
        VaultGearAttribute<?> attribute = etching == null ? null : EtchingHelper.attributeOf(etching);
        if (attribute == null) {
            return; // no rolled attribute for this etching
        }
        int storedGreedTier = data.getFirstValue(ModGearAttributes.GREED_TIER).orElse(0);
        // Gear from before EARLY_CURVE_LAYOUT is raised to at least the first greed tier.
        int greedTier = fromLayout < EARLY_CURVE_LAYOUT ? Math.max(FIRST_GREED_TIER, storedGreedTier) : storedGreedTier;
        EtchingTierConfig.EtchingModifierOutcome<?> greedTierRange = rangeAtGreedTier(etching, greedTier).orElse(null);
        if (greedTierRange == null) {
            // Returning here happens before any change, so the greed tier and the rolls stay
            // untouched.
            return; // no tier configured at this greed tier
        }
        if (greedTier != storedGreedTier) {
            // Changed only on data; it is persisted by the write at the end.
            data.createOrReplaceAttributeValue(ModGearAttributes.GREED_TIER, greedTier, true);
        }
        // Gear from before EARLY_CURVE_LAYOUT rescales its roll from the legacy range.
        Optional<VaultEtchingConfig.LegacyRange> legacyRange = fromLayout < EARLY_CURVE_LAYOUT
                ? ModConfigs.ETCHINGS.getLegacyRange(etching, storedGreedTier)
                : Optional.empty();
        // The legacy range is looked up at the stored tier, not the raised one, because the old
        // roll was made at the stored tier.
        Random random = new Random();
        // Snapshot first, the modifiers are changed below.
        List<VaultGearModifier<?>> etchingRolls = data.getModifiers(VaultGearModifier.AffixType.IMPLICIT).stream()
                .filter(modifier -> isEtchingAttribute(modifier.getAttribute()))
                .toList();
        // The list is a snapshot, so rolls added in this loop are not visited again. Every
        // implicit whose attribute is in the etching namespace is a candidate, including those of
        // other etchings.
        for (VaultGearModifier<?> oldRoll : etchingRolls) {
            VaultGearModifier<?> migratedRoll = migratedRoll(etching, fromLayout, oldRoll, attribute,
                    greedTierRange, legacyRange, random);
            // This is an identity check, because migratedRoll returns the same object when the
            // roll is kept.
            if (migratedRoll == oldRoll) {
                continue; // the roll is kept as it is
            }
            // If the removal fails, the new roll is not added, so the gear never ends up with two
            // rolls.
            if (!data.removeModifier(oldRoll, true)) {
                VaultMod.LOGGER.warn("Etching migration could not replace {} on {}, it keeps its old roll",
                        oldRoll.getAttribute().getRegistryName(), stack);
                continue;
            }
            data.addModifier(VaultGearModifier.AffixType.IMPLICIT, migratedRoll, true);
        }
        // The write always happens, so a raised greed tier is saved even when no roll changed.
        data.write(stack);
    }

    /** Returns the rolled modifier itself if it needs no change, else its replacement roll. */
    private static VaultGearModifier<?> migratedRoll(ResourceLocation etching, int fromLayout,
            VaultGearModifier<?> oldRoll, VaultGearAttribute<?> attribute,
            EtchingTierConfig.EtchingModifierOutcome<?> greedTierRange,
            Optional<VaultEtchingConfig.LegacyRange> legacyRange, Random random) {
        // A roll of another attribute, or of an etching whose meaning changed, gets a fresh lowest roll.
        boolean meaningChanged = fromLayout < PER_GREED_TIER_LAYOUT
                && MEANING_CHANGED_IN_4_0_0.contains(etching.m_135815_());
        // Example: an etching in MEANING_CHANGED_IN_4_0_0 stored at layout 1 gets a fresh LOWEST
        // roll whatever its old value was.
        if (oldRoll.getAttribute() != attribute || meaningChanged) {
            return withTextPartsOf(oldRoll, greedTierRange.makeModifier(EtchingTierConfig.RollMode.LOWEST, random));
        }
        double rolledNumber = EtchingHelper.mainNumber(attribute, oldRoll.getValue());
        Optional<Double> lowestNumber = lowestOf(attribute, greedTierRange.tier())
                .map(value -> EtchingHelper.mainNumber(attribute, value));
        Optional<Double> topNumber = highestOf(attribute, greedTierRange.tier())
                .map(value -> EtchingHelper.mainNumber(attribute, value));
        // Rescaling needs a legacy range and both bounds of the current range; otherwise the roll
        // falls through to clamping.
        if (legacyRange.isPresent() && lowestNumber.isPresent() && topNumber.isPresent()) {
            // The roll's quality within the legacy range is mapped onto the current range.
            double quality = legacyRange.get().qualityOf(rolledNumber);
            // Example: quality 0.5 over range 10 to 20 with step 2 gives 15. On the grid that is
            // 10 + round(2.5) * 2 = 16, which lies within range and stays.
            double mappedNumber = onRollGrid(
                    lowestNumber.get() + quality * (topNumber.get() - lowestNumber.get()),
                    lowestNumber.get(),
                    topNumber.get(),
                    stepOf(greedTierRange.tier().getModifierConfiguration()));
            // A fresh LOWEST roll serves as the template, so the rolled tier, group and identifier
            // come from the current range; only its main number is swapped.
            VaultGearModifier<?> lowestRoll = greedTierRange.makeModifier(EtchingTierConfig.RollMode.LOWEST, random);
            return withTextPartsOf(
                    oldRoll,
                    EtchingRoll.copyWithValue(
                            lowestRoll,
                            EtchingHelper.withMainNumber(attribute, lowestRoll.getValue(), mappedNumber)));
        }
        // Example: with range 10 to 20, an old 8 becomes the lowest roll, 25 the highest, and 14
        // is kept as it is.
        if (lowestNumber.isPresent() && rolledNumber < lowestNumber.get()) {
            return withTextPartsOf(oldRoll, greedTierRange.makeModifier(EtchingTierConfig.RollMode.LOWEST, random));
        }
        if (topNumber.isPresent() && rolledNumber > topNumber.get()) {
            return withTextPartsOf(oldRoll, greedTierRange.makeModifier(EtchingTierConfig.RollMode.HIGHEST, random));
        }
        // The kept modifier is changed in place; it stays on data and is saved by migrate's write.
        oldRoll.setRolledTier(greedTierRange.tier().getModifierTier());
        return oldRoll;
    }

    /**
     * Keeps the text parts of the old roll's value in the fresh roll of the same attribute.
     */
    private static VaultGearModifier<?> withTextPartsOf(
            VaultGearModifier<?> oldRoll, VaultGearModifier<?> freshRoll) {
        // Text parts are carried over only within one attribute; a roll of another attribute gets
        // the fresh value unchanged.
        if (oldRoll.getAttribute() != freshRoll.getAttribute()) {
            return freshRoll;
        }
        Object oldValue = oldRoll.getValue();
        Object freshValue = freshRoll.getValue();
        // Example: an old Pair("fire", 3) with a fresh Pair("ice", 5) gives Pair("fire", 5).
        // String parts survive and the rest comes from the fresh roll.
        if (oldValue instanceof Pair<?, ?> oldPair && freshValue instanceof Pair<?, ?> freshPair) {
            return EtchingRoll.copyWithValue(
                    freshRoll,
                    Pair.of(
                            textOr(oldPair.getFirst(), freshPair.getFirst()),
                            textOr(oldPair.getSecond(), freshPair.getSecond())));
        }
        if (oldValue instanceof Throuple<?, ?, ?> oldThrouple && freshValue instanceof Throuple<?, ?, ?> freshThrouple) {
            return EtchingRoll.copyWithValue(
                    freshRoll,
                    Throuple.<Object, Object, Object>of(
                            textOr(oldThrouple.getFirst(), freshThrouple.getFirst()),
                            textOr(oldThrouple.getSecond(), freshThrouple.getSecond()),
                            textOr(oldThrouple.getThird(), freshThrouple.getThird())));
        }
        // A plain value, or old and fresh values of different shapes, keeps the fresh value whole.
        return freshRoll;
    }

    private static Object textOr(Object oldPart, Object freshPart) {
        return oldPart instanceof String ? oldPart : freshPart;
    }

    /**
     * Snaps to the rolling grid and clamps to the range; without a positive step the number is
     * kept rather than dividing by zero.
     */
    private static double onRollGrid(double number, double lowest, double top, double step) {
        // Example: number 15, lowest 10, step 2 gives 10 + round(2.5) * 2 = 16. The clamp then
        // keeps any snapped value within lowest to top.
        double onGrid = step > 0 ? lowest + Math.round((number - lowest) / step) * step : number;
        return Math.max(lowest, Math.min(top, onGrid));
    }

    private static double stepOf(Object rangeConfiguration) {
        if (rangeConfiguration instanceof FloatAttributeGenerator.Range floatRange) {
            return floatRange.getStep();
        }
        if (rangeConfiguration instanceof DoubleAttributeGenerator.Range doubleRange) {
            return doubleRange.getStep();
        }
        // Other range configurations carry no step here, so onRollGrid only clamps them.
        return 0;
    }

    private static Optional<?> lowestOf(
            VaultGearAttribute<?> attribute, EtchingTierConfig.EtchingModifierTier<?> range) {
        // The tier's configuration is wrapped in a one-element list to ask the generator for its
        // minimum; the result may be empty.
        return generatorOf(attribute).getMinimumValue(Collections.singletonList(range.getModifierConfiguration()));
    }

    private static Optional<?> highestOf(
            VaultGearAttribute<?> attribute, EtchingTierConfig.EtchingModifierTier<?> range) {
        return generatorOf(attribute).getMaximumValue(Collections.singletonList(range.getModifierConfiguration()));
    }

    public static boolean isEtchingAttribute(VaultGearAttribute<?> attribute) {
        ResourceLocation id = attribute.getRegistryName();
        // Needs both the the_vault namespace and a path starting with etching_; an attribute with
        // no registry name never matches.
        return id != null && id.m_135827_().equals("the_vault") && id.m_135815_().startsWith("etching_");
    }

    @SuppressWarnings("unchecked")
    private static ConfigurableAttributeGenerator<Object, Object> generatorOf(VaultGearAttribute<?> attribute) {
        // The unchecked cast lets the tier configuration be passed as Object; it holds only if the
        // generator accepts that tier's configuration type.
        return (ConfigurableAttributeGenerator<Object, Object>) attribute.getGenerator();
    }
}
