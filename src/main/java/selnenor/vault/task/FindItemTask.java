/*
 * Counts items that tracked players receive, when those items pass the configured item predicate.
 * Four listeners feed a single path: the post() registrations of chest, coin-stack and
 * lootable-block loot generation, plus entity drops whose damage source entity is a ServerPlayer.
 * All four pass a player and a list of stacks to onItemsFound. onItemsFound checks the parent gate
 * and the context's EntityTaskSource, then addMatchingItems adds each matching stack's m_41613_()
 * value to the integer counter. Config holds the predicate, which NBT and JSON reads set to
 * ItemPredicate.FALSE when it is absent.
 */
package selnenor.vault.task;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.world.data.item.ItemPredicate;
import selnenor.vault.task.counter.TaskCounter;
import selnenor.vault.task.source.EntityTaskSource;

import java.util.Collection;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

public class FindItemTask extends ProgressConfiguredTask<Integer, FindItemTask.Config> {
   public FindItemTask() {
      super(new FindItemTask.Config(), TaskCounter.Adapter.INT);
   }

   public FindItemTask(FindItemTask.Config config, TaskCounter<Integer, ?> counter) {
      super(config, counter, TaskCounter.Adapter.INT);
   }

   @Override
   public void onAttach(TaskContext context) {
      CommonEvents.CHEST_LOOT_GENERATION.post().register(this, data -> this.onItemsFound(context, data.getPlayer(), data.getLoot()));
      CommonEvents.COIN_STACK_LOOT_GENERATION.post().register(this, data -> this.onItemsFound(context, data.getPlayer(), data.getLoot()));
      CommonEvents.LOOTABLE_BLOCK_GENERATION_EVENT.post().register(this, data -> this.onItemsFound(context, data.getPlayer(), data.getLoot()));
      CommonEvents.ENTITY_DROPS.register(this, event -> {
         // Drops count only when the damage source's entity is a ServerPlayer. Other entities, and
         // a null entity, fail the instanceof check and are skipped.
         Entity mobKiller = event.getSource().m_7639_();
         if (mobKiller instanceof ServerPlayer) {
            // Each dropped ItemEntity is mapped to a stack through m_32055_ before filtering.
            this.onItemsFound(context, (ServerPlayer)mobKiller, event.getDrops().stream().map(ItemEntity::m_32055_).toList());
         }
      });
      super.onAttach(context);
   }

   private void onItemsFound(TaskContext context, @Nullable ServerPlayer player, Collection<ItemStack> items) {
      // Loot that arrives with no player is ignored.
      if (player == null) {
         return;
      }

      // This is the same parent gate the other tasks use, written as an early return: if a parent
      // exists with no active children, nothing counts.
      if (this.parent != null && !this.parent.hasActiveChildren()) {
         return;
      }

      if (context.getSource() instanceof EntityTaskSource entitySource) {
         // Only loot found by a player the source matches is counted; any source other than an
         // EntityTaskSource counts nothing.
         if (entitySource.matches(player)) {
            addMatchingItems(this.counter, this.getConfig().itemFilter, items, context);
         }
      }
   }

   /**
    * Uses only its arguments, not this task's state. Each passing stack adds its own m_41613_()
    * value in a separate onAdd call. For example, two passing stacks with values 3 and 5 add 3 and
    * then 5, giving 8. An empty collection adds nothing.
    */
   public static void addMatchingItems(TaskCounter<Integer, ?> counter, ItemPredicate filter, Collection<ItemStack> items, TaskContext context) {
      for (ItemStack stack : items) {
         if (filter.test(stack)) {
            counter.onAdd(stack.m_41613_(), context);
         }
      }
   }

   public static class Config extends ConfiguredTask.Config {
      public ItemPredicate itemFilter = ItemPredicate.FALSE;

      @Override
      public void writeBits(BitBuffer buffer) {
         super.writeBits(buffer);
         Adapters.ITEM_PREDICATE.writeBits(this.itemFilter, buffer);
      }

      @Override
      public void readBits(BitBuffer buffer) {
         super.readBits(buffer);
         // The bit read throws if no predicate was encoded, unlike the NBT and JSON reads below,
         // which fall back to FALSE.
         this.itemFilter = Adapters.ITEM_PREDICATE.readBits(buffer).orElseThrow();
      }

      @Override
      public Optional<CompoundTag> writeNbt() {
         return super.writeNbt().map(nbt -> {
            Adapters.ITEM_PREDICATE.writeNbt(this.itemFilter).ifPresent(value -> nbt.m_128365_("itemFilter", value));
            return nbt;
         });
      }

      @Override
      public void readNbt(CompoundTag nbt) {
         super.readNbt(nbt);
         this.itemFilter = Adapters.ITEM_PREDICATE.readNbt(nbt.m_128423_("itemFilter")).orElse(ItemPredicate.FALSE);
      }

      @Override
      public Optional<JsonObject> writeJson() {
         return super.writeJson().map(json -> {
            Adapters.ITEM_PREDICATE.writeJson(this.itemFilter).ifPresent(value -> json.add("itemFilter", value));
            return json;
         });
      }

      @Override
      public void readJson(JsonObject json) {
         super.readJson(json);
         this.itemFilter = Adapters.ITEM_PREDICATE.readJson(json.get("itemFilter")).orElse(ItemPredicate.FALSE);
      }
   }
}
