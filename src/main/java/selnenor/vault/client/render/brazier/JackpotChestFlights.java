package selnenor.vault.client.render.brazier;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Vector3f;

import selnenor.vault.block.VaultChestBlock;
import selnenor.vault.block.model.VaultChestModel;
import selnenor.vault.block.render.VaultChestRenderer;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.particles.GreedDripParticle;
import selnenor.vault.client.render.VaultVisibility;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.stat.VaultChestType;
import selnenor.vault.network.message.ClientboundJackpotChestsMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The jackpot celebration on the client: the source chest shakes and charges while particles swarm it and a beam
 * of its type's colour rises, then it erupts and launches chest models that arc out and land on their spots - all
 * from one {@link ClientboundJackpotChestsMessage}.
 *
 * <p>Everything here is cosmetic and local; the landed chests are shown until the real chest appears at the spot.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(value = Dist.CLIENT)
public final class JackpotChestFlights {

    /** How high the chests arc above the straight line from launch to landing, at the flight's midpoint. */
    private static final double ARC_HEIGHT = 2.4;

    /** How far above the source chest's base the chests launch from. */
    private static final double LAUNCH_HEIGHT = 0.55;

    /** How many full turns a chest spins about its vertical axis during one flight. */
    private static final double SPIN_TURNS = 1.0;

    /** How far a chest pitches during the flight, peaking mid-arc. */
    private static final double FLIGHT_TILT = 0.35;

    /** How far a landed chest SQUASHES down before it settles. */
    private static final double SQUASH = 0.6;

    /** How much the squashed chest widens to the sides, relative to the squash. */
    private static final double SQUASH_WIDEN = 0.6;

    /** How much the squash weakens over the settle, 0..1. */
    private static final double SQUASH_SETTLE_EASE = 0.4;

    /** The smallest size a chest has when its flight BEGINS - it grows to full size on the way up. */
    private static final double MIN_GROWTH = 0.3;

    /** How fast (in flight-fractions) the chests grow to full size. */
    private static final double GROWTH_SPEED = 4.0;

    /** Centre and depth of the lid's flapping during a flight, 0..1. */
    private static final double LID_FLAP_BASE = 0.35;
    /**
     * With the depth equal to the base, the flap swings between 0 and 0.7 and never goes negative.
     */
    private static final double LID_FLAP_DEPTH = 0.35;

    /** How many times the lid flaps during one flight. */
    private static final double LID_FLAPS_PER_FLIGHT = 3;

    /** How far a LANDED chest's lid starts open - it closes as the chest settles. */
    private static final float LANDED_LID = 0.7F;

    /** How long a landed chest keeps being drawn while the real chest hasn't appeared at its spot. */
    private static final long KEEP_LANDED_MILLIS = 1_500L;

    /** How long the beam stays at full strength after the last chest lands. */
    private static final long BEAM_FADE_DELAY_MILLIS = 500L;

    /** How long the beam takes to fade out. */
    private static final long BEAM_FADE_MILLIS = 600L;

    /** The beam's strength at full charge. */
    private static final double BEAM_PEAK_STRENGTH = 0.8;

    /** How far the source chest shakes at full charge, and the periods of its two rotation axes. */
    private static final double SHAKE_ANGLE = 0.06;
    /**
     * These values divide the elapsed time, so one full sway lasts 2π times the value: about 157
     * ms about Z and 195 ms about X. Because the two lengths differ, the axes drift out of step.
     */
    private static final double SHAKE_Z_PERIOD_MILLIS = 25.0;
    private static final double SHAKE_X_PERIOD_MILLIS = 31.0;

    /** Centre, depth and period of the source chest's lid rattle while charging. */
    private static final double SHAKE_LID_BASE = 0.3;
    private static final double SHAKE_LID_DEPTH = 0.3;
    /**
     * The rattle uses |sin|, which repeats every π × 60 ≈ 188 ms and keeps the lid between 0.3 and
     * 0.6.
     */
    private static final double SHAKE_LID_PERIOD_MILLIS = 60.0;

    /** The source chest's lid once the charge is over. */
    private static final float SOURCE_OPEN_LID = 0.95F;

    /** How many particles a charging chest draws in each second. */
    private static final float CHARGE_PIXELS_PER_SECOND = 48.0F;

    /** Radius of the ring around the source chest that the charge particles spawn on. */
    private static final double CHARGE_PIXEL_RADIUS = 0.6;

