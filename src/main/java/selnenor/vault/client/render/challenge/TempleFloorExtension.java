/*
 * Draws the Temple's Watchers on the client through the boss-floor layer: a lit circle on the
 * floor under the spotlight, glowing panels, rim motes and drips at each watcher eye, and beams
 * from every eye to the caught target during the alarm. Every draw and query first looks up a
 * Temple in ChallengeData.CLIENT whose spotlight is on and returns early without one.
 * drawBelowTelegraphs eases the circle's centre and radius toward the spotlight each frame,
 * keeping the only state held between frames. drawAboveTelegraphs derives one threat value per
 * frame that sets the eyes' colour, alphas, mote count and speed, and whether drips appear. All
 * wall shapes go through emitPanel as upright quads on the eye's along axis.
 */
package selnenor.vault.client.render.challenge;

import selnenor.vault.client.render.boss.floor.BossFloorExtension;
import selnenor.vault.client.render.boss.floor.BossFloorLayerParticle;
import selnenor.vault.client.render.boss.floor.FloorTelegraphLook;
import selnenor.vault.core.vault.challenge.base.ChallengeManager;
import selnenor.vault.core.vault.challenge.temple.TempleChallengeManager;
import selnenor.vault.core.vault.challenge.temple.TempleSpotlight;
import selnenor.vault.core.vault.challenge.temple.WatcherFace;
import selnenor.vault.entity.boss.floor.FloorShape;
import selnenor.vault.entity.boss.floor.FloorTelegraph;
import selnenor.vault.world.data.ChallengeData;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The Watchers' stage, drawn: the spotlight's lit circle on the floor, the glowing eyes on the walls and, during the
 * alarm, the beams from every eye to the one who was caught.
 * <p>
 * The eyes follow the threat: their colour climbs the {@link TempleThreatLook} ramp, the glow behind each face
 * brightens, more and faster motes run the rim, and from half threat on drips pour down below each eye.
 */
@OnlyIn(Dist.CLIENT)
public final class TempleFloorExtension implements BossFloorExtension {

    // ─── The cast light ───────────────────────────────────────────────────────────────────

    private static final float LIGHT_HEIGHT = 0.02F;

    /** Cache cell size of the lit circle, in blocks. */
    private static final double LIGHT_TILE_SIZE = 1.0D;

    /** The rasterizer's seed parameter. */
    private static final int LIGHT_SEED = 0;

    // ─── The alarm beams ──────────────────────────────────────────────────────────────────

    /** Pixels per block of beam. */
    private static final double BEAM_PIXELS_PER_BLOCK = 7.0D;

    /** The beam core's half size at full strength. */
    private static final float BEAM_CORE_HALF_SIZE = 0.05F;

    /** The beam glow's half size at full strength. */
    private static final float BEAM_GLOW_HALF_SIZE = 0.13F;

    /**
     * Beam colours: at every beam point the pale core is emitted on top of the red glow, and the
     * glow's alpha is further scaled by the alarm fade in drawBeam.
     */
    private static final int BEAM_CORE_RGB = 0xFFF6D8;
    private static final int BEAM_GLOW_RGB = 0xFF3B2E;
    private static final int BEAM_GLOW_ALPHA = 150;

    // ─── The faces at the threshold ───────────────────────────────────────────────────────

    /** Alpha of the glow behind the eye, calm and at full threat. */
    private static final int EYE_BACK_ALPHA_CALM = 90;

    /**
     * drawEyeGlow passes threat as the factor between the calm and hot values, so the glow's alpha
     * is 90 at threat 0 and 255 at threat 1.
     */
    private static final int EYE_BACK_ALPHA_HOT = 255;

    /** The haze just behind the eye's front plane, calm and at full threat. */
    private static final int EYE_HAZE_ALPHA_CALM = 25;
    /**
     * Haze alpha, 25 at threat 0 and 150 at threat 1, picked the same way as the back glow.
     */
    private static final int EYE_HAZE_ALPHA_HOT = 150;

