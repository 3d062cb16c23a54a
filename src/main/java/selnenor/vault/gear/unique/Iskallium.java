/*
 * Grows a per-mob crystal stage from a player's direct melee hits and turns a full crystal into an
 * area blast that spreads new crystals. The stage lives as the level of the ISKALLIUM effect on
 * the mob, and the owner lives as a UUID in its persistent data; ownership checks need both.
 * growOnFullyChargedHit plants, grows or detonates a crystal, while burst and shatterOnDeath both
 * spread crystals through plantSeed. Hit-damage code reads the stage bonus through
 * stageDamageIncrease against the attacker's snapshot. setStage is the only place the effect is
 * written, always lasting FADE_TICKS.
 */
package selnenor.vault.gear.unique;

import com.mojang.datafixers.util.Pair;

import selnenor.vault.init.ModEffects;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.init.ModSounds;
import selnenor.vault.network.message.NovaParticleMessage;
import selnenor.vault.skill.ability.effect.RampageAbility;
import selnenor.vault.snapshot.AttributeSnapshot;
import selnenor.vault.util.calc.AreaOfEffectHelper;
import selnenor.vault.util.damage.AreaBurstDamage;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * <b>Iskallium</b>.
 * <blockquote>Direct melee hits plant an Iskallium crystal on a mob and grow it up to 4 stages; each
 * stage raises its owner's damage against that mob. A hit on a fully grown crystal detonates it,
 * damaging mobs around it by a share of the owner's attack damage and seeding crystals on them. When a
 * crystal-bearing mob dies, its neighbours are seeded too.</blockquote>
 *
 * <p>The state rides on a capped {@code vault:iskallium} effect plus an owner mark in the mob's
 * persistent data.
 */
@Mod.EventBusSubscriber
public final class Iskallium {

  /** The most stages a crystal can grow to before the next hit detonates it. */
  public static final int MAX_STAGE = 4;

  /** How many blocks the detonation blast reaches from the crystal. */
  public static final int BURST_RADIUS_BLOCKS = 4;

  /** How long a planted crystal lingers before fading: 6 seconds, in ticks. */
  public static final int FADE_TICKS = 6 * 20;

  /** The persistent-data key on the planted mob carrying the owner's UUID. */
  private static final String OWNER_KEY = "the_vault:iskallium_owner";

  /** The grow sound rises in pitch with each stage. */
  private static final float GROW_SOUND_VOLUME = 0.7F;

  /**
   * Stage 1 plays at 0.8 + 0.2 = 1.0, and stage 4 at 1.6.
   */
  private static final float GROW_SOUND_BASE_PITCH = 0.8F;

  /**
   * Added once per stage on top of the base pitch.
   */
  private static final float GROW_SOUND_PITCH_PER_STAGE = 0.2F;

  /** Volumes of the detonation and the death seeding sounds. */
  private static final float BURST_SOUND_VOLUME = 1.2F;

  /**
   * Volume of the seeding sound played where a crystal-bearing mob died.
   */
  private static final float SEED_SOUND_VOLUME = 0.6F;

  private Iskallium() {}

  /**
   * An Iskallium copy's two rolled values: the per-stage damage a planted crystal adds on its owner's
   * hits, and the detonation blast's share of the owner's attack damage.
   *
   * @param stageDamageShare       The fractional damage every planted stage adds on its owner's hits.
   * @param burstAttackDamageShare The unboosted detonation blast's share of the owner's attack damage.
   */
  public record Roll(float stageDamageShare, float burstAttackDamageShare) {}

  /**
   * The damage a mob's planted Iskallium crystals add on its owner's hits against it.
   *
   * @param attacker The mob landing the hit.
   * @param attacked The mob the hit lands on.
   * @param attackerSnapshot Snapshot carrying the attacker's roll.
   * @return The fraction to add to the hit, {@code 0} unless the copy rolled and the victim carries the attacker's crystal.
   */
  public static float stageDamageIncrease(
      LivingEntity attacker, LivingEntity attacked, AttributeSnapshot attackerSnapshot) {
    // Stages planted by anyone else count as 0, so one player's crystal never boosts another
    // player's hits.
    int stages = stageOwnedBy(attacked, attacker);
    if (stages == 0) {
      return 0.0F;
    }

    // Example: stageDamageShare 0.05 on a stage-3 crystal adds 0.15. The roll comes from the hit's
    // snapshot rather than from live gear.
    return strongestRoll(attackerSnapshot)
        .map(roll -> roll.stageDamageShare() * stages)
        .orElse(0.0F);
  }

