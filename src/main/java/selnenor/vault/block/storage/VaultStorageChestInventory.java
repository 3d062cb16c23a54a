/*
 * Stores items for a vault storage chest in oversized slots, taking the slot count, per-slot
 * capacity and accepted items from the chest kind, with an optional per-slot item filter on top.
 * Inserting first tops up filled slots that match and then opens empty slots that the filters
 * permit; the simulated insert repeats both passes on a counter. Filters live in an array parallel
 * to the slots. Every filter change, load or sync bumps a version counter. Filters are saved next
 * to the base contents under the inventory key plus "SlotFilters", and are mirrored for sync as a
 * list that uses air for unfiltered slots. Sorting merges and re-splits the contents and is
 * refused while any filter is set.
 */
package selnenor.vault.block.storage;

import selnenor.vault.container.oversized.OverSizedInventory;
import selnenor.vault.container.oversized.OverSizedItemStack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.registries.ForgeRegistries;

public class VaultStorageChestInventory extends OverSizedInventory {
   private static final String SLOT_FILTERS_KEY_SUFFIX = "SlotFilters";
   private final VaultStorageChestKind kind;
   /**
    * Holds one entry per slot, where null means the slot accepts any item the kind accepts.
    */
   private final Item[] slotFilters;
   /**
    * Incremented on every filter change, load or sync, so a reader can compare versions to notice
    * new filters.
    */
   private int slotFiltersVersion;

   public VaultStorageChestInventory(VaultStorageChestKind kind, Runnable onChange) {
      // The base change callback ignores the contents it is given and just runs onChange; the
      // validity check accepts every player.
      super(kind.getSlotCount(), contents -> onChange.run(), player -> true);
      this.kind = kind;
      this.slotFilters = new Item[kind.getSlotCount()];
   }

   public VaultStorageChestKind getKind() {
      return this.kind;
   }

   public int m_6893_() {
      // Reports the capacity as stacks per slot times 64; for example, 4 stacks per slot gives
      // 256.
      return this.kind.getStacksPerSlot() * 64;
   }

   public int getMaxCountInSlot(ItemStack stack) {
      return this.kind.getMaxCountInSlot(stack);
   }

   public boolean m_7013_(int slot, ItemStack stack) {
      return this.kind.accepts(stack) && this.slotFilterAllows(slot, stack);
   }

   /**
    * Returns true at the first empty slot the filter permits or the first matching slot below its
    * cap. It does not check that the whole stack would fit.
    */
   public boolean hasRoomFor(ItemStack stack) {
      if (!this.kind.accepts(stack)) {
         return false;
      } else {
         for (int slot = 0; slot < this.m_6643_(); slot++) {
            OverSizedItemStack entry = this.getOverSizedContents().get(slot);
            // A filled slot's filter is not checked here; matching the stored item is enough.
            if (isEmptyEntry(entry)) {
               if (this.slotFilterAllows(slot, stack)) {
                  return true;
               }
            } else if (ItemHandlerHelper.canItemStacksStack(entry.stack(), stack)
               && entry.amount() < this.getMaxCountInSlot(entry.stack())) {
               return true;
            }
         }

         return false;
      }
   }

   public boolean eatsMoreOf(ItemStack stack) {
      // Even when every matching slot is full, this is true as long as the kind has the trait and
      // a matching stack is stored somewhere.
      if (stack.m_41619_() || !this.kind.has(VaultStorageChestKind.Trait.EATS_WHAT_DOES_NOT_FIT) || !this.kind.accepts(stack)) {
         return false;
      } else {
         for (OverSizedItemStack entry : this.getOverSizedContents()) {
            if (!isEmptyEntry(entry) && ItemHandlerHelper.canItemStacksStack(entry.stack(), stack)) {
               return true;
            }
         }

         return false;
      }
   }

   public boolean holdsMoreThanOneStackInAnySlot() {
      for (OverSizedItemStack entry : this.getOverSizedContents()) {
         // This compares against the item's normal max stack size, not the slot cap, so 65 of a
         // 64-stacking item counts.
         if (!isEmptyEntry(entry) && entry.amount() > entry.stack().m_41741_()) {
            return true;
         }
      }

      return false;
   }

