package selnenor.vault.client.render.boss.royale;

import selnenor.vault.client.particles.ArenaCurtain;
import selnenor.vault.client.particles.FloorPlacement;
import selnenor.vault.client.particles.GreedDripParticle;
import selnenor.vault.client.render.boss.floor.BossFloorExtension;
import selnenor.vault.client.render.boss.floor.BossFloorLayerParticle;
import selnenor.vault.client.render.boss.floor.FloorTelegraphLook;
import selnenor.vault.client.render.vessel.VesselFightEffects;
import selnenor.vault.config.VaultRoyaleBossConfig;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.entity.boss.SkeletonGladiatorEntity;
import selnenor.vault.entity.boss.fight.BossArena;
import selnenor.vault.entity.boss.floor.FloorTelegraph;
import selnenor.vault.init.ModConfigs;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Boss floor extension for the Gladiator's arena: draws the arena curtain, spawns rising motes
 * around the king while he is enraged, and bursts at resolved telegraphs he owns.
 */
@OnlyIn(Dist.CLIENT)
public final class RoyaleKingFloorExtension implements BossFloorExtension {

    /** Height of the arena curtain. */
    private static final double CURTAIN_HEIGHT = 12.0;

    /** Added to the arena floor height for the telegraph look and the floor search. */
    private static final double LOOK_FLOOR_LIFT = 1.0;

    /** Ticks between king searches while none is tracked. */
    private static final int SEARCH_INTERVAL_TICKS = 10;

    /** Ticks between rising motes while the king is enraged. */
    private static final int ENRAGED_MOTE_INTERVAL_TICKS = 2;

    /** Radius of the mote spawn ring, as a share of the king's hitbox width. */
    private static final double MOTE_RADIUS_SHARE = 0.8;

    /** How far above his feet the motes start. */
    private static final double MOTE_LIFT = 0.1;

    private static final int[] BURST_COLORS = {0xE11D2A, 0xFFD0C8, 0xFFFFFF};
    private static final int[] ENRAGED_MOTE_COLORS = {0x3FC8E0, 0xA8F0FF, 0xFFFFFF};

    /**
     * Shared by all instances and used only for mote angles.
     */
    private static final RandomSource RANDOM = JavaRandom.ofNanoTime();

    /**
     * A gladiator with an arena centre loaded in the client level, if one was found.
     * Cleared once it is removed or leaves the level.
     */
    @Nullable
    private static SkeletonGladiatorEntity trackedKing;

    /**
     * Starting one interval back lets the first tick search at once: at tick 0, 0 - (-10) = 10
     * meets the interval.
     */
    private int lastSearchTick = -SEARCH_INTERVAL_TICKS;

    @Nullable
    public static SkeletonGladiatorEntity getTrackedKing() {
        return trackedKing;
    }

    @Nullable
    private static BossArena arenaOf(SkeletonGladiatorEntity king) {
        return king.getArenaCentre().map(SkeletonGladiatorEntity::arenaAround).orElse(null);
    }

    /**
     * How far the king's curtain has risen, taken from his own tick count and, once he is dead,
     * the tick he died on.
     */
    private static double raisedShare(SkeletonGladiatorEntity king, float partialTicks) {
        double ticks = king.f_19797_ + partialTicks;
        // endTick stays -1 unless m_21224_() holds.
        int endTick = king.m_21224_() ? king.f_19797_ - king.f_20919_ : -1;
        return BossArena.curtainRaisedShare(ticks, endTick);
    }

    @Override
    public boolean hasFloorContent() {
        // A tracked king whose arena centre is empty yields no floor content.
        return trackedKing != null && arenaOf(trackedKing) != null;
    }

    @Nullable
    @Override
    public FloorTelegraphLook.Settings lookSettings() {
        BossArena arena = trackedKing == null ? null : arenaOf(trackedKing);
        return arena == null
                ? null
                : FloorTelegraphLook.Settings.defaults(arena.floorY() + LOOK_FLOOR_LIFT);
    }

