/*
 * A prestige power that carries one extra value, a double-reward chance, on top of the base
 * power's fields. Each of the four formats (bits, NBT, JSON and bytes) writes the base fields
 * first and then the chance. Every read falls back to 0.5 when the adapter yields nothing, so a
 * stored value that is absent or unreadable still leaves a usable chance.
 */
package selnenor.vault.skill.prestige;

import com.google.gson.JsonObject;

import io.netty.buffer.ByteBuf;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.skill.prestige.core.PrestigePower;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

public class BountyDoubleRewardPrestigePower extends PrestigePower {
   private static final float DEFAULT_DOUBLE_REWARD_CHANCE = 0.5F;
   /**
    * Starts at 0.5, the same as DEFAULT_DOUBLE_REWARD_CHANCE, for instances built with the
    * no-argument constructor.
    */
   private float doubleRewardChance = 0.5F;

   public BountyDoubleRewardPrestigePower() {
   }

   public BountyDoubleRewardPrestigePower(int unlockLevel, int learnPointCost, int regretCost, float doubleRewardChance) {
      super(unlockLevel, learnPointCost, regretCost);
      this.doubleRewardChance = doubleRewardChance;
   }

   public float getDoubleRewardChance() {
      return this.doubleRewardChance;
   }

   public void writeBits(BitBuffer buffer) {
      super.writeBits(buffer);
      // The float follows the base fields, and readBits must consume them in the same order or
      // every later field would be misread.
      Adapters.FLOAT.writeBits(this.doubleRewardChance, buffer);
   }

   public void readBits(BitBuffer buffer) {
      super.readBits(buffer);
      this.doubleRewardChance = Adapters.FLOAT.readBits(buffer).orElse(0.5F);
   }

   public Optional<CompoundTag> writeNbt() {
      // The chance is added only when the base class produced a tag; if super.writeNbt is empty,
      // the whole result stays empty.
      return super.writeNbt().map((nbt) -> {
         Adapters.FLOAT.writeNbt(this.doubleRewardChance).ifPresent((tag) -> nbt.m_128365_("doubleRewardChance", tag));
         return nbt;
      });
   }

   public void readNbt(CompoundTag nbt) {
      super.readNbt(nbt);
      this.doubleRewardChance = Adapters.FLOAT.readNbt(nbt.m_128423_("doubleRewardChance")).orElse(0.5F);
   }

   public Optional<JsonObject> writeJson() {
      return super.writeJson().map((json) -> {
         Adapters.FLOAT.writeJson(this.doubleRewardChance).ifPresent((e) -> json.add("doubleRewardChance", e));
         return json;
      });
   }

   public void readJson(JsonObject json) {
      super.readJson(json);
      this.doubleRewardChance = Adapters.FLOAT.readJson(json.get("doubleRewardChance")).orElse(0.5F);
   }

   public void writeBytes(ByteBuf buffer) {
      super.writeBytes(buffer);
      Adapters.FLOAT.writeBytes(this.doubleRewardChance, buffer);
   }

   public void readBytes(ByteBuf buffer) {
      super.readBytes(buffer);
      this.doubleRewardChance = Adapters.FLOAT.readBytes(buffer).orElse(0.5F);
   }
}
