/*
 * Turns nearby mobs against a player who stands close to configured blocks inside the hazard's
 * world. initServer hooks the end of each player tick and checks when the player's f_19797_
 * counter is a multiple of checkIntervalTicks. A check scans a cube around the player's position
 * with isNearTriggerBlock, and on a hit it passes the player and aggroRange to
 * HazardMobAggro.aggro. The four settings travel through JSON, NBT and the bit buffer after the
 * base Hazard fields.
 */
package selnenor.vault.core.vault.hazard;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.list.ListAdapter;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.world.data.tile.TilePredicate;
import selnenor.vault.core.world.storage.VirtualWorld;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;

public class LavaEchoesHazard extends Hazard {
   /**
    * This adapter is static, so every instance shares it. It converts the predicate list through
    * Adapters.TILE_PREDICATE for all three formats.
    */
   private static final ListAdapter<TilePredicate> BLOCKS = new ListAdapter<>(ArrayList::new, Adapters.TILE_PREDICATE, () -> TilePredicate.FALSE, true);
   /**
    * The list starts empty, so no block triggers anything until a read method supplies predicates.
    */
   private List<TilePredicate> blocks = List.of();
   private int checkIntervalTicks = 20;
   private int lavaRange = 6;
   private int aggroRange = 18;

   @Override
   public void initServer(VirtualWorld world, Vault vault) {
      CommonEvents.PLAYER_TICK.at(TickEvent.Phase.END).register(vault, event -> {
         // Only server-side players in this hazard's world are checked.
         if (event.player.f_19853_ == world && event.player instanceof ServerPlayer player) {
            // With the default of 20, checks run on counter values 0, 20, 40 and so on. The JSON
            // and NBT readers raise the interval to at least 1, so this modulo has a nonzero
            // divisor after those reads.
            if (player.f_19797_ % this.checkIntervalTicks == 0) {
               if (this.isNearTriggerBlock(world, player.m_142538_())) {
                  HazardMobAggro.aggro(world, player, this.aggroRange);
               }
            }
         }
      });
   }

   // Scans the cube of lavaRange around origin for any block matching a trigger predicate.
   private boolean isNearTriggerBlock(VirtualWorld world, BlockPos origin) {
      // One mutable position is reused for every cell of the scan instead of allocating a new
      // BlockPos per cell.
      BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

      // The cube is 2*lavaRange+1 blocks on each side. The default of 6 gives 13*13*13 = 2197
      // positions, each tested against every predicate; a range of 0 tests only the origin.
      for (int dx = -this.lavaRange; dx <= this.lavaRange; dx++) {
         for (int dy = -this.lavaRange; dy <= this.lavaRange; dy++) {
            for (int dz = -this.lavaRange; dz <= this.lavaRange; dz++) {
               cursor.m_122178_(origin.m_123341_() + dx, origin.m_123342_() + dy, origin.m_123343_() + dz);

               for (TilePredicate predicate : this.blocks) {
                  if (predicate.test(world, cursor)) {
                     // The first match ends the scan. With an empty predicate list the inner loop
                     // never runs, so the method returns false.
                     return true;
                  }
               }
            }
         }
      }

      return false;
   }

   @Override
   public Optional<JsonObject> writeJson() {
      return super.writeJson().map(json -> {
         BLOCKS.writeJson(this.blocks).ifPresent(e -> json.add("blocks", e));
         Adapters.INT.writeJson(this.checkIntervalTicks).ifPresent(e -> json.add("check_interval_ticks", e));
         Adapters.INT.writeJson(this.lavaRange).ifPresent(e -> json.add("lava_range", e));
         Adapters.INT.writeJson(this.aggroRange).ifPresent(e -> json.add("aggro_range", e));
         return json;
      });
   }

   @Override
   public void readJson(JsonObject json) {
      super.readJson(json);
      // A missing or unreadable block list resets the predicates to empty. The numeric settings
      // below instead keep their current values.
      this.blocks = BLOCKS.readJson(json.get("blocks")).orElse(List.of());
      // Intervals below 1 become 1 and negative ranges become 0. This keeps the tick modulo
      // defined and the scan loop bounds non-negative.
      this.checkIntervalTicks = Math.max(
         1, Adapters.INT.readJson(json.get("check_interval_ticks")).orElse(this.checkIntervalTicks)
      );
      this.lavaRange = Math.max(0, Adapters.INT.readJson(json.get("lava_range")).orElse(this.lavaRange));
      this.aggroRange = Math.max(0, Adapters.INT.readJson(json.get("aggro_range")).orElse(this.aggroRange));
   }

   @Override
   public Optional<CompoundTag> writeNbt() {
      return super.writeNbt().map(nbt -> {
         BLOCKS.writeNbt(this.blocks).ifPresent(e -> nbt.m_128365_("blocks", e));
         Adapters.INT.writeNbt(this.checkIntervalTicks).ifPresent(e -> nbt.m_128365_("check_interval_ticks", e));
         Adapters.INT.writeNbt(this.lavaRange).ifPresent(e -> nbt.m_128365_("lava_range", e));
         Adapters.INT.writeNbt(this.aggroRange).ifPresent(e -> nbt.m_128365_("aggro_range", e));
         return nbt;
      });
   }

   @Override
   public void readNbt(CompoundTag nbt) {
      super.readNbt(nbt);
      // Same fallbacks and clamps as readJson.
      this.blocks = BLOCKS.readNbt(nbt.m_128423_("blocks")).orElse(List.of());
      this.checkIntervalTicks = Math.max(
         1, Adapters.INT.readNbt(nbt.m_128423_("check_interval_ticks")).orElse(this.checkIntervalTicks)
      );
      this.lavaRange = Math.max(0, Adapters.INT.readNbt(nbt.m_128423_("lava_range")).orElse(this.lavaRange));
      this.aggroRange = Math.max(0, Adapters.INT.readNbt(nbt.m_128423_("aggro_range")).orElse(this.aggroRange));
   }

   @Override
   public void writeBits(BitBuffer buffer) {
      super.writeBits(buffer);
      // Written after the base fields and before the three ints, which is the order readBits reads
      // them back in.
      BLOCKS.writeBits(this.blocks, buffer);
      buffer.writeInt(this.checkIntervalTicks);
      buffer.writeInt(this.lavaRange);
      buffer.writeInt(this.aggroRange);
   }

   @Override
   public void readBits(BitBuffer buffer) {
      super.readBits(buffer);
      this.blocks = BLOCKS.readBits(buffer).orElse(List.of());
      // These ints are taken as written, without the clamps that the JSON and NBT readers apply.
      this.checkIntervalTicks = buffer.readInt();
      this.lavaRange = buffer.readInt();
      this.aggroRange = buffer.readInt();
   }
}
