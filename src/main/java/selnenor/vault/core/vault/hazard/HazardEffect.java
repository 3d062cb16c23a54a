/*
 * Holds the settings for one mob effect that a hazard can apply, and builds a MobEffectInstance
 * from them when needed. The six fields come either from the full constructor or, after the
 * no-argument constructor, from one of the read methods. Each write/read pair uses the same keys,
 * or for the bit buffer the same order, so a written object reads back to the same values.
 */
package selnenor.vault.core.vault.hazard;

import com.google.gson.JsonObject;

import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.serializable.ISerializable;
import selnenor.vault.core.net.BitBuffer;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

public class HazardEffect implements ISerializable<CompoundTag, JsonObject> {
   private MobEffect effect;
   private int duration;
   private int amplifier;
   private boolean ambient;
   private boolean showParticles;
   private boolean showIcon;

   /**
    * Leaves effect null, the two ints at zero and the three flags false until a read method fills
    * them.
    */
   public HazardEffect() {
   }

   public HazardEffect(MobEffect effect, int duration, int amplifier, boolean ambient, boolean showParticles, boolean showIcon) {
      this.effect = effect;
      this.duration = duration;
      this.amplifier = amplifier;
      this.ambient = ambient;
      this.showParticles = showParticles;
      this.showIcon = showIcon;
   }

   public void applyTo(LivingEntity entity) {
      // Each call builds a new MobEffectInstance, so no instance is shared between targets. A null
      // effect makes the call do nothing.
      if (this.effect != null) {
         entity.m_7292_(new MobEffectInstance(this.effect, this.duration, this.amplifier, this.ambient, this.showParticles, this.showIcon));
      }
   }

   @Override
   public Optional<JsonObject> writeJson() {
      JsonObject json = new JsonObject();
      // Keys are added only when an adapter returns a value, so a value the adapter declines is
      // left out rather than written as null.
      Adapters.EFFECT.writeJson(this.effect).ifPresent(e -> json.add("effect", e));
      Adapters.INT.writeJson(this.duration).ifPresent(e -> json.add("duration", e));
      Adapters.INT.writeJson(this.amplifier).ifPresent(e -> json.add("amplifier", e));
      Adapters.BOOLEAN.writeJson(this.ambient).ifPresent(e -> json.add("ambient", e));
      Adapters.BOOLEAN.writeJson(this.showParticles).ifPresent(e -> json.add("show_particles", e));
      Adapters.BOOLEAN.writeJson(this.showIcon).ifPresent(e -> json.add("show_icon", e));
      return Optional.of(json);
   }

   @Override
   public void readJson(JsonObject json) {
      // Each field keeps its current value when its key is missing or the adapter returns nothing,
      // so reading a partial object overrides only the keys it contains.
      this.effect = Adapters.EFFECT.readJson(json.get("effect")).orElse(this.effect);
      this.duration = Adapters.INT.readJson(json.get("duration")).orElse(this.duration);
      this.amplifier = Adapters.INT.readJson(json.get("amplifier")).orElse(this.amplifier);
      this.ambient = Adapters.BOOLEAN.readJson(json.get("ambient")).orElse(this.ambient);
      this.showParticles = Adapters.BOOLEAN.readJson(json.get("show_particles")).orElse(this.showParticles);
      this.showIcon = Adapters.BOOLEAN.readJson(json.get("show_icon")).orElse(this.showIcon);
   }

   @Override
   public Optional<CompoundTag> writeNbt() {
      CompoundTag tag = new CompoundTag();
      // Only the effect goes through an adapter here. The numbers and flags go straight into the
      // tag under the same keys as the JSON form.
      Adapters.EFFECT.writeNbt(this.effect).ifPresent(e -> tag.m_128365_("effect", e));
      tag.m_128405_("duration", this.duration);
      tag.m_128405_("amplifier", this.amplifier);
      tag.m_128379_("ambient", this.ambient);
      tag.m_128379_("show_particles", this.showParticles);
      tag.m_128379_("show_icon", this.showIcon);
      return Optional.of(tag);
   }

   @Override
   public void readNbt(CompoundTag tag) {
      // Only the effect keeps its current value when the adapter returns nothing. The other five
      // fields take whatever the tag getters return for their keys.
      this.effect = Adapters.EFFECT.readNbt(tag.m_128423_("effect")).orElse(this.effect);
      this.duration = tag.m_128451_("duration");
      this.amplifier = tag.m_128451_("amplifier");
      this.ambient = tag.m_128471_("ambient");
      this.showParticles = tag.m_128471_("show_particles");
      this.showIcon = tag.m_128471_("show_icon");
   }

   @Override
   public void writeBits(BitBuffer buffer) {
      // The layout is effect, duration, amplifier, then the three flags. readBits must consume
      // them in this exact order, or every later field shifts.
      Adapters.EFFECT.writeBits(this.effect, buffer);
      buffer.writeInt(this.duration);
      buffer.writeInt(this.amplifier);
      buffer.writeBoolean(this.ambient);
      buffer.writeBoolean(this.showParticles);
      buffer.writeBoolean(this.showIcon);
   }

   @Override
   public void readBits(BitBuffer buffer) {
      this.effect = Adapters.EFFECT.readBits(buffer).orElse(this.effect);
      this.duration = buffer.readInt();
      this.amplifier = buffer.readInt();
      this.ambient = buffer.readBoolean();
      this.showParticles = buffer.readBoolean();
      this.showIcon = buffer.readBoolean();
   }
}
