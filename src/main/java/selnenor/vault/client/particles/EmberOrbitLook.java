/*
 * Draws embers circling a living entity on one or more rings. tick runs every client tick and
 * advances a spin phase stored in the entity's persistent data. flare stores the current level
 * time, which leftToSpin turns into a factor that falls from 1 to 0 over 30 ticks and speeds up
 * the spin and enlarges the embers. emberAt maps the phase and ring index to a point, and flare
 * reuses the last stored phase, so its pops appear where the embers were last drawn.
 */
package selnenor.vault.client.particles;

import selnenor.vault.gear.etching.EmberOrbit;
import selnenor.vault.gear.unique.OrbitRing;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The look of the {@link EmberOrbit} effect: embers circling the entity on one or more rings,
 * spinning faster and growing for a while after a flare. Classic mode uses vanilla flame
 * particles; otherwise the trail and pop come from {@link FireballLook}.
 */
@OnlyIn(Dist.CLIENT)
public final class EmberOrbitLook {

    /** Ring height as a share of the entity's height. */
    private static final double CHEST_HEIGHT_SHARE = 0.7;

    /** Ring radius: half the entity's width plus this gap, widened per further ring. */
    private static final double FIRST_RING_GAP = 0.4;
    /**
     * For an entity 0.6 wide, the rings sit at radius 0.7, 1.0 and 1.3.
     */
    private static final double RING_SPACING = 0.3;

    /** Ticks per full turn without a flare. */
    private static final int TICKS_PER_TURN = 30;

    /** Extra spin at the start of a flare, as a multiple of the normal speed. */
    private static final double FLARE_EXTRA_SPIN = 3.0;

    /** Ticks a flare takes to fade out. */
    private static final int FLARE_TICKS = 30;

    /** Ember trail size without a flare. */
    private static final float EMBER_SIZE = 0.3F;

    /** Ember trail size at the start of a flare. */
    private static final float FLARE_EMBER_SIZE = 0.7F;

    /** Classic ring-ember cadence. */
    private static final int CLASSIC_FLAME_EVERY_TICKS = 2;

    /** Classic-mode flare pop: flames thrown outward from each ember. */
    private static final int CLASSIC_FLARE_FLAMES = 6;

    /**
     * Each classic pop flame moves at 0.08 outward and 0.08 upward.
     */
    private static final double CLASSIC_FLARE_SPEED = 0.08;

    /** Spin phase and flare tick, stored in the orbited entity's persistent data. */
    private static final String PHASE_KEY = "the_vault:ember_orbit_phase";
    /**
     * The keys live on the orbited entity, so each entity keeps its own phase and flare across
     * calls.
     */
    private static final String FLARE_TICK_KEY = "the_vault:ember_orbit_flare_tick";

    private EmberOrbitLook() { }

    /** Turns the rings and spawns their embers for this tick. */
    public static void tick(ClientLevel level, LivingEntity orbited, int orbitsOn) {
        CompoundTag key = orbited.getPersistentData();

        // The factor is computed before the phase step, so a flare speeds up the very next turn.
        double leftToSpin = leftToSpin(key, level.m_46467_());
        // Normal spin is 2π/30 ≈ 0.209 rad per tick. At the start of a flare it is four times
        // that, about 0.838. With 0.5 of the flare left it is 2.5 times.
        double spinPerTick = (float) (Math.PI * 2) / TICKS_PER_TURN * (1 + FLARE_EXTRA_SPIN * leftToSpin);
        // A missing phase reads as 0. Wrapping at 2π keeps the stored value small.
        double phase = (key.m_128459_(PHASE_KEY) + spinPerTick) % (float) (Math.PI * 2);
        key.m_128347_(PHASE_KEY, phase);

        boolean classic = ClassicAbilityParticles.isClassic();

        // Classic mode draws only on even ticks of the entity. The phase has already been stored
        // above, so skipped ticks still turn the rings.
        if (classic && orbited.f_19797_ % CLASSIC_FLAME_EVERY_TICKS != 0) {
            return;
        }

        // The ember size runs from 0.7 at the start of a flare down to 0.3.
        float emberSize = (float) Mth.m_14139_(leftToSpin, EMBER_SIZE, FLARE_EMBER_SIZE);

        // An orbitsOn of zero or less draws nothing.
        for (int orbit = 0; orbit < orbitsOn; orbit++) {
            Vec3 ember = emberAt(orbited, orbit, phase);

            if (classic) {
                // Classic embers are flames placed at the ring point with no velocity.
                level.m_7106_(ParticleTypes.f_123744_, ember.f_82479_, ember.f_82480_, ember.f_82481_,
                        0, 0, 0);
                continue;
            }

            // The ember moves toward where it will be next tick, so the trail follows the ring.
            Vec3 direction = emberAt(orbited, orbit, phase + spinPerTick).m_82546_(ember);
            // direction is one tick of ring motion, so a stronger flare produces a longer step.
            FireballLook.spawnTrail(level, ember, direction, emberSize, false);
        }
    }

