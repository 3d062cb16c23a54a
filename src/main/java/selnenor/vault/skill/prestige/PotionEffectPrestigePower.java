/*
 * Applies a mob effect to a player while this prestige power is unlocked and active. While the
 * power is unlocked but inactive, it hands the effect type to m_21195_ instead. The effect is
 * named by a resource location, which is resolved through the Forge mob-effect registry on each
 * tick. The amplifier and the ambient and visible flags are used to build every effect instance.
 * These four fields travel through bit, NBT, JSON and byte-buffer forms, each time after the
 * fields of ActivatePrestigePower and in one fixed order.
 */
package selnenor.vault.skill.prestige;

import com.google.gson.JsonObject;

import io.netty.buffer.ByteBuf;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.skill.base.TickingSkill;
import selnenor.vault.skill.prestige.core.ActivatePrestigePower;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.registries.ForgeRegistries;

public class PotionEffectPrestigePower extends ActivatePrestigePower implements TickingSkill {
   /**
    * onTick does nothing while getEffect resolves this id to null.
    */
   private ResourceLocation effectId = null;
   private int amplifier = 0;
   private boolean ambient = false;
   /**
    * Defaults to true here and in every reader, so a missing key gives the same value as a freshly
    * built instance.
    */
   private boolean visible = true;

   public PotionEffectPrestigePower() {
   }

   /**
    * Leaves ambient false and visible true, and leaves unlock level and costs to the superclass's
    * no-argument constructor.
    */
   public PotionEffectPrestigePower(ResourceLocation effect, int amplifier) {
      this.effectId = effect;
      this.amplifier = amplifier;
   }

   public PotionEffectPrestigePower(
      int unlockLevel, int learnPointCost, int regretCost, ResourceLocation effectId, int amplifier, boolean ambient, boolean visible
   ) {
      super(unlockLevel, learnPointCost, regretCost);
      this.effectId = effectId;
      this.amplifier = amplifier;
      this.ambient = ambient;
      this.visible = visible;
   }

   public ResourceLocation getEffectId() {
      return this.effectId;
   }

   public int getAmplifier() {
      return this.amplifier;
   }

   public boolean isAmbient() {
      return this.ambient;
   }

   public boolean isVisible() {
      return this.visible;
   }

   /**
    * Looks the id up in the registry on every call; the result is not cached.
    */
   public MobEffect getEffect() {
      return ForgeRegistries.MOB_EFFECTS.getValue(this.effectId);
   }

   @Override
   public void onTick(SkillContext context) {
      // A locked power skips the tick entirely, so neither branch touches the player.
      if (this.isUnlocked()) {
         context.getSource().as(ServerPlayer.class).ifPresent(player -> {
            MobEffect effectType = this.getEffect();
            if (effectType != null) {
               if (!this.isActive()) {
                  player.m_21195_(effectType);
               } else {
                  // Applies only when f_19797_ is a multiple of 20; the new instance has a
                  // duration of 200 and this power's amplifier, ambient and visible flags.
                  if (player.f_19797_ % 20 == 0) {
                     MobEffectInstance effectInstance = new MobEffectInstance(effectType, 200, this.amplifier, this.ambient, this.visible);
                     player.m_7292_(effectInstance);
                  }
               }
            }
         });
      }
   }

   @Override
   public void writeBits(BitBuffer buffer) {
      // The field order here must match readBits exactly; the nullable identifier adapter lets an
      // unset effect id round-trip as null.
      super.writeBits(buffer);
      Adapters.IDENTIFIER.asNullable().writeBits(this.effectId, buffer);
      Adapters.INT.writeBits(this.amplifier, buffer);
      Adapters.BOOLEAN.writeBits(this.ambient, buffer);
      Adapters.BOOLEAN.writeBits(this.visible, buffer);
   }