   public ItemStack insert(ItemStack stack) {
      if (!stack.m_41619_() && this.kind.accepts(stack)) {
         // The caller's stack is never changed; the returned copy holds whatever could not be
         // stored.
         ItemStack left = stack.m_41777_();

         // Topping up matching slots before opening empty ones avoids spreading one item over
         // several slots. For example, with a cap of 256, a slot holding 250 and 64 inserted takes
         // 6 here, and the other 58 go into the first permitted empty slot.
         for (int slot = 0; slot < this.m_6643_() && !left.m_41619_(); slot++) {
            OverSizedItemStack entry = this.getOverSizedContents().get(slot);
            if (!isEmptyEntry(entry) && ItemHandlerHelper.canItemStacksStack(entry.stack(), left)) {
               int moved = Math.min(left.m_41613_(), this.getMaxCountInSlot(entry.stack()) - entry.amount());
               if (moved > 0) {
                  this.setOverSizedStack(slot, entry.addCopy(moved));
                  left.m_41774_(moved);
               }
            }
         }

         for (int slot = 0; slot < this.m_6643_() && !left.m_41619_(); slot++) {
            OverSizedItemStack entry = this.getOverSizedContents().get(slot);
            if (isEmptyEntry(entry) && this.slotFilterAllows(slot, left)) {
               int moved = Math.min(left.m_41613_(), this.getMaxCountInSlot(left));
               // Each slot keeps a one-count template stack and stores the real amount separately.
               this.setOverSizedStack(slot, new OverSizedItemStack(ItemHandlerHelper.copyStackWithSize(left, 1), moved));
               left.m_41774_(moved);
            }
         }

         // The inventory is marked changed only when at least one item moved.
         if (left.m_41613_() != stack.m_41613_()) {
            this.m_6596_();
         }

         return left;
      } else {
         // A rejected stack is returned as the same instance, not as a copy.
         return stack;
      }
   }

   /**
    * As insert, but with simulate set nothing is stored: the remainder that inserting would leave
    * is worked out and returned.
    */
   public ItemStack insert(ItemStack stack, boolean simulate) {
      if (!simulate) {
         return this.insert(stack);
      }
      if (stack.m_41619_() || !this.kind.accepts(stack)) {
         return stack;
      }
      // A plain count replaces the stack copy, so nothing is written while the same two passes
      // run.
      int left = stack.m_41613_();
      for (int slot = 0; slot < this.m_6643_() && left > 0; slot++) {
         OverSizedItemStack entry = this.getOverSizedContents().get(slot);
         if (!isEmptyEntry(entry) && ItemHandlerHelper.canItemStacksStack(entry.stack(), stack)) {
            // The max(0, …) stops a slot already above its cap from giving a negative space that
            // would raise the count.
            left -= Math.max(0, Math.min(left, this.getMaxCountInSlot(entry.stack()) - entry.amount()));
         }
      }
      for (int slot = 0; slot < this.m_6643_() && left > 0; slot++) {
         OverSizedItemStack entry = this.getOverSizedContents().get(slot);
         if (isEmptyEntry(entry) && this.slotFilterAllows(slot, stack)) {
            // Each permitted empty slot is taken to absorb up to the cap for this stack.
            left -= Math.min(left, this.getMaxCountInSlot(stack));
         }
      }
      return left <= 0 ? ItemStack.f_41583_ : ItemHandlerHelper.copyStackWithSize(stack, left);
   }

