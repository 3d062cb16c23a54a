/*
 * Turns a share of the caster's current health into area damage around a point. doAction drains
 * the health, gets living targets from getTargetEntities, scales each hit by the five-band falloff
 * in getDamageModifier, plays particles and sounds, and grants bloodluck if anything died. The
 * radius, drain fraction and damage-per-health factor are the only state. They are set by the
 * constructor or by one of the three read methods, and the write methods emit them in the same
 * order.
 */
package selnenor.vault.skill.ability.effect;

import com.google.gson.JsonObject;
import com.mojang.math.Vector3f;

import selnenor.vault.client.particles.SphericalParticleOptions;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.entity.IPlayerAttackIgnore;
import selnenor.vault.entity.entity.EternalEntity;
import selnenor.vault.entity.entity.PetEntity;
import selnenor.vault.event.ActiveFlags;
import selnenor.vault.gear.etching.AbilityEtchings;
import selnenor.vault.gear.etching.EtchingDamagePool;
import selnenor.vault.gear.etching.EtchingGearAttributes;
import selnenor.vault.gear.etching.EtchingHelper;
import selnenor.vault.gear.etching.LuckyHitEtchings;
import selnenor.vault.init.ModParticles;
import selnenor.vault.init.ModSounds;
import selnenor.vault.skill.ability.effect.spi.core.Ability;
import selnenor.vault.skill.ability.effect.spi.core.InstantAbility;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.util.AABBHelper;
import selnenor.vault.util.calc.AreaOfEffectHelper;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.NotNull;