   @Override
   public void readBits(BitBuffer buffer) {
      super.readBits(buffer);
      this.effectId = Adapters.IDENTIFIER.asNullable().readBits(buffer).orElse(null);
      // Missing values fall back to the field defaults 0, false and true, matching a no-argument
      // instance.
      this.amplifier = Adapters.INT.readBits(buffer).orElse(0);
      this.ambient = Adapters.BOOLEAN.readBits(buffer).orElse(false);
      this.visible = Adapters.BOOLEAN.readBits(buffer).orElse(true);
   }

   @Override
   public Optional<CompoundTag> writeNbt() {
      return super.writeNbt().map(nbt -> {
         Adapters.IDENTIFIER.asNullable().writeNbt(this.effectId).ifPresent(value -> nbt.m_128365_("effectId", value));
         Adapters.INT.writeNbt(this.amplifier).ifPresent(value -> nbt.m_128365_("amplifier", value));
         Adapters.BOOLEAN.writeNbt(this.ambient).ifPresent(value -> nbt.m_128365_("ambient", value));
         Adapters.BOOLEAN.writeNbt(this.visible).ifPresent(value -> nbt.m_128365_("visible", value));
         return nbt;
      });
   }

   @Override
   public void readNbt(CompoundTag nbt) {
      super.readNbt(nbt);
      // Each absent key falls back to the same defaults as the bit reader, so a tag holding only
      // some keys still yields a power with the rest at their defaults.
      this.effectId = Adapters.IDENTIFIER.asNullable().readNbt(nbt.m_128423_("effectId")).orElse(null);
      this.amplifier = Adapters.INT.readNbt(nbt.m_128423_("amplifier")).orElse(0);
      this.ambient = Adapters.BOOLEAN.readNbt(nbt.m_128423_("ambient")).orElse(false);
      this.visible = Adapters.BOOLEAN.readNbt(nbt.m_128423_("visible")).orElse(true);
   }

   @Override
   public Optional<JsonObject> writeJson() {
      return super.writeJson().map(object -> {
         Adapters.IDENTIFIER.asNullable().writeJson(this.effectId).ifPresent(tag -> object.add("effectId", tag));
         Adapters.INT.writeJson(this.amplifier).ifPresent(tag -> object.add("amplifier", tag));
         Adapters.BOOLEAN.writeJson(this.ambient).ifPresent(tag -> object.add("ambient", tag));
         Adapters.BOOLEAN.writeJson(this.visible).ifPresent(tag -> object.add("visible", tag));
         return object;
      });
   }

   @Override
   public void readJson(JsonObject object) {
      super.readJson(object);
      this.effectId = Adapters.IDENTIFIER.asNullable().readJson(object.get("effectId")).orElse(null);
      this.amplifier = Adapters.INT.readJson(object.get("amplifier")).orElse(0);
      this.ambient = Adapters.BOOLEAN.readJson(object.get("ambient")).orElse(false);
      this.visible = Adapters.BOOLEAN.readJson(object.get("visible")).orElse(true);
   }

   @Override
   public void writeBytes(ByteBuf buffer) {
      // The byte-buffer form uses the same field order as the bit form; writer and reader must
      // change together.
      super.writeBytes(buffer);
      Adapters.IDENTIFIER.asNullable().writeBytes(this.effectId, buffer);
      Adapters.INT.writeBytes(this.amplifier, buffer);
      Adapters.BOOLEAN.writeBytes(this.ambient, buffer);
      Adapters.BOOLEAN.writeBytes(this.visible, buffer);
   }

   @Override
   public void readBytes(ByteBuf buffer) {
      super.readBytes(buffer);
      this.effectId = Adapters.IDENTIFIER.asNullable().readBytes(buffer).orElse(null);
      this.amplifier = Adapters.INT.readBytes(buffer).orElse(0);
      this.ambient = Adapters.BOOLEAN.readBytes(buffer).orElse(false);
      this.visible = Adapters.BOOLEAN.readBytes(buffer).orElse(true);
   }
}