   public boolean sort(Comparator<ItemStack> order) {
      if (this.hasSlotFilters()) {
         // Filters are tied to slot positions, so moving items around could break them; sorting is
         // refused while any filter exists.
         return false;
      } else {
         List<OverSizedItemStack> merged = new ArrayList<>();

         for (OverSizedItemStack entry : this.getOverSizedContents()) {
            if (!isEmptyEntry(entry)) {
               // Equal stacks from different slots are merged into one running total. The search
               // is linear, so the cost grows with the square of the number of distinct items.
               OverSizedItemStack same = merged.stream()
                  .filter(existing -> ItemHandlerHelper.canItemStacksStack(existing.stack(), entry.stack()))
                  .findFirst()
                  .orElse(null);
               if (same == null) {
                  merged.add(new OverSizedItemStack(ItemHandlerHelper.copyStackWithSize(entry.stack(), 1), entry.amount()));
               } else {
                  merged.set(merged.indexOf(same), same.addCopy(entry.amount()));
               }
            }
         }

         merged.sort(Comparator.comparing(OverSizedItemStack::stack, order));
         List<OverSizedItemStack> sorted = new ArrayList<>();

         for (OverSizedItemStack entry : merged) {
            int left = entry.amount();
            // The max(1, …) keeps the split loop finite if a cap is 0. For example, 600 items with
            // a cap of 256 split into slots of 256, 256 and 88.
            int perSlot = Math.max(1, this.getMaxCountInSlot(entry.stack()));

            while (left > 0) {
               int inSlot = Math.min(left, perSlot);
               sorted.add(new OverSizedItemStack(entry.stack(), inSlot));
               left -= inSlot;
            }
         }

         // If the re-split needs more slots than exist, the inventory is left as it was and false
         // is returned.
         if (sorted.size() > this.m_6643_()) {
            return false;
         } else {
            boolean changed = false;

            for (int slot = 0; slot < this.m_6643_(); slot++) {
               OverSizedItemStack wanted = slot < sorted.size() ? sorted.get(slot) : OverSizedItemStack.EMPTY;
               OverSizedItemStack current = this.getOverSizedContents().get(slot);
               // A slot is rewritten only if its amount, item or tag differs, so an already sorted
               // inventory reports no change.
               if (current.amount() != wanted.amount() || !ItemStack.m_41728_(current.stack(), wanted.stack())) {
                  this.setOverSizedStack(slot, wanted);
                  changed = true;
               }
            }

            if (changed) {
               this.m_6596_();
            }

            return changed;
         }
      }
   }

   public ItemStack takeOneStackFromFirstFilledSlot() {
      for (int slot = 0; slot < this.m_6643_(); slot++) {
         OverSizedItemStack entry = this.getOverSizedContents().get(slot);
         if (!isEmptyEntry(entry)) {
            // Removes up to one normal max stack from the lowest-index filled slot; the rest stays
            // in that slot.
            return this.m_7407_(slot, entry.stack().m_41741_());
         }
      }

      return ItemStack.f_41583_;
   }

   public int getComparatorSignal() {
      float fillSum = 0.0F;
      boolean holdsAnything = false;

      for (OverSizedItemStack entry : this.getOverSizedContents()) {
         if (!isEmptyEntry(entry)) {
            // Each filled slot adds its own fill fraction against the cap for its item.
            fillSum += (float)entry.amount() / this.getMaxCountInSlot(entry.stack());
            holdsAnything = true;
         }
      }

      if (!holdsAnything) {
         return 0;
      } else {
         // Any content gives at least 1, and all slots full gives 15. For example, one full slot
         // out of 8 gives 1 + (int)(1/8 * 14) = 1 + 1 = 2.
         return 1 + (int)(fillSum / this.m_6643_() * 14.0F);
      }
   }

   public boolean hasSlotFilters() {
      return Arrays.stream(this.slotFilters).anyMatch(Objects::nonNull);
   }

   public boolean hasSlotFilterFor(ItemStack stack) {
      // This is a match on item alone; tags and the slot positions are ignored.
      return Arrays.stream(this.slotFilters).anyMatch(slotFilter -> slotFilter != null && stack.m_150930_(slotFilter));
   }

   @Nullable
   public Item getSlotFilter(int slot) {
      // A slot index out of range reads as unfiltered.
      return slot >= 0 && slot < this.slotFilters.length ? this.slotFilters[slot] : null;
   }

   public int getSlotFiltersVersion() {
      return this.slotFiltersVersion;
   }

