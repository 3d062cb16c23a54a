/*
 * Times a batch of thrown blocks: one packet gives tracking clients every flight to animate, and
 * the server schedules the matching sounds, landing puffs and placements in ticks converted from
 * milliseconds. Only the first maxFlights throws fly; the rest are placed together once the last
 * flight settles. Nothing is kept between calls, and each scheduled task checks that its chunk is
 * still loaded before it acts.
 */
package selnenor.vault.world;

import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ClientboundThrownBlocksMessage;
import selnenor.vault.network.message.GreedPixelBurstMessage;
import selnenor.vault.util.ServerScheduler;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

/**
 * Throws blocks from an origin to their spots: one packet tells tracking clients about the flights,
 * and the server schedules the sounds, landing puffs and each throw's {@code place} callback at the
 * matching times.
 */
public final class ThrownBlocks {

    /** Time before the flights begin; a second cue plays at its end. */
    public static final int BEAM_MILLIS = 700;
    /** Flight time on {@link Path#ARC}. */
    public static final int FLIGHT_MILLIS = 650;
    /** Flight time on {@link Path#FROM_SKY}. */
    public static final int FALL_MILLIS = 900;
    /** Delay between a modelled block's landing and its placement. */
    public static final int SETTLE_MILLIS = 260;

    /** The block sent for throws that have no flying model. */
    public static final Block STREAK_ONLY = Blocks.f_50016_;

    /**
     * Picks the flight duration; the path itself is sent to clients in the message.
     */
    public enum Path {
        ARC,
        FROM_SKY;

        /** How long a flight on this path takes. */
        public int flightMillis() {
            return this == FROM_SKY ? FALL_MILLIS : FLIGHT_MILLIS;
        }
    }

    /**
     * One block to throw.
     *
     * @param spot where it lands
     * @param facing which way its model faces
     * @param flightState the visible block; null means {@link #STREAK_ONLY} — no model
     * @param place run when the block is to be placed at {@code spot}
     */
    public record Throw(BlockPos spot, Direction facing, @Nullable BlockState flightState, Runnable place) {
        /**
         * Uses north as a placeholder facing and no model state, so the throw flies as a streak
         * and is placed on arrival.
         */
        public static Throw streakOnly(BlockPos spot, Runnable place) {
            return new Throw(spot, Direction.NORTH, null, place);
        }

        public boolean hasModel() {
            return flightState != null;
        }

        /** The state sent to clients: {@code flightState}, or {@link #STREAK_ONLY}'s default state without one. */
        private BlockState shownState() {
            return flightState == null ? STREAK_ONLY.m_49966_() : flightState;
        }
    }

    private ThrownBlocks() {
    }

    /** {@link #throwFrom(VirtualWorld, BlockPos, boolean, Path, int, int, List, boolean)} with the beacon sound. */
    public static int throwFrom(VirtualWorld world, BlockPos origin, boolean shakesSource, Path path, int staggerMillis, int maxFlights, List<Throw> throwsToMake) {
        return throwFrom(world, origin, shakesSource, path, staggerMillis, maxFlights, throwsToMake, true);
    }

