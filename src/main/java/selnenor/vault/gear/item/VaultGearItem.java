package selnenor.vault.gear.item;

import selnenor.vault.core.vault.Vault;
import selnenor.vault.gear.GearRollHelper;
import selnenor.vault.gear.VaultGearClassification;
import selnenor.vault.gear.VaultGearType;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.tooltip.VaultGearTooltipItem;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.item.core.VaultLevelItem;
import selnenor.vault.item.gear.RecyclableItem;
import selnenor.vault.world.data.DiscoveredModelsData;
import selnenor.vault.world.data.UniqueWardrobeCollectionData;

import java.util.Optional;
import java.util.Random;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * A vault gear item: identified on pickup or use, rolled from its tier config, shown with the
 * gear tooltip, recyclable, and dressed in a model rolled from the ones the player discovered.
 */
public interface VaultGearItem extends IdentifiableItem, VaultGearTooltipItem, RecyclableItem, VaultLevelItem {
    static VaultGearItem of(ItemStack stack) {
        return (VaultGearItem) stack.m_41720_();
    }

    VaultGearType getGearType(ItemStack stack);

    VaultGearClassification getClassification(ItemStack stack);

    /**
     * A model for the gear, drawn from those the player may see; null for none.
     */
    @Nullable
    ResourceLocation getRandomModel(ItemStack stack, Random random, @Nullable Player player, @Nullable DiscoveredModelsData discoveredModelsData);

    /**
     * Gear from vault loot carries the vault's level, which it is rolled at when identified.
     */
    @Override
    default void initializeVaultLoot(int level, ItemStack stack, @Nullable BlockPos pos, @Nullable Vault vault) {
        VaultGearData data = VaultGearData.read(stack);
        data.setItemLevel(level);
        data.write(stack);
    }

    @Override
    default void tickRoll(ItemStack stack, @Nullable Player player) {
        GearRollHelper.tickGearRoll(stack, player);
    }

    @Override
    default void tickFinishRoll(ItemStack stack, @Nullable Player player, boolean identify) {
        GearRollHelper.initializeGear(stack, player);
    }

    /**
     * The model the gear was given counts as discovered by the player who identified it, and a
     * unique joins their wardrobe collection.
     */
    @Override
    default void discover(ItemStack stack, ServerPlayer player) {
        VaultGearData.read(stack).getFirstValue(ModGearAttributes.GEAR_MODEL).ifPresent(model ->
                DiscoveredModelsData.get(player.m_183503_()).discoverModelAndBroadcast(stack.m_41720_(), model, player));
        VaultGearData.read(stack).getFirstValue(ModGearAttributes.UNIQUE_ITEM_KEY).ifPresent(unique ->
                UniqueWardrobeCollectionData.get(player.m_183503_()).collectUnique(player.m_142081_(), unique));
    }

    /**
     * The gear's tick in a server player's inventory.
     */
    default void vaultGearTick(ItemStack stack, ServerPlayer player) {
        this.inventoryIdentificationTick(player, stack);
    }

    /** The gear item itself, as an item. */
    default net.minecraft.world.item.Item getItem() {
        return (net.minecraft.world.item.Item) this;
    }

    default boolean isIntendedForSlot(ItemStack stack, EquipmentSlot slot) {
        return this.getGearType(stack).getEquipmentSlot() == slot;
    }

    /**
     * Gear without durability never breaks.
     */
    default boolean isImmortal(ItemStack stack) {
        return !stack.m_41763_();
    }

    /**
     * Broken gear still exists but has lost its last point of durability and gives nothing.
     */
    default boolean isBroken(ItemStack stack) {
        return !this.isImmortal(stack) && stack.m_41773_() >= stack.m_41776_() - 1;
    }

    default boolean canStoreRepairSlots(ItemStack stack) {
        return true;
    }

    @Override
    default Optional<UUID> getUuid(ItemStack stack) {
        return VaultGearData.readUUID(stack);
    }

    @Override
    default boolean isValidInput(ItemStack input) {
        return !input.m_41619_() && VaultGearData.hasData(input);
    }

    /**
     * Unidentified gear recycles in full; identified gear by the durability it has left.
     */
    @Override
    default float getResultPercentage(ItemStack input) {
        if (input.m_41619_() || !this.isStackIdentified(input)) {
            return 1.0F;
        }
        if (this.isImmortal(input) || input.m_41776_() <= 0) {
            return 1.0F;
        }
        return 1.0F - (float) input.m_41773_() / (float) input.m_41776_();
    }
}
