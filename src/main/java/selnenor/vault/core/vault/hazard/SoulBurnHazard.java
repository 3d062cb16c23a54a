/*
 * Builds up per-player stacks from kills inside the hazard's world and uses them to raise the
 * damage those players take from sources that pass m_19384_. The three handlers registered in
 * initServer share the state map, keyed by player UUID. Deaths add stacks and reset the timer,
 * end-of-tick events count the timer down and drop the entry, and damage events read the current
 * stacks. Only the three settings are serialized; the stack map lives only in memory.
 */
package selnenor.vault.core.vault.hazard;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.world.storage.VirtualWorld;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;

public class SoulBurnHazard extends Hazard {
   /**
    * A cap of 0 or less keeps stacks at zero or below, so the damage handler never scales
    * anything.
    */
   private int maxStacks = 6;
   /**
    * How many ticks stacks last after the last kill; each kill resets the countdown to this value.
    */
   private int stackDurationTicks = 200;
   /**
    * Added to the damage multiplier once per stack.
    */
   private float fireDamageMultiplier = 0.15F;
   /**
    * Entries are removed once their countdown reaches zero or below.
    */
   private final ConcurrentHashMap<UUID, SoulBurnHazard.SoulBurnState> state = new ConcurrentHashMap<>();

   @Override
   public void initServer(VirtualWorld world, Vault vault) {
      // Each kill by a player adds a stack and refreshes the stack timer.
      CommonEvents.ENTITY_DEATH.register(vault, event -> {
         if (event.getEntity().f_19853_ == world) {
            // The kill is credited to the entity that m_7639_ returns from the damage source, and
            // only when that entity is a server player.
            Entity attacker = event.getSource().m_7639_();
            if (attacker instanceof ServerPlayer player) {
               // For a player with no entry, getOrDefault supplies a new state with zero stacks
               // and zero ticks. That state enters the map only through the put below.
               SoulBurnHazard.SoulBurnState current = this.state.getOrDefault(player.m_142081_(), new SoulBurnHazard.SoulBurnState());
               // With the default cap of 6, a seventh kill leaves stacks at 6 but still refreshes
               // the timer.
               current.stacks = Math.min(this.maxStacks, current.stacks + 1);
               current.ticksRemaining = this.stackDurationTicks;
               this.state.put(player.m_142081_(), current);
            }
         }
      });
      CommonEvents.PLAYER_TICK.at(TickEvent.Phase.END).register(vault, event -> {
         if (event.player.f_19853_ == world) {
            UUID playerId = event.player.m_142081_();
            SoulBurnHazard.SoulBurnState current = this.state.get(playerId);
            if (current != null) {
               // The countdown drops by one per end-of-tick event, and at zero the whole entry
               // goes, so all stacks expire together rather than one at a time. With the default
               // of 200, a player who makes no further kill loses the stacks on the 200th tick.
               if (--current.ticksRemaining <= 0) {
                  this.state.remove(playerId);
               }
            }
         }
      });
      // Fire damage taken by the player grows with the number of stacks.
      CommonEvents.ENTITY_DAMAGE.register(vault, event -> {
         if (event.getEntity().f_19853_ == world) {
            LivingEntity living = event.getEntityLiving();
            if (living instanceof ServerPlayer player) {
               SoulBurnHazard.SoulBurnState current = this.state.get(player.m_142081_());
               // Players with no entry, or with zero stacks, take unchanged damage.
               if (current != null && current.stacks > 0) {
                  DamageSource source = event.getSource();
                  if (source.m_19384_()) {
                     // With the defaults, 6 stacks give 1 + 6 * 0.15, about 1.9, turning 10 damage
                     // into about 19.
                     float multiplier = 1.0F + current.stacks * this.fireDamageMultiplier;
                     event.setAmount(event.getAmount() * multiplier);
                  }
               }
            }
         }
      });
   }

   @Override
   public Optional<JsonObject> writeJson() {
      return super.writeJson().map(json -> {
         Adapters.INT.writeJson(this.maxStacks).ifPresent(e -> json.add("max_stacks", e));
         Adapters.INT.writeJson(this.stackDurationTicks).ifPresent(e -> json.add("stack_duration_ticks", e));
         Adapters.FLOAT.writeJson(this.fireDamageMultiplier).ifPresent(e -> json.add("fire_damage_multiplier", e));
         return json;
      });
   }

   @Override
   public void readJson(JsonObject json) {
      super.readJson(json);
      // Missing keys keep the current values, and no range checks are applied to what is read.
      this.maxStacks = Adapters.INT.readJson(json.get("max_stacks")).orElse(this.maxStacks);
      this.stackDurationTicks = Adapters.INT.readJson(json.get("stack_duration_ticks")).orElse(this.stackDurationTicks);
      this.fireDamageMultiplier = Adapters.FLOAT.readJson(json.get("fire_damage_multiplier")).orElse(this.fireDamageMultiplier);
   }

   @Override
   public Optional<CompoundTag> writeNbt() {
      return super.writeNbt().map(nbt -> {
         Adapters.INT.writeNbt(this.maxStacks).ifPresent(e -> nbt.m_128365_("max_stacks", e));
         Adapters.INT.writeNbt(this.stackDurationTicks).ifPresent(e -> nbt.m_128365_("stack_duration_ticks", e));
         Adapters.FLOAT.writeNbt(this.fireDamageMultiplier).ifPresent(e -> nbt.m_128365_("fire_damage_multiplier", e));
         return nbt;
      });
   }

   @Override
   public void readNbt(CompoundTag nbt) {
      super.readNbt(nbt);
      this.maxStacks = Adapters.INT.readNbt(nbt.m_128423_("max_stacks")).orElse(this.maxStacks);
      this.stackDurationTicks = Adapters.INT.readNbt(nbt.m_128423_("stack_duration_ticks")).orElse(this.stackDurationTicks);
      this.fireDamageMultiplier = Adapters.FLOAT.readNbt(nbt.m_128423_("fire_damage_multiplier")).orElse(this.fireDamageMultiplier);
   }

   @Override
   public void writeBits(BitBuffer buffer) {
      super.writeBits(buffer);
      // readBits must read the fields in the same order: maxStacks, stackDurationTicks, then the
      // multiplier.
      buffer.writeInt(this.maxStacks);
      buffer.writeInt(this.stackDurationTicks);
      buffer.writeFloat(this.fireDamageMultiplier);
   }

   @Override
   public void readBits(BitBuffer buffer) {
      super.readBits(buffer);
      this.maxStacks = buffer.readInt();
      this.stackDurationTicks = buffer.readInt();
      this.fireDamageMultiplier = buffer.readFloat();
   }

   /**
    * Mutable per-player record; the handlers change its fields in place instead of replacing the
    * entry.
    */
   private static class SoulBurnState {
      private int stacks;
      private int ticksRemaining;
   }
}
