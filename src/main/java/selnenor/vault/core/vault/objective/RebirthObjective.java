package selnenor.vault.core.vault.objective;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.block.PlaceholderBlock;
import selnenor.vault.client.render.vessel.VesselFightHud;
import selnenor.vault.config.greed.VesselFightConfig;
import selnenor.vault.core.Version;
import selnenor.vault.core.data.DataList;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.vault.CompoundAdapter;
import selnenor.vault.core.data.adapter.vault.LegacyBlockPosAdapter;
import selnenor.vault.core.data.adapter.vault.LegacyNbtAdapter;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.SupplierKey;
import selnenor.vault.core.data.key.registry.FieldRegistry;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.vault.EntityState;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.core.vault.player.Listener;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.vault.time.TickClock;
import selnenor.vault.core.world.processor.tile.TileProcessor;
import selnenor.vault.core.world.storage.BlockCuboid;
import selnenor.vault.core.world.storage.IZonedWorld;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.core.world.storage.WorldZone;
import selnenor.vault.entity.EntityScaler;
import selnenor.vault.entity.boss.TheVesselEntity;
import selnenor.vault.entity.boss.fight.BossStagger;
import selnenor.vault.entity.boss.vessel.VesselFight;
import selnenor.vault.entity.boss.vessel.VesselSoundCue;
import selnenor.vault.entity.boss.vessel.VesselTarget;
import selnenor.vault.gear.trinket.effects.ShadowCloakTrinket;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModEffects;
import selnenor.vault.init.ModEntities;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.item.crystal.layout.RebirthCrystalLayout;
import selnenor.vault.network.message.ClientboundGreedTrialEndMessage;
import selnenor.vault.network.message.ClientboundVesselEffectMessage;
import selnenor.vault.world.data.DownedPlayerManager;
import selnenor.vault.world.data.PlayerGreedTreeData;
import selnenor.vault.world.data.PlayerVaultStatsData;
import selnenor.vault.world.data.ServerVaults;
import selnenor.vault.world.data.WorldZonesData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.eventbus.api.EventPriority;

/**
 * Drives the Vessel trial inside the vault: the lobby, the boss and the fight.
 *
 * <p>Before the fight, lobby placeholder blocks are turned into the boss spawn, the height ceiling
 * and the player spawn. The boss is spawned dormant and runners are placed at the spawn marker; the
 * vault clock stays paused until a runner steps into the arena.
 *
 * <p>During the fight, {@link VesselFight} is ticked against all present runners and its HUD state
 * is mirrored into {@link #VESSEL_FIGHT_STATE}. Elytra flight, the shadow cloak, ghost walk and
 * climbing above the ceiling are punished.
 *
 * <p>When the boss is killed or every runner has fallen, the trial ends: the result is stored in
 * {@link #VESSEL_REPORT}, sent to the runners, and they are teleported home after a delay.
 */
public class RebirthObjective extends Objective {

    public static final SupplierKey<Objective> KEY = SupplierKey.of("rebirth", Objective.class)
            .with(Version.v1_60, RebirthObjective::new);

    public static final FieldRegistry FIELDS = Objective.FIELDS.merge(new FieldRegistry());

    // === Saved fields (persist across save/load) ===

