/*
 * Spawns the client particles of a picked lab pod, one batch per call to tickPicked. Each call
 * makes a fresh nano-time random and derives the colours from the pod's identity colour. It always
 * emits the rising swirl on the pod floor. Only once PowerCable.laidShare reports the cable fully
 * laid does it add motes riding from the cable start to the controller and a beacon above the
 * controller. Per-second rates are rolled into whole per-tick counts through
 * GreedDripParticle.rollPixelsThisTick.
 */
package selnenor.vault.client.particles;

import selnenor.vault.block.challenge.EliteControllerProxyBlock;
import selnenor.vault.block.entity.challenge.EliteControllerProxyBlockEntity;
import selnenor.vault.client.render.PowerCable;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-side particles of a picked lab pod: a swirl of motes rising inside the pod, and, once the
 * cable is fully laid, motes riding the cable to the controller and a beacon above the controller.
 * Everything is coloured from the pod's identity colour through {@link PowerCable.Look}.
 */
@OnlyIn(Dist.CLIENT)
public final class LabPodEffects {

    private static final double TICKS_PER_SECOND = 20.0;
    // Offset from a block corner to its centre.
    private static final double HALF_BLOCK = 0.5;
    private static final double POD_GLASS_HALF_WIDTH = 1.5;
    private static final double POD_FLOOR_HEIGHT = 1.0;
    private static final double SWIRL_TOP_HEIGHT = POD_FLOOR_HEIGHT + 6.0;
    private static final float SWIRL_MOTES_PER_SECOND = 26.0F;
    /**
     * The swirl's spread is 1.1 times the glass half width, 1.65 blocks, so motes reach just
     * beyond the 1.5-block glass; the other arguments go to PowerMotes.Rise as they stand.
     */
    private static final PowerMotes.Rise SWIRL = new PowerMotes.Rise(
            POD_GLASS_HALF_WIDTH * 1.1, 0.065, 0.0, 0.5 * 0.035, 90, 0.20F, 0.40F
    );
    private static final double BEACON_BASE_HEIGHT = 2.3;
    private static final float BEACON_PIXELS_PER_SECOND = 40.0F;
    private static final double CABLE_RIDER_BLOCKS_PER_TICK = 0.22;
    private static final float CABLE_RIDERS_PER_SECOND = 22.0F;
    private static final float CABLE_SPARKS_PER_SECOND = 7.0F;

    private LabPodEffects() {
    }

    /**
     * One tick of a picked pod: the swirl on its floor always, and the cable riders and the
     * controller's beacon once the cable is fully laid.
     */
    public static void tickPicked(EliteControllerProxyBlockEntity pod) {
        BlockPos controllerPos = pod.getController();
        BlockState state = pod.m_58900_();
        // Bails out on a non-client level, before a controller is linked, or when the state lacks
        // FACING, which the pod-floor and cable positions below are built from.
        if (!(pod.m_58904_() instanceof ClientLevel world) || controllerPos == null
                || !state.m_61138_(EliteControllerProxyBlock.FACING)) {
            return;
        }

        // A new random is seeded from the nano clock on every tick, so nothing here is repeatable
        // between calls.
        RandomSource random = JavaRandom.ofNanoTime();
        BlockPos podPos = pod.m_58899_();
        PowerCable.Look egg = PowerCable.Look.of(pod.getIdentityRgb());
        // The swirl and the cable riders share this palette; the beacon mixes the hot colour, this
        // palette's first colour and the core colour.
        int[] core = ChampionAuraLook.paletteOf(egg.coreRgb());

        tickSwirl(world, EliteControllerProxyBlock.podFloorCentre(podPos, EliteControllerProxyBlock.awayFromPillar(state)), core, random);

        // Nothing runs along the cable until it has been laid completely.
        if (PowerCable.laidShare(pod.ticksSincePicked(world.m_46467_())) < 1.0) {
            return;
        }

        // Riders travel 0.22 blocks per tick along the cable; rider and spark counts are rolled
        // separately from 22 and 7 per second.
        PowerMotes.rideCable(
                world, EliteControllerProxyBlock.cableStart(podPos, state), EliteControllerProxyBlock.cableEnd(podPos, state, controllerPos),
                CABLE_RIDER_BLOCKS_PER_TICK,
                GreedDripParticle.rollPixelsThisTick(random, CABLE_RIDERS_PER_SECOND),
                GreedDripParticle.rollPixelsThisTick(random, CABLE_SPARKS_PER_SECOND),
                core, random
        );

        // Adding 0.5 centres the beacon on the controller's block column; its base sits 2.3 blocks
        // above the block's bottom corner.
        PowerMotes.beacon(
                world, controllerPos.m_123341_() + HALF_BLOCK, controllerPos.m_123342_() + BEACON_BASE_HEIGHT, controllerPos.m_123343_() + HALF_BLOCK,
                GreedDripParticle.rollPixelsThisTick(random, BEACON_PIXELS_PER_SECOND),
                new int[]{ egg.hotRgb(), core[0], egg.coreRgb() }, random
        );
    }

    private static void tickSwirl(ClientLevel world, BlockPos podFloorCentre, int[] core, RandomSource random) {
        // At 26 motes per second, this comes to about 1.3 motes per tick on average.
        int motes = GreedDripParticle.rollPixelsThisTick(random, SWIRL_MOTES_PER_SECOND);
        for (int i = 0; i < motes; i++) {
            // Each mote starts 1 block above the floor block's centre and rises to 7 blocks above
            // it, the 1-block floor offset plus the 6-block swirl.
            PowerMotes.rise(
                    world,
                    podFloorCentre.m_123341_() + HALF_BLOCK, podFloorCentre.m_123342_() + POD_FLOOR_HEIGHT, podFloorCentre.m_123343_() + HALF_BLOCK,
                    podFloorCentre.m_123342_() + SWIRL_TOP_HEIGHT,
                    SWIRL, core, random
            );
        }
    }
}
