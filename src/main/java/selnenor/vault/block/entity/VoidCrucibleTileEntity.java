/*
 * Holds leftover contents of a two-slot inventory and a one-slot result container that accept no
 * new input, kept only so they can be returned or carried over. handBackOldContents moves them
 * into a player's inventory and marks the entity dirty. The block-entity load and save keep them
 * across world saves, while storeInventoryContents, loadInventoryContents and
 * clearInventoryContents move them to and from an item tag under the "inventory" and "result" keys
 * that addInventoryTooltip reads.
 */
package selnenor.vault.block.entity;

import selnenor.vault.block.entity.base.InventoryRetainerTileEntity;
import selnenor.vault.container.oversized.OverSizedInventory;
import selnenor.vault.container.oversized.OverSizedItemStack;
import selnenor.vault.init.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class VoidCrucibleTileEntity extends BlockEntity implements InventoryRetainerTileEntity {

   private static final int OLD_CRAFTING_SLOTS = 2;
   private static final String RESULT_KEY = "result";
   private static final String INVENTORY_KEY = "inventory";
   // Legacy contents; nothing can be inserted, they are only handed back to the player.
   private final OverSizedInventory oldCraftingInventory = new OverSizedInventory.FilteredInsert(2, this, (slot, itemStack) -> false);
   /**
    * Overrides the container's change hook so changing the result also marks the crucible dirty
    * and gets it saved.
    */
   private final ResultContainer oldResult = new ResultContainer() {
      public void m_6596_() {
         super.m_6596_();
         VoidCrucibleTileEntity.this.m_6596_();
      }
   };

   /**
    * The 54 slots the blacklist tab shows the player's void stone blacklist in; the list itself is
    * kept in VoidStoneBlacklistData, so these slots are neither saved nor retained.
    */
   private final SimpleContainer blacklistInventory = new SimpleContainer(54);

   public SimpleContainer getBlacklistInventory() {
      return this.blacklistInventory;
   }

   /** The two-slot crafting inventory left from the old crafting tab; it takes no new input. */
   public OverSizedInventory getInventory() {
      return this.oldCraftingInventory;
   }

   public ResultContainer getResultContainer() {
      return this.oldResult;
   }

   /** The crucible stays usable while it is in place and the player within 8 blocks. */
   public boolean stillValid(Player player) {
      return OverSizedInventory.stillValidTile().test(this, player);
   }

   public VoidCrucibleTileEntity(BlockPos pos, BlockState state) {
      super(ModBlocks.VOID_CRUCIBLE_TILE_ENTITY, pos, state);
   }

   /**
    * Hands any remains left in legacy crucibles back to the player and clears them.
    */
   public void handBackOldContents(Player player) {
      for (int i = 0; i < this.oldCraftingInventory.m_6643_(); i++) {
         ItemStack stack = this.oldCraftingInventory.m_8020_(i);
         if (!stack.m_41619_()) {
            // The add call takes from the stack what fits; the remainder, or an empty stack if
            // everything fit, is then written back into the slot.
            player.m_150109_().m_36054_(stack);
            this.oldCraftingInventory.m_6836_(i, stack.m_41619_() ? ItemStack.f_41583_ : stack);
         }
      }

      ItemStack result = this.oldResult.m_8020_(0);
      if (!result.m_41619_()) {
         player.m_150109_().m_36054_(result);
         // Same write-back as above, so a result that doesn't fully fit stays in the container.
         this.oldResult.m_6836_(0, result.m_41619_() ? ItemStack.f_41583_ : result);
      }

      // Marked dirty once after both containers have been handled.
      this.m_6596_();
   }

   public void m_142466_(CompoundTag tag) {
      super.m_142466_(tag);
      // Legacy inventory
      this.oldCraftingInventory.load(tag);
      this.oldResult.m_6836_(0, ItemStack.m_41712_(tag.m_128469_("result")));
   }

   protected void m_183515_(CompoundTag tag) {
      super.m_183515_(tag);
      this.oldCraftingInventory.save(tag);
      tag.m_128365_("result", this.oldResult.m_8020_(0).serializeNBT());
   }

   public static ContentDisplayInfo addInventoryTooltip(ItemStack itemStack, CompoundTag tag) {
      // Lists the result first, then the stored slots, all read from the item's tag rather than
      // from a live entity.
      return InventoryRetainerTileEntity.displayContentsOverSized(5, stacks -> {
         ItemStack result = ItemStack.m_41712_(tag.m_128469_("result"));
         if (!result.m_41619_()) {
            stacks.add(OverSizedItemStack.of(result));
         }

         stacks.addAll(OverSizedInventory.loadContents("inventory", tag));
      });
   }

   @Override
   public void storeInventoryContents(CompoundTag tag) {
      this.oldCraftingInventory.save(INVENTORY_KEY, tag);
      // The result is serialized under RESULT_KEY, the key both loadInventoryContents and
      // addInventoryTooltip read.
      tag.m_128365_(RESULT_KEY, this.oldResult.m_8020_(0).m_41777_().serializeNBT());
   }

   @Override
   public void loadInventoryContents(CompoundTag tag) {
      this.oldCraftingInventory.load(INVENTORY_KEY, tag);
      this.oldResult.m_6836_(0, ItemStack.m_41712_(tag.m_128469_(RESULT_KEY)));
   }

   @Override
   public void clearInventoryContents() {
      // Empties both containers, typically after their contents were stored on an item.
      this.oldCraftingInventory.m_6211_();
      this.oldResult.m_6211_();
   }
}
