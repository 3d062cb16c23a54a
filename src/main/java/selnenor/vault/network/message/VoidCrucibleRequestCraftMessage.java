/*
 * Client-to-server request to craft the void stone recipe at an open Void Crucible. encode and
 * decode carry one shift flag, and handle does the crafting inside the queued work. The handler
 * returns silently on any failed check, then takes inputs from the player inventory and the tile
 * inventory, builds the output at the requester's vault level and places it. Finally it plays a
 * sound and notifies clients and the event bus.
 */
package selnenor.vault.network.message;

import selnenor.vault.VaultMod;
import selnenor.vault.block.entity.VoidCrucibleTileEntity;
import selnenor.vault.config.recipe.ForgeRecipeType;
import selnenor.vault.container.VoidCrucibleContainer;
import selnenor.vault.container.oversized.OverSizedInventory;
import selnenor.vault.container.oversized.OverSizedItemStack;
import selnenor.vault.event.event.ForgeGearEvent;
import selnenor.vault.gear.crafting.recipe.VaultForgeRecipe;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.util.InventoryUtil;
import selnenor.vault.util.SidedHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class VoidCrucibleRequestCraftMessage {
   private final boolean shift;

   public VoidCrucibleRequestCraftMessage(boolean shift) {
      this.shift = shift;
   }

   /**
    * Writes only the shift flag; decode reads the same single boolean, so any new field must be
    * added to both in the same order.
    */
   public static void encode(VoidCrucibleRequestCraftMessage message, FriendlyByteBuf buffer) {
      buffer.writeBoolean(message.shift);
   }

   public static VoidCrucibleRequestCraftMessage decode(FriendlyByteBuf buffer) {
      return new VoidCrucibleRequestCraftMessage(buffer.readBoolean());
   }

   public static void handle(VoidCrucibleRequestCraftMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
      NetworkEvent.Context context = contextSupplier.get();
      // All checks and inventory changes run in the work queued through enqueueWork rather than
      // directly in handle.
      context.enqueueWork(() -> {
         ServerPlayer requester = context.getSender();
         // A null sender means no player sent the packet, so nothing is done.
         if (requester != null) {
            // Only acts when the requester's open f_36096_ is the crafting variant of the crucible
            // container; any other menu ignores the request.
            if (requester.f_36096_ instanceof VoidCrucibleContainer.Crafting) {
               VoidCrucibleContainer.Crafting container = (VoidCrucibleContainer.Crafting)requester.f_36096_;
               if (!container.getResultSlot().m_7993_().m_41619_()) {
                  return;
               }

               VoidCrucibleTileEntity tile = container.getTileEntity();
               if (tile == null) {
                  return;
               }

               // The recipe is looked up by the fixed void_stone id; a missing recipe or a failed
               // canCraft ends the request before any inputs are consumed.
               VaultForgeRecipe recipe = ForgeRecipeType.VOID_STONE.getRecipe(VaultMod.id("void_stone"));
               if (recipe == null || !recipe.canCraft(requester)) {
                  return;
               }

               Inventory playerInventory = requester.m_150109_();
               OverSizedInventory tileInventory = tile.getInventory();
               // Receives the stacks reported by the second, real consumeInputs call and is then
               // passed to createOutput.
               List<OverSizedItemStack> consumed = new ArrayList<>();
               // Simulate first, then consume for real only if every input is available
               if (!InventoryUtil.consumeInputs(recipe.getInputs(), playerInventory, tileInventory, true)
                  || !InventoryUtil.consumeInputs(recipe.getInputs(), playerInventory, tileInventory, false, consumed)) {
                  return;
               }

               int level = SidedHelper.getVaultLevel(requester);
               ItemStack output = recipe.createOutput(consumed, requester, level);
               // With shift, m_36054_ on the player inventory is tried first, and the result slot
               // gets the output only when that returns false; without shift the output always
               // goes to the result slot.
               if (message.shift) {
                  if (!requester.m_150109_().m_36054_(output)) {
                     container.getResultSlot().m_5852_(output);
                  }
               } else {
                  container.getResultSlot().m_5852_(output);
               }

               // Runs only after inputs were consumed and the output placed: a block-category
               // sound at the requester's m_142538_, then the container's m_38946_.
               requester.f_19853_.m_5594_(null, requester.m_142538_(), SoundEvents.f_11778_, SoundSource.BLOCKS, 0.85F, 1.0F);
               container.m_38946_();
               // The particle message goes to every connected client, not just the requester,
               // carrying the tile's m_58899_ value.
               ModNetwork.CHANNEL.send(PacketDistributor.ALL.noArg(), new ForgeParticleMessage(tile.m_58899_()));
               // Posted last, once per completed craft, with the requester and the recipe used.
               MinecraftForge.EVENT_BUS.post(new ForgeGearEvent(requester, recipe));
            }
         }
      });
      // Set immediately, not inside the queued work, so the packet counts as handled even when
      // that work returns early.
      context.setPacketHandled(true);
   }
}