    /** How much INWARD velocity each charge particle starts with. */
    private static final double CHARGE_PIXEL_INWARD = 0.01;

    /** Upward velocity of a charge particle: the minimum plus a random share of the spread. */
    private static final double CHARGE_PIXEL_MIN_RISE = 0.05;
    private static final double CHARGE_PIXEL_RISE_SPREAD = 0.05;

    /** How long a charge particle lives. */
    private static final int CHARGE_PIXEL_LIFE_TICKS = 30;

    /** How many particles burst once the charge is over. */
    private static final int ERUPT_PIXELS = 80;
    /** How fast the erupting particles spray out. */
    private static final double ERUPT_SPEED = 0.14;

    /** How high above the source chest's base the eruption spawns. */
    private static final double ERUPT_HEIGHT = 0.8;

    /** How many particles a flying chest trails per second. */
    private static final float TRAIL_PIXELS_PER_SECOND = 36.0F;
    /** How high above a flying chest's pose its trail spawns. */
    private static final double TRAIL_HEIGHT = 0.4;
    /** A slight upward velocity for the trail particles. */
    private static final double TRAIL_RISE = 0.01;
    /** How long a trail particle lives. */
    private static final int TRAIL_LIFE_TICKS = 14;
    /** Drag passed to each trail particle. */
    private static final double TRAIL_DRAG = 0.9;

    /** How many particles burst as each chest lands. */
    private static final int LANDING_PIXELS = 10;

    /** How fast the landing particles spray out. */
    private static final double LANDING_SPEED = 0.06;

    /** How high above the landing spot a landing burst spawns. */
    private static final double LANDING_HEIGHT = 0.5;

    /** The colour used for a block that isn't a vault chest, or a chest type without its own colour. */
    private static final int DEFAULT_RGB = 0xFFD34E;

    /** One chest's whole route: where it lands and how it turns on the way. */
    private static final class Flight {
        private final int index;
        private final BlockPos spot;
        /** The yaw the chest ends its flight and rests at, from the landing's facing. */
        private final double finalYaw;
        /** +-1: some chests spin one way, some the other. */
        private final double spinDirection;
        /** Whether this chest's landing burst has been spawned yet. */
        private boolean burstOnLanding;

        private Flight(final int index, final BlockPos spot, final double finalYaw, final double spinDirection) {
            this.index = index;
            this.spot = spot;
            this.finalYaw = finalYaw;
            this.spinDirection = spinDirection;
        }
    }

    /** One jackpot burst: the source chest, its colour, and the chests flying out of it. */
    private static final class Burst {
        private final BlockPos origin;
        /** The chest block being thrown - picks the material the flights render with, and the block that
         *  counts as the real chest at a landing spot. */
        private final Block block;
        private final int rgb;
        private final List<Flight> flights;
        private final long startedAtMillis;
        /** Whether the eruption burst has spawned - it happens ONCE, when the charge is over. */
        private boolean erupted;

        private Burst(final BlockPos origin, final Block block, final int rgb, final List<Flight> flights,
                      final long startedAtMillis) {
            this.origin = origin;
            this.block = block;
            this.rgb = rgb;
            this.flights = flights;
            this.startedAtMillis = startedAtMillis;
        }

        /** Launches start once the 700 ms charge is over, staggered 120 ms apart. */
        private long launchMillis(final int flightIndex) {
            // Every flight lasts 650 ms, and that literal is repeated in lastLandingMillis,
            // flightPose, tickParticles and beams, so all of them must change together. Example:
            // the flight at index 2 launches at 700 + 2 × 120 = 940 ms after the burst starts and
            // lands at 1590 ms.
            return 700L + flightIndex * 120L;
        }

        /** The moment the beam starts to fade: the last chest's landing plus the fade delay. */
        private long lastLandingMillis() {
            // With no flights the index is clamped to 0, so the beam still holds until 700 + 650 +
            // 500 = 1850 ms. With three flights the fade starts at 940 + 650 + 500 = 2090 ms, and
            // the beam is gone by 2690 ms.
            return launchMillis(Math.max(0, this.flights.size() - 1))
                    + 650L + BEAM_FADE_DELAY_MILLIS;
        }

