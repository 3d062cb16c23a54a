/*
 * Grades an item stack into a pickup tier on the client. tierOf picks the rarity path or the
 * registry-name path, grades at the vault level read from VaultBarOverlay, and then applies the
 * starred floor. The thresholds come from ModConfigs.PICKUP_TIERS. rarityOf and isLegendary are
 * public, read a GearDataCache, and take different sources for unidentified and identified gear.
 */
package selnenor.vault.client.gui.overlay.pickupnotifier;

import selnenor.vault.client.gui.overlay.VaultBarOverlay;
import selnenor.vault.config.PickupTiersConfig;
import selnenor.vault.config.gear.VaultGearTypeConfig;
import selnenor.vault.gear.VaultGearRarity;
import selnenor.vault.gear.VaultGearState;
import selnenor.vault.gear.VaultGearType;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.data.GearDataCache;
import selnenor.vault.gear.item.VaultGearItem;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModGearAttributes;

import java.util.Optional;
import java.util.Set;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-side pickup tier resolution. Held/worn gear and magnets grade by rarity (lifted by
 * legendary modifiers), other items grade by registry name; starred pickups are lifted to at
 * least {@link PickupTiersConfig.Tier#RARE}. The grading policy lives in {@link PickupTiersConfig}.
 */
@OnlyIn(Dist.CLIENT)
public final class PickupTiers {

    private PickupTiers() {}

    /** The resolved tier for a pickup, with starred items lifted to at least RARE. */
    public static PickupTiersConfig.Tier tierOf(ItemStack stack) {
        // The level is a static field read anew on every call, so the grade follows its current
        // value.
        int level = VaultBarOverlay.vaultLevel;
        PickupTiersConfig.Tier tier = isRarityGear(stack) ? gearTierOf(stack, level) : itemTierOf(stack, level);
        boolean starred = PickupCategories.get().isStarred(stack);
        return starred ? tier.atLeast(PickupTiersConfig.Tier.RARE) : tier;
    }

    /** The ladder's configured tier for scrapped pickups. */
    public static PickupTiersConfig.Tier scrappedTier() {
        return ModConfigs.PICKUP_TIERS.scrappedTier();
    }

    /** The non-rarity side of the ladder: graded by item registry name. */
    private static PickupTiersConfig.Tier itemTierOf(ItemStack stack, int level) {
        return ModConfigs.PICKUP_TIERS.tierOfItem(stack.m_41720_().getRegistryName(), level);
    }

    /** Whether the stack is held/worn gear or a magnet, graded by rarity. */
    private static boolean isRarityGear(ItemStack stack) {
        // Only VaultGearItem stacks can take the rarity path; any other item, and gear whose type
        // is neither held, worn nor MAGNET, is graded by name.
        if (stack.m_41720_() instanceof VaultGearItem gearItem) {
            VaultGearType gearType = gearItem.getGearType(stack);
            return gearType.isHeldOrWorn() || gearType == VaultGearType.MAGNET;
        }
        return false;
    }

    /**
     * The rarity side of the ladder: graded by rarity, or as a mixed roll when no single
     * rarity is known, then lifted by legendary modifiers.
     */
    private static PickupTiersConfig.Tier gearTierOf(ItemStack stack, int level) {
        PickupTiersConfig config = ModConfigs.PICKUP_TIERS;
        GearDataCache cache = GearDataCache.of(stack);
        // With no known rarity the mixed-roll tier is used, and the legendary tier is then applied
        // as a floor through atLeast.
        PickupTiersConfig.Tier tier = rarityOf(cache)
                .map(rarity -> config.tierOfGearRarity(rarity, level))
                .orElseGet(() -> config.tierOfMixedRoll(level));
        return isLegendary(cache) ? tier.atLeast(config.tierOfLegendary(level)) : tier;
    }

    /**
     * The item's rarity: the stamped rarity once identified; for unidentified gear, the single
     * rarity its roll pool can produce, or {@code empty} when the pool is missing or mixed.
     */
    public static Optional<VaultGearRarity> rarityOf(GearDataCache cache) {
        if (cache.getState() != VaultGearState.UNIDENTIFIED) {
            return Optional.ofNullable(cache.getRarity());
        }
        // Each step can empty the result: a missing roll type, no pool for it, or a pool with more
        // than one possible rarity. A pool that can roll two rarities is therefore graded by
        // gearTierOf as a mixed roll.
        return Optional.ofNullable(cache.getGearRollType())
                .flatMap(ModConfigs.VAULT_GEAR_TYPE_CONFIG::getRollPool)
                .map(VaultGearTypeConfig.RollType::getPossibleRarities)
                .filter(rarities -> rarities.size() == 1)
                .map(PickupTiers::onlyRarity);
    }

    private static VaultGearRarity onlyRarity(Set<VaultGearRarity> rarities) {
        // The caller has already filtered the set to exactly one element, so next() always has a
        // value.
        return rarities.iterator().next();
    }

    /**
     * Whether the item carries a legendary effect. Unidentified gear answers with the
     * {@code IS_LEGENDARY} attribute; identified gear with a legendary-category modifier.
     */
    public static boolean isLegendary(GearDataCache cache) {
        // The source changes with state, so the same item can answer differently before and after
        // identification.
        return cache.getState() == VaultGearState.UNIDENTIFIED
                ? cache.hasAttribute(ModGearAttributes.IS_LEGENDARY)
                : cache.hasModifierOfCategory(VaultGearModifier.AffixCategory.LEGENDARY);
    }
}
