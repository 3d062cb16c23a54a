/*
 * Instant mana ability that, when a server player uses it, spawns and throws a toxic grenade
 * entity carrying poison damage, radius, duration and poison time taken from its configured
 * fields. Damage and radius are scaled through the player's stats, poison time is stretched and
 * then floored at 20 ticks, and duration is passed as stored. The five config fields are written
 * and read in three formats (bit buffer, NBT, JSON), each after the superclass's own data, and
 * missing values fall back to 0, except throwPower, which falls back to 1.0.
 */
package selnenor.vault.skill.ability.effect;

import com.google.gson.JsonObject;

import selnenor.vault.block.entity.AbilitySuppressorTileEntity;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.entity.entity.ToxicGrenadeEntity;
import selnenor.vault.gear.etching.AbilityEtchings;
import selnenor.vault.gear.etching.EtchingHitShare;
import selnenor.vault.init.ModSounds;
import selnenor.vault.skill.ability.effect.spi.core.InstantManaAbility;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.util.calc.AbilityPowerHelper;
import selnenor.vault.util.calc.AreaOfEffectHelper;
import selnenor.vault.util.calc.EffectDurationHelper;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;

public class ToxicGrenadeAbility extends InstantManaAbility {
   private static final float THROW_SOUND_VOLUME = 0.8F;
   /**
    * Fraction of the player's ability power dealt as poison damage; for example, 0.5 with ability
    * power 10 gives 5.
    */
   private float percentAbilityPowerDealt;
   private float radius;
   private int durationTicks;
   private int poisonTicks;
   /**
    * Starts at 1.0 so an instance made with the no-argument constructor still has a nonzero throw
    * before any read method fills it.
    */
   private float throwPower = 1.0F;

   public ToxicGrenadeAbility(
      int unlockLevel,
      int learnPointCost,
      int regretPointCost,
      int cooldownTicks,
      float manaCost,
      float percentAbilityPowerDealt,
      float radius,
      int durationTicks,
      int poisonTicks,
      float throwPower
   ) {
      super(unlockLevel, learnPointCost, regretPointCost, cooldownTicks, manaCost);
      this.percentAbilityPowerDealt = percentAbilityPowerDealt;
      this.radius = radius;
      this.durationTicks = durationTicks;
      this.poisonTicks = poisonTicks;
      this.throwPower = throwPower;
   }

   /**
    * Leaves the numeric fields at 0 and throwPower at 1.0 until readBits, readNbt or readJson sets
    * them.
    */
   public ToxicGrenadeAbility() {
   }

   public float getPercentAbilityPowerDealt() {
      return this.percentAbilityPowerDealt;
   }

   public float getUnmodifiedRadius() {
      return this.radius;
   }

   /**
    * Unlike getUnmodifiedRadius, this passes the stored radius through the player's area-of-effect
    * adjustment, so the grenade uses the scaled value.
    */
   public float getRadius(ServerPlayer player) {
      return AreaOfEffectHelper.adjustAreaOfEffect(player, this, this.radius);
   }

   public int getDurationTicksUnmodified() {
      return this.durationTicks;
   }

   /**
    * Returns the stored value with no player adjustment, the same as getDurationTicksUnmodified.
    */
   public int getDurationTicks() {
      return this.durationTicks;
   }

   public int getPoisonTicksUnmodified() {
      return this.poisonTicks;
   }

   public int getPoisonTicks(ServerPlayer player) {
      // If the adjusted value comes back as 12 ticks, the max below raises it to 20; a value of
      // 100 passes through unchanged.
      int modifiedTicks = EffectDurationHelper.adjustEffectDurationFloor(player, this.poisonTicks);
      // poison always lasts at least one second
      return Math.max(20, modifiedTicks);
   }

   private float getAbilityPower(ServerPlayer player) {
      return AbilityPowerHelper.getAbilityPower(player) * this.getPercentAbilityPowerDealt();
   }

   public float getThrowPower() {
      return this.throwPower;
   }

   protected ActionResult doAction(SkillContext context) {
      // Only a ServerPlayer source can throw; any other source yields an empty Optional, which
      // orElse turns into a failed result.
      return context.getSource().as(ServerPlayer.class).map(player -> {
         // The suppressor check runs before any entity is created, so a blocked use spawns nothing
         // and plays no sound.
         if (AbilitySuppressorTileEntity.hasAbilitySuppressorAround(player)) {
            player.m_5661_(new TextComponent("Ability Suppressor nearby").m_130940_(ChatFormatting.RED), true);
            return ActionResult.fail();
         } else {
            // The damage is called unetched because etching effects are not applied here; they
            // travel separately as the hit share set two lines below.
            float unetchedPoisonDamage = this.getAbilityPower(player);
            ToxicGrenadeEntity grenade = new ToxicGrenadeEntity(
               player.f_19853_, player, unetchedPoisonDamage, this.getRadius(player), this.getDurationTicks(), this.getPoisonTicks(player)
            );
            // The share is computed from this player and ability at throw time and attached to the
            // grenade before it is added to the world.
            grenade.setEtchingHitShare(EtchingHitShare.of(AbilityEtchings.damageShare(player, this)));
            grenade.m_37251_(player, player.m_146909_(), player.m_146908_(), 0.0F, this.throwPower, 0.0F);
            // The grenade must be aimed before it is added to the level, so it enters the world
            // already moving.
            player.f_19853_.m_7967_(grenade);
            player.f_19853_.m_6269_(null, player, ModSounds.TOXIC_VIAL_THROW, SoundSource.PLAYERS, 0.8F, 1.0F);
            // Success is returned only after the entity is spawned and the sound played.
            return ActionResult.successCooldownImmediate();
         }
      }).orElse(ActionResult.fail());
   }