        /** Where this chest is along its route right now, or empty while it's still waiting to launch / is done. */
        private Optional<ChestPose> flightPose(final Flight flight, final long now) {
            // The share is negative before launch, 0..1 while in the air, and 1 or more once the
            // chest has landed.
            final double share = (now - this.startedAtMillis - launchMillis(flight.index)) / 650.0;
            if (share < 0) {
                return Optional.empty();
            }
            final Vec3 from = Vec3.m_82539_(this.origin).m_82520_(0, LAUNCH_HEIGHT, 0);
            final Vec3 to = Vec3.m_82539_(flight.spot);
            if (share < 1.0) {
                // Height is a parabolic hump on top of the line between launch and landing, so the chests fly
                // UP out of the source and drop in from above.
                final double x = Mth.m_14139_(share, from.f_82479_, to.f_82479_);
                final double z = Mth.m_14139_(share, from.f_82481_, to.f_82481_);
                // The hump 4 × ARC_HEIGHT × s × (1 − s) is zero at both ends and peaks at s = 0.5,
                // at 4 × 2.4 × 0.25 = 2.4 blocks above the line.
                final double y = Mth.m_14139_(share, from.f_82480_, to.f_82480_)
                        + 4.0 * ARC_HEIGHT * share * (1 - share);
                // The spin eases out so the chest finishes facing its final yaw.
                final double yaw = flight.finalYaw + flight.spinDirection * SPIN_TURNS * Math.PI * 2
                        * Easing.EASE_OUT_CUBIC.calc((float) share);
                // The eased spin ends exactly SPIN_TURNS whole turns past finalYaw, so switching
                // to the landed pose at finalYaw shows no jump. A non-whole SPIN_TURNS would snap
                // the chest on landing. The tilt is also zero at both ends, matching the landed
                // pose's zero tilt.
                final double tilt = Math.sin(share * Math.PI) * FLIGHT_TILT * flight.spinDirection;
                // Small at launch, full size early in the flight.
                final double growth = Mth.m_14008_(share * GROWTH_SPEED, MIN_GROWTH, 1.0);
                // The lid flaps as the chest sails.
                final double lid = LID_FLAP_BASE + LID_FLAP_DEPTH * Math.sin(share * Math.PI * 2 * LID_FLAPS_PER_FLIGHT);
                // Growth stays at 0.3 until share 0.075 and reaches full size at share 0.25, about
                // 163 ms into the flight. The three scales are equal in the air.
                return Optional.of(new ChestPose(x, y, z, yaw, tilt, growth, growth, growth, lid));
            }
            // Landed: squash as it hits and settle, until the real chest shows up or the hold runs out.
            final long landedFor = now - this.startedAtMillis - launchMillis(flight.index) - 650L;
            // A landed model is dropped after 1500 ms even if the real chest never appears. It is
            // dropped at once when the block at the spot is Burst.block.
            if (landedFor > KEEP_LANDED_MILLIS || hasRealChest(flight)) {
                return Optional.empty();
            }
            // The squash runs over the first 260 ms after landing. At settle 0.5 the squash is 1 ×
            // 0.6 × (1 − 0.2) = 0.48, giving height 0.52 and width 1.288. It is zero again at
            // settle 1, so the chest rests at full size.
            final double settle = Mth.m_14008_(landedFor / 260.0, 0.0, 1.0);
            final double squash = Math.sin(settle * Math.PI) * SQUASH * (1 - settle * SQUASH_SETTLE_EASE);
            // The lid starts open and closes as the chest settles.
            final double lid = LANDED_LID * (1 - settle);
            // The landed pose sits at the spot with the final yaw and zero tilt.
            return Optional.of(new ChestPose(to.f_82479_, to.f_82480_, to.f_82481_, flight.finalYaw, 0,
                    1.0 + squash * SQUASH_WIDEN, 1.0 - squash, 1.0 + squash * SQUASH_WIDEN, lid));
        }

        /** Once the real chest stands at the landing spot, the flying model is no longer drawn. */
        private boolean hasRealChest(final Flight flight) {
            final ClientLevel level = Minecraft.m_91087_().f_91073_;
            // With no level loaded this is false, so the landed model stays for the full hold.
            return level != null && level.m_8055_(flight.spot).m_60713_(this.block);
        }