  /**
   * The stages planted on a mob, regardless of owner; {@code 0} when clean.
   *
   * @param mob The mob whose planted stages are counted.
   * @return The stages planted on the mob, at most {@link #MAX_STAGE}.
   */
  public static int stageOf(LivingEntity mob) {
    MobEffectInstance crystal = mob.m_21124_(ModEffects.ISKALLIUM);
    // Level 0 is stage 1. The min keeps any higher level at MAX_STAGE.
    return crystal == null ? 0 : Math.min(MAX_STAGE, crystal.m_19564_() + 1);
  }

  /**
   * Grows planted crystals on direct melee hits, at the lowest priority so this resolves last. A clean
   * mob gains stage 1 owned by the hitting player; a crystal owned by that player grows one stage, a
   * full one instead is removed and detonates, and a crystal owned by someone else does nothing.
   *
   * @param event The in-flight melee hit.
   */
  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void growOnFullyChargedHit(LivingHurtEvent event) {
    // Only mob victims on the server are handled; players as victims are skipped.
    if (!(event.getEntityLiving() instanceof Mob target) || target.f_19853_.m_5776_()) {
      return;
    }

    if (!RampageAbility.isOnHit(event)) {
      return;
    }

    // The cast relies on isOnHit having accepted this hit, treating its source entity as
    // a server player.
    ServerPlayer player = (ServerPlayer) event.getSource().m_7639_();
    Optional<Roll> roll = strongestRoll(player);
    if (roll.isEmpty()) {
      return;
    }

    // A mob without the effect counts as clean even if an old owner mark remains, because plant
    // overwrites that mark.
    MobEffectInstance crystal = target.m_21124_(ModEffects.ISKALLIUM);
    if (crystal == null) {
      plant(target, player);
      return;
    }

    // A crystal owned by someone else is left as it is: no growth, no burst and no takeover.
    if (!isOwnedBy(target, player)) {
      return;
    }

    // Level + 1 is the stage. At stage 3 a hit sets stage 4 and plays pitch 1.6; at stage 4 the
    // hit detonates instead.
    int stage = crystal.m_19564_() + 1;
    if (stage < MAX_STAGE) {
      setStage(target, stage + 1);
      playGrowSound(target, stage + 1);
    } else {
      // The crystal is removed before the blast, so the next hit on this mob plants a fresh stage
      // 1.
      target.m_21195_(ModEffects.ISKALLIUM);
      burst(player, target, roll.get());
    }
  }

  /**
   * When a crystal-bearing mob dies, seeds its owner's crystal on the mobs around it.
   *
   * @param event The death reported.
   */
  @SubscribeEvent
  public static void shatterOnDeath(LivingDeathEvent event) {
    if (!(event.getEntityLiving() instanceof Mob holder)) {
      return;
    }

    // Seeding needs a server level to look up the owner and gather nearby mobs.
    if (!(holder.f_19853_ instanceof ServerLevel level)) {
      return;
    }

    if (!holder.m_21023_(ModEffects.ISKALLIUM)) {
      return;
    }

    // The owner must be a player found in this same level. If the owner is absent here, nothing is
    // seeded.
    Optional<UUID> ownerId = ownerOf(holder);
    if (ownerId.isEmpty()
        || !(level.m_46003_(ownerId.get()) instanceof ServerPlayer owner)) {
      return;
    }

    // Seeds spread from 55% of the mob's height, in a radius that the owner's area of effect
    // adjusts from 4 blocks.
    Vec3 chest = AreaBurstDamage.pointOn(holder, 0.55);
    float radius = AreaOfEffectHelper.adjustAreaOfEffect(owner, null, BURST_RADIUS_BLOCKS);
    for (Mob neighbour : AreaBurstDamage.mobsAround(level, chest, radius, DamageSource.m_19344_(owner))) {
      // The dying mob itself is skipped.
      if (neighbour != holder) {
        plantSeed(neighbour, owner);
      }
    }

    // One seed sound and one particle message mark the spread, even when no neighbour was found.
    level.m_6263_(
        null,
        chest.f_82479_,
        chest.f_82480_,
        chest.f_82481_,
        ModSounds.ISKALLIUM_SEED,
        SoundSource.PLAYERS,
        SEED_SOUND_VOLUME,
        1.2F);
    ModNetwork.sendTrackingAndSelf(
        new NovaParticleMessage(NovaParticleMessage.Kind.ISKALLIUM_SEED, chest, radius), holder);
  }