    /** The glow sits this far in front of the eye's back plane. */
    private static final double EYE_BACK_FROM_WALL = 0.02D;

    /** The haze sits this far behind the eye's front plane, inset from its edges. */
    private static final double EYE_HAZE_BEHIND_FRONT = 0.03D;
    /**
     * Taken off both half sizes, so the haze panel is 0.08 blocks narrower and shorter than the
     * eye.
     */
    private static final double EYE_HAZE_INSET = 0.04D;

    /** One mote on the rim when calm, up to three more at full threat. */
    private static final int MOTES_CALM = 1;
    /**
     * drawRimMotes adds round(threat × 3): threat 0 gives 1 mote, threat 0.5 gives 1 + round(1.5)
     * = 3, threat 1 gives 4.
     */
    private static final int MOTES_EXTRA_HOT = 3;

    /** Laps of the rim per second when calm, plus the extra at full threat. */
    private static final double MOTE_LAPS_PER_SECOND_CALM = 0.2D;
    /**
     * Speed is 0.2 + 1.0 × threat laps per second, e.g. 0.7 at threat 0.5; every mote on an eye
     * shares it, so their even spacing holds while they run.
     */
    private static final double MOTE_LAPS_PER_SECOND_EXTRA_HOT = 1.0D;

    /**
     * Motes sit 0.015 behind the front plane, run a rectangle inset 0.07 from the eye's edges, and
     * each dot is 0.09 blocks across.
     */
    private static final double MOTE_BEHIND_FRONT = 0.015D;
    private static final double MOTE_INSET = 0.07D;
    private static final double MOTE_HALF_SIZE = 0.045D;

    /** Trail dots behind each mote, fading out. */
    private static final int MOTE_TRAIL = 5;
    /**
     * Distance along the rim between successive trail dots, in the same block units as the rim
     * perimeter.
     */
    private static final double MOTE_TRAIL_STEP = 0.09D;

    /** Below this threat the eyes only glow; from it on, they pour. */
    private static final float POUR_FROM_THREAT = 0.5F;

    /**
     * Drip count is 2 + round(heat × 6), where heat rescales threat from the 0.5 pour line up to 1
     * onto 0..1: threat 0.75 gives heat 0.5 and 5 drips, full threat gives 8.
     */
    private static final int POUR_DRIPS_MIN = 2;
    private static final int POUR_DRIPS_EXTRA = 6;

    /** How far a drip falls before it vanishes, in blocks. */
    private static final double POUR_FALL_BLOCKS = 2.2D;

    /**
     * Each drip repeats its fall 0.9 times per second; the next values are its half size, its
     * offset out from the wall face and its starting alpha.
     */
    private static final double POUR_CYCLES_PER_SECOND = 0.9D;
    private static final double POUR_HALF_SIZE = 0.04D;
    private static final double POUR_IN_FRONT = 0.04D;
    private static final int POUR_ALPHA = 220;

    /** How far inward from the wall we look for the face below the eye. */
    private static final int CHEEK_SEARCH_BLOCKS = 3;

    // ─── The cone's slide ─────────────────────────────────────────────────────────────────

    /** The golden ratio's fraction: spreads the drips' phases and positions apart. */
    private static final double GOLDEN_SHARE = 0.618034D;

    /** How fast the painted position converges on the spotlight's. */
    private static final double SMOOTHING_PER_SECOND = 16.0D;

    /** A jump this far snaps to the new position instead of sliding. */
    private static final double SNAP_BLOCKS = 3.0D;

    /**
     * Longest frame gap counted when smoothing: after a pause the step acts as if 0.1 s passed, so
     * follow is at most 1 − e^(−1.6) ≈ 0.80 rather than a full jump.
     */
    private static final double MAX_FRAME_SECONDS = 0.1D;
    private static final double NANOS_PER_SECOND = 1.0E9D;