        private void tickParticles(final ClientLevel level, final long now) {
            final long elapsed = now - this.startedAtMillis;
            // Every particle in a burst takes the single colour of its chest type.
            final int colors[] = { this.rgb };
            // All phases are timed from the burst's start in wall-clock milliseconds, not in
            // ticks.
            if (elapsed < 700L) {
                // The CHARGE: particles spawn on a ring around the source chest and drift inward and up.
                int pixels = GreedDripParticle.rollPixelsThisTick(RANDOM, CHARGE_PIXELS_PER_SECOND);
                while (pixels-- > 0) {
                    final double angle = RANDOM.nextDouble() * Math.PI * 2;
                    final double cosA = Math.cos(angle);
                    final double sinA = Math.sin(angle);
                    GreedDripParticle.spawnPixelPassingThroughBlocks(level,
                            this.origin.m_123341_() + 0.5 + cosA * CHARGE_PIXEL_RADIUS,
                            this.origin.m_123342_() + 0.1,
                            this.origin.m_123343_() + 0.5 + sinA * CHARGE_PIXEL_RADIUS,
                            -cosA * CHARGE_PIXEL_INWARD,
                            CHARGE_PIXEL_MIN_RISE + RANDOM.nextDouble() * CHARGE_PIXEL_RISE_SPREAD,
                            -sinA * CHARGE_PIXEL_INWARD,
                            CHARGE_PIXEL_LIFE_TICKS, colors);
                }
            } else if (!this.erupted) {
                // The charge's END is a single burst off the source chest.
                this.erupted = true;
                // The flag makes the eruption fire on the first tick at or after 700 ms and never
                // again.
                GreedDripParticle.spawnBurst(level, this.origin.m_123341_() + 0.5,
                        this.origin.m_123342_() + ERUPT_HEIGHT, this.origin.m_123343_() + 0.5,
                        GreedDripParticle.scaleForParticleSetting(ERUPT_PIXELS), ERUPT_SPEED, colors);
            }
            for (final Flight flight : this.flights) {
                final Optional<ChestPose> pose = flightPose(flight, now);
                // This uses the same share formula and the same `now` as flightPose, so the two
                // agree on whether the chest is airborne.
                final double share = (elapsed - launchMillis(flight.index)) / 650.0;
                // A landed pose is present too, so the share bounds limit trails to the airborne
                // part of the flight.
                if (pose.isPresent() && share > 0 && share < 1.0) {
                    // A TRAIL follows every chest while it's in the air.
                    int pixels = GreedDripParticle.rollPixelsThisTick(RANDOM, TRAIL_PIXELS_PER_SECOND);
                    while (pixels-- > 0) {
                        GreedDripParticle.spawnPixel(level, pose.get().x, pose.get().y + TRAIL_HEIGHT,
                                pose.get().z, 0, TRAIL_RISE, 0, 0, TRAIL_DRAG, TRAIL_LIFE_TICKS, colors);
                    }
                    // This skips the landing check, which cannot apply while the share is below 1.
                    continue;
                }
                // Each chest's own small burst as it lands.
                if (share >= 1.0 && !flight.burstOnLanding) {
                    // The landing burst fires once per flight, even when the real chest is already
                    // there and the landed model is never drawn.
                    flight.burstOnLanding = true;
                    GreedDripParticle.spawnBurst(level, flight.spot.m_123341_() + 0.5,
                            flight.spot.m_123342_() + LANDING_HEIGHT, flight.spot.m_123343_() + 0.5,
                            GreedDripParticle.scaleForParticleSetting(LANDING_PIXELS), LANDING_SPEED, colors);
                }
            }
        }

        private boolean isFinished(final long now) {
            final long elapsed = now - this.startedAtMillis;
            // A burst ends only after its beam has faded and every flight has launched and lost
            // its pose. The launch check keeps a flight still waiting to launch, whose pose is
            // also empty, from counting as done. With no flights, allMatch is true and the burst
            // ends at 2450 ms.
            return elapsed > lastLandingMillis() + BEAM_FADE_MILLIS
                    && this.flights.stream().allMatch(f -> flightPose(f, now).isEmpty()
                    && elapsed > launchMillis(f.index));
        }
    }

    private record ChestPose(double x, double y, double z, double yaw, double tilt,
                             double scaleX, double scaleY, double scaleZ, double lid) {
    }

    private JackpotChestFlights() {
    }

