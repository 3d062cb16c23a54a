package selnenor.vault.client.render.boss.rune;

import selnenor.vault.client.particles.ArenaCurtain;
import selnenor.vault.client.particles.GreedDripParticle;
import selnenor.vault.client.render.boss.floor.BossFloorExtension;
import selnenor.vault.client.render.boss.floor.BossFloorLayerParticle;
import selnenor.vault.client.render.boss.floor.FloorTelegraphLook;
import selnenor.vault.client.render.vessel.VesselFightEffects;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.config.VaultRuneBossConfig;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.vault.ClientVaults;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.objective.RuneBossObjective;
import selnenor.vault.core.vault.objective.rune.RuneBossFight;
import selnenor.vault.entity.boss.fight.BossArena;
import selnenor.vault.entity.boss.floor.FloorTelegraph;
import selnenor.vault.entity.boss.rune.RuneFightBossEntity;
import selnenor.vault.init.ModConfigs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The rune boss's arena curtain, drawn below the telegraphs in the boss type's configured colours.
 * Scaled Fury also shows here as rising motes and a gathering ring about the boss, and a resolved
 * telegraph of the boss plays the vessel's floor-impact burst in the curtain's palette.
 */
@OnlyIn(Dist.CLIENT)
public final class RuneBossCurtainExtension implements BossFloorExtension {

    private static final double CURTAIN_HEIGHT = 12.0D;
    /** From this tier on the boss lets off fury motes. */
    private static final int ENRAGED_TIER = 2;
    /** From this tier on fury also gathers about it on a periodic ring. */
    private static final int APEX_TIER = 4;
    private static final int FURY_LOOK_INTERVAL_TICKS = 2;
    private static final int APEX_RING_INTERVAL_TICKS = 30;
    private static final int APEX_RING_PIXELS = 18;
    private static final double APEX_RING_MIN_RADIUS = 2.2D;
    private static final double APEX_RING_RADIUS_SHARE = 1.8D;
    /** Motes rise from a ring this share of the boss's width, {@link #EMBER_LIFT} over the floor. */
    private static final double EMBER_RADIUS_SHARE = 0.6D;
    private static final double EMBER_LIFT = 0.10D;
    /** The motes' middle colour is lifted this far toward white. */
    private static final float EMBER_LIGHT_SHARE = 0.5F;
    private static final int WHITE_RGB = 0xFFFFFF;

    private static final RandomSource RANDOM = JavaRandom.ofNanoTime();

    /** Fights whose arena is up, with a known boss type and a curtain at least partly raised. */
    private List<RuneBossFight> curtainFights() {
        List<RuneBossFight> fights = new ArrayList<>();
        ClientVaults.getActive().ifPresent(vault -> {
            for (RuneBossObjective objective : vault.get(Vault.OBJECTIVES).getAll(RuneBossObjective.class)) {
                for (RuneBossFight fight : objective.get(RuneBossObjective.FIGHTS).getFights()) {
                    if (fight.isArenaUp() && fight.getBossType() != null
                            && raisedShare(fight, 0F) > 0D) {
                        fights.add(fight);
                    }
                }
            }
        });
        return fights;
    }

    /**
     * The arena's raised share this frame. {@code phaseTicks} arrives only in the sync, so the rise is
     * eased client-side between syncs by counting client ticks from the one that last saw a new value.
     * Once an end tick is known, the ticks never fall below it.
     */
    private final Map<BlockPos, SeenTicks> seenTicks
            = new HashMap<>();
    /** The latest tick count handed to {@link #tick(int)}. */
    private int clientTicks = 0;

    private record SeenTicks(int syncedTicks, int seenAtClientTick) {}

