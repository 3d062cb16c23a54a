/*
 * Adds a configured amount to a player stat whenever the common player-stat event fires for a
 * server player. Each instance holds one stat, the amount to add and an optional enemy predicate.
 * It carries them through bit, NBT and JSON forms, after the fields of PrestigePower. A static
 * listener walks the player's prestige tree and sums the value of every unlocked instance that
 * matches the event, so several matching powers stack.
 */
package selnenor.vault.skill.prestige;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.basic.EnumAdapter;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.world.data.entity.EntityPredicate;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.prestige.core.PrestigePower;
import selnenor.vault.skill.prestige.helper.PrestigeHelper;
import selnenor.vault.skill.tree.PrestigeTree;
import selnenor.vault.util.calc.PlayerStat;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

public class PlayerStatPrestigePower extends PrestigePower {
   private PlayerStat stat;
   private float value;
   /**
    * Null means the power applies whatever enemy the event names, or when it names none at all.
    */
   private EntityPredicate enemy;

   public PlayerStat getStat() {
      return this.stat;
   }

   public float getValue() {
      return this.value;
   }

   public EntityPredicate getEnemy() {
      return this.enemy;
   }

   @Override
   public void writeBits(BitBuffer buffer) {
      // The order super, stat, value, enemy must match readBits field for field; reordering one
      // side misreads every later field.
      super.writeBits(buffer);
      STAT.writeBits(this.stat, buffer);
      Adapters.FLOAT.writeBits(this.value, buffer);
      Adapters.ENTITY_PREDICATE.writeBits(this.enemy, buffer);
   }

   @Override
   public void readBits(BitBuffer buffer) {
      super.readBits(buffer);
      this.stat = STAT.readBits(buffer).orElse(null);
      // Unlike the NBT and JSON readers, a missing value here throws instead of falling back to 0.
      this.value = Adapters.FLOAT.readBits(buffer).orElseThrow();
      this.enemy = Adapters.ENTITY_PREDICATE.readBits(buffer).orElse(null);
   }

   @Override
   public Optional<CompoundTag> writeNbt() {
      return super.writeNbt().map(nbt -> {
         STAT.writeNbt(this.stat).ifPresent(value -> nbt.m_128365_("stat", value));
         Adapters.FLOAT.writeNbt(this.value).ifPresent(value -> nbt.m_128365_("value", value));
         Adapters.ENTITY_PREDICATE.writeNbt(this.enemy).ifPresent(value -> nbt.m_128365_("enemy", value));
         return nbt;
      });
   }

   @Override
   public void readNbt(CompoundTag nbt) {
      super.readNbt(nbt);
      this.stat = STAT.readNbt(nbt.m_128423_("stat")).orElse(null);
      // A missing or unreadable value key reads as 0, so such a power adds nothing to the stat.
      this.value = Adapters.FLOAT.readNbt(nbt.m_128423_("value")).orElse(0.0F);
      this.enemy = Adapters.ENTITY_PREDICATE.readNbt(nbt.m_128423_("enemy")).orElse(null);
   }

   @Override
   public Optional<JsonObject> writeJson() {
      return super.writeJson().map(object -> {
         STAT.writeJson(this.stat).ifPresent(tag -> object.add("stat", tag));
         Adapters.FLOAT.writeJson(this.value).ifPresent(tag -> object.add("value", tag));
         Adapters.ENTITY_PREDICATE.writeJson(this.enemy).ifPresent(tag -> object.add("enemy", tag));
         return object;
      });
   }

   @Override
   public void readJson(JsonObject object) {
      super.readJson(object);
      this.stat = STAT.readJson(object.get("stat")).orElse(null);
      this.value = Adapters.FLOAT.readJson(object.get("value")).orElse(0.0F);
      this.enemy = Adapters.ENTITY_PREDICATE.readJson(object.get("enemy")).orElse(null);
   }

   static {
      // Registered once when the class initializes, keyed by this class.
      CommonEvents.PLAYER_STAT.register(PlayerStatPrestigePower.class, data -> {
         if (data.getEntity() instanceof ServerPlayer player) {
            // When prestige powers are disabled for the player, the event's stat value is left
            // untouched.
            if (PrestigeHelper.arePrestigePowersDisabled(player)) {
               return;
            }

            PrestigeTree skills = PrestigeHelper.getPrestige(player);

            for (PlayerStatPrestigePower prestigePower : skills.getAll(
               PlayerStatPrestigePower.class, Skill::isUnlocked
            )) {
               // A power with an enemy predicate counts only when the event carries an enemy that
               // passes it; if the event has no enemy, such a power is skipped.
               if (prestigePower.getStat() == data.getStat()
                  && (prestigePower.getEnemy() == null || data.getEnemy().isPresent() && prestigePower.getEnemy().test(data.getEnemy().get()))) {
                  // Example: two matching powers with values 0.1 and 0.05 raise an incoming stat
                  // value of 1.0 to 1.15.
                  data.setValue(data.getValue() + prestigePower.getValue());
               }
            }
         }
      });
   }

   public static final EnumAdapter<PlayerStat> STAT = Adapters.ofEnum(PlayerStat.class, EnumAdapter.Mode.NAME);
}