@Mod.EventBusSubscriber(modid = "the_vault", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class LifeTapAbility extends InstantAbility {
   /**
    * Base radius before area-of-effect adjustment; getRadius builds on it through
    * getUnmodifiedRadius.
    */
   private float radius;
   /**
    * Fraction of the caster's current health removed per cast, e.g. 0.25 takes a quarter.
    */
   private float percentHealthDrained;
   /**
    * Multiplier that turns each point of drained health into damage.
    */
   private double damagePerHealth;

   public LifeTapAbility(int unlockLevel, int learnPointCost, int regretPointCost, int cooldownTicks, float radius, float percentHealthDrained, double damagePerHealth) {
      super(unlockLevel, learnPointCost, regretPointCost, cooldownTicks);
      this.radius = radius;
      this.percentHealthDrained = percentHealthDrained;
      this.damagePerHealth = damagePerHealth;
   }

   /**
    * Leaves every field at zero until readBits, readNbt or readJson fills it.
    */
   public LifeTapAbility() {
   }

   public float getPercentHealthDrained() {
      return this.percentHealthDrained;
   }

   public double getDamagePerHealth() {
      return this.damagePerHealth;
   }

   @Override
   protected Ability.ActionResult doAction(SkillContext context) {
      // Only a ServerPlayer source can cast; any other source yields a failed result.
      return context.getSource().as(ServerPlayer.class).map(player -> {
         // The search centre comes from the context when it has one, otherwise from the player.
         Vec3 pos = context.getSource().getPos().orElse(player.m_20182_());
         List<LivingEntity> targets = this.getTargetEntities(player.f_19853_, player, pos);
         DamageSource damageSource = DamageSource.m_19344_(player);
         float currentHealth = player.m_21223_();
         // Example: health 20 and fraction 0.25 drain 5; with damagePerHealth 2 that gives 10
         // damage before falloff.
         float drain = currentHealth * this.getPercentHealthDrained();
         float unetchedDamage = (float)((double)drain * this.getDamagePerHealth());
         float etchingShare = AbilityEtchings.damageShare(player, this);
         // Health never drops below 1. Damage still uses the full drain: at health 1.2 and
         // fraction 0.5, drain is 0.6, yet health stays at 1.
         float newHealth = Math.max(1.0F, currentHealth - drain);
         player.m_21153_(newHealth);
         int kills = 0;

         for (LivingEntity livingEntity : targets) {
            // Targets for which this check against the player's damage source returns true are
            // skipped and cannot count as kills.
            if (!livingEntity.m_6673_(damageSource)) {
               // Falloff uses the distance from the player, not from pos, so a remote centre can
               // put targets in farther bands.
               float modifier = this.getDamageModifier(this.getRadius(player), player.m_20270_(livingEntity));
               float damageAtDistance = unetchedDamage * modifier;
               // The hit goes through the IS_AOE_ATTACKING flag guard and the etching damage pool,
               // with etchingShare computed once before the loop.
               ActiveFlags.IS_AOE_ATTACKING.runIfNotSet(() -> EtchingDamagePool.hurtAsAbilityHit(livingEntity, damageSource, damageAtDistance, etchingShare));
               if (livingEntity.m_21224_()) {
                  kills++;
               }
            }
         }

         // Sends 400 implode particles at the player with zero spread and speed, sized to the same
         // adjusted radius used for damage.
         player.m_183503_()
            .m_8767_(
               new SphericalParticleOptions((ParticleType)ModParticles.IMPLODE.get(), this.getRadius(player), new Vector3f(1.0F, 0.0F, 0.0F)),
               player.m_20185_(),
               player.m_20186_(),
               player.m_20189_(),
               400,
               0.0,
               0.0,
               0.0,
               0.0
            );
         // Sound is played once through the level at the player's position and once more by a call
         // on the player itself.
         player.f_19853_
            .m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.LIFE_TAP, SoundSource.PLAYERS, 0.2F, 0.2F);
         player.m_6330_(ModSounds.LIFE_TAP, SoundSource.PLAYERS, 0.2F, 0.2F);
         // Bloodluck is granted once per cast however many targets died.
         if (kills > 0) {
            grantBloodluck(player);
         }

         // Success starts the cooldown immediately.
         return Ability.ActionResult.successCooldownImmediate();
      }).orElse(Ability.ActionResult.fail());
   }

   private static void grantBloodluck(ServerPlayer player) {
      // Does nothing when the player has no LIFE_TAP_LUCKY_HIT etching value; otherwise passes
      // both parts of the best value on.
      EtchingHelper.getBestEtchingValue(player, EtchingGearAttributes.LIFE_TAP_LUCKY_HIT)
         .ifPresent(bloodluck -> LuckyHitEtchings.grantBloodluck(player, bloodluck.getFirst(), bloodluck.getSecond()));
   }

   // Damage falls off in five equal distance bands across the radius.
   protected float getDamageModifier(float radius, float dist) {
      // Each band is a fifth of the radius. With radius 10: under 2 gives 1.0, 2 to 4 gives 0.8, 4
      // to 6 gives 0.6, 6 to 8 gives 0.4.
      if (dist >= 0.0F && dist < radius / 5.0F * 1.0F) {
         return 1.0F;
      } else if (dist >= radius / 5.0F * 1.0F && dist < radius / 5.0F * 2.0F) {
         return 0.8F;
      } else if (dist >= radius / 5.0F * 2.0F && dist < radius / 5.0F * 3.0F) {
         return 0.6F;
      } else if (dist >= radius / 5.0F * 3.0F && dist < radius / 5.0F * 4.0F) {
         return 0.4F;
      } else {
         // Every remaining case returns 0.2, including distances beyond the radius, negative
         // distances and a zero radius.
         return dist >= radius / 5.0F * 4.0F ? 0.2F : 0.2F;
      }
   }

   public float getUnmodifiedRadius() {
      return this.radius;
   }

   /**
    * Only living attackers get the area-of-effect adjustment; other entities use the base radius
    * unchanged.
    */
   public float getRadius(Entity attacker) {
      float realRadius = this.getUnmodifiedRadius();
      if (attacker instanceof LivingEntity livingEntity) {
         realRadius = AreaOfEffectHelper.adjustAreaOfEffect(livingEntity, this, realRadius);
      }

      return realRadius;
   }

   @NotNull
   protected List<LivingEntity> getTargetEntities(Level world, LivingEntity attacker, Vec3 pos) {
      // The adjusted radius is used both as the targeting range and as the size of the search box
      // around pos.
      float radius = this.getRadius(attacker);
      return world.m_45971_(LivingEntity.class, TargetingConditions.m_148352_().m_26883_(radius).m_26888_(entity -> {
         // Players are valid targets only inside a PvP vault. Pets, eternals and entities ignored
         // by player attacks are always excluded.
         boolean pvp = attacker instanceof ServerPlayer sPlayer && VaultUtils.getVault(sPlayer.f_19853_).map(VaultUtils::isPvPVault).orElse(false);
         return (pvp || !(entity instanceof Player))
            && !(entity instanceof PetEntity)
            && !(entity instanceof EternalEntity)
            && !(entity instanceof PetEntity)
            && !IPlayerAttackIgnore.isIgnoredByPlayerAttack(attacker, entity);
      }), attacker, AABBHelper.create(pos, radius));
   }

   @Override
   public void writeBits(BitBuffer buffer) {
      // Fields follow the superclass data in a fixed order that readBits must read back
      // identically.
      super.writeBits(buffer);
      Adapters.FLOAT.writeBits(this.radius, buffer);
      Adapters.FLOAT.writeBits(this.percentHealthDrained, buffer);
      Adapters.DOUBLE.writeBits(this.damagePerHealth, buffer);
   }

   @Override
   public void readBits(BitBuffer buffer) {
      super.readBits(buffer);
      // A missing value here throws, unlike the NBT and JSON readers, which fall back to zero.
      this.radius = Adapters.FLOAT.readBits(buffer).orElseThrow();
      this.percentHealthDrained = Adapters.FLOAT.readBits(buffer).orElseThrow();
      this.damagePerHealth = Adapters.DOUBLE.readBits(buffer).orElseThrow();
   }

   @Override
   public Optional<CompoundTag> writeNbt() {
      return super.writeNbt().map(nbt -> {
         // Each key is written only when the adapter yields a tag.
         Adapters.FLOAT.writeNbt(this.radius).ifPresent(tag -> nbt.m_128365_("radius", tag));
         Adapters.FLOAT.writeNbt(this.percentHealthDrained).ifPresent(tag -> nbt.m_128365_("percentHealthDrained", tag));
         Adapters.DOUBLE.writeNbt(this.damagePerHealth).ifPresent(tag -> nbt.m_128365_("damagePerHealth", tag));
         return nbt;
      });
   }

   @Override
   public void readNbt(CompoundTag nbt) {
      super.readNbt(nbt);
      // Absent keys become zero; a zero radius finds no useful area and puts every hit in the 0.2
      // band.
      this.radius = Adapters.FLOAT.readNbt(nbt.m_128423_("radius")).orElse(0.0F);
      this.percentHealthDrained = Adapters.FLOAT.readNbt(nbt.m_128423_("percentHealthDrained")).orElse(0.0F);
      this.damagePerHealth = Adapters.DOUBLE.readNbt(nbt.m_128423_("damagePerHealth")).orElse(0.0);
   }

   @Override
   public Optional<JsonObject> writeJson() {
      return super.writeJson().map(json -> {
         // Uses the same key names as the NBT form.
         Adapters.FLOAT.writeJson(this.radius).ifPresent(element -> json.add("radius", element));
         Adapters.FLOAT.writeJson(this.percentHealthDrained).ifPresent(element -> json.add("percentHealthDrained", element));
         Adapters.DOUBLE.writeJson(this.damagePerHealth).ifPresent(element -> json.add("damagePerHealth", element));
         return json;
      });
   }

   @Override
   public void readJson(JsonObject json) {
      super.readJson(json);
      // Missing JSON fields default to zero, as in readNbt.
      this.radius = Adapters.FLOAT.readJson(json.get("radius")).orElse(0.0F);
      this.percentHealthDrained = Adapters.FLOAT.readJson(json.get("percentHealthDrained")).orElse(0.0F);
      this.damagePerHealth = Adapters.DOUBLE.readJson(json.get("damagePerHealth")).orElse(0.0);
   }
}