    /**
     * Smoothed circle state, written only by smoothTowards. shownTemple starts null, so the first
     * call always snaps; shownAtNanos holds the time of the previous call.
     */
    @Nullable
    private UUID shownTemple;
    private double shownX;
    private double shownZ;
    private double shownRadius;
    private long shownAtNanos;

    // ─── State queries ────────────────────────────────────────────────────────────────────

    /** Any Temple whose spotlight is on. */
    @Nullable
    private static TempleChallengeManager litTemple() {
        // Returns the first match in iteration order, so if several temples have their spotlight
        // on, only that one is drawn.
        for (ChallengeManager manager : ChallengeData.CLIENT) {
            if (manager instanceof TempleChallengeManager temple && temple.isSpotlightOn()) {
                return temple;
            }
        }

        return null;
    }

    /**
     * The alarm forces full threat; otherwise the highest visibility level is read as a 0..100
     * value, divided by 100 and passed through Mth.m_14036_ with bounds 0 and 1, e.g. a highest
     * level of 40 gives 0.4.
     */
    private static float threatOf(TempleChallengeManager temple) {
        return temple.isAlarm()
                ? 1.0F
                : Mth.m_14036_(temple.getVisibility().highest() / 100.0F, 0.0F, 1.0F);
    }

    // ─── Palette + presence ───────────────────────────────────────────────────────────────

    @Override
    public boolean hasFloorContent() {
        // Uses the same lookup as every draw method, so the layer reports content exactly while
        // some temple's spotlight is on.
        return litTemple() != null;
    }

    @Override
    @Nullable
    public FloorTelegraphLook.Settings lookSettings() {
        TempleChallengeManager temple = litTemple();
        if (temple == null) {
            return null;
        }

        // Paint on the top surfaces between the hall floor and the light ceiling.
        return FloorTelegraphLook.Settings.defaults(temple.hallFloorY()).onTopSurfacesBelow(temple.lightCeilingY());
    }

    /**
     * Nothing is kept per tick: motes and drips run on the layer's time in seconds and the circle
     * on System.nanoTime, so this and the reset and telegraph hooks below are empty.
     */
    @Override
    public void tick(int nowTicks) {
    }

    // ─── Cache reset ──────────────────────────────────────────────────────────────────────

    @Override
    public void onLevelChanged() {
    }

    @Override
    public void onFloorCleared(int ownerId) {
    }

    // ─── Telegraphs ───────────────────────────────────────────────────────────────────────

    @Override
    public void onTelegraphResolved(FloorTelegraph telegraph, float strength) {
    }

    // ─── The ground, below the chart ──────────────────────────────────────────────────────

    @Override
    public void drawBelowTelegraphs(BossFloorLayerParticle layer, float partialTicks) {
        TempleChallengeManager temple = litTemple();
        if (temple == null) {
            return;
        }

        // The temple can report its spotlight on while getSpotlight returns null; then no circle
        // is drawn.
        TempleSpotlight spotlight = temple.getSpotlight();
        if (spotlight == null) {
            return;
        }

        // Position is read at partialTicks before smoothing, so the circle follows the spotlight
        // between ticks.
        smoothTowards(temple.getUuid(), spotlight.xAt(partialTicks), spotlight.zAt(partialTicks), spotlight.getRadius());

        // The floor uses the same threat ramp as the eyes; the area handed to drawFlatArea is
        // centred on the circle with half-extent radius + 1, one block past the rim.
        FloorTelegraphLook.Palette palette = TempleThreatLook.palette(threatOf(temple));

        // The live cone: lit floor inside the circle, nothing outside it.
        layer.drawFlatArea(
                FloorShape.circle(shownX, shownZ, (float) shownRadius),
                FloorTelegraph.Style.DANGER,
                palette,
                LIGHT_HEIGHT,
                LIGHT_SEED,
                shownX,
                shownZ,
                shownRadius + 1.0D,
                LIGHT_TILE_SIZE);
    }

