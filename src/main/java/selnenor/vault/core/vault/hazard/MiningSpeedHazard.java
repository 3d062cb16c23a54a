/*
 * Gives blocks matching any configured tile predicate a break speed of -10000 when a player in the
 * hazard's world mines them. initServer registers a BLOCK_BREAK_SPEED handler that tests the mined
 * position against each predicate in turn. The predicate list is the only setting, and it travels
 * through JSON, NBT and the bit buffer after the base Hazard fields.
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

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;

public class MiningSpeedHazard extends Hazard {
   private static final ListAdapter<TilePredicate> BLOCKS = new ListAdapter<>(ArrayList::new, Adapters.TILE_PREDICATE, () -> TilePredicate.FALSE, true);
   /**
    * Empty by default, so the handler changes nothing until predicates come from the constructor
    * or a reader.
    */
   private List<TilePredicate> blocks = List.of();

   public MiningSpeedHazard() {
   }

   public MiningSpeedHazard(ResourceLocation id, String name, String description, TextColor textColor, List<TilePredicate> blocks) {
      super(id, name, description, textColor);
      this.blocks = blocks;
   }

   @Override
   public void initServer(VirtualWorld world, Vault vault) {
      CommonEvents.BLOCK_BREAK_SPEED.register(vault, data -> {
         // Players outside this hazard's world keep their normal speed. The predicates are tested
         // against the level returned by the player's m_183503_(), at the position carried by the
         // event.
         if (data.getPlayer().f_19853_ == world) {
            for (TilePredicate predicate : this.blocks) {
               if (predicate.test(data.getPlayer().m_183503_(), data.getPos())) {
                  // A negative speed keeps matching blocks from being broken.
                  data.setSpeed(-10000.0F);
                  // Returning at the first match means later predicates are not evaluated and the
                  // speed is set only once.
                  return;
               }
            }
         }
      });
   }

   @Override
   public Optional<JsonObject> writeJson() {
      return super.writeJson().map(json -> {
         BLOCKS.writeJson(this.blocks).ifPresent(e -> json.add("blocks", e));
         return json;
      });
   }

   @Override
   public void readJson(JsonObject json) {
      super.readJson(json);
      // A missing or unreadable list resets the predicates to empty rather than keeping the
      // current ones.
      this.blocks = BLOCKS.readJson(json.get("blocks")).orElse(List.of());
   }

   @Override
   public Optional<CompoundTag> writeNbt() {
      return super.writeNbt().map(nbt -> {
         BLOCKS.writeNbt(this.blocks).ifPresent(e -> nbt.m_128365_("blocks", e));
         return nbt;
      });
   }

   @Override
   public void readNbt(CompoundTag nbt) {
      super.readNbt(nbt);
      this.blocks = BLOCKS.readNbt(nbt.m_128423_("blocks")).orElse(List.of());
   }

   @Override
   public void writeBits(BitBuffer buffer) {
      super.writeBits(buffer);
      // Written right after the base fields, the same place readBits reads the list back from.
      BLOCKS.writeBits(this.blocks, buffer);
   }

   @Override
   public void readBits(BitBuffer buffer) {
      super.readBits(buffer);
      this.blocks = BLOCKS.readBits(buffer).orElse(List.of());
   }
}