   /**
    * Replaces every filter with the item currently in that slot and clears the filters of empty
    * slots. Returns true only if at least one filter ended up set.
    */
   public boolean rememberItemsAsSlotFilters() {
      boolean rememberedAny = false;

      for (int slot = 0; slot < this.slotFilters.length; slot++) {
         OverSizedItemStack entry = this.getOverSizedContents().get(slot);
         this.slotFilters[slot] = isEmptyEntry(entry) ? null : entry.stack().m_41720_();
         rememberedAny |= this.slotFilters[slot] != null;
      }

      this.onSlotFiltersChanged();
      return rememberedAny;
   }

   public void clearSlotFilters() {
      Arrays.fill(this.slotFilters, null);
      this.onSlotFiltersChanged();
   }

   /**
    * Air marks an unfiltered slot, so the list has no nulls and one entry per slot.
    */
   public List<Item> getSlotFiltersForSync() {
      List<Item> syncedFilters = new ArrayList<>(this.slotFilters.length);

      for (Item slotFilter : this.slotFilters) {
         syncedFilters.add(slotFilter == null ? Items.f_41852_ : slotFilter);
      }

      return syncedFilters;
   }

   /**
    * A short list leaves the trailing slots unfiltered and extra entries are ignored. Only the
    * version is bumped; the inventory is not marked changed.
    */
   public void applySyncedSlotFilters(List<Item> syncedFilters) {
      for (int slot = 0; slot < this.slotFilters.length; slot++) {
         Item syncedFilter = slot < syncedFilters.size() ? syncedFilters.get(slot) : Items.f_41852_;
         this.slotFilters[slot] = syncedFilter == Items.f_41852_ ? null : syncedFilter;
      }

      this.slotFiltersVersion++;
   }

   public void load(String key, CompoundTag tag) {
      super.load(key, tag);
      // Filters are cleared first, so a tag without a filter list leaves no filters from before.
      Arrays.fill(this.slotFilters, null);
      // Type 10 is the NBT compound tag, so entries of any other type are skipped.
      ListTag filterTags = tag.m_128437_(key + "SlotFilters", 10);

      for (int index = 0; index < filterTags.size(); index++) {
         CompoundTag filterTag = filterTags.m_128728_(index);
         int slot = filterTag.m_128451_("slot");
         ResourceLocation itemId = ResourceLocation.m_135820_(filterTag.m_128461_("item"));
         Item item = itemId == null ? null : ForgeRegistries.ITEMS.getValue(itemId);
         // Entries with an out-of-range slot, an unparsable or unknown id, or air are dropped.
         if (slot >= 0 && slot < this.slotFilters.length && item != null && item != Items.f_41852_) {
            this.slotFilters[slot] = item;
         }
      }

      this.slotFiltersVersion++;
   }

   public CompoundTag save(String key, CompoundTag tag) {
      super.save(key, tag);
      ListTag filterTags = new ListTag();

      for (int slot = 0; slot < this.slotFilters.length; slot++) {
         ResourceLocation itemId = this.slotFilters[slot] == null ? null : this.slotFilters[slot].getRegistryName();
         if (itemId != null) {
            CompoundTag filterTag = new CompoundTag();
            filterTag.m_128405_("slot", slot);
            filterTag.m_128359_("item", itemId.toString());
            filterTags.add(filterTag);
         }
      }

      // The list is written only when a filter exists; load reads a missing list as empty.
      if (!filterTags.isEmpty()) {
         tag.m_128365_(key + "SlotFilters", filterTags);
      }

      return tag;
   }

   private boolean slotFilterAllows(int slot, ItemStack stack) {
      Item slotFilter = this.getSlotFilter(slot);
      // A null filter allows every stack; otherwise only the filter's item matches, whatever its
      // tags.
      return slotFilter == null || stack.m_150930_(slotFilter);
   }

   private void onSlotFiltersChanged() {
      this.slotFiltersVersion++;
      this.m_6596_();
   }

   private static boolean isEmptyEntry(OverSizedItemStack entry) {
      // A slot counts as empty if its amount is not positive or its template stack is empty.
      return entry.amount() <= 0 || entry.stack().m_41619_();
   }
}
