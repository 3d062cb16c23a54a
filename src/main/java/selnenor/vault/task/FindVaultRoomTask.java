/*
 * Counts the distinct vault rooms that tracked players enter, optionally only rooms whose resolved
 * id appears in a configured filter. On each listener tick, the player's block position is mapped
 * to a grid region. Start pieces and regions already in the found set are skipped. Otherwise the
 * room is resolved through DiscoveredRoomStat, and if it passes the filter, the region is recorded
 * and one is added to the counter. The found set is written and read with the task through bits,
 * NBT and JSON, so a region read back is not counted again. A non-empty filter also installs a
 * RoomGenerationCondition, which is re-checked on attach and whenever a listener joins the same
 * vault.
 */
package selnenor.vault.task;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.array.ArrayAdapter;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.vault.stat.DiscoveredRoomStat;
import selnenor.vault.core.world.generator.GridGenerator;
import selnenor.vault.core.world.generator.layout.VaultGridLayout;
import selnenor.vault.core.world.generator.layout.VaultLayout;
import selnenor.vault.task.condition.RoomGenerationCondition;
import selnenor.vault.task.counter.TaskCounter;
import selnenor.vault.task.source.EntityTaskSource;
import selnenor.vault.task.source.TaskSource;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public class FindVaultRoomTask extends ProgressConfiguredTask<Integer, FindVaultRoomTask.Config> {
   /**
    * Holds the regions already counted. Membership in this set is what stops a room from being
    * counted again on every tick.
    */
   private Set<BlockPos> found = new HashSet<>();
   /**
    * Set in onAttach and cleared in onDetach; revalidateTarget does nothing while it is null.
    */
   private transient TaskContext context;

   public FindVaultRoomTask() {
      super(new FindVaultRoomTask.Config(), TaskCounter.Adapter.INT);
      // The condition is built once, from the config present at construction.
      this.initCondition();
   }

   public FindVaultRoomTask(FindVaultRoomTask.Config config, TaskCounter<Integer, ?> counter) {
      super(config, counter, TaskCounter.Adapter.INT);
      this.initCondition();
   }

   private static boolean acceptsAnyRoom(ResourceLocation[] filter) {
      // A null filter and a zero-length filter both mean every room counts; the config readers set
      // the filter to null when nothing was stored.
      return filter == null || filter.length == 0;
   }

   private void initCondition() {
      ResourceLocation[] filter = this.getConfig().getFilter();
      // With no filter, this.condition is left as the superclass set it.
      if (!acceptsAnyRoom(filter)) {
         RoomGenerationCondition condition = new RoomGenerationCondition();
         condition.getConfig().setFilter(Arrays.asList(filter));
         this.condition = condition;
      }
   }

   @Override
   public void onAttach(TaskContext context) {
      super.onAttach(context);
      // The context is stored before the listeners are registered and before revalidateTarget at
      // the end of this method needs it.
      this.context = context;
      CommonEvents.LISTENER_JOIN.register(this, data -> {
         // Only joins to the same vault object as this task's context trigger a re-check.
         if (data.getVault() == context.getVault()) {
            this.revalidateTarget();
         }
      });
      CommonEvents.LISTENER_TICK.register(this, data -> {
         if (this.parent == null || this.parent.hasActiveChildren()) {
            TaskSource taskSource = context.getSource();
            if (taskSource instanceof EntityTaskSource) {
               if (((EntityTaskSource)taskSource).matches(data.getListener().getId())) {
                  ServerPlayer player = data.getListener().getPlayer().orElse(null);
                  // Requires player.m_183503_() to be the same object as the ticking world before
                  // any grid lookup is done.
                  if (player != null && player.m_183503_() == data.getWorld()) {
                     WorldManager worldManager = data.getVault().get(Vault.WORLD);
                     Object worldGenerator = worldManager.get(WorldManager.GENERATOR);
                     // Only a GridGenerator whose layout is a VaultGridLayout can be mapped to
                     // rooms; any other generator or layout ends the tick without counting.
                     if (worldGenerator instanceof GridGenerator generator) {
                        Object generatorLayout = generator.get(GridGenerator.LAYOUT);
                        if (!(generatorLayout instanceof VaultGridLayout layout)) {
                           return;
                        } else {
                           // The block position is grouped into a region using the generator's
                           // CELL_X and CELL_Z values.
                           RegionPos region = RegionPos.ofBlockPos(
                              player.m_142538_(), generator.get(GridGenerator.CELL_X), generator.get(GridGenerator.CELL_Z)
                           );
                           VaultLayout.PieceType pieceType = layout.getType(data.getVault(), region);
                           // Start pieces never count; a null piece type falls through to the
                           // found check.
                           if (pieceType != null && pieceType.isStart()) {
                              return;
                           } else if (!this.found.contains(new BlockPos(region.m_123341_(), 0, region.m_123343_()))) {
                              Optional<DiscoveredRoomStat.RoomDiscovery> discovery = DiscoveredRoomStat.resolveRoom(data.getVault(), generator, layout, region);
                              // If resolution fails, nothing is recorded, so the same region is
                              // tried again on later ticks.
                              if (discovery.isEmpty()) {
                                 return;
                              }

                              // Rooms are tracked by region coordinates, stored as a BlockPos with y = 0.
                              if (acceptsAnyRoom(this.getConfig().getFilter())) {
                                 this.found.add(new BlockPos(region.m_123341_(), 0, region.m_123343_()));
                                 this.getCounter().onAdd(1, context);
                              } else {
                                 // With a filter, the region is recorded only when the resolved id
                                 // equals an entry. A room that does not match is never added to
                                 // found, so it is resolved again on later ticks but never
                                 // counted. For example, with filter [a, b], a room with id b adds
                                 // one, and a room with id c adds nothing.
                                 for (ResourceLocation id : this.getConfig().getFilter()) {
                                    if (id.equals(discovery.get().id())) {
                                       this.found.add(new BlockPos(region.m_123341_(), 0, region.m_123343_()));
                                       this.getCounter().onAdd(1, context);
                                       return;
                                    }
                                 }
                              }
                           } else {
                              return;
                           }
                        }
                     }
                  }
               }
            }
         }
      });
      this.revalidateTarget();
   }

   private void revalidateTarget() {
      // Only a RoomGenerationCondition is re-evaluated; the call's boolean result is not used
      // here.
      if (this.condition instanceof RoomGenerationCondition condition) {
         if (this.context == null) {
            return;
         }

         condition.isConditionFulfilled(this, this.context);
      }
   }

   @Override
   public void onDetach() {
      // Clearing the context makes any later revalidateTarget call return early.
      this.context = null;
      super.onDetach();
   }

   public static class Config extends ConfiguredTask.Config {
      /**
       * Defaults to an empty array, which accepts any room.
       */
      private ResourceLocation[] filter = new ResourceLocation[0];

      public Config() {
      }

      public Config(ResourceLocation[] filter) {
         this.filter = filter;
      }

      public ResourceLocation[] getFilter() {
         return this.filter;
      }

      public static final ArrayAdapter<ResourceLocation> TEMPLATES = Adapters.ofArray(ResourceLocation[]::new, Adapters.IDENTIFIER).asNullable();

      @Override
      public void writeBits(BitBuffer buffer) {
         super.writeBits(buffer);
         TEMPLATES.writeBits(this.filter, buffer);
      }

      @Override
      public void readBits(BitBuffer buffer) {
         super.readBits(buffer);
         // An absent filter is read as null, which acceptsAnyRoom treats the same as an empty
         // array.
         this.filter = TEMPLATES.readBits(buffer).orElse(null);
      }

      @Override
      public Optional<CompoundTag> writeNbt() {
         return super.writeNbt().map(nbt -> {
            TEMPLATES.writeNbt(this.filter).ifPresent(value -> nbt.m_128365_("filter", value));
            return nbt;
         });
      }

      @Override
      public void readNbt(CompoundTag nbt) {
         super.readNbt(nbt);
         this.filter = TEMPLATES.readNbt(nbt.m_128423_("filter")).orElse(null);
      }

      @Override
      public Optional<JsonObject> writeJson() {
         return super.writeJson().map(json -> {
            TEMPLATES.writeJson(this.filter).ifPresent(value -> json.add("filter", value));
            return json;
         });
      }

      @Override
      public void readJson(JsonObject json) {
         super.readJson(json);
         this.filter = TEMPLATES.readJson(json.get("filter")).orElse(null);
      }
   }

   /**
    * Adapter for the found regions; the written array follows HashSet iteration order.
    */
   public static ArrayAdapter<BlockPos> POSITIONS = Adapters.ofArray(BlockPos[]::new, Adapters.BLOCK_POS);

   @Override
   public void writeBits(BitBuffer buffer) {
      super.writeBits(buffer);
      POSITIONS.writeBits(this.found.toArray(BlockPos[]::new), buffer);
   }

   @Override
   public void readBits(BitBuffer buffer) {
      super.readBits(buffer);
      // Replaces the found set entirely. Missing data gives an empty set, so every room can be
      // counted again.
      this.found = new HashSet<>(Arrays.asList(POSITIONS.readBits(buffer).orElse(new BlockPos[0])));
   }

   @Override
   public Optional<CompoundTag> writeNbt() {
      return super.writeNbt().map(nbt -> {
         POSITIONS.writeNbt(this.found.toArray(BlockPos[]::new)).ifPresent(tag -> nbt.m_128365_("found", tag));
         return nbt;
      });
   }

   @Override
   public void readNbt(CompoundTag nbt) {
      super.readNbt(nbt);
      this.found = new HashSet<>(Arrays.asList(POSITIONS.readNbt(nbt.m_128423_("found")).orElse(new BlockPos[0])));
   }

   @Override
   public Optional<JsonObject> writeJson() {
      return super.writeJson().map(json -> {
         POSITIONS.writeJson(this.found.toArray(BlockPos[]::new)).ifPresent(tag -> json.add("found", tag));
         return json;
      });
   }

   @Override
   public void readJson(JsonObject json) {
      super.readJson(json);
      this.found = new HashSet<>(Arrays.asList(POSITIONS.readJson(json.get("found")).orElse(new BlockPos[0])));
   }
}
