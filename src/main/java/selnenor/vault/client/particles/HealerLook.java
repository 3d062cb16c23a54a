/*
 * Client-only particle recipes for the healer. tickCharge is meant to run every tick while the
 * healer charges: it draws a shrinking gathering ring every fourth tick and a stream of rising
 * motes whose rate grows with progress. pulse runs once when the heal fires, with the pulse point
 * and the ids of the healed entities. Both methods share one nanoTime-seeded RandomSource and the
 * HEAL_COLORS palette, and every spawn goes through GreedDripParticle, whose particle-setting
 * scaling decides the final counts.
 */
package selnenor.vault.client.particles;

import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.entity.entity.HealerEntity;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class HealerLook {
    // Every particle below reads these colors alone.
    private static final int[] HEAL_COLORS = new int[]{0xEFFFE8, 0xA8F5A0, 0x5BD873, 0x2F9E50};

    // The ring draws inward while the healer charges, once every four ticks.
    private static final int CHARGE_RING_INTERVAL_TICKS = 4;
    private static final int CHARGE_RING_PIXELS = 18;
    private static final double CHARGE_RING_START_RADIUS = 4.0;
    private static final double CHARGE_RING_END_RADIUS = 1.0;

    // The motes climb out of the healer; their rate grows with the charge progress.
    private static final float CHARGE_MOTES_PER_SECOND = 10.0F;
    private static final double CHARGE_MOTE_SPREAD = 0.5;
    private static final double CHARGE_MOTE_HEIGHT_SHARE = 0.6;

    // The ring at the feet when the pulse fires.
    private static final int PULSE_RING_PIXELS = 40;
    private static final double PULSE_RING_RADIUS = 4.5;

    // Every healed entity gets a burst at chest height the moment the pulse fires.
    private static final int HEALED_BURST_PIXELS = 10;
    private static final double HEALED_BURST_SPEED = 0.07;
    private static final double HEALED_BURST_HEIGHT_SHARE = 0.6;

    // A few motes drift off each healed entity, the same rising recipe as the charge motes.
    private static final int HEALED_MOTES = 3;
    private static final double HEALED_MOTE_SPREAD = 0.4;

    private static final RandomSource RANDOM = JavaRandom.ofNanoTime();

    private HealerLook() {
    }

    // The charge: called each tick with the charge progress, so the look ramps with it.
    public static void tickCharge(HealerEntity healer, float progress) {
        // Any level that is not a ClientLevel gets no particles, so calling this for a healer in a
        // non-client level does nothing.
        if (!(healer.f_19853_ instanceof ClientLevel clientLevel)) {
            return;
        }

        // Ring inward from the start radius to the end radius as the charge progresses.
        if (healer.f_19797_ % CHARGE_RING_INTERVAL_TICKS == 0) {
            double radius = Mth.m_14139_(progress, CHARGE_RING_START_RADIUS, CHARGE_RING_END_RADIUS);

            GreedDripParticle.spawnGatheringRing(clientLevel, healer.m_20185_(), healer.m_20186_(), healer.m_20189_(),
                    GreedDripParticle.scaleForParticleSetting(CHARGE_RING_PIXELS), radius, HEAL_COLORS);
        }

        // Motes: the rate climbs with the charge, starting from half.
        float perSecond = GreedDripParticle.scalePixelsPerSecondForParticleSetting(
                CHARGE_MOTES_PER_SECOND * (0.5F + progress));

        // Rate example: progress 0 gives 10 × 0.5 = 5 motes per second and progress 1 gives 15,
        // both before the particle-setting scaling. The loop spawns whatever count
        // rollPixelsThisTick returns for this one tick, and a count of zero spawns nothing.
        for (int attempt = GreedDripParticle.rollPixelsThisTick(RANDOM, perSecond); attempt > 0; attempt--) {
            // Each mote starts 0.6 of m_20206_ above m_20186_, with both horizontal offsets
            // centred by (nextDouble() - 0.5) and scaled by CHARGE_MOTE_SPREAD, so the motes
            // scatter rather than stack on one point.
            GreedDripParticle.spawnRisingMote(clientLevel,
                    healer.m_20185_() + (RANDOM.nextDouble() - 0.5) * CHARGE_MOTE_SPREAD,
                    healer.m_20186_() + healer.m_20206_() * CHARGE_MOTE_HEIGHT_SHARE,
                    healer.m_20189_() + (RANDOM.nextDouble() - 0.5) * CHARGE_MOTE_SPREAD,
                    HEAL_COLORS);
        }
    }

    // The pulse: a ground ring at the pulse point, plus a burst and motes on each healed entity.
    public static void pulse(ClientLevel clientLevel, double pulseX, double pulseY, double pulseZ,
                             List<Integer> healedEntityIds) {
        // The ground puff is spawned before the list is read, so an empty healedEntityIds still
        // shows the pulse ring.
        GreedDripParticle.spawnGroundPuff(clientLevel, pulseX, pulseY, pulseZ,
                GreedDripParticle.scaleForParticleSetting(PULSE_RING_PIXELS), PULSE_RING_RADIUS, HEAL_COLORS);

        // Only entities this client can resolve get the burst and the motes.
        for (int healedId : healedEntityIds) {
            // Ids are looked up in this client's level. A null result skips only that id, and the
            // remaining ids are still handled.
            Entity healed = clientLevel.m_6815_(healedId);

            if (healed == null) {
                continue;
            }

            // Computed once and shared by the burst and the motes, so both start 0.6 of m_20206_
            // above m_20186_.
            double burstHeight = healed.m_20186_() + healed.m_20206_() * HEALED_BURST_HEIGHT_SHARE;

            GreedDripParticle.spawnBurst(clientLevel, healed.m_20185_(), burstHeight, healed.m_20189_(),
                    GreedDripParticle.scaleForParticleSetting(HEALED_BURST_PIXELS), HEALED_BURST_SPEED, HEAL_COLORS);

            // HEALED_MOTES is a fixed 3 per entity and, unlike the burst count, is not passed
            // through scaleForParticleSetting.
            for (int i = 0; i < HEALED_MOTES; i++) {
                GreedDripParticle.spawnRisingMote(clientLevel,
                        healed.m_20185_() + (RANDOM.nextDouble() - 0.5) * HEALED_MOTE_SPREAD,
                        burstHeight,
                        healed.m_20189_() + (RANDOM.nextDouble() - 0.5) * HEALED_MOTE_SPREAD,
                        HEAL_COLORS);
            }
        }
    }
}