    /** Starts a burst: the source chest charges, then launches one chest model per landing in the message. */
    public static void start(final ClientboundJackpotChestsMessage message) {
        final Block block = ForgeRegistries.BLOCKS.getValue(message.chestBlockId());
        // An unknown block id drops the whole message, and no burst starts.
        if (block == null) {
            return;
        }

        final List<Flight> flights = new ArrayList<>();
        for (final ClientboundJackpotChestsMessage.Landing landing : message.landings()) {
            // The landing's facing, in degrees, becomes the chest's final yaw in radians.
            flights.add(new Flight(flights.size(), landing.spot(),
                    -landing.facing().m_122435_() * 0.017453292F,
                    RANDOM.nextBoolean() ? 1 : -1));
        }
        // Bursts from another level are dropped before this one is added.
        final ClientLevel level = Minecraft.m_91087_().f_91073_;
        // clear() resets BURSTS_LEVEL to null, so the new level must be stored after it. A null
        // level is stored as it is, and the next client tick then clears the burst.
        if (level != BURSTS_LEVEL) {
            clear();
            BURSTS_LEVEL = level;
        }
        // The burst's clock starts here, so the charge begins at once.
        BURSTS.add(new Burst(message.origin(), block, rgbOf(block), flights, System.currentTimeMillis()));
    }

    /** Drops every running burst. */
    public static void clear() {
        BURSTS.clear();
        // Forgetting the level lets the next start bind the bursts to whatever level is loaded
        // then.
        BURSTS_LEVEL = null;
    }

    /** True while any burst is running. */
    public static boolean hasBeams() {
        // This stays true after every beam has faded, while landed chests are still being held.
        return !BURSTS.isEmpty();
    }

    /** The beams to paint this frame - one per burst whose beam hasn't faded out yet. */
    public static List<Beam> beams(final long now) {
        final List<Beam> beams = new ArrayList<>();
        for (final Burst burst : BURSTS) {
            final long elapsed = now - burst.startedAtMillis;
            // The beam rises and strengthens over the charge...
            final double charge = Mth.m_14008_(elapsed / 700.0, 0, 1);
            // ...and fades after the last chest has landed.
            final double fade = elapsed <= burst.lastLandingMillis() ? 1.0
                    : Mth.m_14008_(1.0 - (elapsed - burst.lastLandingMillis()) / (double) BEAM_FADE_MILLIS, 0, 1);
            // A faded beam is left out here, but the burst itself is removed only by the client
            // tick.
            if (fade <= 0) {
                continue;
            }
            // The strength climbs from 0.4 at the start of the charge to 0.8 at 700 ms, then
            // scales down with the fade. The rise reaches 1 when the charge ends.
            beams.add(new Beam(burst.origin, burst.rgb, charge, BEAM_PEAK_STRENGTH * (0.5 + 0.5 * charge) * fade));
        }
        return beams;
    }

    /** One beam a jackpot burst is throwing right now. */
    public record Beam(BlockPos origin, int rgb, double rise, double strength) {
    }

    /**
     * How the source chest at `pos` should move this frame, or empty if `pos` isn't the source of a burst.
     */
    public static Optional<SourceMotion> sourceMotion(final BlockPos pos) {
        final long now = System.currentTimeMillis();
        for (final Burst burst : BURSTS) {
            // If several bursts share this position, only the first one is used.
            if (!burst.origin.equals(pos)) {
                continue;
            }
            final long elapsed = now - burst.startedAtMillis;
            if (elapsed >= 700L) {
                // Once the charge is over the source chest stands still, wide open.
                return Optional.of(new SourceMotion(0, 0, SOURCE_OPEN_LID));
            }
            final double charge = Mth.m_14008_(elapsed / 700.0, 0, 1);
            final double shake = SHAKE_ANGLE * charge;
            // The shake angle grows linearly to 0.06 radians by the end of the charge.
            return Optional.of(new SourceMotion(
                    (float) (shake * Math.cos(elapsed / SHAKE_X_PERIOD_MILLIS)),
                    (float) (shake * Math.sin(elapsed / SHAKE_Z_PERIOD_MILLIS)),
                    (float) (SHAKE_LID_BASE + SHAKE_LID_DEPTH * Math.abs(Math.sin(elapsed / SHAKE_LID_PERIOD_MILLIS)))));
        }
        return Optional.empty();
    }

    /** Where a source chest's model should be this frame: its shake and its lid openness. */
    public record SourceMotion(float rotationX, float rotationZ, float lidOpenness) {
    }

