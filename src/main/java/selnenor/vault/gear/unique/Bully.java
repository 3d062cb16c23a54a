/*
 * Turns a killing hit on a baby mob into a delayed area burst and lets bursts chain. A
 * thread-local link records which blast, if any, is currently dealing its hits. A kill outside any
 * blast starts link 1, with damage equal to the killing hit times the killer's share. A kill made
 * by a blast's hits starts the next link, carrying the same damage. The burst helper fires the
 * hits on a later tick, wrapped so the link is set while they run, and plays sound and particles
 * at the blast point.
 */
package selnenor.vault.gear.unique;

import selnenor.vault.init.ModEntities;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.init.ModSounds;
import selnenor.vault.network.message.NovaParticleMessage;
import selnenor.vault.util.damage.AreaBurstDamage;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * <b>Bully</b> — a baby mob killed by the carrier explodes on the next tick, dealing a
 * share of the killing hit to mobs around it.
 *
 * <p>Babies killed by such a blast explode in turn, carrying the first blast's damage,
 * up to {@link #MAX_CHAIN_LINKS} links deep.
 */
@Mod.EventBusSubscriber
public final class Bully {

    /** Radius of each explosion, in blocks. */
    public static final int EXPLOSION_RADIUS_BLOCKS = 5;

    /** A chain of explosions never exceeds this many links. */
    public static final int MAX_CHAIN_LINKS = 8;

    private static final float EXPLOSION_SOUND_VOLUME = 0.8F;

    private static final float EXPLOSION_SOUND_PITCH = 1.4F;

    /** The explosion currently dealing its hits, per thread: number 0 = outside any blast. */
    private static final ThreadLocal<ChainLink> EXPLODING_CHAIN_LINK
            = ThreadLocal.withInitial(() -> ChainLink.NONE);

    private Bully() {
    }

    /**
     * Lowest priority lets other listeners adjust the amount first, so the kill test sees the
     * final damage.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void explodeKilledBaby(LivingDamageEvent event) {
        LivingEntity victim = event.getEntityLiving();
        if (!isBabyMob(victim)) return;
        if (victim instanceof Player) return;
        // Damage at least equal to the victim's current health counts as a kill.
        if (event.getAmount() < victim.m_21223_()) return; // not a killing hit

        // Only a server player credited by the damage source can start or continue a chain.
        ServerPlayer killer = event.getSource().m_7639_() instanceof ServerPlayer player ? player : null;
        if (killer == null) return;

        ChainLink currentLink = EXPLODING_CHAIN_LINK.get();
        // Example: with a cap of 8, a kill made by link 8's hits starts nothing, so a chain has at
        // most eight blasts.
        if (currentLink.number() >= MAX_CHAIN_LINKS) return;

        float shareOfKillingHit = StrongestCopy.of(killer, ModGearAttributes.BULLY);
        if (shareOfKillingHit <= 0.0F) return;

        // Example: a 20-damage killing hit with a 0.5 share starts link 1 at 10 damage. Babies it
        // kills start link 2, still at 10, since later links ignore both the share and their own
        // killing hit.
        ChainLink blast = currentLink.isChained() ? currentLink.next()
                : new ChainLink(1, event.getAmount() * shareOfKillingHit);

        AreaBurstDamage.unboostedBurstNextTick(killer, victim, 0.55,
                EXPLOSION_RADIUS_BLOCKS, blast.damage(),
                hits -> explodeAsChainLink(blast, hits),
                (point, struck) -> {
                    killer.m_183503_().m_6263_(null, point.f_82479_, point.f_82480_, point.f_82481_,
                            ModSounds.BULLY_EXPLOSION, SoundSource.PLAYERS, EXPLOSION_SOUND_VOLUME, EXPLOSION_SOUND_PITCH);
                    ModNetwork.sendTrackingAndSelf(new NovaParticleMessage(
                            NovaParticleMessage.Kind.CHAOS_MINE_BURST, point, EXPLOSION_RADIUS_BLOCKS), killer);
                });
    }

    /**
     * @return whether the entity is a baby: its vanilla baby flag, or a vault spider baby.
     */
    public static boolean isBabyMob(LivingEntity entity) {
        return entity.m_6162_() || entity.m_6095_() == ModEntities.VAULT_SPIDER_BABY;
    }

    /**
     * Runs the blast's hits with {@code blast} as the current link, restoring the
     * enclosing link afterwards.
     */
    private static void explodeAsChainLink(ChainLink blast, Runnable hits) {
        // Saving the outer link supports nested blasts. The finally block restores it even if a
        // hit throws, so later kills are not mistaken for chained ones.
        ChainLink outerBlast = EXPLODING_CHAIN_LINK.get();
        EXPLODING_CHAIN_LINK.set(blast);
        try {
            hits.run();
        } finally {
            EXPLODING_CHAIN_LINK.set(outerBlast);
        }
    }

    /**
     * A blast's position in the chain: {@code number} is its depth (0 outside any blast),
     * {@code damage} what it deals.
     */
    public record ChainLink(int number, float damage) {

        /**
         * Number 0 marks the outside of any blast, so a kill seen there starts a fresh chain.
         */
        private static final ChainLink NONE = new ChainLink(0, 0.0F);

        /** Whether this link is an explosion rather than the outside of any blast. */
        private boolean isChained() {
            return this.number > 0;
        }

        private ChainLink next() {
            return new ChainLink(this.number + 1, this.damage);
        }
    }
}