    /**
     * The painted position converges on the spotlight's; a different temple or a jump across the room snaps instead.
     */
    private void smoothTowards(UUID temple, double x, double z, double radius) {
        // Read on every call, including snaps, so the next frame's gap is measured from here.
        long now = System.nanoTime();
        double dx = x - this.shownX;
        double dz = z - this.shownZ;

        // Snap when the temple changes (including the first call, while shownTemple is null) or
        // the target lies more than 3 blocks from the painted point; squared distances avoid a
        // root, e.g. dx 2 and dz 2.5 give 10.25 > 9, a snap.
        boolean cut = !temple.equals(this.shownTemple)
                || dx * dx + dz * dz > SNAP_BLOCKS * SNAP_BLOCKS;

        if (cut) {
            this.shownTemple = temple;
            this.shownX = x;
            this.shownZ = z;
            this.shownRadius = radius;
        } else {
            // follow = 1 − e^(−16 × seconds): at 60 frames per second (≈0.0167 s) follow ≈ 0.23,
            // so about a quarter of the remaining gap closes each frame, and two short frames
            // close the same share as one long one.
            double seconds = Math.min(MAX_FRAME_SECONDS, (now - this.shownAtNanos) / NANOS_PER_SECOND);
            double follow = 1.0D - Math.exp(-SMOOTHING_PER_SECOND * seconds);

            this.shownX += dx * follow;
            this.shownZ += dz * follow;
            // The radius eases with the same factor, so a resized spotlight grows or shrinks
            // smoothly too.
            this.shownRadius += (radius - this.shownRadius) * follow;
        }

        this.shownAtNanos = now;
    }

    // ─── The eyes, above the chart ────────────────────────────────────────────────────────

    @Override
    public void drawAboveTelegraphs(BossFloorLayerParticle layer, Camera camera, double renderTick, float partialTicks) {
        TempleChallengeManager temple = litTemple();
        // The client level is needed for the block checks under each eye and for finding the alarm
        // entity; without it nothing above the telegraphs is drawn.
        ClientLevel world = Minecraft.m_91087_().f_91073_;
        if (temple == null || world == null) {
            return;
        }

        float threat = threatOf(temple);
        int rgb = TempleThreatLook.eyeRgb(threat);

        // Motes and drips read the layer's time, so they advance with the layer's own clock rather
        // than with partialTicks.
        double seconds = layer.getTimeSeconds();

        for (WatcherFace face : temple.getFaces()) {
            // Eye positions are produced each frame from the temple's position through face.eyes.
            for (WatcherFace.Eye eye : face.eyes(temple.pos)) {
                drawEyeGlow(layer, eye, threat, rgb);
                drawRimMotes(layer, eye, threat, rgb, seconds);

                // Drips start at threat 0.5, which also keeps heat in drawPour at zero or above.
                if (threat >= POUR_FROM_THREAT) {
                    drawPour(layer, world, eye, threat, rgb, seconds);
                }
            }
        }

        // Beams are added after every eye's glow, motes and drips, and only while the alarm is on.
        if (temple.isAlarm()) {
            drawAlarmBeams(layer, camera, temple, world, partialTicks);
        }
    }