    private static final List<Burst> BURSTS = new ArrayList<>();
    /** The level the current bursts were started in. */
    @Nullable
    private static ClientLevel BURSTS_LEVEL;
    private static final RandomSource RANDOM = JavaRandom.ofNanoTime();

    /** Lazily built on the first render. */
    @Nullable
    private static VaultChestModel CHEST_MODEL;

    @SubscribeEvent
    public static void onClientTick(final TickEvent.ClientTickEvent event) {
        // Work happens only in the END phase, once per client tick.
        if (event.phase != TickEvent.Phase.END || BURSTS.isEmpty()) {
            return;
        }
        final ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Leaving or switching the level drops every burst, so none carries over into another
        // level.
        if (level == null || level != BURSTS_LEVEL) {
            clear();
            return;
        }
        final long now = System.currentTimeMillis();
        final Iterator<Burst> it = BURSTS.iterator();
        while (it.hasNext()) {
            final Burst burst = it.next();
            burst.tickParticles(level, now);
            // Bursts are removed through the iterator because the list is being iterated at the
            // same time.
            if (burst.isFinished(now)) {
                it.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onRenderLevelStage(final RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || BURSTS.isEmpty()) {
            return;
        }
        final Minecraft mc = Minecraft.m_91087_();
        final ClientLevel level = mc.f_91073_;
        if (level == null || level != BURSTS_LEVEL) {
            return;
        }
        // The model is built once and reused for every later frame.
        if (CHEST_MODEL == null) {
            CHEST_MODEL = new VaultChestModel(
                    mc.m_167973_().m_171103_(VaultChestModel.MOSSY_LOCATION));
        }
        final long now = System.currentTimeMillis();
        final Vec3 cam = event.getCamera().m_90583_();
        final PoseStack poseStack = event.getPoseStack();
        final MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();

        for (final Burst burst : BURSTS) {
            final Material material = VaultChestRenderer.NORMAL_MATERIAL_MAP.get(burst.block);
            // A block with no entry in NORMAL_MATERIAL_MAP draws none of its chests, though its
            // particles and beam still run.
            if (material == null) {
                continue;
            }
            for (final Flight flight : burst.flights) {
                final Optional<ChestPose> pose = burst.flightPose(flight, now);
                if (pose.isEmpty()) {
                    continue;
                }
                final ChestPose p = pose.get();
                // Lit like placed vault loot at the chest's position.
                final int light = VaultVisibility.liftVaultLootLight(level,
                        LevelRenderer.m_109541_(level, new BlockPos(p.x, p.y + 0.5, p.z)));

                // Each chest pushes its own pose and pops it at the end, so its transforms don't
                // reach the next chest.
                poseStack.m_85836_();
                // The translation is camera-relative because this stage's pose stack carries only
                // the camera's rotation.
                poseStack.m_85837_(p.x - cam.f_82479_, p.y - cam.f_82480_, p.z - cam.f_82481_);
                poseStack.m_85845_(Vector3f.f_122225_.m_122270_((float) p.yaw));
                poseStack.m_85845_(Vector3f.f_122223_.m_122270_((float) p.tilt));
                poseStack.m_85841_((float) p.scaleX, (float) p.scaleY, (float) p.scaleZ);
                // The corner shift comes after rotation and scaling, so yaw, tilt and squash act
                // about the pose point rather than the model's corner.
                poseStack.m_85837_(-0.5, 0.0, -0.5);
                // The one model is shared by every chest, so its lid and open state must be set
                // again before each render.
                CHEST_MODEL.setLidAngle((float) p.lid);
                CHEST_MODEL.setOpened(true);
                CHEST_MODEL.m_7695_(poseStack, material.m_119194_(buffers, RenderType::m_110452_), light,
                        OverlayTexture.f_118083_,
                        1.0F, 1.0F, 1.0F, 1.0F);
                poseStack.m_85849_();
            }
        }

        // This draws everything queued into the shared buffer source above, in this stage.
        buffers.m_109911_();
    }

    /** The beam and particle colour for a chest block, by its vault chest type. */
    private static int rgbOf(final Block block) {
        if (block instanceof VaultChestBlock chest) {
            VaultChestType type = chest.getType();
            return switch (type) {
                case WOODEN -> 0xD6AA6E;
                case GILDED -> 0xFFD650;
                case LIVING -> 0x78E65A;
                case ORNATE -> 0xEB50AA;
                default -> DEFAULT_RGB;
            };
        }
        return DEFAULT_RGB;
    }
}
