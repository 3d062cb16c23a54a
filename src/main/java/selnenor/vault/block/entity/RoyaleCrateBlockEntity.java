/*
 * Block entity for a crate that keeps two separate stores. One is a list of OverSizedItemStack
 * entries, written to and read from NBT under the "items" key. The other is a 5000-slot
 * ItemStackHandler, exposed through the item-handler capability. Any slot change in that handler
 * calls sendUpdates, and the handler refuses shulker boxes and other royale crates.
 */
package selnenor.vault.block.entity;

import selnenor.vault.block.RoyaleCrateBlock;
import selnenor.vault.container.oversized.OverSizedItemStack;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.util.nbt.NBTHelper;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.CapabilityItemHandler;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RoyaleCrateBlockEntity extends BlockEntity {
   private final ItemStackHandler itemHandler = this.createHandler();
   private final LazyOptional<IItemHandler> handler;
   private final List<OverSizedItemStack> items;

   public RoyaleCrateBlockEntity(BlockPos pos, BlockState state) {
      super(ModBlocks.ROYALE_CRATE_TILE_ENTITY, pos, state);
      // The supplier returns the same itemHandler instance every time, so every capability query
      // sees one shared set of slots.
      this.handler = LazyOptional.of(() -> this.itemHandler);
      this.items = new ArrayList<>();
   }

   /**
    * Returns the live list rather than a copy, so callers' edits change what gets saved.
    */
   public List<OverSizedItemStack> getItems() {
      return this.items;
   }

   /**
    * Called from onContentsChanged, so each slot change in the handler runs these three calls in
    * order.
    */
   public void sendUpdates() {
      this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 3);
      this.f_58857_.m_46672_(this.f_58858_, this.m_58900_().m_60734_());
      this.m_6596_();
   }

   protected void m_183515_(CompoundTag pTag) {
      super.m_183515_(pTag);
      // Each entry is turned into a CompoundTag by OverSizedItemStack::serialize and stored under
      // "items".
      NBTHelper.writeCollection(pTag, "items", this.items, CompoundTag.class, OverSizedItemStack::serialize);
   }

   public void m_142466_(CompoundTag pTag) {
      super.m_142466_(pTag);
      // A tag without "items" leaves the list exactly as it was.
      if (pTag.m_128441_("items")) {
         // The existing list is passed as the target that deserialized entries go into.
         NBTHelper.readCollection(pTag, "items", CompoundTag.class, OverSizedItemStack::deserialize, this.items);
      }
   }

   private ItemStackHandler createHandler() {
      // Fixed at 5000 slots; the handler's contents are not part of the tag written above.
      return new ItemStackHandler(5000) {
         protected void onContentsChanged(int slot) {
            RoyaleCrateBlockEntity.this.sendUpdates();
         }

         public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            if (!stack.m_41720_().m_142095_()) {
               return false;
            } else {
               // A stack that passes the first check is still refused when its item's block is a
               // ShulkerBoxBlock or a RoyaleCrateBlock, so neither can be nested.
               return !(Block.m_49814_(stack.m_41720_()) instanceof ShulkerBoxBlock) && !(Block.m_49814_(stack.m_41720_()) instanceof RoyaleCrateBlock);
            }
         }
      };
   }

   @Nonnull
   @NotNull
   public <T> LazyOptional<T> getCapability(@NotNull Capability<T> cap, @Nullable Direction side) {
      // Only the item-handler capability is answered here; every other capability falls through to
      // BlockEntity.
      return cap == CapabilityItemHandler.ITEM_HANDLER_CAPABILITY ? this.handler.cast() : super.getCapability(cap, side);
   }
}