    /** The glow behind the eye and the haze in front of it, both brighter as threat rises. */
    private static void drawEyeGlow(BossFloorLayerParticle layer, WatcherFace.Eye eye, float threat, int rgb) {
        // The inward normal points toward the hall, so the glow sits near the eye's back plane.
        Vec3 backFront = eye.front().m_82546_(eye.inward()).m_82549_(eye.inward().m_82490_(EYE_BACK_FROM_WALL));
        // front minus inward is one block into the wall; moving back out by 0.02 keeps the glow
        // just in front of that plane.
        int backAlpha = (int) Mth.m_14179_(threat, EYE_BACK_ALPHA_CALM, EYE_BACK_ALPHA_HOT);
        emitPanel(layer, backFront, eye.along(), eye.halfLength(), eye.halfHeight(), rgb, backAlpha);

        // The haze, just behind the front plane and slightly inset.
        Vec3 hazeFront = eye.front().m_82546_(eye.inward().m_82490_(EYE_HAZE_BEHIND_FRONT));
        // The haze is pulled 0.03 behind the front plane, and its alpha runs from 25 at threat 0
        // to 150 at threat 1.
        int hazeAlpha = (int) Mth.m_14179_(threat, EYE_HAZE_ALPHA_CALM, EYE_HAZE_ALPHA_HOT);
        emitPanel(
                layer,
                hazeFront,
                eye.along(),
                eye.halfLength() - EYE_HAZE_INSET,
                eye.halfHeight() - EYE_HAZE_INSET,
                rgb,
                hazeAlpha);
    }

    /** Motes with fading trails running the eye's rim; more of them, and faster, as threat rises. */
    private static void drawRimMotes(BossFloorLayerParticle layer, WatcherFace.Eye eye, float threat, int rgb, double seconds) {
        double inset = MOTE_INSET;
        double halfLength = eye.halfLength() - inset;
        double halfHeight = eye.halfHeight() - inset;
        // Perimeter of the inset rectangle, 2 × (width + height); e.g. half sizes 0.5 and 0.3 give
        // inset halves 0.43 and 0.23 and a perimeter of 2 × (0.86 + 0.46) = 2.64.
        double perimeter = 2.0D * (halfLength + halfHeight) * 2.0D;

        int motes = MOTES_CALM + Math.round(threat * MOTES_EXTRA_HOT);
        double lapsPerSecond = MOTE_LAPS_PER_SECOND_CALM + MOTE_LAPS_PER_SECOND_EXTRA_HOT * threat;

        Vec3 front = eye.front().m_82546_(eye.inward().m_82490_(MOTE_BEHIND_FRONT));

        for (int i = 0; i < motes; i++) {
            // Adding i/motes of a lap spaces the motes evenly, e.g. three motes a third of the rim
            // apart; Mth.m_14185_ of the lap times the perimeter gives the head's distance along
            // the rim.
            double lap = seconds * lapsPerSecond + i / (double) motes;
            double head = Mth.m_14185_(lap) * perimeter;

            for (int trail = 0; trail < MOTE_TRAIL; trail++) {
                double progress = head - trail * MOTE_TRAIL_STEP;
                // Trail dots behind the head wrap to the end of the rim, so a trail crossing the
                // start corner stays whole; one addition suffices while the trail's span (4 × 0.09
                // = 0.36) is shorter than the perimeter.
                if (progress < 0.0D) {
                    progress += perimeter;
                }

                Vec3 point = pointOnRectangle(front, eye.along(), halfLength, halfHeight, progress);
                // Alpha falls evenly with the dot's index: 255, 204, 153, 102, 51 for the five
                // dots.
                int alpha = (int) (255.0F * (1.0F - trail / (float) MOTE_TRAIL));
                emitPanel(layer, point, eye.along(), MOTE_HALF_SIZE, MOTE_HALF_SIZE, rgb, alpha);
            }
        }
    }

    /** Walks the panel's rim by distance, so the motes run at constant speed around corners too. */
    private static Vec3 pointOnRectangle(Vec3 centre, Vec3 along, double halfLength, double halfHeight, double perimeterDistance) {
        double w = 2.0D * halfLength;
        double h = 2.0D * halfHeight;

        // The rim is walked from the bottom-left corner: bottom edge left to right, right edge
        // upward, top edge right to left, left edge downward; with width 0.86 and height 0.46,
        // distance 1.0 lands on the right edge at b = −0.23 + 0.14 = −0.09.
        double a;
        double b;
        if (perimeterDistance < w) {
            a = -halfLength + perimeterDistance;
            b = -halfHeight;
        } else if (perimeterDistance < w + h) {
            a = halfLength;
            b = -halfHeight + (perimeterDistance - w);
        } else if (perimeterDistance < 2.0D * w + h) {
            a = halfLength - (perimeterDistance - w - h);
            b = halfHeight;
        } else {
            a = -halfLength;
            b = halfHeight - (perimeterDistance - 2.0D * w - h);
        }

        // a moves along the wall's axis and b only on y, so the rim lies in the upright plane
        // spanned by along and up.
        return centre.m_82549_(along.m_82490_(a)).m_82520_(0.0D, b, 0.0D);
    }