    private double raisedShare(RuneBossFight fight, float partialTicks) {
        SeenTicks seen = this.seenTicks.get(fight.getOrigin());
        // The entry is replaced whenever the synced phaseTicks changes, so the count restarts from
        // the new value. Entries are keyed by arena origin, so separate fights never share a
        // count.
        if (seen == null || seen.syncedTicks() != fight.getPhaseTicks()) {
            seen = new SeenTicks(fight.getPhaseTicks(), this.clientTicks);
            this.seenTicks.put(fight.getOrigin(), seen);
        }
        // Eases the rise between syncs. For example, if the synced value 40 was first seen at
        // client tick 100, then at client tick 103 with a partial tick of 0.5 this gives 43.5.
        double ticks = seen.syncedTicks() + (this.clientTicks - seen.seenAtClientTick()) + partialTicks;
        int endTick = fight.getEndTick();
        // -1 means no end tick is known yet. Once one is known, the eased count is held at or
        // above it.
        if (endTick != -1) {
            ticks = Math.max(ticks, endTick);
        }
        return BossArena.curtainRaisedShare(ticks, endTick);
    }

    @Override
    public boolean hasFloorContent() {
        return !this.curtainFights().isEmpty();
    }

    @Override
    @Nullable
    public FloorTelegraphLook.Settings lookSettings() {
        return null;
    }

    @Override
    public void tick(int nowTicks) {
        this.clientTicks = nowTicks;
        // Fury looks run only on even ticks. The apex check below sees only even ticks, but 30 is
        // even, so the ring still fires every 30 ticks.
        if (nowTicks % FURY_LOOK_INTERVAL_TICKS == 0) {
            this.showFuryLooks(nowTicks);
        }
    }

    /**
     * From {@link #ENRAGED_TIER} on, a fighting and visible rune boss lets off fury motes rising from
     * the floor around it; from {@link #APEX_TIER} on, a wider ring of them also gathers in around it
     * every {@link #APEX_RING_INTERVAL_TICKS} ticks. The motes take the fury tier's colour.
     */
    private void showFuryLooks(int nowTicks) {
        ClientLevel world = Minecraft.m_91087_().f_91073_;
        if (world == null) {
            return;
        }
        for (RuneBossFight fight : this.curtainFights()) {
            int tier = ModConfigs.RUNE_BOSS.getFuryTierIndex(fight.getScalingFury());
            /* Only while the fight phase is running. */
            RuneFightBossEntity boss = fight.getPhase() == RuneBossFight.Phase.FIGHTING
                    ? bossOf(world, fight) : null;
            // No motes when the tier is below 2, when the boss is not in this client's entity
            // list, or when it is hidden in the fight.
            if (tier >= ENRAGED_TIER && boss != null && !boss.isHiddenInFight()) {
                int rgb = ModConfigs.RUNE_BOSS.getFuryTier(fight.getScalingFury()).getRgb();
                // Three colours for the motes: the tier colour, that colour lifted halfway toward
                // white, and white.
                int[] colors = {rgb, ColorUtil.liftTowardWhite(rgb, EMBER_LIGHT_SHARE), WHITE_RGB};

                /* Motes start from the arena floor, not from the boss's height. */
                double floorY = fight.arena().floorY();
                double angle = RANDOM.nextDouble() * Math.PI * 2D;
                // Motes sit on a ring scaled by the boss's width. For example, a width of 2 gives
                // a radius of 1.2.
                double radius = boss.m_20205_() * EMBER_RADIUS_SHARE;
                GreedDripParticle.spawnRisingMote(world,
                        boss.m_20185_() + Math.cos(angle) * radius, floorY + EMBER_LIFT,
                        boss.m_20189_() + Math.sin(angle) * radius, colors);

                if (tier >= APEX_TIER && nowTicks % APEX_RING_INTERVAL_TICKS == 0) {
                    // The ring radius never drops below 2.2. A width of 1 gives 2.2 and a width of
                    // 2 gives 3.6.
                    GreedDripParticle.spawnGatheringRing(world, boss.m_20185_(), floorY, boss.m_20189_(),
                            GreedDripParticle.scaleForParticleSetting(APEX_RING_PIXELS),
                            Math.max(APEX_RING_MIN_RADIUS, boss.m_20205_() * APEX_RING_RADIUS_SHARE),
                            colors);
                }
            }
        }
    }