  /**
   * The unboosted detonation around the crystal, dealt next tick, which then seeds a crystal on each
   * live mob struck.
   *
   * @param player The player credited with the kill.
   * @param holder The detonating crystal-carrier.
   * @param roll   The resolved burst-damage share.
   */
  private static void burst(ServerPlayer player, Mob holder, Roll roll) {
    // The holder's UUID is captured now because the struck mobs are only known next tick.
    // Comparing ids there keeps the detonating mob from being reseeded.
    UUID holderId = holder.m_142081_();
    float radius = AreaOfEffectHelper.adjustAreaOfEffect(player, null, BURST_RADIUS_BLOCKS);
    // Example: 10 attack damage with burstAttackDamageShare 0.5 deals 5 to each mob struck.
    float damage = (float) player.m_21133_(Attributes.f_22281_) * roll.burstAttackDamageShare();
    // The callback gets the burst point and the struck mobs, and only those still alive receive a
    // seed.
    AreaBurstDamage.unboostedBurstNextTick(player, holder, 0.55, radius, damage, (chest, struck) -> {
      for (Mob mob : struck) {
        if (mob.m_6084_() && !mob.m_142081_().equals(holderId)) {
          plantSeed(mob, player);
        }
      }
      // Two sounds at different pitches layer the burst and its shatter at the same point.
      ServerLevel level = player.m_183503_();
      level.m_6263_(
          null,
          chest.f_82479_,
          chest.f_82480_,
          chest.f_82481_,
          ModSounds.ISKALLIUM_BURST,
          SoundSource.PLAYERS,
          BURST_SOUND_VOLUME,
          0.7F);
      level.m_6263_(
          null,
          chest.f_82479_,
          chest.f_82480_,
          chest.f_82481_,
          ModSounds.ISKALLIUM_BURST_SHATTER,
          SoundSource.PLAYERS,
          BURST_SOUND_VOLUME,
          1.3F);
      ModNetwork.sendTrackingAndSelf(
          new NovaParticleMessage(NovaParticleMessage.Kind.ISKALLIUM_BURST, chest, radius), player);
    });
  }

  /**
   * Plants the first crystal of a fresh owner on a clean mob.
   *
   * @param target The mob being planted.
   * @param owner  Its owner.
   */
  private static void plant(Mob target, Player owner) {
    // Writing the mark replaces any owner left over from a faded crystal.
    target.getPersistentData().m_128362_(OWNER_KEY, owner.m_142081_());
    setStage(target, 1);
    playGrowSound(target, 1);
  }

  /**
   * Plants a seed on a neighbour: stage 1 on a clean mob, a refresh at its current stage on the
   * owner's own crystal, and an other owner's crystal it leaves untouched.
   *
   * @param mob   The neighbour.
   * @param owner Its owner.
   */
  private static void plantSeed(Mob mob, Player owner) {
    MobEffectInstance crystal = mob.m_21124_(ModEffects.ISKALLIUM);
    if (crystal == null) {
      mob.getPersistentData().m_128362_(OWNER_KEY, owner.m_142081_());
      setStage(mob, 1);
    } else if (isOwnedBy(mob, owner)) {
      // Level + 1 is the current stage, so the stage stays the same and only the 6-second fade
      // restarts; a stage-3 crystal stays at 3.
      setStage(mob, crystal.m_19564_() + 1);
    }
  }