    /** Drips falling below the eye, more of them as threat rises past the pour line. */
    private static void drawPour(
            BossFloorLayerParticle layer,
            ClientLevel world,
            WatcherFace.Eye eye,
            float threat,
            int rgb,
            double seconds) {
        // Rescales threat past the pour line onto 0..1, e.g. threat 0.75 gives (0.75 − 0.5) / 0.5
        // = 0.5.
        float heat = (threat - POUR_FROM_THREAT) / (1.0F - POUR_FROM_THREAT);
        int drips = POUR_DRIPS_MIN + Math.round(heat * POUR_DRIPS_EXTRA);

        // The drips start just in front of the wall face below the eye.
        Vec3 face = cheekFront(world, eye).m_82549_(eye.inward().m_82490_(POUR_IN_FRONT));

        for (int drip = 0; drip < drips; drip++) {
            // Drip phases are offset by multiples of 0.618034 so the drips fall out of step; the
            // phase sets both the fall, phase × 2.2 blocks below the eye's lower edge, and the
            // fade, 220 × (1 − phase).
            double phase = Mth.m_14185_(seconds * POUR_CYCLES_PER_SECOND + drip * GOLDEN_SHARE);
            // A second golden-ratio sequence, stretched by 3 and mapped through (x − 0.5) × 2,
            // sets each drip's spot across the eye, scaled to 80% of its half length.
            double along = ((Mth.m_14185_(drip * GOLDEN_SHARE * 3.0D) - 0.5D) * 2.0D) * eye.halfLength() * 0.8D;

            // Drips start at the eye's lower edge, halfHeight below its centre, and fall straight
            // down on y.
            Vec3 point = face.m_82549_(eye.along().m_82490_(along)).m_82520_(0.0D, -eye.halfHeight() - phase * POUR_FALL_BLOCKS, 0.0D);
            int alpha = (int) (POUR_ALPHA * (1.0D - phase));

            emitPanel(layer, point, eye.along(), POUR_HALF_SIZE, POUR_HALF_SIZE, rgb, alpha);
        }
    }

    /**
     * The plane the pour falls along: steps inward from the block below the eye to the first block without a
     * collision shape, i.e. the front of the wall below the eye.
     */
    private static Vec3 cheekFront(ClientLevel world, WatcherFace.Eye eye) {
        // front minus inward is the eye's back plane; a hit returns that plane moved inward by i
        // whole blocks.
        Vec3 front = eye.front().m_82546_(eye.inward());
        // The starting block is sampled half a block behind the eye's front plane, then moved by
        // m_7495_.
        BlockPos eyeBlock = new BlockPos(eye.front().m_82546_(eye.inward().m_82490_(0.5D))).m_7495_();
        // The block direction nearest the inward vector, used to step toward the hall.
        Direction toward = Direction.m_122366_(eye.inward().f_82479_, eye.inward().f_82480_, eye.inward().f_82481_);

        // Checks i = 0 through 3, four blocks in all; the first whose collision shape passes the
        // m_83281_ test ends the search.
        for (int i = 0; i <= CHEEK_SEARCH_BLOCKS; i++) {
            BlockPos pos = eyeBlock.m_5484_(toward, i);
            if (world.m_8055_(pos).m_60812_(world, pos).m_83281_()) {
                return front.m_82549_(eye.inward().m_82490_(i));
            }
        }

        // If none of the four blocks passes, the drips fall from the eye's front plane.
        return eye.front();
    }

