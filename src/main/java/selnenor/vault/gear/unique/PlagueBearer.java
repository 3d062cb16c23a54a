/*
 * Charges a store on the blocking player, kept as the level of the PLAGUE_BEARER effect, and
 * spends it as an area blast on their next direct melee hit. storeOnBlock is called from elsewhere
 * with the hit's snapshot and adds one level per block of a Nova-poisoned attacker.
 * releaseOnMeleeHit listens for melee hits, removes the effect and queues damage for the next tick
 * through AreaBurstDamage. A store not spent within STORE_FADE_TICKS fades on its own.
 */
package selnenor.vault.gear.unique;

import selnenor.vault.init.ModEffects;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.init.ModSounds;
import selnenor.vault.network.message.NovaParticleMessage;
import selnenor.vault.skill.ability.effect.NovaDotAbility;
import selnenor.vault.skill.ability.effect.RampageAbility;
import selnenor.vault.snapshot.AttributeSnapshot;
import selnenor.vault.util.calc.AreaOfEffectHelper;
import selnenor.vault.util.damage.AreaBurstDamage;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * <b>Plague-Bearer</b>.
 *
 * <blockquote>Blocking a poisoned attacker stores one block, up to 8, for 10 seconds. The next
 * direct melee hit on a mob releases the store as a burst around it, dealing a rolled share of attack
 * damage per stored block.</blockquote>
 */
@Mod.EventBusSubscriber
public final class PlagueBearer {

  /** The most blocks the store holds. */
  public static final int MAX_STORED_BLOCKS = 8;
  /** How many blocks the release blast reaches from the target. */
  public static final int RELEASE_RADIUS_BLOCKS = 3;

  /** How long the store lasts: 10 seconds. */
  private static final int STORE_FADE_TICKS = 10 * 20;

  /**
   * Volume of each store sound, played from the blocking player.
   */
  private static final float STORE_SOUND_VOLUME = 0.5F;

  /** Store sounds rise in pitch with the stored count. */
  private static final float STORE_SOUND_BASE_PITCH = 0.7F;

  /**
   * A store of 3 plays at 0.7 + 0.08 × 3 = 0.94, and a full store of 8 at 1.34.
   */
  private static final float STORE_SOUND_PITCH_PER_BLOCK = 0.08F;

  private static final float RELEASE_SOUND_VOLUME = 1.0F;

  private PlagueBearer() {}

  /**
   * Stores one more block, up to {@link #MAX_STORED_BLOCKS}, when a player carrying a copy blocks
   * an attacker poisoned by Nova, and refreshes the store's duration.
   *
   * @param player   The blocking player.
   * @param snapshot Snapshot carrying that player's roll.
   * @param attacker The blocked attacker.
   */
  public static void storeOnBlock(
      ServerPlayer player, AttributeSnapshot snapshot, LivingEntity attacker) {
    // Without a copy in the snapshot, nothing is stored and no sound plays.
    if (StrongestCopy.of(snapshot, ModGearAttributes.PLAGUE_BEARER) <= 0.0F) {
      return;
    }

    if (!NovaDotAbility.isPoisoned(attacker)) {
      return;
    }

    MobEffectInstance store = player.m_21124_(ModEffects.PLAGUE_BEARER);
    // The level holds stored blocks minus one; a missing effect means an empty store.
    int current = store == null ? 0 : store.m_19564_() + 1;
    // At 8 the count stays 8, and the re-added effect restarts the 10-second fade.
    int next = Math.min(MAX_STORED_BLOCKS, current + 1);
    player.m_7292_(new MobEffectInstance(ModEffects.PLAGUE_BEARER, STORE_FADE_TICKS,
        next - 1, false, false, true));
    player.f_19853_.m_6269_(null, player, ModSounds.PLAGUE_BEARER_STORE, SoundSource.PLAYERS,
        STORE_SOUND_VOLUME, STORE_SOUND_BASE_PITCH + STORE_SOUND_PITCH_PER_BLOCK * next);
  }

  /**
   * Spends the whole store on a direct melee hit, at the lowest priority. The burst lands next tick
   * around the target, scaled by the stored blocks.
   */
  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void releaseOnMeleeHit(LivingHurtEvent event) {
    // Only mob targets release the store.
    if (!(event.getEntityLiving() instanceof Mob target)) {
      return;
    }

    if (!RampageAbility.isOnHit(event)) {
      return;
    }

    // The cast relies on isOnHit having accepted this hit, treating its source entity as
    // a server player.
    ServerPlayer player = (ServerPlayer) event.getSource().m_7639_();
    MobEffectInstance store = player.m_21124_(ModEffects.PLAGUE_BEARER);
    if (store == null) {
      return;
    }

    // The store is spent even when no copy is equipped any more.
    player.m_21195_(ModEffects.PLAGUE_BEARER);
    // The share comes from live gear, so it can differ from the roll that existed when the blocks
    // were stored.
    float share = StrongestCopy.of(player, ModGearAttributes.PLAGUE_BEARER);
    if (share <= 0.0F) {
      return;
    }

    // Read from the removed instance, so level 3 releases 4 blocks.
    int storedBlocks = store.m_19564_() + 1;
    float radius = AreaOfEffectHelper.adjustAreaOfEffect(player, null, RELEASE_RADIUS_BLOCKS);
    // Example: 10 attack damage, share 0.1 and 4 stored blocks deal 4 to each mob in the burst.
    float damage = (float) player.m_21133_(Attributes.f_22281_) * share * storedBlocks;
    // Lands next tick at 55% of the target's height. The callback only plays the release sound and
    // poison particles at the burst point.
    AreaBurstDamage.unboostedBurstNextTick(player, target, 0.55,
        radius, damage, (chest, struck) -> {
          player.m_183503_().m_6263_(null, chest.f_82479_, chest.f_82480_, chest.f_82481_,
              ModSounds.PLAGUE_BEARER_RELEASE, SoundSource.PLAYERS, RELEASE_SOUND_VOLUME, 0.6F);
          ModNetwork.sendTrackingAndSelf(
              new NovaParticleMessage(NovaParticleMessage.Kind.POISON, chest, radius), player);
        });
  }
}
