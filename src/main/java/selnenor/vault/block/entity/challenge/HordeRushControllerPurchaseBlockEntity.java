/*
 * Holds one buyable entry of a horde rush shop: the controller position it belongs to, the item
 * shown, its cost, whether it has been bought, an item id and a ShopItem entry. Every setter
 * stores its value and then calls sendUpdates. Once the entity sits in a level, that call requests
 * a block refresh, notifies neighbours and flags the entity. The fields are saved to and loaded
 * from NBT, and the update tag and data packet carry block entity data to clients.
 */
package selnenor.vault.block.entity.challenge;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.vault.challenge.horderush.shop.ShopItem;
import selnenor.vault.init.ModBlocks;

import lombok.Getter;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class HordeRushControllerPurchaseBlockEntity extends BlockEntity {
   @Getter
   private BlockPos controller;
   @Getter
   private ItemStack purchaseItem;
   @Getter
   private int cost;
   @Getter
   private boolean purchased;
   @Getter
   private ResourceLocation itemId;
   @Getter
   private ShopItem<?> shop;

   public HordeRushControllerPurchaseBlockEntity(BlockPos pPos, BlockState pBlockState) {
      super(ModBlocks.HORDE_RUSH_CONTROLLER_PURCHASE_TILE_ENTITY, pPos, pBlockState);
      // Starts as the same stack constant that loading falls back to, so purchaseItem is never
      // null before any setter runs or any load happens.
      this.purchaseItem = ItemStack.f_41583_;
   }

   public void setController(BlockPos controller) {
      this.controller = controller;
      this.sendUpdates();
   }

   public void setPurchaseItem(ItemStack purchaseItem) {
      this.purchaseItem = purchaseItem;
      this.sendUpdates();
   }

   public void setCost(int cost) {
      this.cost = cost;
      this.sendUpdates();
   }

   public void setPurchased(boolean purchased) {
      this.purchased = purchased;
      this.sendUpdates();
   }

   public void setItemId(ResourceLocation id) {
      this.itemId = id;
      this.sendUpdates();
   }

   public void setShop(ShopItem<?> type) {
      this.shop = type;
      this.sendUpdates();
   }

   protected void m_183515_(CompoundTag nbt) {
      super.m_183515_(nbt);
      Adapters.BLOCK_POS.writeNbt(this.controller).ifPresent((value) -> {
         nbt.m_128365_("controller", value);
      });
      Adapters.ITEM_STACK.writeNbt(this.purchaseItem).ifPresent((value) -> {
         nbt.m_128365_("purchaseItem", value);
      });
      Adapters.INT.writeNbt(this.cost).ifPresent((value) -> {
         nbt.m_128365_("cost", value);
      });
      Adapters.BOOLEAN.writeNbt(this.purchased).ifPresent((value) -> {
         nbt.m_128365_("purchased", value);
      });
      // The asNullable adapter is used so that a null itemId can pass through. On load, a missing
      // entry turns back into null.
      Adapters.IDENTIFIER.asNullable().writeNbt(this.itemId).ifPresent((value) -> {
         nbt.m_128365_("itemId", value);
      });
      ShopItem.ADAPTER.writeNbt(this.shop).ifPresent((value) -> {
         nbt.m_128365_("shop", value);
      });
   }

   public void m_142466_(CompoundTag nbt) {
      super.m_142466_(nbt);
      // Each key has its own fallback when absent: a null controller, the stack constant, cost 0,
      // not purchased, a null id and a null shop.
      this.controller = Adapters.BLOCK_POS.readNbt(nbt.m_128423_("controller")).orElse(null);
      this.purchaseItem = Adapters.ITEM_STACK.readNbt(nbt.m_128423_("purchaseItem")).orElse(ItemStack.f_41583_);
      this.cost = Adapters.INT.readNbt(nbt.m_128423_("cost")).orElse(0);
      this.purchased = Adapters.BOOLEAN.readNbt(nbt.m_128423_("purchased")).orElse(false);
      this.itemId = Adapters.IDENTIFIER.asNullable().readNbt(nbt.m_128423_("itemId")).orElse(null);
      // The raw ShopItem cast lets the adapter's result be assigned to the wildcard-typed field.
      this.shop = (ShopItem)ShopItem.ADAPTER.readNbt(nbt.m_128423_("shop")).orElse(null);
   }

   public CompoundTag m_5995_() {
      return this.m_187482_();
   }

   public Packet<ClientGamePacketListener> m_183216_() {
      // Builds a ClientboundBlockEntityDataPacket from this entity, which is how the game sends
      // block entity data to clients.
      return ClientboundBlockEntityDataPacket.m_195640_(this);
   }

   public void sendUpdates() {
      // With no level, as before placement, setters only change fields and nothing is sent. The
      // current state is passed as both the old and the new state, so the block stays the same and
      // only a refresh is requested. A neighbour notice for that same block follows.
      if (this.f_58857_ != null) {
         this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 3);
         this.f_58857_.m_46672_(this.f_58858_, this.m_58900_().m_60734_());
         this.m_6596_();
      }
   }
}