    // ─── A flat emit, translucent and full-bright ─────────────────────────────────────────

    private static void emitPanel(
            BossFloorLayerParticle layer,
            Vec3 centre,
            Vec3 along,
            double halfLength,
            double halfHeight,
            int rgb,
            int alpha) {
        // The quad spans ± halfLength on the horizontal along axis and ± halfHeight on y; alpha
        // goes through Mth.m_14045_ with bounds 0 and 255, and every quad gets the same light
        // value as the beams.
        layer.emitWallQuad(
                centre.f_82479_ - along.f_82479_ * halfLength,
                centre.f_82479_ + along.f_82479_ * halfLength,
                centre.f_82481_ - along.f_82481_ * halfLength,
                centre.f_82481_ + along.f_82481_ * halfLength,
                centre.f_82480_ - halfHeight,
                centre.f_82480_ + halfHeight,
                rgb,
                Mth.m_14045_(alpha, 0, 255),
                15728880);
    }

    // ─── The alarm beams ──────────────────────────────────────────────────────────────

    private static void drawAlarmBeams(
            BossFloorLayerParticle layer,
            Camera camera,
            TempleChallengeManager temple,
            ClientLevel world,
            float partialTicks) {
        // The live entity, read at partialTicks, is preferred; when the id finds no entity in the
        // client level, the stored alarm target position is used.
        Entity target = world.m_6815_(temple.getAlarmEntityId());
        Vec3 targetPoint = target != null
                ? target.m_20299_(partialTicks)
                : temple.getAlarmTarget();

        // fadeBack = 1 − alarmShare, so beams shrink and fade as the share grows; at share 0.25
        // both sizes and both alphas are 75% of full.
        float fadeBack = 1.0F - temple.alarmShare(world.m_46467_(), partialTicks);

        for (WatcherFace face : temple.getFaces()) {
            for (WatcherFace.Eye eye : face.eyes(temple.pos)) {
                drawBeam(layer, camera, eye.front(), targetPoint, fadeBack);
            }
        }
    }

    /** A line of camera-facing pixels from the eye to the target: a glow pixel with a core pixel on top. */
    private static void drawBeam(BossFloorLayerParticle layer, Camera camera, Vec3 from, Vec3 to, float fadeBack) {
        // About 7 points per block, at least 2 segments; a 10-block beam gives 70 segments and 71
        // points, since the loop includes both ends.
        int pixels = Math.max(2, Mth.m_14165_(from.m_82554_(to) * BEAM_PIXELS_PER_BLOCK));

        float glowHalfSize = BEAM_GLOW_HALF_SIZE * fadeBack;
        float coreHalfSize = BEAM_CORE_HALF_SIZE * fadeBack;
        // Glow alpha is 150 × fadeBack and core alpha 255 × fadeBack, both bounded to 0..255
        // through Mth.m_14045_.
        int glowAlpha = Mth.m_14045_((int) (BEAM_GLOW_ALPHA * fadeBack), 0, 255);
        int coreAlpha = Mth.m_14045_((int) (255.0F * fadeBack), 0, 255);

        for (int i = 0; i <= pixels; i++) {
            double t = i / (double) pixels;
            double x = Mth.m_14139_(t, from.f_82479_, to.f_82479_);
            double y = Mth.m_14139_(t, from.f_82480_, to.f_82480_);
            double z = Mth.m_14139_(t, from.f_82481_, to.f_82481_);

            // The glow is emitted before the smaller core at each point so the core shows on top
            // of it.
            layer.emitFacingPixel(camera, x, y, z, glowHalfSize, BEAM_GLOW_RGB, glowAlpha, 15728880);
            layer.emitFacingPixel(camera, x, y, z, coreHalfSize, BEAM_CORE_RGB, coreAlpha, 15728880);
        }
    }

}
