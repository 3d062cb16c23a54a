/*
 * Fires a fan of arrow-shaped ice bolts from the caster's hip toward the crosshair target.
 * doAction works out the per-bolt damage once per cast and hands each fan slot to shootIceBolt.
 * The bolt's hit callback chills the target, may add an etching effect, fires a stun event, may
 * trigger glacial shatter, and may call spawnSplinters. spawnSplinters sends four short-range
 * horizontal bolts outward from the target. The five tuning fields are carried through bit buffer,
 * NBT and JSON in one fixed order, with defaults when NBT or JSON lacks them.
 */
package selnenor.vault.skill.ability.effect;

import com.google.gson.JsonObject;

import selnenor.vault.block.entity.AbilitySuppressorTileEntity;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.event.common.EntityStunnedEvent;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.effect.GlacialShatterEffect;
import selnenor.vault.entity.entity.IceBoltEntity;
import selnenor.vault.event.ActiveFlags;
import selnenor.vault.gear.attribute.VaultGearAttributeInstance;
import selnenor.vault.gear.etching.EtchingGearAttributes;
import selnenor.vault.gear.etching.EtchingHelper;
import selnenor.vault.gear.etching.EtchingHitShare;
import selnenor.vault.gear.etching.LuckyHitEtchings;
import selnenor.vault.init.ModEffects;
import selnenor.vault.init.ModSounds;
import selnenor.vault.skill.ability.AbilityCastOrigin;
import selnenor.vault.skill.ability.effect.spi.AbstractIceBoltAbility;
import selnenor.vault.skill.ability.effect.spi.core.Ability;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.util.calc.EffectDurationHelper;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

public class IceBoltArrowAbility extends AbstractIceBoltAbility {
   /**
    * Angular spacing of the fan; doAction passes the same 6.0F to the fan as a literal.
    */
   private static final float FROST_VOLLEY_DEGREES_BETWEEN_BOLTS = 6.0F;
   /**
    * Base Chilled length before getDurationTicks adjusts it; defaults to 0 when absent from NBT or
    * JSON.
    */
   private int durationTicks;
   private int amplifier;
   /**
    * Compared with nextFloat() using <=, so a value of 1.0 or more splinters on every hit of an
    * already-chilled target.
    */
   private float splinterChance;
   /**
    * Fraction of bolt damage given to each splinter; with the 0.5 default, a 10-damage bolt makes
    * 5-damage splinters.
    */
   private float splinterDamageMultiplier;
   /**
    * Maximum travel distance of each splinter; zero or below stops spawnSplinters before any
    * splinter is made.
    */
   private float splinterRange;

   public IceBoltArrowAbility(int unlockLevel, int learnPointCost, int regretPointCost, int cooldownTicks, float manaCost, float throwPower, double damagePerBolt, int durationTicks) {
      super(unlockLevel, learnPointCost, regretPointCost, cooldownTicks, manaCost, throwPower, damagePerBolt);
      this.durationTicks = durationTicks;
   }

   public IceBoltArrowAbility() {
   }

   public int getDurationTicksUnmodified() {
      return this.durationTicks;
   }

   /**
    * shootIceBolt passes the caster here, so the floor adjustment is based on the caster rather
    * than on the hit target.
    */
   public int getDurationTicks(LivingEntity entity) {
      int duration = this.getDurationTicksUnmodified();
      return EffectDurationHelper.adjustEffectDurationFloor(entity, duration);
   }

   public int getAmplifier() {
      return this.amplifier;
   }

   public float getSplinterChance() {
      return this.splinterChance;
   }

   public float getSplinterDamageMultiplier() {
      return this.splinterDamageMultiplier;
   }

   public float getSplinterRange() {
      return this.splinterRange;
   }

   /**
    * doAction does not use this; it builds splinter damage from the two-argument getTotalDamage
    * and also scales it by the cast's damage share.
    */
   public float getSplinterDamage(Player player) {
      return this.getTotalDamage(player) * this.getSplinterDamageMultiplier();
   }