    /** The fight's boss among the rendered entities, or null. */
    @Nullable
    private static RuneFightBossEntity bossOf(ClientLevel world, RuneBossFight fight) {
        // With no boss id there is nothing to match, so no boss is found.
        if (fight.getBossId() == null) {
            return null;
        }
        // A linear scan of the rendered entities, matched on the fight's boss id. It runs for
        // every curtain fight on each even tick.
        for (Entity entity : world.m_104735_()) {
            if (entity instanceof RuneFightBossEntity boss && fight.getBossId().equals(boss.m_142081_())) {
                return boss;
            }
        }
        return null;
    }

    @Override
    public void onLevelChanged() {
        // Origins seen in the previous level would otherwise carry stale counts into the new one.
        this.seenTicks.clear();
    }

    @Override
    public void onFloorCleared(int ownerId) {
        // Nothing is laid on the floor, so there is nothing to clear.
    }

    @Override
    public void onTelegraphResolved(FloorTelegraph telegraph, float strength) {
        // A strength of zero or below plays no burst.
        if (strength <= 0F) {
            return;
        }
        ClientLevel world = Minecraft.m_91087_().f_91073_;
        // Only telegraphs owned by a rune boss entity present on this client get a burst.
        if (world == null || !(world.m_6815_(telegraph.getOwnerId()) instanceof RuneFightBossEntity owner)) {
            return;
        }
        /* The burst uses the curtain palette of the fight whose boss owns the telegraph. */
        for (RuneBossFight fight : this.curtainFights()) {
            // The first fight whose boss matches the owner plays the burst, and then the method
            // returns. Owners matching no curtain fight get nothing.
            if (!owner.m_142081_().equals(fight.getBossId())) {
                continue;
            }
            Optional<VaultRuneBossConfig.Boss> boss
                    = ModConfigs.RUNE_BOSS.getBoss(String.valueOf(fight.getBossType()));
            // If the boss type has no config, both colours fall back to white.
            int baseRgb = boss.map(VaultRuneBossConfig.Boss::getCurtainBottomRgb).orElse(0xFFFFFF);
            int rimRgb = boss.map(VaultRuneBossConfig.Boss::getCurtainRimRgb).orElse(0xFFFFFF);
            VesselFightEffects.floorImpactBurst(
                    telegraph.getShape(), strength, new int[] {baseRgb, rimRgb, 0xFFFFFF},
                    fight.arena().floorY());
            return;
        }
    }

    @Override
    public void drawBelowTelegraphs(BossFloorLayerParticle layer, float partialTicks) {
        for (RuneBossFight fight : this.curtainFights()) {
            Optional<VaultRuneBossConfig.Boss> boss
                    = ModConfigs.RUNE_BOSS.getBoss(String.valueOf(fight.getBossType()));
            // A fight whose boss type has no config draws no curtain, although it still counts for
            // hasFloorContent.
            if (boss.isEmpty()) {
                /* No configured colours for this boss type. */
                continue;
            }
            BossArena arena = fight.arena();
            ArenaCurtain.Look look = new ArenaCurtain.Look(
                    boss.get().getCurtainBottomRgb(), boss.get().getCurtainTopRgb(),
                    boss.get().getCurtainRimRgb(), CURTAIN_HEIGHT,
                    boss.get().getCurtainOpacity());
            layer.drawArenaCurtain(arena.centreX(), arena.floorY(), arena.centreZ(), arena.radius(),
                    this.raisedShare(fight, partialTicks), look);
        }
    }

    @Override
    public void drawAboveTelegraphs(BossFloorLayerParticle layer, Camera camera, double renderTick,
                                    float partialTicks) {
        // Nothing is drawn above the telegraphs.
    }
}