    /**
     * Sends the first {@code maxFlights} throws as flights, {@code staggerMillis} apart, and places
     * the remaining throws once the last flight has settled. Returns the whole show's length in ticks.
     */
    public static int throwFrom(VirtualWorld world, BlockPos origin, boolean shakesSource, Path path, int staggerMillis, int maxFlights, List<Throw> throwsToMake, boolean beaconSound) {
        // Example: 10 throws with maxFlights 4 fly indices 0 to 3 and place 4 to 9 after settling;
        // a maxFlights of 0 or less sends an empty flight list.
        int total = Math.max(0, Math.min(maxFlights, throwsToMake.size()));
        List<ClientboundThrownBlocksMessage.Landing> landings = new ArrayList<>();
        for (int index = 0; index < total; index++) {
            Throw each = throwsToMake.get(index);
            // The state travels as its numeric block-state id.
            landings.add(new ClientboundThrownBlocksMessage.Landing(each.spot(), each.facing(), Block.m_49956_(each.shownState())));
        }
        ModNetwork.send(
                new ClientboundThrownBlocksMessage(origin, shakesSource, path, staggerMillis, landings),
                PacketDistributor.TRACKING_CHUNK.with(() -> world.m_46745_(origin)));
        if (beaconSound) {
            world.m_5594_(null, origin, SoundEvents.f_11736_,
                    SoundSource.BLOCKS, 1.0F, 1.6F);
        }
        // The second cue, as the flights begin.
        ServerScheduler.INSTANCE.schedule(
                ticksFromMillis(BEAM_MILLIS), () -> {
                    // Skipped if the origin's chunk was unloaded during the beam delay.
                    if (world.m_46749_(origin)) {
                        world.m_5594_(null, origin, SoundEvents.f_11930_,
                                SoundSource.BLOCKS, 1.2F, 0.9F);
                    }
                });

        // Starts at BEAM_MILLIS, so with no flights the leftovers settle at 700 + 260 = 960 ms,
        // which is 20 ticks.
        int latestArrival = BEAM_MILLIS;
        for (int index = 0; index < total; index++) {
            Throw each = throwsToMake.get(index);
            // Example: on ARC with a 100 ms stagger, index 2 arrives at 700 + 200 + 650 = 1550 ms,
            // tick 31, and with a model is placed at 1810 ms, tick 37.
            int arrival = BEAM_MILLIS + index * staggerMillis + path.flightMillis();
            // With a non-negative stagger each index arrives later than the one before, so the
            // last value assigned is the latest arrival.
            latestArrival = arrival;

            // Only modelled flights get a landing puff and thud.
            if (each.hasModel()) {
                ServerScheduler.INSTANCE.schedule(ticksFromMillis(arrival),
                        () -> landThud(world, each.spot()));
            }

            // Modelled flights place after settling; streak-only flights place on arrival.
            int placeMillis = each.hasModel() ? arrival + SETTLE_MILLIS : arrival;
            ServerScheduler.INSTANCE.schedule(ticksFromMillis(placeMillis), () -> {
                if (world.m_46749_(each.spot())) {
                    each.place().run();
                }
            });
        }

        // Throws beyond the flight limit don't fly: they are placed, with a puff, once the last flight has settled.
        int settleMillis = latestArrival + SETTLE_MILLIS;
        // All leftover throws share one tick, even when the last flight was streak-only and
        // already placed on arrival.
        for (int index = total; index < throwsToMake.size(); index++) {
            Throw each = throwsToMake.get(index);
            ServerScheduler.INSTANCE.schedule(ticksFromMillis(settleMillis), () -> {
                if (!world.m_46749_(each.spot())) {
                    return;
                }

                each.place().run();
                // Thirteen pixels, half a modelled landing's count, at the same radius.
                GreedPixelBurstMessage.sendGroundPuff(world,
                        Vec3.m_82539_(each.spot()), false, 13,
                        LANDING_PUFF_RADIUS);
            });
        }
        // With a non-negative stagger, no placement is scheduled after this tick, so callers can
        // wait on it for the whole show.
        return ticksFromMillis(settleMillis);
    }

    /** A modelled flight's landing: a ground puff of {@link #LANDING_PIXEL_COUNT} pixels plus a thud. */
    private static void landThud(VirtualWorld world, BlockPos spot) {
        if (!world.m_46749_(spot)) {
            return; // the chunk is no longer loaded
        }

        GreedPixelBurstMessage.sendGroundPuff(world, Vec3.m_82539_(spot), false, LANDING_PIXEL_COUNT,
                LANDING_PUFF_RADIUS);
        // The thud plays at the landing spot, pitched below normal.
        world.m_5594_(null, spot, SoundEvents.f_12635_, SoundSource.BLOCKS, 1.0F, 0.7F);
    }

    /**
     * Pixels in a modelled landing's puff; leftover placements send a fixed, smaller count.
     */
    private static final int LANDING_PIXEL_COUNT = 26;

    private static final float LANDING_PUFF_RADIUS = 0.9F;

    /** Milliseconds to server ticks, rounded up, at least one. */
    public static int ticksFromMillis(int millis) {
        // Adding 49 before dividing rounds up: 700 ms gives 14 ticks and 701 gives 15, while 0 or
        // negative input still gives 1.
        return Math.max(1, (millis + 49) / 50);
    }
}