   @Override
   protected Ability.ActionResult doAction(SkillContext context) {
      // Only a server player can cast; any other source gets fail() with no side effects.
      return context.getSource().as(ServerPlayer.class).map(player -> {
         // The suppressor check comes first, so a blocked cast spawns nothing, plays no sound and
         // reports failure.
         if (AbilitySuppressorTileEntity.hasAbilitySuppressorAround(player)) {
            player.m_5661_(new TextComponent("Ability Suppressor nearby").m_130940_(ChatFormatting.RED), true);
            return Ability.ActionResult.fail();
         } else {
            // The lucky roll happens once per cast and applies only to the aimed bolt; extra fan
            // bolts never get it.
            boolean luckyEtching = LuckyHitEtchings.letsIceBoltProcLuckyHit(player);
            float damageShare = castDamageShare(context);
            EtchingHitShare castHitShare = castHitShare(player, context);
            // Only the aimed bolt passes !luckyEtching to getTotalDamage; extra bolts and
            // splinters always pass true. With total damage 20 and a cast share of 0.5, each value
            // comes out as 10.
            float aimedBoltDamage = this.getTotalDamage(player, !luckyEtching) * damageShare;
            float extraBoltDamage = this.getTotalDamage(player, true) * damageShare;
            float boltSplinterDamage = this.getTotalDamage(player, true) * this.getSplinterDamageMultiplier() * damageShare;
            Vec3 aimTarget = AbilityCastOrigin.crosshairTarget(player);
            // The fan calls back once per bolt with its yaw offset, its own damage share and
            // whether it is an extra bolt. Extra bolts use extraBoltDamage and the ECHO hit share.
            // Bolt and splinter damage are both scaled by the fan share, so an aimed damage of 10
            // with a share of 0.6 gives a 6-damage bolt.
            castFan(player, context).shoot(6.0F, (yawOffsetDegrees, fanDamageShare, extraBoltFromFan) -> this.shootIceBolt(player, aimTarget, yawOffsetDegrees, luckyEtching && !extraBoltFromFan, (extraBoltFromFan ? extraBoltDamage : aimedBoltDamage) * fanDamageShare, boltSplinterDamage * fanDamageShare, extraBoltFromFan ? EtchingHitShare.ECHO : castHitShare));
            // One sound per cast, not per bolt: volume 0.3 and a random pitch in [0.8, 1.4).
            player.f_19853_.m_6269_(null, player, ModSounds.ICE_BOLT_ARROW, SoundSource.PLAYERS, 0.3F, player.f_19853_.f_46441_.nextFloat() * 0.6F + 0.8F);
            return Ability.ActionResult.successCooldownImmediate();
         }
      }).orElse(Ability.ActionResult.fail());
   }

   private void shootIceBolt(ServerPlayer player, Vec3 aimTarget, float yawOffsetDegrees, boolean luckyEtching, float totalDamage, float splinterDamage, EtchingHitShare hitShare) {
      // The callback acts only on entity hits whose target is a LivingEntity; other hit results do
      // nothing here.
      IceBoltEntity entity = new IceBoltEntity(player, IceBoltEntity.Model.ARROW, result -> {
         if (result instanceof EntityHitResult hit) {
            Entity hitTarget = hit.m_82443_();
            if (hitTarget instanceof LivingEntity living) {
               // Both states are read before Chilled is applied, so the splinter and shatter
               // checks below see only effects present before this hit; a first hit on a fresh
               // target never splinters.
               boolean wasChilled = living.m_21023_(ModEffects.CHILLED);
               boolean wasImprisoned = living.m_21023_(ModEffects.GLACIAL_SHATTER);
               // Chilled is reapplied on every hit, with the ambient, particle and icon flags all
               // off.
               living.m_7292_(new MobEffectInstance(ModEffects.CHILLED, this.getDurationTicks(player), this.getAmplifier(), false, false, false));
               // The best etching supplies an effect id, a chance and a duration; the chance is
               // rolled independently on each hit, and an id that names no registered effect is
               // skipped.
               EtchingHelper.getBestEtching(player, EtchingGearAttributes.ICE_BOLT_EFFECT_ETCHING).ifPresent(etching -> {
                  float chance = etching.getValue().getSecond();
                  int duration = etching.getValue().getThird();
                  String id = etching.getValue().getFirst();
                  if (player.f_19853_.f_46441_.nextFloat() <= chance) {
                     MobEffect effect = ForgeRegistries.MOB_EFFECTS
                        .getValue(ResourceLocation.parse(id));
                     if (effect != null) {
                        // duration is given in seconds
                        living.m_7292_(new MobEffectInstance(effect, duration * 20));
                     }
                  }
               });
               // The stun event fires for every living target hit, whether or not any roll
               // succeeds.
               CommonEvents.ENTITY_STUNNED.invoke(new EntityStunnedEvent.Data(player, living));
               // Shatter needs all three: the AOE flag set, a Mob target, and Glacial Shatter
               // already on it before the hit.
               if (ActiveFlags.IS_AOE_ATTACKING.isSet() && living instanceof Mob mob && wasImprisoned) {
                  GlacialShatterEffect.trigger(player, mob);
               }

               // Splinters inherit this bolt's hit share, so echo bolts produce echo splinters.
               if (wasChilled && player.f_19853_.f_46441_.nextFloat() <= this.getSplinterChance()) {
                  this.spawnSplinters(player, living, splinterDamage, hitShare);
               }
            }
         }
      });
      // Outside a vault the Optional is empty and PvP stays off.
      boolean allowPvP = VaultUtils.getVault(player.f_19853_).map(VaultUtils::isPvPVault).orElse(false).booleanValue();
      entity.setAllowLuckyHit(luckyEtching);
      entity.setAllowPvP(allowPvP);
      entity.m_36781_(totalDamage);
      entity.setEtchingHitShare(hitShare);
      // The pierce level comes from the best pierce etching, defaulting to 0, and is narrowed to a
      // byte before being set.
      int pierce = EtchingHelper.getBestEtching(player, EtchingGearAttributes.ICE_BOLT_PIERCE)
         .map(VaultGearAttributeInstance::getValue)
         .orElse(0);
      entity.m_36767_((byte)pierce);
      // The bolt is launched with the ability's throw power, zero inaccuracy, and the fan's yaw
      // offset added to the aim.
      AbilityCastOrigin.launchFromHipAt(entity, player, aimTarget, this.getThrowPower(), 0.0F, yawOffsetDegrees);
      player.f_19853_.m_7967_(entity);
   }

