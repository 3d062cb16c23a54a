/*
 * Classifies offered stacks for the House services (sparkable or identified gear, plain catalysts,
 * inscriptions, super supplies, etchings) and keeps two etching values in the stack's tag.
 * Predicates only read. Only markBoughtEtching and setRerolls write, each under the same key its
 * matching reader uses. A missing tag reads as false or zero.
 */
package selnenor.vault.greed.house;

import selnenor.vault.gear.VaultGearState;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.data.GearDataCache;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.drip.DripLevel;
import selnenor.vault.gear.drip.DripSpark;
import selnenor.vault.gear.item.VaultGearItem;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.CardItem;
import selnenor.vault.item.InfusedCatalystItem;
import selnenor.vault.item.InscriptionItem;
import selnenor.vault.item.data.InscriptionData;
import selnenor.vault.item.gear.EtchingItem;
import selnenor.vault.item.gear.IVaultUsesItem;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/** Item-side predicates shared by the Greed House dealers. */
public final class HouseItems {

    /**
     * Set by markBoughtEtching and read by isBoughtEtching. HouseRefusals uses it to turn away
     * reroll and polish offers on bought etchings.
     */
    private static final String BOUGHT_ETCHING_TAG = "the_vault:etching_bought";

    private static final String ETCHING_REROLLS_TAG = "the_vault:etching_rerolls";

    private static final String CATALYST_POOL_TAG = "pool";

    private HouseItems() {}

    public static boolean isSparkableGear(ItemStack stack) {
        return !stack.m_41619_() && DripSpark.canTakeSpark(stack);
    }

    public static int dripLevel(ItemStack stack) {
        return DripLevel.get(stack);
    }

    /** Identified gear excluding uses and etching containers. */
    public static boolean isIdentifiedGear(ItemStack stack) {
        // Short-circuit order matters: the type checks and hasData run before GearDataCache.of, so
        // gear state is only read from stacks that carry gear data.
        return !stack.m_41619_()
                && stack.m_41720_() instanceof VaultGearItem
                && !(stack.m_41720_() instanceof EtchingItem)
                && !(stack.m_41720_() instanceof IVaultUsesItem)
                && VaultGearData.hasData(stack)
                && GearDataCache.of(stack).getState() == VaultGearState.IDENTIFIED;
    }

    /** Peeks explicit affixes only. */
    public static boolean hasExplicitAffix(
            ItemStack stack, VaultGearModifier.AffixCategory category) {
        // anyMatch is false when there are no modifier affixes, so bare gear counts as lacking
        // every category.
        return GearDataCache.readVaultGear(stack).getAllModifierAffixes().stream()
                .anyMatch(mod -> mod.hasCategory(category));
    }

    public static boolean isNormalCatalyst(ItemStack stack) {
        // Super catalysts, greedy catalysts and catalysts with an unrolled pool are all rejected,
        // leaving only plain infused catalysts.
        return !stack.m_41619_()
                && stack.m_150930_(ModItems.VAULT_CATALYST_INFUSED)
                && !InfusedCatalystItem.isSuper(stack)
                && !InfusedCatalystItem.isGreedy(stack)
                && !hasUnrolledCatalystPool(stack);
    }

    /** True when the catalyst still carries a string pool tag. */
    private static boolean hasUnrolledCatalystPool(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // A pool key of another type does not count. Only the string form marks the catalyst as
        // unrolled.
        return tag != null && tag.m_128425_(CATALYST_POOL_TAG, 8);
    }

    public static int catalystSize(ItemStack stack) {
        // A missing size becomes 0. With a squeezeSmallestSize of 2, such a catalyst is refused as
        // tooSmall.
        return InfusedCatalystItem.getSize(stack).orElse(0);
    }

    /** A card carrying a greed growth percent. */
    public static boolean isGreedyCard(ItemStack stack) {
        return !stack.m_41619_() && greedCardGrowth(stack).isPresent();
    }

    /** The card's greed growth percent; empty for anything but a greedy card. */
    public static Optional<Float> greedCardGrowth(ItemStack stack) {
        return stack.m_150930_(ModItems.CARD) ? CardItem.getCard(stack).getGreedGrowthPercent() : Optional.empty();
    }

    /** The highest greed growth a card can be pushed to. */
    public static float greedCardTopGrowth() {
        return ModConfigs.GREED.getGreedCardGrowthPercentMax();
    }

    public static boolean isInscription(ItemStack stack) {
        return !stack.m_41619_() && stack.m_41720_() instanceof InscriptionItem;
    }

    public static boolean isSuperSupply(ItemStack stack) {
        // Catalysts are judged only by their own super flag and never reach the inscription check.
        if (stack.m_150930_(ModItems.VAULT_CATALYST_INFUSED)) {
            return InfusedCatalystItem.isSuper(stack);
        }
        return isInscription(stack) && InscriptionData.from(stack).isSuper();
    }

    /** True only for an etching item with a known etching entry. */
    public static boolean isEtching(ItemStack stack) {
        // An etching item whose entry cannot be found counts as no etching, so it is refused with
        // needEtching.
        return !stack.m_41619_()
                && stack.m_41720_() instanceof EtchingItem
                && EtchingItem.findEtchingEntry(stack).isPresent();
    }

    public static boolean isBoughtEtching(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128471_(BOUGHT_ETCHING_TAG);
    }

    public static void markBoughtEtching(ItemStack stack) {
        stack.m_41784_().m_128379_(BOUGHT_ETCHING_TAG, true);
    }

    public static int rerollsOf(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // An untagged stack reads as zero rerolls.
        return tag == null ? 0 : tag.m_128451_(ETCHING_REROLLS_TAG);
    }

    public static void setRerolls(ItemStack stack, int rerolls) {
        stack.m_41784_().m_128405_(ETCHING_REROLLS_TAG, rerolls);
    }
}