    public static final FieldKey<UUID> BOSS_ID = FieldKey.of("boss_id", UUID.class)
            .with(Version.v1_60, Adapters.UUID.asNullable(), DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    public static final FieldKey<BlockPos> BOSS_SPAWN_POS = FieldKey.of("boss_spawn_pos", BlockPos.class)
            .with(Version.v1_60, LegacyBlockPosAdapter.create().asNullable(), DISK.all())
            .register(FIELDS);

    public static final FieldKey<BlockPos> PLAYER_SPAWN_POS = FieldKey.of("player_spawn_pos", BlockPos.class)
            .with(Version.v1_60, LegacyBlockPosAdapter.create().asNullable(), DISK.all())
            .register(FIELDS);

    public static final FieldKey<Float> PLAYER_SPAWN_YAW = FieldKey.of("player_spawn_yaw", Float.class)
            .with(Version.v1_60, Adapters.FLOAT.asNullable(), DISK.all())
            .register(FIELDS);

    public static final FieldKey<Integer> HEIGHT_CEILING_Y = FieldKey.of("height_ceiling_y", Integer.class)
            .with(Version.v1_60, Adapters.INT_SEGMENTED_7.asNullable(), DISK.all())
            .register(FIELDS);

    public static final FieldKey<Boolean> FIGHT_STARTED = FieldKey.of("fight_started", Boolean.class)
            .with(Version.v1_60, Adapters.BOOLEAN.asNullable(), DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    public static final FieldKey<Integer> ELAPSED_TICKS = FieldKey.of("elapsed_ticks", Integer.class)
            .with(Version.v1_60, Adapters.INT_SEGMENTED_7.asNullable(), DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    public static final FieldKey<Boolean> BOSS_SPAWNED = FieldKey.of("boss_spawned", Boolean.class)
            .with(Version.v1_60, Adapters.BOOLEAN.asNullable(), DISK.all())
            .register(FIELDS);

    public static final FieldKey<GatePositionList> GATE_POSITIONS = FieldKey.of("gate_positions", GatePositionList.class)
            .with(Version.v1_60, CompoundAdapter.of(GatePositionList::new), DISK.all())
            .register(FIELDS);

    public static final FieldKey<Boolean> PLAYER_CROSSED_GATE = FieldKey.of("player_crossed_gate", Boolean.class)
            .with(Version.v1_60, Adapters.BOOLEAN.asNullable(), DISK.all())
            .register(FIELDS);

    public static final FieldKey<Integer> GATE_CROSS_DELAY_TICKS = FieldKey.of("gate_cross_delay_ticks", Integer.class)
            .with(Version.v1_60, Adapters.INT_SEGMENTED_7.asNullable(), DISK.all())
            .register(FIELDS);

    public static final FieldKey<Boolean> ELYTRAS_DISABLED = FieldKey.of("elytras_disabled", Boolean.class)
            .with(Version.v1_60, Adapters.BOOLEAN.asNullable(), DISK.all())
            .register(FIELDS);

    public static final FieldKey<Boolean> CLOAK_DISABLED = FieldKey.of("cloak_disabled", Boolean.class)
            .with(Version.v1_60, Adapters.BOOLEAN.asNullable(), DISK.all())
            .register(FIELDS);

    public static final FieldKey<Integer> CURRENT_PHASE = FieldKey.of("current_phase", Integer.class)
            .with(Version.v1_60, Adapters.INT_SEGMENTED_3.asNullable(), DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    public static final FieldKey<Float> LEGACY_PHASE_DAMAGE_DEALT = FieldKey.of("phase_damage_dealt", Float.class)
            .with(Version.v1_60, Adapters.FLOAT.asNullable(), DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    public static final FieldKey<Integer> LEGACY_PHASE_START_TICK = FieldKey.of("phase_start_tick", Integer.class)
            .with(Version.v1_60, Adapters.INT_SEGMENTED_7.asNullable(), DISK.all())
            .register(FIELDS);

    public static final FieldKey<CompoundTag> LEGACY_PHASE_RECORDS = FieldKey.of("phase_records", CompoundTag.class)
            .with(Version.v1_60, LegacyNbtAdapter.COMPOUND.asNullable(), DISK.all())
            .register(FIELDS);

    public static final FieldKey<Integer> LEGACY_PHASE_DAMAGE_GOAL = FieldKey.of("phase_damage_goal", Integer.class)
            .with(Version.v1_60, Adapters.INT_SEGMENTED_7.asNullable(), DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    public static final FieldKey<Boolean> PHASE_TRANSITIONING = FieldKey.of("phase_transitioning", Boolean.class)
            .with(Version.v1_60, Adapters.BOOLEAN.asNullable(), DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    public static final FieldKey<Integer> LEGACY_PHASE_TRANSITION_COUNTDOWN = FieldKey.of("phase_transition_countdown", Integer.class)
            .with(Version.v1_60, Adapters.INT_SEGMENTED_7.asNullable(), DISK.all())
            .register(FIELDS);

    public static final FieldKey<Boolean> TRIAL_ENDED = FieldKey.of("trial_ended", Boolean.class)
            .with(Version.v1_60, Adapters.BOOLEAN.asNullable(), DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    /** Negative when teleport-out is not scheduled; otherwise ticks remaining before ejecting runners. */
    public static final FieldKey<Integer> TRIAL_END_TELEPORT_DELAY = FieldKey.of("trial_end_teleport_delay", Integer.class)
            .with(Version.v1_60, Adapters.INT_SEGMENTED_7.asNullable(), DISK.all())
            .register(FIELDS);

    public static final FieldKey<CompoundTag> VESSEL_FIGHT_INFO = FieldKey.of("vessel_fight_info", CompoundTag.class)
            .with(Version.v1_71, Adapters.COMPOUND_NBT.asNullable(), DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    /** Replicated {@link VesselFight#writeHudState()} snapshot read by the HUD. */
    public static final FieldKey<CompoundTag> VESSEL_FIGHT_STATE = FieldKey.of("vessel_fight_state", CompoundTag.class)
            .with(Version.v1_71, Adapters.COMPOUND_NBT.asNullable(), DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    /** True when this trial is a rematch. */
    public static final FieldKey<Boolean> REMATCH = FieldKey.of("rematch", Boolean.class)
            .with(Version.v1_78, Adapters.BOOLEAN.asNullable(), DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    /** The fight tier, locked when the fight starts. */
    public static final FieldKey<Integer> FIGHT_TIER = FieldKey.of("fight_tier", Integer.class)
            .with(Version.v1_78, Adapters.INT_SEGMENTED_7.asNullable(), DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    /** The trial result sent to the runners' end screen. */
    public static final FieldKey<CompoundTag> VESSEL_REPORT = FieldKey.of("vessel_report", CompoundTag.class)
            .with(Version.v1_78, Adapters.COMPOUND_NBT.asNullable(), DISK.all().or(CLIENT.all()))
            .register(FIELDS);

    // === Constants and transient state (not persisted) ===

    private static final int LOWEST_FIGHT_TIER = 0;

    /**
     * Ticks between dimension-change attempts for a runner not yet in the arena.
     */
    private static final int ENTRY_RETRY_TICKS = 40;

    private static final double STEP_INSIDE_TO_START_BLOCKS = 1.0;

    /** Y value passed for the curtain-rise sound cue. */
    private static final double CURTAIN_RISE_SOUND_HEIGHT = 2.0;

    /**
     * Consecutive gliding ticks allowed before elytras are disabled for the trial.
     */
    private static final int MAX_AIRBORNE_FLIGHT_TICKS = 100;

    /** Ticks the end screen is held before runners are teleported home. */
    private static final int END_SCREEN_TICKS = 120;

    /** Extra delay before the teleport home when the trial ended without a kill. */
    public static final int KNOCKDOWN_BEAT_TICKS = 24;

    /** Health runners are held at after a failed trial. */
    private static final float KNOCKED_DOWN_HEALTH = 1.0F;

    /** Base downward pull applied to runners above the ceiling. */
    private static final double CEILING_PULL_BASE = 0.5;

    /** Additional downward pull per block the runner is above the ceiling. */
    private static final double CEILING_PULL_PER_BLOCK = 0.3;

    /** Horizontal velocity dampening applied to runners above the ceiling. */
    private static final double CEILING_HORIZONTAL_DAMPING = 0.3;

    /** Damage per tick for runners above the ceiling, in addition to pull-down. */
    private static final float CEILING_DAMAGE = 2.0F;

    /** Fallback killer name when nothing is known. */
    private static final String DEFAULT_KILLER = "the Vessel";

    /** Lobby blocks collected during world processing, consumed in {@link #tickServer}. */
    private final List<BlockPos> pendingObjectivePositions = new ArrayList<>();
    private final List<SpawnCandidate> pendingSpawnCandidates = new ArrayList<>();
    private final List<BlockPos> pendingPlaceholderPositions = new ArrayList<>();

    /**
     * Not saved; see the end of processPlaceholders.
     */
    private boolean placeholdersProcessed = false;

    /** Tracks how many ticks each runner has been airborne (for elytra enforcement). */
    private final Map<UUID, Integer> airborneFlightTicks = new HashMap<>();

    /** Runners already moved to the player spawn (one-time per player). */
    private final Set<UUID> positionedRunners = new HashSet<>();

    /** Per-player tick marker set when we last attempted their entry into this dimension. */
    private final Map<UUID, Integer> enteringSinceTick = new HashMap<>();

    /** Null until the fight is running; holds the combat engine while it is. */
    @Nullable
    private VesselFight fight;

    /** Spawn position (facing direction) picked out of the lobby during world processing. */
    private record SpawnCandidate(BlockPos pos, Direction facing) {}

    protected RebirthObjective() {
    }

    // === Factory ===

    public static RebirthObjective create() {
        return new RebirthObjective();
    }

    public RebirthObjective asRematch() {
        this.set(REMATCH, true);
        return this;
    }

    public boolean isRematch() {
        return this.getOr(REMATCH, false);
    }

    @Override
    public SupplierKey<Objective> getKey() {
        return KEY;
    }

    @Override
    public FieldRegistry getFields() {
        return FIELDS;
    }

    @Override
    public void initServer(VirtualWorld world, Vault vault) {
        // Collect the lobby's placeholder blocks while the layout is generated; they are promoted into
        // anchors and removed on the first server tick.
        CommonEvents.LAYOUT_TEMPLATE_GENERATION.register(this, data -> {
            if (data.getVault() != vault) return;

            // The lobby is the region at the origin of the layout.
            if (data.getRegion().m_123341_() != 0 || data.getRegion().m_123343_() != 0) return;

            TileProcessor collector = TileProcessor.of((tile, context) -> {
                if (tile.getState().is(ModBlocks.PLACEHOLDER)) {
                    // Remember every placeholder so it can be cleared once the world is loaded.
                    PlaceholderBlock.Type type = tile.getState().getProperties().get(PlaceholderBlock.TYPE);
                    BlockPos pos = tile.getPos().m_7949_();

                    // Placeholders without a type, and spawn markers without a facing, are not
                    // promoted but are still removed.
                    if (type != null) {
                        switch (type) {
                            case OBJECTIVE -> pendingObjectivePositions.add(pos);
                            case SPAWN_POSITION -> {
                                Direction facing = tile.getState().getProperties().get(PlaceholderBlock.FACING);

                                if (facing != null) {
                                    pendingSpawnCandidates.add(new SpawnCandidate(pos, facing));
                                }
                            }
                        }
                    }

                    pendingPlaceholderPositions.add(pos);
                }

                // The tile is returned unchanged; this processor only records positions.
                return tile;
            });

            data.getSettings().addProcessor(collector);
        });

        // During the fight a runner's death is cancelled: they are downed if a teammate still stands,
        // otherwise they fall and the trial may end.
        CommonEvents.ENTITY_DEATH.register(this, event -> {
            // Events fire for every world, so each handler first filters to this one.
            if (event.getEntity().f_19853_ != world) return;

            if (!(event.getEntity() instanceof ServerPlayer player)) return;
            // Deaths before the fight starts or after the trial ends are left to normal handling.
            if (!this.getOr(FIGHT_STARTED, false)) return;
            if (this.getOr(TRIAL_ENDED, false)) return;

            // From here on the death is always cancelled, so the runner stays in the world in
            // every branch below.
            event.setCanceled(true);

            if (this.fight != null && this.fight.getKillResult() != null) {
                // The boss is already beaten; just neutralise the death.
                player.m_21153_(player.m_21233_());
                return;
            }

            // Downing needs both a standing teammate and the downed manager's consent; otherwise
            // the runner falls for good.
            if (hasStandingTeammate(player) && DownedPlayerManager.shouldEnterDownedState(player, vault, event)) {
                DownedPlayerManager.enterDownedState(player, vault);
                return;
            }

            player.m_21153_(player.m_21233_());

            this.onRunnerFallen(world, vault, player, this.killerName(player, event.getSource()));
        });

        // Report damage taken by fight targets; runs LOWEST so it sees the final amount.
        CommonEvents.ENTITY_DAMAGE.register(this, EventPriority.LOWEST, event -> {
            if (!(event.getEntity() instanceof ServerPlayer player)) return;
            if (player.f_19853_ != world) return;
            if (this.fight == null) return;

            // Damage is recorded only for players the fight tracks as targets.
            VesselTarget target = this.fight.getTargetOf(player.m_142081_());

            if (target != null) {
                target.onDamageTaken(event.getAmount(), damageSourceName(player, event.getSource()));
            }
        });

        // A stun on the Vessel counts toward its stagger.
        CommonEvents.ENTITY_STUNNED.register(this, data -> {
            if (!(data.getTarget() instanceof TheVesselEntity boss)) return;
            if (boss.f_19853_ != world) return;

            boss.onStaggerSource(BossStagger.Source.STUN);
        });

        // === Listener leave: clear invulnerability and persist their survival tick count. ===
        CommonEvents.LISTENER_LEAVE.register(this, data -> {
            if (data.getVault() != vault) return;
            if (!this.getOr(FIGHT_STARTED, false)) return;

            data.getListener().getPlayer().ifPresent(player -> {
                player.m_20331_(false);

                // Survival time is the fight's elapsed ticks at the moment of leaving.
                int elapsedTicks = this.getOr(ELAPSED_TICKS, 0);
                PlayerVaultStatsData statsData = PlayerVaultStatsData.get(world);
                statsData.setRebirthSurvivalTicks(player.m_142081_(), elapsedTicks);
            });
        });

        // An ended trial reloaded without a countdown gets 0. The first tickTrialEndTeleport call
        // then decrements it to -1, which is not above 0, so every runner is sent home at once.
        if (this.getOr(TRIAL_ENDED, false) && this.getOr(TRIAL_END_TELEPORT_DELAY, -1) < 0) {
            this.set(TRIAL_END_TELEPORT_DELAY, 0);
        }

        this.enforceAdventureMode(world, vault);

        // Protect the area around the boss spawn from block modification.
        BlockPos spawnPos = this.has(BOSS_SPAWN_POS) ? this.get(BOSS_SPAWN_POS) : BlockPos.f_121853_;
        // A radius of 512 covers a 1025 by 1025 block square around the boss spawn, from Y -64 to
        // 319. Before placeholders are processed the boss spawn is unset, so the square is centred
        // on the origin, where the lobby region lies.
        int exclusionRadius = 512;
        WorldZonesData zones = WorldZonesData.get(world.m_142572_());
        zones.getOrCreate(world.m_46472_()).add(new WorldZone()
                .add(BlockCuboid.of(spawnPos.m_123341_() - exclusionRadius, -64,
                                spawnPos.m_123343_() - exclusionRadius, spawnPos.m_123341_() + exclusionRadius, 319,
                                spawnPos.m_123343_() + exclusionRadius))
                .setModify(false));

        super.initServer(world, vault);
    }

    private String killerName(ServerPlayer player, net.minecraft.world.damagesource.DamageSource source) {
        String lastHitBy = this.fight == null ? "" : this.fight.getLastHitBy(player.m_142081_());

        Entity attacker = source.m_7639_();

        // A hit from the Vessel credits the fight's last recorded attack name, if there is one.
        // Any other attacker is named directly. With neither, the last recorded name or
        // DEFAULT_KILLER is used.
        if (attacker instanceof TheVesselEntity && !lastHitBy.isEmpty()) {
            return lastHitBy;
        }

        if (attacker != null) {
            return attacker.m_7755_().getString();
        }

        return lastHitBy.isEmpty() ? DEFAULT_KILLER : lastHitBy;
    }

    /** Name of the damage source; hits from the Vessel credit the fight's last recorded attacker. */
    private String damageSourceName(ServerPlayer player, net.minecraft.world.damagesource.DamageSource source) {
        Entity attacker = source.m_7639_();

        if (!(attacker instanceof TheVesselEntity) && attacker != null) {
            return attacker.m_7755_().getString();
        }

        String lastHitBy = this.fight == null ? "" : this.fight.getLastHitBy(player.m_142081_());

        // With no recorded attack, the damage source's own name is used.
        return lastHitBy.isEmpty() ? source.m_19385_() : lastHitBy;
    }

    /** Whether another present fight target is still standing. */
    private boolean hasStandingTeammate(ServerPlayer player) {
        if (this.fight == null) return false;

        for (VesselTarget target : this.fight.getPresentTargets()) {
            // Returns true on the first present target that is not this player, so a lone runner
            // always gets false.
            if (!target.requirePlayer().m_142081_().equals(player.m_142081_())) {
                return true;
            }
        }

        return false;
    }

    private void onRunnerFallen(VirtualWorld world, Vault vault, ServerPlayer player, String killedBy) {
        // The fight learns of the fall first, so isAnyoneStanding below no longer counts this
        // runner.
        if (this.fight != null) {
            this.fight.onPlayerFallen(player.m_142081_());
        }

        // While anyone is still standing the fallen runner spectates; otherwise the trial fails.
        if (this.fight != null && this.fight.isAnyoneStanding()) {
            player.m_143403_(GameType.SPECTATOR);
            return;
        }

        this.endTrialOnFail(world, vault, killedBy);
    }

    @Override
    public void tickServer(VirtualWorld world, Vault vault) {
        // Runs on the first tick that has collected objective placeholders, so the anchors exist
        // before the boss spawn check below. A lobby with no objective placeholder leaves its
        // spawn markers and placeholder blocks unprocessed.
        if (!this.placeholdersProcessed && !this.pendingObjectivePositions.isEmpty()) {
            this.processPlaceholders(world);
        }

        this.bringRunnersIntoArena(world, vault);

        List<ServerPlayer> runners = this.findRunnersInVault(world, vault);

        // The clock stays paused until a runner enters the arena. After the start it is unpaused
        // only while some runner is present, and left as it is when none is.
        if (!this.getOr(FIGHT_STARTED, false)) {
            vault.ifPresent(Vault.CLOCK, clock -> clock.set(TickClock.PAUSED));
        } else if (!this.getOr(TRIAL_ENDED, false) && !runners.isEmpty()) {
            vault.ifPresent(Vault.CLOCK, clock -> clock.remove(TickClock.PAUSED));
        }

        // The boss spawns once, on the first tick with a boss spawn anchor and at least one
        // runner. That first runner is placed at the player spawn.
        if (!this.getOr(BOSS_SPAWNED, false) && this.has(BOSS_SPAWN_POS) && !runners.isEmpty()) {
            this.spawnBossAndPositionPlayer(world, runners.get(0));
        }

        if (this.getOr(BOSS_SPAWNED, false) && !this.getOr(FIGHT_STARTED, false)) {
            this.positionNewRunners(world, runners);
            this.tickFightStart(world, vault, runners);
        }

        if (this.getOr(FIGHT_STARTED, false) && !this.getOr(TRIAL_ENDED, false)) {
            TheVesselEntity boss = this.findBoss(world);

            if (!runners.isEmpty() && boss != null) {
                // Elapsed ticks advance only while runners are present and the boss entity can be
                // found.
                int elapsedTicks = this.getOr(ELAPSED_TICKS, 0) + 1;
                this.set(ELAPSED_TICKS, elapsedTicks);

                // ensureFight builds a new fight whenever the boss instance changes, as after a
                // reload. It resumes from the saved phase and elapsed ticks.
                VesselFight activeFight = this.ensureFight(world, boss, this.fightTierFor(world, runners), elapsedTicks);
                activeFight.tick(runners, elapsedTicks);

                this.set(CURRENT_PHASE, activeFight.getPhaseIndex());
                this.set(VESSEL_FIGHT_STATE, activeFight.writeHudState());

                // Once the kill screen is due, the trial ends. While the fight is over but the
                // screen is not yet due, the rule checks below are paused.
                if (activeFight.isKillScreenDue()) {
                    this.endTrialOnKill(world, vault, activeFight, runners);
                } else if (!activeFight.isOver()) {
                    for (ServerPlayer runner : runners) {
                        // Spectators, which fallen runners become, are exempt from the rules
                        // below.
                        if (runner.m_5833_()) continue;

                        this.tickFlightEnforcement(runner);
                        this.tickCloakEnforcement(runner);
                        this.tickHeightCeiling(runner);
                    }
                }
            }
        }

        if (this.getOr(TRIAL_ENDED, false)) {
            // Cleanup runs once the countdown is at most END_SCREEN_TICKS. After a kill the
            // countdown starts at 120, so the boss is removed in the same tick. After a failure it
            // starts at 144, so the boss stays through the 24-tick knockdown beat. A disarmed
            // countdown of -1 also passes.
            if (this.getOr(TRIAL_END_TELEPORT_DELAY, -1) <= END_SCREEN_TICKS) {
                this.cleanUpFight(world);
            }

            for (ServerPlayer endPlayer : runners) {
                this.tickTrialInvulnerability(endPlayer);
            }
        }

        this.tickTrialEndTeleport(world, vault);

        super.tickServer(world, vault);
    }

    /**
     * Brings any living runner who is not in this world into the arena, retrying at most once every
     * {@link #ENTRY_RETRY_TICKS} ticks.
     */
    private void bringRunnersIntoArena(VirtualWorld world, Vault vault) {
        int now = world.m_142572_().m_129921_();

        for (Listener listener : vault.get(Vault.LISTENERS).getAll()) {
            if (!(listener instanceof Runner)) continue;

            listener.getPlayer().ifPresent(player -> {
                if (player.f_19853_ == world) {
                    // Arrival clears the marker, so a runner who later leaves is brought back
                    // without waiting.
                    this.enteringSinceTick.remove(player.m_142081_());
                    return;
                }

                if (player.m_21224_() || player.m_8958_()) return;

                Integer since = this.enteringSinceTick.get(player.m_142081_());
                // Entry is retried at most every 40 ticks: an attempt at server tick 100 blocks
                // further retries until tick 140.
                if (since != null && now - since < ENTRY_RETRY_TICKS) return;

                this.enteringSinceTick.put(player.m_142081_(), now);

                VaultUtils.changeDimension(world, player, RebirthCrystalLayout.INITIAL_ENTRY_POS, Vec3.f_82478_, 0.0F, 0.0F,
                        entered -> {});
            });
        }
    }

    /** The locked fight tier, or the first runner's greed tier before it is locked. */
    private int fightTierFor(VirtualWorld world, List<ServerPlayer> runners) {
        // Once locked at fight start, the tier never changes. Before that it follows the first
        // runner, or 0 when there are no runners.
        if (this.has(FIGHT_TIER)) return this.get(FIGHT_TIER);

        return runners.isEmpty() ? LOWEST_FIGHT_TIER : greedTierOf(world, runners.get(0));
    }

    /**
     * Chooses the tier to lock when the fight starts. A rematch uses the highest picked greed tier of
     * any present runner (floored at the lowest); a first entry uses the first runner's greed tier.
     */
    private int lockFightTier(VirtualWorld world, List<ServerPlayer> runners) {
        // Callers must pass at least one runner.
        if (!this.isRematch()) return greedTierOf(world, runners.get(0));

        PlayerGreedTreeData greedTrees = PlayerGreedTreeData.get(world.m_142572_());

        int highestPick = runners.stream()
                .mapToInt(runner -> greedTrees.getPickedGreedTier(runner.m_142081_()))
                .max()
                .orElse(LOWEST_FIGHT_TIER);

        // Picked tiers of 2 and 5 lock tier 5. A party whose picks are all below 0 locks 0.
        return Math.max(LOWEST_FIGHT_TIER, highestPick);
    }

    private void positionNewRunners(VirtualWorld world, List<ServerPlayer> runners) {
        if (!this.has(PLAYER_SPAWN_POS)) return;

        BlockPos spawnPos = this.get(PLAYER_SPAWN_POS);
        float yaw = this.getOr(PLAYER_SPAWN_YAW, 0.0F);

        for (ServerPlayer runner : runners) {
            // Set.add makes this a once-per-runner move. The set is not saved, so after a reload
            // every runner present before the fight starts is moved to the spawn again.
            if (this.positionedRunners.add(runner.m_142081_())) {
                runner.m_8999_(world, spawnPos.m_123341_() + 0.5, spawnPos.m_123342_(), spawnPos.m_123343_() + 0.5,
                        yaw, 0.0F);
            }
        }
    }

    // === The fight ===

    private VesselFight ensureFight(VirtualWorld world, TheVesselEntity boss, int fightGreedTier, int elapsedTicks) {
        // The same engine is kept only for the same boss instance; a different or reloaded boss
        // gets a new one.
        if (this.fight != null && this.fight.getBoss() == boss) return this.fight;

        // Tiers below 0 are raised to 0 before the config is looked up.
        int greedTier = Math.max(LOWEST_FIGHT_TIER, fightGreedTier);
        VesselFightConfig config = ModConfigs.VESSEL_FIGHT.forGreedTier(greedTier);
        Vec3 arenaCentre = this.arenaCentreOnFloor(boss);

        this.fight = new VesselFight(world, boss, config, greedTier, arenaCentre, this.getOr(CURRENT_PHASE, 0),
                elapsedTicks);
        boss.setFight(this.fight);

        // Publish the fight config and arena centre for clients.
        this.set(VESSEL_FIGHT_INFO, config.writeClientInfo(arenaCentre.f_82479_, arenaCentre.f_82481_, arenaCentre.f_82480_));

        return this.fight;
    }

    private static int greedTierOf(VirtualWorld world, ServerPlayer player) {
        return PlayerGreedTreeData.get(world.m_142572_()).getGreedTier(player.m_142081_());
    }

    private Vec3 arenaCentreOnFloor(TheVesselEntity boss) {
        if (this.has(BOSS_SPAWN_POS)) {
            BlockPos spawn = this.get(BOSS_SPAWN_POS);

            // Uses the block centre on X and Z and floor level on Y. Without an anchor, the boss's
            // own position is used.
            return new Vec3(spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5);
        }

        return boss.m_20182_();
    }

    @Nullable
    public VesselFight getFight() {
        return this.fight;
    }

    @Nullable
    private TheVesselEntity findBoss(VirtualWorld world) {
        if (!this.has(BOSS_ID)) return null;

        return world.m_8791_(this.get(BOSS_ID)) instanceof TheVesselEntity boss ? boss : null;
    }

    private void cleanUpFight(VirtualWorld world) {
        TheVesselEntity boss = this.findBoss(world);

        // Called on every tick after the end; once both the fight and the boss are gone, it
        // returns at once.
        if (this.fight == null && boss == null) return;

        if (this.fight != null) {
            this.fight.cleanUp();
            this.fight = null;
        }

        if (boss != null) {
            boss.setFight(null);

            // Show the vanish effect to everyone in the world, then remove the boss.
            ClientboundVesselEffectMessage blink = ClientboundVesselEffectMessage.at(
                    ClientboundVesselEffectMessage.Kind.VANISH, boss.m_20185_(), boss.m_20186_(), boss.m_20189_());

            // The vanish effect goes to every player in the world, spectators included, before the
            // boss is removed.
            for (ServerPlayer viewer : world.m_6907_()) {
                ModNetwork.sendTo(blink, viewer);
            }

            boss.m_146870_();
        }
    }

    // === Effects enforcement ===

    private void enforceAdventureMode(VirtualWorld world, Vault vault) {
        for (Listener listener : vault.get(Vault.LISTENERS).getAll()) {
            if (!(listener instanceof Runner)) continue;

            listener.getPlayer().ifPresent(player -> {
                // Runs once, from initServer, for the runners listed at that time.
                if (player.f_8941_.m_9290_() != GameType.ADVENTURE) {
                    player.m_143403_(GameType.ADVENTURE);
                }
            });
        }
    }

    /**
     * A runner flying above the height ceiling, or for too long, disables elytras for the trial and
     * triggers a gap-closer.
     */
    private void tickFlightEnforcement(ServerPlayer player) {
        // Once elytras are disabled, gliding is stopped on every tick for the rest of the trial,
        // with no further warnings or gap-closers.
        if (this.getOr(ELYTRAS_DISABLED, false)) {
            if (player.m_21255_()) {
                player.m_36321_();
            }

            return;
        }

        boolean shouldPunish = false;

        if (player.m_21255_()) {
            // Counts consecutive gliding ticks, and landing clears the count. The 101st
            // consecutive tick triggers the punishment, about five seconds at 20 ticks per second.
            int airborneTicks = this.airborneFlightTicks.merge(player.m_142081_(), 1, Integer::sum);
            boolean aboveCeiling = this.has(HEIGHT_CEILING_Y) && player.m_20186_() > this.get(HEIGHT_CEILING_Y);

            shouldPunish = aboveCeiling || airborneTicks > MAX_AIRBORNE_FLIGHT_TICKS;
        } else {
            this.airborneFlightTicks.remove(player.m_142081_());
        }

        if (shouldPunish) {
            this.set(ELYTRAS_DISABLED, true);
            player.m_36321_();
            this.airborneFlightTicks.remove(player.m_142081_());

            TheVesselEntity.sendBossWarning(player, "You cannot escape me!", "Elytra Trinket disabled.");
            this.punishWithGapCloser();
        }
    }

    /**
     * A runner who turns invisible with the shadow cloak disables it for the trial; ghost walk is
     * dispelled. Both trigger a gap-closer.
     */
    private void tickCloakEnforcement(ServerPlayer player) {
        // After the first detection the cloak is forced off on every tick. Only that first
        // detection warns and triggers a gap-closer.
        if (this.getOr(CLOAK_DISABLED, false)) {
            ShadowCloakTrinket.forceDisableCloak(player);
        }

        if (!this.getOr(CLOAK_DISABLED, false) && ShadowCloakTrinket.isInvisible(player)) {
            this.set(CLOAK_DISABLED, true);
            ShadowCloakTrinket.forceDisableCloak(player);

            TheVesselEntity.sendBossWarning(player, "You can't hide from me!", "Shadow Cloak Trinket disabled.");
            this.punishWithGapCloser();
        }

        // Ghost walk has no latch: every tick it is found, it is removed and another gap-closer is
        // forced.
        if (player.m_21023_(ModEffects.GHOST_WALK) || player.m_21023_(ModEffects.GHOST_WALK_SPIRIT_WALK)) {
            player.m_21195_(ModEffects.GHOST_WALK);
            player.m_21195_(ModEffects.GHOST_WALK_SPIRIT_WALK);

            TheVesselEntity.sendBossWarning(player, "Your tricks are useless here!", "Ghost Walk dispelled.");
            this.punishWithGapCloser();
        }
    }

    /** Keeps runners invulnerable after the trial ends, at knocked-down or full health. */
    private void tickTrialInvulnerability(ServerPlayer player) {
        player.m_20331_(true);
        // This runs every tick after the end, so health stays at 1.0 after a failure and at full
        // after a kill.
        player.m_21153_(this.endedKnockedDown() ? KNOCKED_DOWN_HEALTH : player.m_21233_());
    }

    /** Whether the stored report says the trial ended without the boss being killed. */
    private boolean endedKnockedDown() {
        return this.has(VESSEL_REPORT) && !this.get(VESSEL_REPORT).m_128471_("killed");
    }

    private void punishWithGapCloser() {
        if (this.fight != null) {
            this.fight.forceGapCloser();
        }
    }

    private void tickHeightCeiling(ServerPlayer player) {
        if (!this.has(HEIGHT_CEILING_Y)) return;
        // Gliding runners are left to tickFlightEnforcement, which disables elytras above the
        // ceiling instead.
        if (player.m_21255_()) return;

        int ceilingY = this.get(HEIGHT_CEILING_Y);

        if (player.m_20186_() <= ceilingY) return;

        // The pull grows with height over the ceiling: 3 blocks above gives 0.5 + 3 × 0.3 = 1.4
        // downward. Horizontal motion keeps 30% of its value.
        double pullStrength = CEILING_PULL_BASE + (player.m_20186_() - ceilingY) * CEILING_PULL_PER_BLOCK;

        player.m_20334_(player.m_20184_().f_82479_ * CEILING_HORIZONTAL_DAMPING, -pullStrength,
                player.m_20184_().f_82481_ * CEILING_HORIZONTAL_DAMPING);
        player.f_19864_ = true;

        // Damage of 2.0 is applied on every tick the runner spends above the ceiling.
        player.m_6469_(net.minecraft.world.damagesource.DamageSource.f_19319_, CEILING_DAMAGE);
        player.m_183503_().m_8767_(ParticleTypes.f_123789_, player.m_20185_(), player.m_20186_() + 1.0,
                player.m_20189_(), 10, 0.5, 0.5, 0.5, 0.1);
    }

    private void endTrialOnKill(VirtualWorld world, Vault vault, VesselFight killedFight, List<ServerPlayer> runners) {
        // TRIAL_ENDED is set first, so the death handler ignores deaths while the results are
        // built.
        this.set(TRIAL_ENDED, true);
        this.standEveryoneUp(vault, runners);

        int tier = this.fightTierFor(world, runners);
        this.finishTrial(VesselTrialResults.onKill(world, vault, killedFight, this.isRematch(), tier, runners), runners);
    }

    /** Ends the trial as a failure once nobody is left standing. */
    private void endTrialOnFail(VirtualWorld world, Vault vault, String killedBy) {
        this.set(TRIAL_ENDED, true);

        // The runner list is rebuilt here because this is reached from the death handler, outside
        // tickServer.
        List<ServerPlayer> runners = this.findRunnersInVault(world, vault);
        this.knockEveryoneDown(vault, runners);

        if (this.fight != null) {
            this.fight.onEveryoneFallen();
        }

        int tier = this.fightTierFor(world, runners);
        this.finishTrial(VesselTrialResults.onFail(world, vault, this.fight, this.isRematch(), tier, this.getOr(ELAPSED_TICKS, 0), killedBy, runners), runners);
    }

    /** Clears downed state and forced poses after a kill. */
    private void standEveryoneUp(Vault vault, List<ServerPlayer> runners) {
        DownedPlayerManager.clearVaultData(vault.get(Vault.ID));

        for (ServerPlayer runner : runners) {
            runner.setForcedPose(null);
        }
    }

    /**
     * Clears downed state and lays every non-spectating runner down at {@link #KNOCKED_DOWN_HEALTH}
     * after a failed trial.
     */
    private void knockEveryoneDown(Vault vault, List<ServerPlayer> runners) {
        DownedPlayerManager.clearVaultData(vault.get(Vault.ID));

        for (ServerPlayer runner : runners) {
            // Spectators have already fallen and are not laid down.
            if (runner.m_5833_()) continue;

            // A prone pose shows the runner lying on the ground.
            runner.setForcedPose(Pose.SWIMMING);
            runner.m_21153_(KNOCKED_DOWN_HEALTH);
        }
    }

    /** Stores the report, sends everyone the result screen, and schedules the teleport home. */
    private void finishTrial(CompoundTag report, List<ServerPlayer> runners) {
        this.set(VESSEL_REPORT, report);

        ClientboundGreedTrialEndMessage message = new ClientboundGreedTrialEndMessage(report);
        for (ServerPlayer runner : runners) {
            ModNetwork.sendTo(message, runner);
        }

        // Without a kill, the knockdown beat is added before the teleport home.
        boolean knockedDown = !report.m_128471_("killed");

        // This is 120 ticks after a kill and 120 + 24 = 144 ticks after a failure.
        this.set(TRIAL_END_TELEPORT_DELAY, END_SCREEN_TICKS + (knockedDown ? KNOCKDOWN_BEAT_TICKS : 0));
    }

    /** Sends a player home from an already-ended trial without waiting for the automatic delay. */
    public static void leaveEndedTrialNow(ServerPlayer player) {
        if (!(player.f_19853_ instanceof VirtualWorld world)) return;

        ServerVaults.get(world).ifPresent(vault -> vault.ifPresent(Vault.OBJECTIVES, objectives -> {
            for (RebirthObjective trial : objectives.getAll(RebirthObjective.class)) {
                // Only an ended trial lets a player leave early; ongoing trials are ignored.
                if (trial.getOr(TRIAL_ENDED, false)) {
                    trial.sendRunnerHome(world, vault, player.m_142081_());
                }
            }
        }));
    }

    /** Ejects one runner from the vault: restores their join state and drops their listener record. */
    private void sendRunnerHome(VirtualWorld world, Vault vault, UUID playerId) {
        Optional<Listener> found = vault.get(Vault.LISTENERS).getAll().stream()
                .filter(listener -> listener instanceof Runner && playerId.equals(listener.get(Listener.ID)))
                .findFirst();

        found.ifPresent(runner -> runner.getPlayer().ifPresent(player -> {
            EntityState state = runner.get(Listener.JOIN_STATE);
            // A runner without a join state stays in place and keeps their listener.
            if (state == null) return;

            // Invulnerability, forced pose and health are reset before the teleport so none of
            // them carry over.
            player.m_20331_(false);
            player.setForcedPose(null);
            player.m_21153_(player.m_21233_());

            // Fallen runners in spectator are switched back to adventure before leaving.
            if (player.m_5833_()) {
                player.m_143403_(GameType.ADVENTURE);
            }

            // The listener is removed before the teleport.
            vault.ifPresent(Vault.LISTENERS, listeners -> listeners.remove(world, vault, runner));
            state.teleport(player);
            player.m_20091_();
        }));

        // Once the last runner has left, disarm the countdown and finish the vault now.
        boolean anyRunnerLeft = vault.get(Vault.LISTENERS).getAll().stream().anyMatch(listener -> listener instanceof Runner);
        // The last runner out disarms the countdown and finishes the vault, including when leaving
        // early through leaveEndedTrialNow.
        if (!anyRunnerLeft) {
            this.set(TRIAL_END_TELEPORT_DELAY, -1);
            vault.set(Vault.FINISHED);
        }
    }

    /** Counts down the end delay, then sends every runner home and finishes the vault. */
    private void tickTrialEndTeleport(VirtualWorld world, Vault vault) {
        int delay = this.getOr(TRIAL_END_TELEPORT_DELAY, -1);
        if (delay < 0) return;

        // The decrement comes before the check. A delay of 120 set earlier in the same tick
        // therefore sends runners home on the 120th call, counting that first one.
        this.set(TRIAL_END_TELEPORT_DELAY, --delay);
        if (delay > 0) return;

        // Snapshot the ids first, since sending a runner home removes their listener.
        List<UUID> runnerIds = new ArrayList<>();
        for (Listener listener : vault.get(Vault.LISTENERS).getAll()) {
            if (listener instanceof Runner) {
                runnerIds.add(listener.get(Listener.ID));
            }
        }

        for (UUID runnerId : runnerIds) {
            this.sendRunnerHome(world, vault, runnerId);
        }

        // Disarm the countdown so the vault is not finished twice.
        this.set(TRIAL_END_TELEPORT_DELAY, -1);

        vault.set(Vault.FINISHED);
    }

    // === Placeholder processing ===

    /** Promotes placeholder blocks into boss / spawn anchors, then removes the blocks. */
    private void processPlaceholders(VirtualWorld world) {
        // Lower-most objective: the boss spawn.
        // Upper-most objective: the height ceiling.
        this.pendingObjectivePositions.sort(Comparator.comparingInt(Vec3i::m_123342_));
        // Sorted by Y, the lowest placeholder is the boss spawn and the highest is the ceiling.
        // With Y values 64, 70 and 90, the boss spawns at 64 and the ceiling is 90. A single
        // placeholder sets only the boss spawn, so ceiling checks are skipped.
        if (this.pendingObjectivePositions.size() >= 2) {
            this.set(BOSS_SPAWN_POS, this.pendingObjectivePositions.get(0));
            this.set(HEIGHT_CEILING_Y, this.pendingObjectivePositions.get(this.pendingObjectivePositions.size() - 1).m_123342_());
        } else if (this.pendingObjectivePositions.size() == 1) {
            this.set(BOSS_SPAWN_POS, this.pendingObjectivePositions.get(0));
        }

        if (!this.pendingSpawnCandidates.isEmpty()) {
            // With several spawn markers, one is picked with the world's random source.
            SpawnCandidate chosen = this.pendingSpawnCandidates.get(world.f_46441_.nextInt(this.pendingSpawnCandidates.size()));
            this.set(PLAYER_SPAWN_POS, chosen.pos);
            this.set(PLAYER_SPAWN_YAW, chosen.facing.m_122435_());
        }

        // Placeholder blocks of every kind are cleared, including those that were never promoted.
        // The removal runs under the zone bypass.
        IZonedWorld.runWithBypass(world, true, () -> {
            for (BlockPos pos : this.pendingPlaceholderPositions) {
                world.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            }
        });

        this.pendingObjectivePositions.clear();
        this.pendingSpawnCandidates.clear();
        this.pendingPlaceholderPositions.clear();

        // The flag is not saved. After a reload the pending lists are empty, so nothing is
        // processed again.
        this.placeholdersProcessed = true;
    }

    // === Boss spawning ===

    private List<ServerPlayer> findRunnersInVault(VirtualWorld world, Vault vault) {
        List<ServerPlayer> runners = new ArrayList<>();

        for (Listener listener : vault.get(Vault.LISTENERS).getAll()) {
            if (listener instanceof Runner) {
                listener.getPlayer()
                        .filter(p -> p.f_19853_ == world)
                        .ifPresent(runners::add);
            }
        }

        return runners;
    }

    private void spawnBossAndPositionPlayer(VirtualWorld world, ServerPlayer player) {
        // The first runner loses invulnerability and is counted as positioned, so
        // positionNewRunners skips them.
        player.m_20331_(false);
        this.positionedRunners.add(player.m_142081_());

        if (this.has(PLAYER_SPAWN_POS)) {
            BlockPos spawnPos = this.get(PLAYER_SPAWN_POS);
            float yaw = this.getOr(PLAYER_SPAWN_YAW, 0.0F);
            player.m_8999_(world, spawnPos.m_123341_() + 0.5, spawnPos.m_123342_(), spawnPos.m_123343_() + 0.5, yaw, 0.0F);
        }

        BlockPos bossPos = this.get(BOSS_SPAWN_POS);
        TheVesselEntity boss = new TheVesselEntity(ModEntities.THE_VESSEL, world);
        EntityScaler.setScaled(boss);
        boss.m_6034_(bossPos.m_123341_() + 0.5, bossPos.m_123342_(), bossPos.m_123343_() + 0.5);
        boss.setDormant(true);
        // At spawn, health comes only from the spawning runner's greed tier. tickFightStart sets
        // it again from the locked tier and the party size.
        boss.prepareForGreedTier(ModConfigs.VESSEL_FIGHT.getMaxHealthForGreedTier(greedTierOf(world, player)));

        if (this.has(PLAYER_SPAWN_POS)) {
            BlockPos playerPos = this.get(PLAYER_SPAWN_POS);
            double dx = playerPos.m_123341_() - bossPos.m_123341_();
            double dz = playerPos.m_123343_() - bossPos.m_123343_();

            // Points the boss at the player spawn. With the spawn straight along +Z (dx 0, dz 5),
            // atan2 gives 90 degrees and the yaw is 0. With the spawn straight along +X, it gives
            // 0 degrees and a yaw of -90.
            float bossYaw = (float) (Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0F;
            boss.m_146922_(bossYaw);
            boss.f_19859_ = bossYaw;
            boss.f_20885_ = bossYaw;
            boss.f_20886_ = bossYaw;
            boss.f_20883_ = bossYaw;
            boss.f_20884_ = bossYaw;
        }

        world.m_7967_(boss);

        this.set(BOSS_ID, boss.m_142081_());
        // The fight has not begun yet; tickFightStart starts it once a runner steps into the
        // arena.
        this.set(FIGHT_STARTED, false);
        this.set(BOSS_SPAWNED, true);
    }

    private void tickFightStart(VirtualWorld world, Vault vault, List<ServerPlayer> runners) {
        if (!this.has(BOSS_ID)) return;
        if (runners.isEmpty()) return;

        TheVesselEntity boss = this.findBoss(world);

        if (boss == null) return;

        Vec3 arenaCentre = this.arenaCentreOnFloor(boss);
        ServerPlayer stepper = null;

        for (ServerPlayer runner : runners) {
            double fromCentreX = runner.m_20185_() - arenaCentre.f_82479_;
            double fromCentreZ = runner.m_20189_() - arenaCentre.f_82481_;

            // Only horizontal distance counts; height is ignored. A runner 20 blocks off on both X
            // and Z is about 28.3 blocks away and does not start the fight; 19 and 19 gives about
            // 26.9 and does.
            if (Math.sqrt(fromCentreX * fromCentreX + fromCentreZ * fromCentreZ) <= 27.5) {
                stepper = runner;
                break;
            }
        }

        if (stepper == null) return;

        // A runner stepped into the arena: lock the tier, wake the boss and start the fight.
        int tier = this.lockFightTier(world, runners);
        this.set(FIGHT_TIER, tier);

        VesselFightConfig config = ModConfigs.VESSEL_FIGHT;
        // Health is the locked tier's maximum times the party multiplier for the runners present
        // at the start. Runners who arrive later do not change it.
        boss.prepareForGreedTier(config.getMaxHealthForGreedTier(tier) * config.getPartyHealthMultiplier(runners.size()));
        boss.setDormant(false);
        this.set(FIGHT_STARTED, true);
        // Elapsed ticks and phase restart at 0 with the fight.
        this.set(ELAPSED_TICKS, 0);
        this.set(CURRENT_PHASE, 0);
        this.set(PHASE_TRANSITIONING, false);

        // The curtain-rise cue is placed at the stepping runner's X and Z with the fixed Y of 2.0.
        this.ensureFight(world, boss, tier, 0).playSound(VesselSoundCue.CURTAIN_RISE, stepper.m_20185_(), CURTAIN_RISE_SOUND_HEIGHT, stepper.m_20189_());

        vault.ifPresent(Vault.CLOCK, clock -> clock.remove(TickClock.PAUSED));
    }

    // === Listener tick registration ===

    @Override
    public void tickListener(VirtualWorld world, Vault vault, Listener listener) {
        // A negative priority means the listener does not have this objective yet, so it is added.
        if (listener.getPriority(this) < 0) {
            listener.addObjective(vault, this);
        }

        super.tickListener(world, vault, listener);
    }

    // === Client rendering ===

    @Override
    @OnlyIn(Dist.CLIENT)
    public boolean render(Vault vault, PoseStack matrixStack, Window window, float partialTicks, Player player) {
        return VesselFightHud.render(this, matrixStack, partialTicks);
    }

    @Override
    public boolean isActive(VirtualWorld world, Vault vault, Objective objective) {
        // Active for itself, or when any child is active for the objective, checked recursively.
        if (objective == this) return true;

        for (Objective child : this.get(Objective.CHILDREN)) {
            if (child.isActive(world, vault, objective)) return true;
        }

        return false;
    }

    @Override
    public boolean shouldRender(Vault vault, Player player) {
        // The HUD shows only once the fight has started.
        return this.getOr(FIGHT_STARTED, false);
    }

    // === Inner types ===

    /** Persisted list of gate block positions. */
    public static class GatePositionList extends DataList<GatePositionList, BlockPos> {
        public GatePositionList() {
            super(new ArrayList<>(), Adapters.BLOCK_POS);
        }
    }
}