   // Shoots four splinters outward horizontally from the middle of the hit target
   private void spawnSplinters(ServerPlayer player, LivingEntity sourceTarget, float damage, EtchingHitShare hitShare) {
      // If either damage or range is zero or below, no splinters are spawned.
      if (damage <= 0.0F) {
         return;
      } else if (this.getSplinterRange() <= 0.0F) {
         return;
      }

      // Splinters start at half the target's height, so they fly level through its middle.
      Vec3 center = sourceTarget.m_20182_().m_82520_(0.0, sourceTarget.m_20206_() * 0.5, 0.0);
      Vec3[] directions = new Vec3[]{
         new Vec3(1.0, 0.0, 0.0), new Vec3(-1.0, 0.0, 0.0), new Vec3(0.0, 0.0, 1.0), new Vec3(0.0, 0.0, -1.0)
      };

      for (Vec3 direction : directions) {
         // The empty hit callback means splinters never chill, roll etchings or spawn further
         // splinters.
         IceBoltEntity splinter = new IceBoltEntity(player, IceBoltEntity.Model.ARROW, result -> {});
         // The spawn point is just outside the target's half-width, never closer than 0.45. A
         // width of 0.6 gives max(0.45, 0.45) = 0.45, and a width of 2.0 gives 1.15.
         double offset = Math.max(sourceTarget.m_20205_() * 0.5 + 0.15, 0.45);
         Vec3 start = center.m_82549_(direction.m_82490_(offset));
         splinter.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
         // Together with the offset start, this keeps a splinter from striking the target that
         // spawned it.
         splinter.ignoreEntity(sourceTarget);
         splinter.setAllowLuckyHit(false);
         splinter.setAllowPvP(VaultUtils.getVault(player.f_19853_).map(VaultUtils::isPvPVault).orElse(false).booleanValue());
         splinter.m_36781_(damage);
         splinter.setEtchingHitShare(hitShare);
         splinter.setMaxTravelDistance(this.getSplinterRange());
         // The y component is zero, so flight is horizontal, at a speed of at least 0.5 even when
         // the throw power is lower.
         splinter.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_, Math.max(0.5F, this.getThrowPower()), 0.0F);
         player.f_19853_.m_7967_(splinter);
      }
   }

   @Override
   public void writeBits(BitBuffer buffer) {
      // The field order here must match readBits exactly, since the buffer carries no keys.
      super.writeBits(buffer);
      Adapters.INT_SEGMENTED_7.writeBits(this.durationTicks, buffer);
      Adapters.INT_SEGMENTED_3.writeBits(this.amplifier, buffer);
      Adapters.FLOAT.writeBits(this.splinterChance, buffer);
      Adapters.FLOAT.writeBits(this.splinterDamageMultiplier, buffer);
      Adapters.FLOAT.writeBits(this.splinterRange, buffer);
   }

   @Override
   public void readBits(BitBuffer buffer) {
      super.readBits(buffer);
      // A value missing from the buffer throws here rather than falling back to a default.
      this.durationTicks = Adapters.INT_SEGMENTED_7.readBits(buffer).orElseThrow();
      this.amplifier = Adapters.INT_SEGMENTED_3.readBits(buffer).orElseThrow();
      this.splinterChance = Adapters.FLOAT.readBits(buffer).orElseThrow();
      this.splinterDamageMultiplier = Adapters.FLOAT.readBits(buffer).orElseThrow();
      this.splinterRange = Adapters.FLOAT.readBits(buffer).orElseThrow();
   }

   @Override
   public Optional<CompoundTag> writeNbt() {
      return super.writeNbt().map(nbt -> {
         // These keys are shared with the JSON form, and a field is written only if its adapter
         // yields a tag.
         Adapters.INT_SEGMENTED_7.writeNbt(this.durationTicks).ifPresent(tag -> nbt.m_128365_("durationTicks", tag));
         Adapters.INT_SEGMENTED_3.writeNbt(this.amplifier).ifPresent(tag -> nbt.m_128365_("amplifier", tag));
         Adapters.FLOAT.writeNbt(this.splinterChance).ifPresent(tag -> nbt.m_128365_("splinterChance", tag));
         Adapters.FLOAT.writeNbt(this.splinterDamageMultiplier).ifPresent(tag -> nbt.m_128365_("splinterDamageMultiplier", tag));
         Adapters.FLOAT.writeNbt(this.splinterRange).ifPresent(tag -> nbt.m_128365_("splinterRange", tag));
         return nbt;
      });
   }

   @Override
   public void readNbt(CompoundTag nbt) {
      super.readNbt(nbt);
      // Missing keys fall back to 0 duration, 0 amplifier, 0 chance, 0.5 multiplier and 4.0 range,
      // the same defaults readJson uses.
      this.durationTicks = Adapters.INT_SEGMENTED_7.readNbt(nbt.m_128423_("durationTicks")).orElse(0);
      this.amplifier = Adapters.INT_SEGMENTED_3.readNbt(nbt.m_128423_("amplifier")).orElse(0);
      this.splinterChance = Adapters.FLOAT.readNbt(nbt.m_128423_("splinterChance")).orElse(0.0F);
      this.splinterDamageMultiplier = Adapters.FLOAT.readNbt(nbt.m_128423_("splinterDamageMultiplier")).orElse(0.5F);
      this.splinterRange = Adapters.FLOAT.readNbt(nbt.m_128423_("splinterRange")).orElse(4.0F);
   }

   @Override
   public Optional<JsonObject> writeJson() {
      return super.writeJson().map(json -> {
         Adapters.INT_SEGMENTED_7.writeJson(this.durationTicks).ifPresent(tag -> json.add("durationTicks", tag));
         Adapters.INT_SEGMENTED_3.writeJson(this.amplifier).ifPresent(tag -> json.add("amplifier", tag));
         Adapters.FLOAT.writeJson(this.splinterChance).ifPresent(tag -> json.add("splinterChance", tag));
         Adapters.FLOAT.writeJson(this.splinterDamageMultiplier).ifPresent(tag -> json.add("splinterDamageMultiplier", tag));
         Adapters.FLOAT.writeJson(this.splinterRange).ifPresent(tag -> json.add("splinterRange", tag));
         return json;
      });
   }

   @Override
   public void readJson(JsonObject json) {
      super.readJson(json);
      // Each absent or unreadable field falls back independently, so a partial config keeps the
      // values it does provide.
      this.durationTicks = Adapters.INT_SEGMENTED_7.readJson(json.get("durationTicks")).orElse(0);
      this.amplifier = Adapters.INT_SEGMENTED_3.readJson(json.get("amplifier")).orElse(0);
      this.splinterChance = Adapters.FLOAT.readJson(json.get("splinterChance")).orElse(0.0F);
      this.splinterDamageMultiplier = Adapters.FLOAT.readJson(json.get("splinterDamageMultiplier")).orElse(0.5F);
      this.splinterRange = Adapters.FLOAT.readJson(json.get("splinterRange")).orElse(4.0F);
   }
}
