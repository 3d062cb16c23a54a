package selnenor.vault.gear.item;

import selnenor.vault.gear.VaultGearState;
import selnenor.vault.gear.data.AttributeGearData;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.init.ModGearAttributes;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * An item that drops unidentified and rolls its content when identified: tickRoll rolls it and
 * tickFinishRoll marks it identified.
 */
public interface IdentifiableItem {
    void tickRoll(ItemStack stack, @Nullable Player player);

    void tickFinishRoll(ItemStack stack, @Nullable Player player, boolean identify);

    default VaultGearState getState(ItemStack stack) {
        AttributeGearData data = AttributeGearData.read(stack);
        if (data instanceof VaultGearData gearData) {
            return gearData.getState();
        }
        return data.getFirstValue(ModGearAttributes.STATE).orElse(VaultGearState.UNIDENTIFIED);
    }

    default void setState(ItemStack stack, VaultGearState state) {
        AttributeGearData data = AttributeGearData.read(stack);
        if (data instanceof VaultGearData gearData) {
            gearData.setState(state);
        } else {
            data.createOrReplaceAttributeValue(ModGearAttributes.STATE, state);
        }
        data.write(stack);
    }

    default boolean isStackIdentified(ItemStack stack) {
        return this.getState(stack) == VaultGearState.IDENTIFIED;
    }

    default boolean canIdentify(Player player, ItemStack stack) {
        return true;
    }

    /**
     * Whether a right click with the item in hand identifies it (otherwise only a stand or the
     * inventory does).
     */
    default boolean identifiesByRightClick() {
        return true;
    }

    /**
     * Records what identification revealed (a new model, an effect…) for the player.
     */
    default void discover(ItemStack stack, ServerPlayer player) {
    }

    /**
     * While the stack waits in a player's inventory unidentified, its roll keeps turning over (what
     * it will become is drawn again every tick until it is identified).
     */
    default void inventoryIdentificationTick(ServerPlayer player, ItemStack stack) {
        if (this.getState(stack) == VaultGearState.UNIDENTIFIED) {
            this.tickRoll(stack, player);
        }
    }

    default void instantIdentify(@Nullable Player player, ItemStack stack) {
        this.instantIdentify(player, stack, true);
    }

    /**
     * Rolls and identifies the stack at once; with discover, the player also learns what it
     * revealed.
     */
    default void instantIdentify(@Nullable Player player, ItemStack stack, boolean discover) {
        if (this.getState(stack) != VaultGearState.UNIDENTIFIED) {
            return;
        }
        this.tickRoll(stack, player);
        this.tickFinishRoll(stack, player, true);
        if (discover && player instanceof ServerPlayer serverPlayer) {
            this.discover(stack, serverPlayer);
        }
    }
}