    @Override
    public void tick(int nowTicks) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            trackedKing = null;
            return;
        }
        // A king that is removed or belongs to another level is dropped here, and the throttled
        // search below may pick up a new one on this same tick.
        if (trackedKing != null && (trackedKing.m_146910_() || trackedKing.f_19853_ != level)) {
            trackedKing = null;
        }
        // While no king is tracked, the entity scan runs at most once every ten ticks.
        if (trackedKing == null && nowTicks - lastSearchTick >= SEARCH_INTERVAL_TICKS) {
            lastSearchTick = nowTicks;
            trackedKing = findKing(level);
        }

        // With an interval of 2, motes spawn on even ticks only, one per tick.
        if (trackedKing != null && trackedKing.isEnraged() && trackedKing.m_6084_()
                && nowTicks % ENRAGED_MOTE_INTERVAL_TICKS == 0) {
            double angle = RANDOM.nextDouble() * Math.PI * 2.0;
            // The ring scales with m_20205_(): a value of 1.0 gives a radius of 0.8 blocks, and
            // the angle is uniform over the full circle.
            double radius = trackedKing.m_20205_() * MOTE_RADIUS_SHARE;
            GreedDripParticle.spawnRisingMote(
                    level,
                    trackedKing.m_20185_() + Math.cos(angle) * radius,
                    trackedKing.m_20186_() + MOTE_LIFT,
                    trackedKing.m_20189_() + Math.sin(angle) * radius,
                    ENRAGED_MOTE_COLORS);
        }
    }

    @Nullable
    private static SkeletonGladiatorEntity findKing(ClientLevel level) {
        for (Entity entity : level.m_104735_()) {
            // The first matching entity in the level's iteration order wins, and gladiators
            // without an arena centre are skipped.
            if (entity instanceof SkeletonGladiatorEntity king && king.getArenaCentre().isPresent()) {
                return king;
            }
        }
        return null;
    }

    @Override
    public void onLevelChanged() {
        trackedKing = null;
        // Resetting the search tick as well lets the next tick search straight away in the new
        // level.
        lastSearchTick = -SEARCH_INTERVAL_TICKS;
    }

    /**
     * No per-owner state is kept, so there is nothing to clear.
     */
    @Override
    public void onFloorCleared(int ownerId) {}

    /** Bursts at a resolved telegraph owned by a gladiator with an arena. */
    @Override
    public void onTelegraphResolved(FloorTelegraph telegraph, float strength) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Zero or negative strength gives no burst.
        if (strength <= 0.0F || level == null) {
            return;
        }
        // Telegraphs whose owner is not a loaded gladiator are ignored.
        if (!(level.m_6815_(telegraph.getOwnerId()) instanceof SkeletonGladiatorEntity king)) {
            return;
        }
        // The burst sits on the floor found near the telegraph; the arena floor stands in when
        // none is found.
        BossArena arena = arenaOf(king);
        if (arena == null) {
            return;
        }
        double floorY = FloorPlacement.floorNear(
                level,
                telegraph.getShape().x(),
                arena.floorY() + LOOK_FLOOR_LIFT,
                telegraph.getShape().z());
        // The fallback uses the arena floor without the look lift.
        VesselFightEffects.floorImpactBurst(
                telegraph.getShape(), strength, BURST_COLORS, Double.isNaN(floorY) ? arena.floorY() : floorY);
    }

    @Override
    public void drawBelowTelegraphs(BossFloorLayerParticle layer, float partialTicks) {
        // The static field is read once so the null check and the draw use the same king even if
        // tick() clears it between them.
        SkeletonGladiatorEntity king = trackedKing;
        BossArena arena = king == null ? null : arenaOf(king);
        if (arena == null) {
            return;
        }
        VaultRoyaleBossConfig config = ModConfigs.ROYALE_BOSS;
        ArenaCurtain.Look look = new ArenaCurtain.Look(
                config.getCurtainBottomRgb(),
                config.getCurtainTopRgb(),
                config.getCurtainRimRgb(),
                CURTAIN_HEIGHT,
                config.getCurtainOpacity());
        layer.drawArenaCurtain(
                arena.centreX(),
                arena.floorY(),
                arena.centreZ(),
                arena.radius(),
                raisedShare(king, partialTicks),
                look);
    }

    @Override
    public void drawAboveTelegraphs(
            BossFloorLayerParticle layer, Camera camera, double renderTick, float partialTicks) {}
}