   /**
    * Field order here must match readBits exactly, since the buffer carries no keys; the tick
    * fields use INT_SEGMENTED_3 while NBT and JSON use INT.
    */
   public void writeBits(BitBuffer buffer) {
      super.writeBits(buffer);
      Adapters.FLOAT.writeBits(this.percentAbilityPowerDealt, buffer);
      Adapters.FLOAT.writeBits(this.radius, buffer);
      Adapters.INT_SEGMENTED_3.writeBits(this.durationTicks, buffer);
      Adapters.INT_SEGMENTED_3.writeBits(this.poisonTicks, buffer);
      Adapters.FLOAT.writeBits(this.throwPower, buffer);
   }

   /**
    * Each value that cannot be read falls back to its default, 0 for most fields and 1.0 for
    * throwPower, which matches the field initializer.
    */
   public void readBits(BitBuffer buffer) {
      super.readBits(buffer);
      this.percentAbilityPowerDealt = Adapters.FLOAT.readBits(buffer).orElse(0.0F);
      this.radius = Adapters.FLOAT.readBits(buffer).orElse(0.0F);
      this.durationTicks = Adapters.INT_SEGMENTED_3.readBits(buffer).orElse(0);
      this.poisonTicks = Adapters.INT_SEGMENTED_3.readBits(buffer).orElse(0);
      this.throwPower = Adapters.FLOAT.readBits(buffer).orElse(1.0F);
   }

   public Optional<CompoundTag> writeNbt() {
      // If the superclass yields no tag, the map is skipped and none of these fields are written.
      return super.writeNbt().map(nbt -> {
         Adapters.FLOAT
            .writeNbt(Float.valueOf(this.percentAbilityPowerDealt))
            .ifPresent(value -> nbt.m_128365_("percentAbilityPowerDealt", value));
         Adapters.FLOAT.writeNbt(Float.valueOf(this.radius)).ifPresent(value -> nbt.m_128365_("radius", value));
         Adapters.INT.writeNbt(Integer.valueOf(this.durationTicks)).ifPresent(value -> nbt.m_128365_("durationTicks", value));
         Adapters.INT.writeNbt(Integer.valueOf(this.poisonTicks)).ifPresent(value -> nbt.m_128365_("poisonTicks", value));
         Adapters.FLOAT.writeNbt(Float.valueOf(this.throwPower)).ifPresent(value -> nbt.m_128365_("throwPower", value));
         return nbt;
      });
   }

   /**
    * The keys read here must match the ones writeNbt uses; a renamed key would silently load as 0,
    * or as 1.0 for throwPower.
    */
   public void readNbt(CompoundTag nbt) {
      super.readNbt(nbt);
      this.percentAbilityPowerDealt = Adapters.FLOAT.readNbt(nbt.m_128423_("percentAbilityPowerDealt")).orElse(0.0F);
      this.radius = Adapters.FLOAT.readNbt(nbt.m_128423_("radius")).orElse(0.0F);
      this.durationTicks = Adapters.INT.readNbt(nbt.m_128423_("durationTicks")).orElse(0);
      this.poisonTicks = Adapters.INT.readNbt(nbt.m_128423_("poisonTicks")).orElse(0);
      this.throwPower = Adapters.FLOAT.readNbt(nbt.m_128423_("throwPower")).orElse(1.0F);
   }

   public Optional<JsonObject> writeJson() {
      return super.writeJson().map(json -> {
         Adapters.FLOAT.writeJson(Float.valueOf(this.percentAbilityPowerDealt)).ifPresent(value -> json.add("percentAbilityPowerDealt", value));
         Adapters.FLOAT.writeJson(Float.valueOf(this.radius)).ifPresent(value -> json.add("radius", value));
         Adapters.INT.writeJson(Integer.valueOf(this.durationTicks)).ifPresent(value -> json.add("durationTicks", value));
         Adapters.INT.writeJson(Integer.valueOf(this.poisonTicks)).ifPresent(value -> json.add("poisonTicks", value));
         Adapters.FLOAT.writeJson(Float.valueOf(this.throwPower)).ifPresent(value -> json.add("throwPower", value));
         return json;
      });
   }

   /**
    * Mirrors readNbt with the same keys and defaults, so a JSON config that omits throwPower still
    * throws at 1.0.
    */
   public void readJson(JsonObject json) {
      super.readJson(json);
      this.percentAbilityPowerDealt = Adapters.FLOAT.readJson(json.get("percentAbilityPowerDealt")).orElse(0.0F);
      this.radius = Adapters.FLOAT.readJson(json.get("radius")).orElse(0.0F);
      this.durationTicks = Adapters.INT.readJson(json.get("durationTicks")).orElse(0);
      this.poisonTicks = Adapters.INT.readJson(json.get("poisonTicks")).orElse(0);
      this.throwPower = Adapters.FLOAT.readJson(json.get("throwPower")).orElse(1.0F);
   }
}