    /** Starts a flare on {@code orbitedId}'s rings and pops every ember. */
    public static void flare(ClientLevel level, int orbitedId) {
        // An id that is missing or does not belong to a living entity is ignored.
        if (!(level.m_6815_(orbitedId) instanceof LivingEntity orbited)) {
            return;
        }

        CompoundTag key = orbited.getPersistentData();
        // Storing the time restarts the flare at full strength, even if one is already fading.
        key.m_128356_(FLARE_TICK_KEY, level.m_46467_());
        // Read before any ember is placed, so the pops line up with the last tick's embers.
        double phase = key.m_128459_(PHASE_KEY);

        // The ring count comes from EmberOrbit.orbitsOn and is re-evaluated on every loop step.
        for (int orbit = 0; orbit < EmberOrbit.orbitsOn(orbited); orbit++) {
            Vec3 ember = emberAt(orbited, orbit, phase);

            if (ClassicAbilityParticles.isClassic()) {
                for (int flame = 0; flame < CLASSIC_FLARE_FLAMES; flame++) {
                    // The six flames are spaced 60° apart.
                    double angle = (float) (Math.PI * 2) * flame / CLASSIC_FLARE_FLAMES;
                    level.m_7106_(ParticleTypes.f_123744_, ember.f_82479_, ember.f_82480_, ember.f_82481_,
                            Math.cos(angle) * CLASSIC_FLARE_SPEED, CLASSIC_FLARE_SPEED,
                            Math.sin(angle) * CLASSIC_FLARE_SPEED);
                }
                continue;
            }

            FireballLook.spawnHitPop(level, ember);
        }
    }

    /**
     * How much of the flare is left — {@code 1.0} the tick of a flare, {@code 0.0} once it has
     * faded or when there was none.
     */
    private static double leftToSpin(CompoundTag key, long now) {
        if (!key.m_128441_(FLARE_TICK_KEY)) {
            return 0;
        }

        // Example: a flare at time 100 read at time 115 gives 1 - 15/30 = 0.5, and at 130 or later
        // it gives 0. The clamp also holds a reading earlier than the stored time at 1.
        return Mth.m_14008_(1 - (now - key.m_128454_(FLARE_TICK_KEY)) / (double) FLARE_TICKS, 0, 1);
    }

    /**
     * The ember position on ring {@code orbit}: every other ring turns the opposite way, and the
     * rings are offset from each other by a third of a turn.
     */
    private static Vec3 emberAt(LivingEntity orbited, int orbit, double phase) {
        // Each further ring adds 0.3 to the radius.
        double ringOffset = orbited.m_20205_() / 2 + FIRST_RING_GAP + RING_SPACING * orbit;
        double runSign = orbit % 2 == 0 ? 1 : -1;
        // Example: ring 0 sits at phase, ring 1 at -phase + 2.094, and ring 2 at phase + 4.189.
        double angle = phase * runSign + (float) (Math.PI * 2) * orbit / 3.0F;

        // Passes the entity's position and height together with the ring's height share, radius
        // and turn length.
        return new OrbitRing(CHEST_HEIGHT_SHARE, ringOffset, TICKS_PER_TURN)
                .pointAround(orbited.m_20182_(), orbited.m_20206_(), angle);
    }
}
