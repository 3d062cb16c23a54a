/*
 * Implements a frost effect that keeps its target chilled and shatters when a player lands a
 * qualifying hit. While the effect is active, every third tick refreshes CHILLED at the same
 * amplifier. A highest-priority LivingHurtEvent handler drops secondary hits using ActiveFlags,
 * then calls trigger. One tick later, trigger plays particles and sound, then either executes an
 * ordinary low-health mob or deals a burst scaled from the player's attack damage and removes the
 * effect. The player's best GLACIAL_SHATTER_EXPLOSION etching adds area damage around the mob.
 * IS_GLACIAL_SHATTER_ATTACKING wraps every shatter hit so those hits cannot trigger it again.
 */
package selnenor.vault.effect;

import com.mojang.datafixers.util.Pair;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.champion.ChampionLogic;
import selnenor.vault.entity.champion.IChampionPacifyEffect;
import selnenor.vault.entity.entity.PetEntity;
import selnenor.vault.entity.entity.greed.GreedEntity;
import selnenor.vault.event.ActiveFlags;
import selnenor.vault.event.ActiveFlagsCheck;
import selnenor.vault.gear.etching.EtchingGearAttributes;
import selnenor.vault.gear.etching.EtchingHelper;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModEffects;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.init.ModSounds;
import selnenor.vault.network.message.NovaParticleMessage;
import selnenor.vault.util.EntityHelper;
import selnenor.vault.util.ServerScheduler;
import selnenor.vault.util.damage.AttackScaleHelper;
import selnenor.vault.util.damage.CritHelper;
import selnenor.vault.util.damage.DamageUtil;
import selnenor.vault.util.damage.PlayerDamageHelper;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "the_vault", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class GlacialShatterEffect extends MobEffect implements IChampionPacifyEffect {
   /**
    * An ordinary mob whose health is at or below this share of m_21233_ can be executed.
    */
   private static final float EXECUTE_AT_HEALTH_SHARE   = 0.25F;
   /**
    * Execution damage as a share of m_21233_; it is above 1, so the hit is larger than the full
    * value.
    */
   private static final float EXECUTE_MAX_HEALTH_SHARE  = 1.5F;
   private static final float SHATTER_BURST_ATTACK_DAMAGE_SHARE = 3.0F;

   public GlacialShatterEffect(MobEffectCategory typeIn, int liquidColorIn, ResourceLocation id) {
      super(typeIn, liquidColorIn);
      this.setRegistryName(id);
   }

   @Override
   public boolean m_8093_() {
      return false;
   }

   public boolean m_6584_(int duration, int amplifier) {
      // The tick logic runs only on durations divisible by 3, e.g. 30, 27, 24.
      return duration % 3 == 0;
   }

   @Override
   public void m_6742_(LivingEntity entity, int amplifier) {
      super.m_6742_(entity, amplifier);
      MobEffectInstance effectInstance = entity.m_21124_(ModEffects.CHILLED);
      // CHILLED is reapplied for 10 ticks when it is missing, weaker than this effect, or has 3
      // ticks or fewer left, so a check every 3 ticks keeps it from lapsing.
      if (effectInstance == null || effectInstance.m_19564_() < amplifier || effectInstance.m_19557_() <= 3) {
         entity.m_7292_(new MobEffectInstance(ModEffects.CHILLED, 10, amplifier, true, true));
      }
   }

   @SubscribeEvent(priority = EventPriority.HIGHEST)
   public static void on(LivingHurtEvent event) {
      if (event.getEntity() instanceof Mob mob) {
         // Hits already coming from shatter, area, totem, charmed, damage-over-time, reflect or
         // effect logic are ignored, so a shatter cannot fire from its own damage or from other
         // secondary damage.
         if (ActiveFlags.IS_GLACIAL_SHATTER_ATTACKING.isSet())
            return;
         if (ActiveFlags.IS_AOE_ATTACKING.isSet())
            return;
         if (ActiveFlags.IS_TOTEM_ATTACKING.isSet())
            return;
         if (ActiveFlags.IS_CHARMED_ATTACKING.isSet())
            return;
         if (ActiveFlags.IS_DOT_ATTACKING.isSet())
            return;
         if (ActiveFlags.IS_REFLECT_ATTACKING.isSet())
            return;
         if (ActiveFlags.IS_EFFECT_ATTACKING.isSet())
            return;

         if (!(event.getSource().m_7639_() instanceof ServerPlayer player))
            return;

         // A full swing that is not part of a chain must be non-critical and fully charged; a crit
         // or a partial swing returns early and leaves the effect in place.
         if (ActiveFlagsCheck.checkIfFullSwingAttack() && !ActiveFlags.IS_CHAINING_ATTACKING.isSet()) {
            if (CritHelper.getCrit(player))
               return;

            if (AttackScaleHelper.getLastAttackScale(player) < 1.0F)
               return;
         }

         MobEffectInstance effectInstance = mob.m_21124_(ModEffects.GLACIAL_SHATTER);
         if (effectInstance == null)
            return;

         // The effect stays on the mob until trigger's scheduled task either executes the mob or
         // bursts it.
         trigger(player, mob);
      }
   }

   public static void trigger(ServerPlayer player, Mob mob) {
      if (player == null || mob == null || !mob.m_21023_(ModEffects.GLACIAL_SHATTER)) {
         return;
      }

      // The work is deferred by one tick, and the mob is checked again at that point because its
      // state may have changed in between.
      ServerScheduler.INSTANCE.schedule(1, () -> {

         if (!mob.m_6084_() || mob.m_183503_().m_5776_() || !mob.m_21023_(ModEffects.GLACIAL_SHATTER))
            return;

         ModNetwork.sendTrackingAndSelf(NovaParticleMessage.onEntity(
                 NovaParticleMessage.Kind.GLACIAL_PRISON_BREAK,
                 mob,
                 1.0F
         ), mob);

         mob.m_183503_().m_6269_(
                 null, mob, ModSounds.GLACIAL_SHATTER,
                 SoundSource.BLOCKS, 1.0F, 0.75F
         );


         // Champions, elite-group mobs and GreedEntity are never executed and always take the
         // burst instead.
         if (GlacialShatterEffect.canExecute(mob)) {
            ActiveFlags.IS_GLACIAL_SHATTER_ATTACKING.runIfNotSet(() -> {
               // E.g. a mob with an m_21233_ of 40 that is at 10 health takes 60 damage.
               mob.m_6469_(DamageSource.m_19344_(player), mob.m_21233_() * EXECUTE_MAX_HEALTH_SHARE);
            });
         } else {
            // The burst is 3 times the player's attack damage times their damage multiplier; the
            // effect is removed only if the mob survives.
            GlacialShatterEffect.shatterBurst(player, mob);
         }

         // The explosion runs on both branches; the etching value is a pair of damage share and
         // radius.
         EtchingHelper.getBestEtching(player, EtchingGearAttributes.GLACIAL_SHATTER_EXPLOSION)
              .ifPresent(stack -> {
                float percent = (Float) ((Pair<?, ?>) stack.getValue()).getFirst();
                float radius = (Float) ((Pair<?, ?>) stack.getValue()).getSecond();

                float damage = GlacialShatterEffect.attackDamageHit(player, percent);

                Level level = mob.m_183503_();
                List<Mob> nearby = EntityHelper.getNearby(level, mob.m_142538_(), radius, Mob.class);
                // The shattered mob and pets are excluded, so the explosion hits only other nearby
                // mobs.
                nearby.remove(mob);
                nearby.removeIf(m -> m instanceof PetEntity);
                nearby.forEach(m -> DamageUtil.shotgunAttack(m, mobTarget -> {
                   // Keep the target's motion so the explosion deals no knockback
                   Vec3 movement = mobTarget.m_20184_();
                   ActiveFlags.IS_GLACIAL_SHATTER_ATTACKING.runIfNotSet(() -> mobTarget.m_6469_(DamageSource.m_19344_(player), damage));
                   mobTarget.m_20256_(movement);
                }));

                ModNetwork.sendTrackingAndSelf(new NovaParticleMessage(
                        NovaParticleMessage.Kind.GLACIAL_SHATTER,
                        mob.m_20182_(),
                        radius
                ), mob);
         });
      });
   }

   private static boolean canExecute(Mob mob) {
      if (ChampionLogic.isChampion(mob)
              || ModConfigs.ENTITY_GROUPS.isInGroup(VaultMod.id("elite"), mob)
              || mob instanceof GreedEntity) {
         return false;
      }

      // E.g. with an m_21233_ of 20, the mob can be executed at 5 health or less.
      return mob.m_21223_() <= mob.m_21233_() * EXECUTE_AT_HEALTH_SHARE;
   }

   private static void shatterBurst(ServerPlayer player, Mob mob) {
      float damage = GlacialShatterEffect.attackDamageHit(player, SHATTER_BURST_ATTACK_DAMAGE_SHARE);

      ActiveFlags.IS_GLACIAL_SHATTER_ATTACKING.runIfNotSet(() -> {
        mob.m_6469_(
                DamageSource.m_19344_(player),
                damage
        );
      });

      // Removing the effect only from a mob that survived means a repeat hit can still burst it.
      if (mob.m_6084_()) {
         mob.m_21195_(ModEffects.GLACIAL_SHATTER);
      }
   }

   /**
    * E.g. an attribute value of 10, a share of 3 and a multiplier of 1.2 give 36 damage.
    */
   private static float attackDamageHit(ServerPlayer player, float attackDamageShare) {
      float attackDamage = (float) player.m_21133_(Attributes.f_22281_);
      return attackDamage * attackDamageShare * PlayerDamageHelper.getDamageMultiplier(player, true, false);
   }
}