  /**
   * Sets the stage count on the {@code vault:iskallium} effect, lingering
   * {@link #FADE_TICKS}.
   *
   * @param mob The crystal-carrier.
   * @param stage The stage to set.
   */
  private static void setStage(Mob mob, int stage) {
    // The level is stage minus one. Ambient, particles and icon are all off, and every call
    // restarts the FADE_TICKS timer.
    mob.m_7292_(new MobEffectInstance(ModEffects.ISKALLIUM, FADE_TICKS, stage - 1, false, false, false));
  }

  /**
   * Plays the grow sound, rising in pitch with each stage.
   *
   * @param mob   The crystal-carrier, the sound playing where it stands.
   * @param stage The stage just reached.
   */
  private static void playGrowSound(Mob mob, int stage) {
    mob.f_19853_
        .m_6269_(
            null,
            mob,
            ModSounds.ISKALLIUM_GROW,
            SoundSource.PLAYERS,
            GROW_SOUND_VOLUME,
            GROW_SOUND_BASE_PITCH + GROW_SOUND_PITCH_PER_STAGE * stage);
  }

  /**
   * The stages {@code mob} carries that {@code owner}'s hits feed, {@code 0} when clean or owned by
   * someone else.
   *
   * @param mob   The mob whose crystals are counted.
   * @param owner The possible owner.
   * @return The stages that owner's hits feed on it.
   */
  private static int stageOwnedBy(LivingEntity mob, Entity owner) {
    MobEffectInstance crystal = mob.m_21124_(ModEffects.ISKALLIUM);
    // A missing effect or a foreign owner both give 0 before any level is read.
    if (crystal == null || !isOwnedBy(mob, owner)) {
      return 0;
    }

    return Math.min(MAX_STAGE, crystal.m_19564_() + 1);
  }

  /**
   * Whether {@code mob} carries {@code owner}'s Iskallium.
   *
   * @param mob   The crystal-carrier checked.
   * @param owner The entity compared against the carrier's owner mark.
   * @return Whether {@code mob} carries {@code owner}'s Iskallium.
   */
  private static boolean isOwnedBy(LivingEntity mob, Entity owner) {
    // Gives false when no mark is stored. The effect itself is not checked here, so callers check
    // it first.
    return ownerOf(mob).map(owner.m_142081_()::equals).orElse(false);
  }

  /**
   * The UUID marked on a mob as its owner, {@link Optional#empty} when clean.
   *
   * @param mob The crystal-carrier whose owner is read.
   * @return The owner marked on the mob.
   */
  private static Optional<UUID> ownerOf(LivingEntity mob) {
    CompoundTag data = mob.getPersistentData();
    // Reads the mark only when a UUID is stored under OWNER_KEY.
    return data.m_128403_(OWNER_KEY) ? Optional.of(data.m_128342_(OWNER_KEY)) : Optional.empty();
  }

  /**
   * The strongest Iskallium copy a player carries, as its roll.
   *
   * @param player The player carrying Iskallium.
   * @return The best player-carried Iskallium.
   */
  private static Optional<Roll> strongestRoll(ServerPlayer player) {
    // Reads the player's live gear, used when growing or detonating crystals.
    return StrongestCopy.pairOf(player, ModGearAttributes.ISKALLIUM).map(Iskallium::rollOf);
  }

  /**
   * The best Iskallium copy carried by a hit snapshot.
   *
   * @param snapshot The hit snapshot.
   * @return The best snapshot-carried Iskallium.
   */
  private static Optional<Roll> strongestRoll(AttributeSnapshot snapshot) {
    // Reads the snapshot taken for the hit, used for the damage bonus.
    return StrongestCopy.pairOf(snapshot, ModGearAttributes.ISKALLIUM).map(Iskallium::rollOf);
  }

  /**
   * The first value becomes stageDamageShare and the second burstAttackDamageShare.
   */
  private static Roll rollOf(Pair<Float, Float> roll) {
    return new Roll(roll.getFirst(), roll.getSecond());
  }
}
