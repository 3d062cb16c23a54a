/*
 * Server-side handling of a payload-free request to apply CORRUPT_GEAR to the gear in a vault
 * sealer. handle checks the sender's open menu, and when canApply passes, apply takes the costs
 * and places the modified gear in the output slot. apply charges vorpal focus, vault gold (from
 * the gold slot or, when short, from coins in the player's items) and painite. It also clears the
 * crafting flag, and then a smithing sound plays at the sealer. apply repeats canApply, so it may
 * also be called on its own. All costs come from VaultSealerCost.of on the gear data.
 */
package selnenor.vault.network.message;

import selnenor.vault.container.VaultSealerContainer;
import selnenor.vault.gear.GearRollHelper;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.modification.VaultSealerCost;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModGearModifications;
import selnenor.vault.init.ModSounds;
import selnenor.vault.util.CoinDefinition;
import selnenor.vault.util.InventoryUtil;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkEvent;

public class VaultSealerRequestModificationMessage {
    /**
     * One shared instance; encode writes nothing and decode returns it.
     */
    public static final VaultSealerRequestModificationMessage INSTANCE = new VaultSealerRequestModificationMessage();

    public static void encode(VaultSealerRequestModificationMessage message, FriendlyByteBuf buffer) { }

    public static VaultSealerRequestModificationMessage decode(FriendlyByteBuf buffer) {
        return VaultSealerRequestModificationMessage.INSTANCE;
    }

    public static void handle(VaultSealerRequestModificationMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer requester = context.getSender();
            if(requester == null)
                return;

            AbstractContainerMenu menu = requester.f_36096_;
            if(!(menu instanceof VaultSealerContainer))
                return;
            VaultSealerContainer container = (VaultSealerContainer) menu;
            if(canApply(container, requester)) {
                apply(container, requester);
                Level level = requester.m_183503_();
                // Volume is fixed at 0.2, while pitch varies from 0.9 up to just under 1.0 because
                // nextFloat is in [0, 1).
                level.m_5594_(null, container.getTilePos(), ModSounds.ARTISAN_SMITHING, SoundSource.BLOCKS, 0.2f, level.f_46441_.nextFloat() * 0.1f + 0.9f);
            }
        });
        context.setPacketHandled(true);
    }

    public static void apply(VaultSealerContainer container, ServerPlayer player) {
        // Repeats the check so that a direct caller does not take items for a setup that fails.
        if(!canApply(container, player))
            return;

        ItemStack gear = container.getGearInputSlot().m_7993_();
        VaultGearData data = VaultGearData.read(gear);
        if(!data.isModifiable())
            return;

        Slot inSlot = container.getFocusSlot();
        if(inSlot == null)
            return;

        ItemStack input = inSlot.m_7993_();

        VaultSealerCost cost = VaultSealerCost.of(data);

        // material is derived from input and given cost.vorpalFocus() before input itself changes;
        // it is what CORRUPT_GEAR.apply later receives.
        ItemStack material = input.m_41777_();
        material.m_41764_(cost.vorpalFocus());

        // When player.m_7500_() is true, the focus, the gold and the painite are all left as they
        // are.
        if(!player.m_7500_())
            input.m_41774_(cost.vorpalFocus());

        inSlot.m_5852_(input);
        // The local gear still refers to the stack read earlier, so output is built from it even
        // though the slot is now empty.
        container.getGearInputSlot().m_5852_(ItemStack.f_41583_);

        ItemStack output = gear.m_41777_();


        ItemStack bronze = container.getGoldSlot().m_7993_();
        ItemStack painite = container.getPainiteSlot().m_7993_();

        if(!player.m_7500_()) {
            // Example: with cost.vaultGold() of 5 and 3 in the gold slot, the slot goes to 0 and
            // the remaining 2 are deducted as 2 times coinValue from all items found on the
            // player.
            if (bronze.m_41613_() < cost.vaultGold()) {
                Optional<CoinDefinition> coinDefinition = CoinDefinition.getCoinDefinition(ModBlocks.VAULT_GOLD.m_5456_());
                if(coinDefinition.isEmpty()) {
                    return;
                }

                int remainingCost = cost.vaultGold() - bronze.m_41613_();
                bronze.m_41764_(0);
                CoinDefinition.deductCoins(
                        InventoryUtil.findAllItems(player),
                        remainingCost * coinDefinition.get().coinValue,
                        coinDefinition.get()
                );
            } else {
                bronze.m_41774_(cost.vaultGold());
            }

            // A painite cost of 0 leaves the slot alone; once the count reaches zero or below, the
            // slot is set to the empty stack.
            if (cost.painite() > 0) {
                painite.m_41774_(cost.painite());
                if (painite.m_41613_() <= 0) {
                    container.getPainiteSlot().m_5852_(ItemStack.f_41583_);
                }
            }
        }
        // The slots are set back on the m_7500_ path as well, where the stacks are unchanged.
        container.getGoldSlot().m_5852_(bronze);
        container.getPainiteSlot().m_5852_(painite);

        // The modification runs on output only after payment, using the shared
        // GearRollHelper.rand. setCrafting(false) ends the state that the start-crafting message
        // set.
        ModGearModifications.CORRUPT_GEAR.apply(output, material, player, GearRollHelper.rand);
        container.getOutputSlot().m_5852_(output);
        container.setCrafting(false);
    }

    public static boolean canApply(VaultSealerContainer container, Player player) {
        if(container.getOutputSlot().m_6657_())
            return false;

        Slot inSlot = container.getFocusSlot();
        if(inSlot == null)
            return false;
        ItemStack gear = container.getGearInputSlot().m_7993_();
        ItemStack in = inSlot.m_7993_();
        if(!in.m_41619_() && !gear.m_41619_()) {
            // The focus item must pass CORRUPT_GEAR's stack filter before any cost is worked out.
            if(!ModGearModifications.CORRUPT_GEAR.getStackFilter().test(in))
                return false;
            VaultGearData data = VaultGearData.read(gear);
            if(!data.isModifiable())
                return false;

            VaultSealerCost cost = VaultSealerCost.of(data);

            ItemStack bronze = container.getGoldSlot().m_7993_();

            // Gold counts as enough if the slot alone covers it, or if hasEnoughCurrency finds the
            // full cost.vaultGold() in the player's items; the slot's own count is not added to
            // that second check.
            if (bronze.m_41613_() < cost.vaultGold() &&
                    !CoinDefinition.hasEnoughCurrency(
                            InventoryUtil.findAllItems(player),
                            new ItemStack(ModBlocks.VAULT_GOLD, cost.vaultGold())
                    )) {
                return false;
            }


            ItemStack painite = container.getPainiteSlot().m_7993_();

            if(painite.m_41613_() < cost.painite()) {
                return false;
            }

            // getFocusSlot is read again here, so this checks the same slot as inSlot against the
            // focus cost.
            if(container.getFocusSlot().m_7993_().m_41613_() < cost.vorpalFocus()) {
                return false;
            }

            // Once every cost check has passed, the modification's own canApply decides through
            // success().
            return ModGearModifications.CORRUPT_GEAR.canApply(gear, in, player, GearRollHelper.rand).success();
        }
        return false;
    }
}
