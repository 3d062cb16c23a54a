/*
 * Runs the cluster side of a Greed run: it rolls seal offers on tunnel exits, lets a runner buy
 * the cluster behind one seal, queues that cluster's cells for building, and applies each
 * cluster's perks, dangers, laws and event while players move through it. The persistent state
 * lives in the GreedClusterPlan (seals, clusters, pending cells, law stacks, the start theme).
 * Each change that affects cells is followed by refreshCells, which rebuilds the GreedClusterCells
 * snapshot that template choice, the generation hooks and every position lookup read. create must
 * succeed first, initServer then registers the hooks and resumes saved events, tick advances
 * builds, veils, dangers, trials and events, and releaseServer drops the live events. Every seeded
 * roll starts from the vault seed XORed with a per-purpose salt and, where a cluster is involved,
 * its index times SET_SEED_STEP, so the same vault and cluster always roll the same result.
 */
package selnenor.vault.core.vault.objective.greed;

import selnenor.vault.VaultMod;
import selnenor.vault.block.ChallengeControllerBlock;
import selnenor.vault.block.GreedNativeSpawnerBlock;
import selnenor.vault.block.MonolithBlock;
import selnenor.vault.block.PlaceholderBlock;
import selnenor.vault.block.entity.MonolithTileEntity;
import selnenor.vault.block.entity.challenge.GreedEventPillarBlockEntity;
import selnenor.vault.config.greed.GreedClustersConfig;
import selnenor.vault.core.Version;
import selnenor.vault.core.data.key.FieldKey;
import selnenor.vault.core.data.key.PaletteKey;
import selnenor.vault.core.data.key.TemplatePoolKey;
import selnenor.vault.core.data.key.ThemeKey;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.event.common.BlockUseEvent;
import selnenor.vault.core.event.common.DiscoverVaultRoomEvent;
import selnenor.vault.core.event.common.GreedRushProgressEvent;
import selnenor.vault.core.event.common.LayoutTemplateGenerationEvent;
import selnenor.vault.core.event.common.TemplateGenerationEvent;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.vault.hazard.RainingFireHazard;
import selnenor.vault.core.vault.hazard.VoidFloorHazard;
import selnenor.vault.core.vault.modifier.modifier.ChanceChampionModifier;
import selnenor.vault.core.vault.modifier.modifier.DecoratorCascadeModifier;
import selnenor.vault.core.vault.modifier.modifier.HunterModifier;
import selnenor.vault.core.vault.modifier.modifier.MobAttributeModifier;
import selnenor.vault.core.vault.modifier.modifier.MobFrenzyModifier;
import selnenor.vault.core.vault.modifier.registry.VaultModifierRegistry;
import selnenor.vault.core.vault.modifier.spi.ModifierContext;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.core.vault.objective.GreedRushObjective;
import selnenor.vault.core.vault.objective.greed.cluster.ClusterCorner;
import selnenor.vault.core.vault.objective.greed.cluster.ClusterExit;
import selnenor.vault.core.vault.objective.greed.cluster.ClusterShape;
import selnenor.vault.core.vault.objective.greed.cluster.PlotGrid;
import selnenor.vault.core.vault.objective.greed.cluster.RoomLink;
import selnenor.vault.core.vault.objective.greed.cluster.RoomSpot;
import selnenor.vault.core.vault.objective.greed.cluster.SealSpot;
import selnenor.vault.core.vault.objective.greed.cluster.StartCluster;
import selnenor.vault.core.vault.objective.greed.cluster.TravelDirection;
import selnenor.vault.core.vault.objective.scavenger.ScavengerSharedHunt;
import selnenor.vault.core.vault.player.Listener;
import selnenor.vault.core.vault.player.Runner;
import selnenor.vault.core.vault.wave.SpawnPlacement;
import selnenor.vault.core.world.data.entity.PartialCompoundNbt;
import selnenor.vault.core.world.data.tile.PartialBlockState;
import selnenor.vault.core.world.data.tile.PartialTile;
import selnenor.vault.core.world.data.tile.TilePredicate;
import selnenor.vault.core.world.generator.GridCellFaces;
import selnenor.vault.core.world.generator.GridGenerator;
import selnenor.vault.core.world.generator.RuntimeCellQueue;
import selnenor.vault.core.world.generator.VaultGenerator;
import selnenor.vault.core.world.generator.layout.ClassicInfiniteLayout;
import selnenor.vault.core.world.generator.layout.ClassicVaultLayout;
import selnenor.vault.core.world.generator.layout.VaultGridLayout;
import selnenor.vault.core.world.generator.layout.VaultLayout;
import selnenor.vault.core.world.generator.theme.ClassicVaultTheme;
import selnenor.vault.core.world.processor.tile.TileProcessor;
import selnenor.vault.core.world.storage.BlockCuboid;
import selnenor.vault.core.world.storage.IZonedWorld;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.core.world.storage.WorldZone;
import selnenor.vault.core.world.template.EmptyTemplate;
import selnenor.vault.core.world.template.Template;
import selnenor.vault.core.world.template.configured.ConfiguredTemplate;
import selnenor.vault.core.world.template.data.TemplatePool;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.item.GreedKeyItem;
import selnenor.vault.network.message.GreedPixelBurstMessage;
import selnenor.vault.network.message.GreedSealBrokenMessage;
import selnenor.vault.skill.ability.effect.spi.HunterAbility;
import selnenor.vault.task.BingoTask;
import selnenor.vault.util.ServerScheduler;
import selnenor.vault.world.BlockCracks;
import selnenor.vault.world.data.WorldZonesData;
import selnenor.vault.world.theme.ThemeDistricts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The Greed cluster runtime: owns the seal offers, the bought clusters and their effects, and
 * merges the per-cluster effect flags into one {@link GreedClusterCells} snapshot that the hooks
 * and the layout read; the owning objective wires everything in {@link #initServer}.
 */
public final class GreedClusterVault {

    /** XORed onto the world seed (with the spot seed) for each seal roll. */
    private static final long SEAL_SEED_SALT = 0x5EA15EA1L;

    /** XORed onto the world seed for a bought cluster's room picks. */
    private static final long CLUSTER_SEED_SALT = 0xC1057E25L;

    /** XORed onto the world seed for the start cluster's theme. */
    private static final long START_THEME_SEED_SALT = 0x57A27L;

    /** XORed onto the world seed for the time-source protection roll of a seal set. */
    private static final long TIME_PROTECTION_SEED_SALT = 0x71ED5L;

    /** XORed onto the world seed for the law rolls of a seal set. */
    private static final long LAW_SEED_SALT = 0x1A3D5L;

    /** XORed onto the world seed for the entry room's greed-chest spot. */
    private static final long GREED_CHEST_SPOT_SEED_SALT = 0x6C4E57L;

    /** XORed onto the world seed for the entry room's wager-pillar spot. */
    private static final long WAGER_PILLAR_SPOT_SEED_SALT = 0x6A6E7111L;

    /** XORed onto the world seed for the scavenger event's goals. */
    private static final long SCAVENGER_EVENT_SEED_SALT = 0x5CA75EEDL;

    /** XORed onto the world seed for the task challenges. */
    private static final long TASK_CHALLENGES_SEED_SALT = 0xB1A60C4DL;

    /** XORed onto the world seed for the brazier event's room roll. */
    private static final long BRAZIER_EVENT_ROOMS_SEED_SALT = 0xB2A21E25L;

    /** XORed onto the world seed for each brazier's spot. */
    private static final long BRAZIER_EVENT_SPOT_SEED_SALT = 0xB2A21E5FL;

    /** XORed onto the world seed for the cake hunt's room roll. */
    private static final long CAKE_EVENT_ROOMS_SEED_SALT = 0xCA4E2005L;

    /** XORed onto the world seed for each cake's spot. */
    private static final long CAKE_EVENT_SPOT_SEED_SALT = 0xCA4E5907L;

    /** Cakes still waiting for their room are retried on this interval. */
    private static final int CAKE_EVENT_PLACE_RETRY_TICKS = 10;

    /** Event part count for a solo runner; each extra party member adds one part. */
    private static final int EVENT_PARTS_SOLO = 3;

    /** The line a failed cluster event is reported with. */
    private static final String GAMBLE_RAN_OUT_LINE = "The clock ran out";

    /** Multiplier separating the seeds of consecutive clusters ({@code 1/φ·2^64}). */
    private static final long SET_SEED_STEP = 0x9E3779B97F4A7C15L;

    /**
     * Room index of a cluster's entry room; the greed chest and the wager pillar go there, and the
     * matrix room pick falls back to it when no other room is free.
     */
    private static final int ENTRY_ROOM_INDEX = 0;

    /** The room index the omega room takes. */
    private static final int OMEGA_ROOM_INDEX = 1;

    /** Pixel count of the burst when the chosen seal shatters. */
    private static final int SEAL_SHATTER_PIXEL_COUNT = 90;

    /** Ticks a closed seal takes to crack through its stages before it becomes bedrock. */
    private static final int SEAL_CLOSE_TICKS = 24;

    /** Pixel count of the burst when a closing seal finishes. */
    private static final int SEAL_CLOSED_PUFF_PIXEL_COUNT = 30;

    /** Priority of the post-build effects listener. */
    private static final int CELL_EFFECTS_PRIORITY = -200;

    /** The decorator phase the cascades run in. */
    private static final String CASCADE_PHASE = "population";

    /** The keeper pack's spawn ring around the arriving player. */
    private static final double KEEPER_MIN_DISTANCE = 6.0;
    /**
     * Outer radius of the keeper ring; findArrivalSpot hands both radii to
     * SpawnPlacement.floorSpotAround with the room bounds as the limit.
     */
    private static final double KEEPER_MAX_DISTANCE = 10.0;
    private static final double KEEPER_SPOT_HEIGHT = 3.0;

    /** Spacing between the extra hoard chests and the first one. */
    private static final int SECOND_HOARD_DISTANCE = 2;

    /** Fixed key of the {@link ModifierContext} the cluster modifiers are evaluated with. */
    private static final UUID CLUSTER_MODIFIER_CONTEXT_ID = UUID.fromString("6f1d2c0e-4b7a-4c55-9e3d-c1a57e2f0b19");

    /** Cluster modifier attributes are re-applied to living mobs on this interval. */
    private static final int CLUSTER_MODIFIER_REAPPLY_TICKS = 20;
    /** Hunter highlights are sent on this interval. */
    private static final int CLUSTER_HIGHLIGHT_INTERVAL_TICKS = 10;

    /** Connected seal walls are retried on this interval until their cell is built and loaded. */
    private static final int CONNECTED_WALL_RETRY_TICKS = 20;

    /** The height used as the room floor plane when searching for a spot. */
    private static final double ROOM_ENTRANCE_FLOOR_Y = 28.0;

    /** Search rings around the room centre. */
    private static final double[] ROOM_CENTRE_SEARCH_RADII = { 4.0, 10.0 };
    /**
     * Vertical offsets from ROOM_ENTRANCE_FLOOR_Y, tried in this order: the plane itself first,
     * then alternately 6 up and 6 down, then 12 up and 12 down, so a floor near the expected
     * height wins over a farther one.
     */
    private static final int[] ROOM_CENTRE_SEARCH_HEIGHT_OFFSETS = { 0, 6, -6, 12, -12 };
    /** Random room spots keep this margin from the room's edges. */
    private static final double ANY_FLOOR_EDGE_MARGIN = 4.0;
    /**
     * Random points findAnyRoomFloor tries before it falls back to the room centre; each point is
     * searched at all five height offsets, so at most 60 spot searches run before the fallback.
     */
    private static final int ANY_FLOOR_POINT_ATTEMPTS = 12;
    /**
     * Search radius around each random point, kept small so the spot stays near the random point
     * and spreads placements over the room.
     */
    private static final double ANY_FLOOR_SEARCH_RADIUS = 3.0;

    /**
     * The owning objective: it holds the shared greed bar, the wagers, the hunt and the hoard
     * chests that this class drains, checks and places through it.
     */
    private final GreedRushObjective objective;
    /**
     * Runs the trial kinds that are not native fights and pays out or fails cluster events; built
     * from the same objective.
     */
    private final GreedTrialRunner trialRunner;
    /**
     * The persistent plan; a change to its seals or clusters must be followed by refreshCells, or
     * the cells snapshot keeps describing the old plan.
     */
    private final GreedClusterPlan plan;
    /**
     * The vault's facing turned into a travel direction; it orients the start cluster's seals and
     * the cells snapshot.
     */
    private final TravelDirection facing;
    /**
     * Maps room spots, seal spots and tunnels to grid regions, built from the layout's tunnel span
     * and the generator's cell size.
     */
    private final GreedClusterGeometry geometry;
    /**
     * Builds the plan's pending cells during tick, at most the configured number at once.
     */
    private final RuntimeCellQueue cellQueue = new RuntimeCellQueue();
    /** The closed seals whose veils are still cracking away. */
    private final List<ClosingVeil> closingVeils = new ArrayList<>();
    /** Connected seals whose wall has not been opened yet. */
    private final List<GreedSeal> connectedSealsWithWall = new ArrayList<>();
    /**
     * Game time of each player's last greed loss from damage, read for the cooldown in
     * tryLoseGreedFromDamage; written only when a drain actually removed greed.
     */
    private final Map<UUID, Long> lastDamageGreedLossByPlayer = new HashMap<>();
    /** The scavenger events alive in this instance, keyed by their hunt id. */
    private final Map<String, GreedScavengerEvent> scavengerEvents = new ConcurrentHashMap<>();
    /**
     * Live task challenge cards by cluster index; an entry leaves when tickClusterEvents finishes
     * its event.
     */
    private final Map<Integer, GreedTaskChallenges> taskChallenges = new ConcurrentHashMap<>();
    /**
     * Live brazier events by cluster index; the monolith hooks find them through
     * findBrazierEventAt.
     */
    private final Map<Integer, GreedBrazierEvent> brazierEvents = new ConcurrentHashMap<>();
    /**
     * Live cake hunts by cluster index; placeWaitingEventCakes retries their cakes and the cake
     * hook finds them through findCakeHuntEventAt.
     */
    private final Map<Integer, GreedCakeHuntEvent> cakeHuntEvents = new ConcurrentHashMap<>();
    /**
     * Live gamble events by cluster index; onRoomEntered starts their clock and tickClusterEvents
     * ticks them against the bar position.
     */
    private final Map<Integer, GreedGambleEvent> gambleEvents = new ConcurrentHashMap<>();
    /** The rooms that still wait for an event brazier ({@link #holdsEventBrazier}). */
    private final Set<RegionPos> eventBrazierSlotRooms = ConcurrentHashMap.newKeySet();
    /**
     * One context with a fixed UUID, shared by every cluster modifier application, so spawn-time
     * and interval applications to the same mob are all made under the same context id.
     */
    private final ModifierContext clusterModifierContext = new ModifierContext()
            .set(ModifierContext.UUID, CLUSTER_MODIFIER_CONTEXT_ID);

    /** Whether bought clusters link to earlier clusters (vaults made on or after 1.84). */
    private final boolean linksEarlierClusters;
    /**
     * Created once from the config and shared by all players and clusters; tickFloorDangers ticks
     * it only for players standing in a raining-fire cell.
     */
    private final RainingFireHazard rainingFire = ModConfigs.GREED_CLUSTERS.createRainingFireHazard();
    /**
     * Also shared; ticked per player standing in a void-floor cell.
     */
    private final VoidFloorHazard voidFloor = ModConfigs.GREED_CLUSTERS.createVoidFloorHazard();
    /**
     * Rebuilt as a whole by refreshCells and swapped in one assignment; volatile makes the new
     * snapshot visible to readers on other threads once it is assigned.
     */
    private volatile GreedClusterCells cells;

    /**
     * Private, so only create builds an instance after it has checked the generator and layout.
     */
    private GreedClusterVault(
            GreedRushObjective objective,
            GreedClusterPlan plan,
            TravelDirection facing,
            GreedClusterGeometry geometry,
            boolean linksEarlierClusters
    ) {
        this.objective = objective;
        this.trialRunner = new GreedTrialRunner(objective);
        this.plan = plan;
        this.facing = facing;
        this.geometry = geometry;
        this.linksEarlierClusters = linksEarlierClusters;
        // Runs last because the snapshot is built from plan, facing, geometry and the link flag;
        // after it, cells is never null.
        this.refreshCells();
    }

    /**
     * @return the runtime state, or empty when the run must stay a plain greed vault (generator or
     *         layout mismatch)
     */
    public static Optional<GreedClusterVault> create(GreedRushObjective objective, GreedClusterPlan plan, VirtualWorld world, Vault vault) {
        // Only a grid generator whose layout is a ClassicInfiniteLayout, or a subclass of it, can
        // host clusters; anything else leaves the run a plain greed vault.
        VaultGenerator generator = vault.get(Vault.WORLD).get(WorldManager.GENERATOR);
        if (!(generator instanceof GridGenerator grid)
                || !(grid.get(GridGenerator.LAYOUT) instanceof ClassicInfiniteLayout layout)) {
            VaultMod.LOGGER.warn("Greed cluster vault needs an infinite grid layout; running vault {} as a normal greed vault.", vault.get(Vault.ID));
            return Optional.empty();
        }
        // A subclass layout is swapped for the plain class here, so the layout used from now on
        // may differ from the one just matched.
        ClassicInfiniteLayout endlessLayout = ensureEndlessLayout(world, vault, grid, layout);

        // The world's facing decides where the start cluster's seals sit and how the snapshot
        // orients cells.
        TravelDirection facing = GreedClusterGeometry.fromDirection(vault.get(Vault.WORLD).get(WorldManager.FACING));
        // Tunnel span and cell size together fix the grid spacing that all region lookups in this
        // class depend on.
        GreedClusterGeometry geometry = new GreedClusterGeometry(
                endlessLayout.get(ClassicInfiniteLayout.TUNNEL_SPAN),
                grid.get(GridGenerator.CELL_X),
                grid.get(GridGenerator.CELL_Z)
        );
        // The link flag depends on the vault's creation version (Version.v1_84) and stays fixed
        // for this instance, so old saved plans keep their old link rules.
        return Optional.of(new GreedClusterVault(objective, plan, facing, geometry, isMadeOnOrAfter(vault, Version.v1_84)));
    }

    /**
     * Replaces a subclass of the infinite layout with a plain {@link ClassicInfiniteLayout},
     * carrying the configured pools and settings forward.
     */
    private static ClassicInfiniteLayout ensureEndlessLayout(VirtualWorld world, Vault vault, GridGenerator grid, ClassicInfiniteLayout layout) {
        // Compares the exact class; an instanceof test would also accept the subclasses this
        // method exists to replace.
        if (layout.getClass() == ClassicInfiniteLayout.class) {
            return layout;
        }

        // Only the tunnel span goes through the constructor; the pools and objective probability
        // are copied key by key, and a key missing on the old layout stays unset on the new one.
        ClassicInfiniteLayout endless = new ClassicInfiniteLayout(layout.get(ClassicInfiniteLayout.TUNNEL_SPAN));
        copyIfPresent(layout, endless, ClassicVaultLayout.START_POOL);
        copyIfPresent(layout, endless, ClassicVaultLayout.ROOM_POOL);
        copyIfPresent(layout, endless, ClassicVaultLayout.TUNNEL_POOL);
        copyIfPresent(layout, endless, VaultGridLayout.OBJECTIVE_PROBABILITY);
        // FILL_AIR is a flag key, so it is set without a value when the old layout has it.
        if (layout.has(VaultGridLayout.FILL_AIR)) {
            endless.set(VaultGridLayout.FILL_AIR);
        }

        // The old layout is released before the new one is installed in the generator and
        // initialised against the same world, vault and grid.
        layout.releaseServer();
        grid.set(GridGenerator.LAYOUT, endless);
        endless.initServer(world, vault, grid);
        return endless;
    }

    /**
     * Writes the key only when the source has it, so an unset source key never turns into a value
     * on the target.
     */
    private static <T> void copyIfPresent(ClassicInfiniteLayout from, ClassicInfiniteLayout to, FieldKey<T> key) {
        if (from.has(key)) {
            to.set(key, from.get(key));
        }
    }

    /**
     * Must run after create and before the first tick. On a fresh plan it rolls the start theme
     * and start seals, then it restores seal protection and pending walls, registers every world
     * hook against the objective and resumes the saved events of uncleared clusters.
     */
    public void initServer(VirtualWorld world, Vault vault) {
        // A fresh plan: roll the start theme and the start cluster's seal set.
        if (plan.getSeals().isEmpty() && plan.getClusters().isEmpty()) {
            // The start theme gets its own salt, so it is rolled independently of the seal themes.
            plan.setStartTheme(rollTheme(vault, JavaRandom.ofScrambled(vault.get(Vault.SEED) ^ START_THEME_SEED_SALT)));
            // The start seals count as set 0; with clustersBoughtBefore at 0, hunted lines and
            // laws are left out whenever their configured minimum is above zero.
            plan.getSeals().addAll(rollSealSet(vault, StartCluster.seals(this.facing), 0));
            refreshCells();
        }

        // connectedSealsWithWall lives only in memory, so connected seals are queued again here;
        // non-passable seals without a zone index get a fresh protection zone.
        for (GreedSeal seal : plan.getSeals()) {
            if (!seal.getState().isPassable() && seal.getProtectionZoneIndex().isEmpty()) {
                protectSealedTunnel(world, seal);
            }
            if (seal.getState() == GreedSeal.State.CONNECTED) {
                this.connectedSealsWithWall.add(seal);
            }
        }

        // Cells that are not part of the plan generate empty.
        CommonEvents.TEMPLATE_GENERATION.at(TemplateGenerationEvent.Phase.PRE)
                .in(world).register(this.objective, data -> {
                    // The start room is always left to the layout.
                    RegionPos region = data.getRegion();
                    // Returns before touching the template, so the layout's own start room is
                    // kept.
                    if (region.m_123341_() == 0 && region.m_123343_() == 0) {
                        return;
                    }
                    // A region missing from the snapshot counts as no terrain, so every cell
                    // outside the plan builds empty.
                    boolean generatesWithTerrain = this.cells.get(region)
                            .map(GreedClusterCells.Cell::generatesWithTerrain)
                            .orElse(false);
                    if (!generatesWithTerrain) {
                        data.setTemplate(ConfiguredTemplate.EMPTY);
                    }
                });

        // Only a main-hand use by a server player on a barrier that belongs to an open seal is
        // claimed; every other barrier use passes through unchanged.
        CommonEvents.BLOCK_USE.in(world).at(BlockUseEvent.Phase.HEAD).of(ModBlocks.GREED_BARRIER)
                .register(this.objective, data -> {
                    if (data.getHand() != InteractionHand.MAIN_HAND
                            || !(data.getPlayer() instanceof ServerPlayer player)) {
                        return;
                    }

                    this.plan.findOpenSealAt(data.getPos()).ifPresent(seal -> {
                        data.setResult(InteractionResult.SUCCESS);
                        // tryOpenSeal may still refuse for too little greed; the use stays claimed
                        // either way.
                        this.tryOpenSeal(world, vault, player, seal);
                    });
                });
        // Pillar uses are claimed for both hands so the off hand cannot act on the pillar, but
        // only the main hand starts anything.
        CommonEvents.BLOCK_USE.in(world).at(BlockUseEvent.Phase.HEAD).of(ModBlocks.GREED_EVENT_PILLAR)
                .register(this.objective, data -> {
                    if (!(data.getPlayer() instanceof ServerPlayer)) {
                        return;
                    }
                    // Both hands are claimed; only the main hand starts the event, from the pillar's lower half.
                    data.setResult(InteractionResult.SUCCESS);
                    if (data.getHand() != InteractionHand.MAIN_HAND) {
                        return;
                    }
                    // Either half of the two-block pillar maps to its lower half, which is the
                    // position useEventPillar turns into a room.
                    this.useEventPillar(world, vault, ChallengeControllerBlock.lowerHalfOf(data.getState(), data.getPos()));
                });
        // Lighting an event brazier: only monoliths owned by a running brazier event are handled here.
        CommonEvents.BLOCK_USE.in(world).at(BlockUseEvent.Phase.HEAD)
                .of(ModBlocks.MONOLITH).register(this.objective, data -> {
            // Exits before claiming the use when no running brazier event owns this monolith, so
            // ordinary monoliths keep their own handling.
            Optional<GreedBrazierEvent> brazierEvent = findBrazierEventAt(data.getPos());
            if (brazierEvent.isEmpty()) {
                return;
            }

            // Off-hand uses on an event brazier are claimed but do nothing, so only the main-hand
            // use reaches the event.
            if (data.getHand() != InteractionHand.MAIN_HAND) {
                data.setResult(InteractionResult.SUCCESS);
                return;
            }

            // A brazier that is not extinguished falls through with the result unchanged, so a lit
            // brazier cannot be lit twice.
            if (data.getState().m_61143_(MonolithBlock.STATE) != MonolithBlock.State.EXTINGUISHED) {
                return;
            }

            // Only runners may light an event brazier.
            if (!(vault.get(Vault.LISTENERS).get(data.getPlayer().m_142081_()) instanceof Runner)) {
                return;
            }

            // The use is claimed only when a monolith block entity is really there; without one
            // the event is not called.
            BlockEntity blockEntity = data.getWorld().m_7702_(data.getPos());

            if (blockEntity instanceof MonolithTileEntity tile) {
                data.setResult(InteractionResult.SUCCESS);
                brazierEvent.get().use(world, vault, tile, data.getPos());
            }
        });
        // MONOLITH_UPDATE is not scoped to a world, so the world is compared first; the event then
        // ticks only monoliths it owns.
        CommonEvents.MONOLITH_UPDATE.register(this.objective, data -> {
            if (data.getWorld() != world) {
                return;
            }
            findBrazierEventAt(data.getPos()).ifPresent(brazierEvent -> brazierEvent.tick(
                    world, vault, data.getEntity(), data.getPos(), data.getState()
            ));
        });
        // Eating an event cake is deferred by one tick and checked again for the runner role then.
        CommonEvents.BLOCK_USE.in(world).at(BlockUseEvent.Phase.HEAD)
                .of(ModBlocks.CAKE).register(this.objective, data -> {
            if (findCakeHuntEventAt(data.getPos()).isEmpty()) {
                return;
            }
            // Without a server the cake cannot be deferred, so the use is left unclaimed.
            MinecraftServer server = data.getWorld().m_142572_();
            if (server == null) {
                return;
            }
            UUID playerId = data.getPlayer().m_142081_();
            // The position is captured now, since the task runs a tick later and must not read the
            // event data then.
            BlockPos pos = data.getPos().m_7949_();
            // Runs on the next server tick, where eatEventCake checks the runner role and the
            // cake's owner again; the use is claimed right away.
            server.m_6937_(new TickTask(
                    server.m_129921_() + 1,
                    () -> this.eatEventCake(world, vault, playerId, pos)
            ));
            data.setResult(InteractionResult.SUCCESS);
        });
        // Resuming runs after the fresh-plan roll and after the hooks are registered, so resumed
        // events read the current snapshot and their blocks are handled from the start.
        resumeScavengerEvents(world, vault);
        resumeTaskChallenges(world, vault);
        resumeBrazierEvents();
        resumeCakeHuntEvents(vault);
        resumeGambleEvents();
        // Champions' domain raises the champion chance inside its cluster.
        CommonEvents.CHAMPION_PROMOTE.register(this.objective, data -> {
            // CHAMPION_PROMOTE is global; entities in other worlds keep their chance untouched.
            if (data.getEntity().f_19853_ != world) {
                return;
            }
            boolean championsDomain = this.findEffectsAt(data.getEntity().m_142538_())
                    .map(GreedClusterCells.Effects::championsDomain)
                    .orElse(false);
            if (championsDomain) {
                // The chance is added to whatever probability the event already carries; outside a
                // champions' domain cluster nothing changes.
                data.setProbability(data.getProbability() + this.championsDomainChance());
            }
        });
        // Scavenger event items are absorbed on pickup and routed to their hunt.
        ScavengerSharedHunt.absorbPickups(this.objective, world, vault,
                stack -> ScavengerSharedHunt.isHuntItemOf(vault, stack)
                        && !ScavengerSharedHunt.huntIdOf(stack).isEmpty(), this::collectScavengerEventItem);
        // The negative priority orders this post-build listener relative to others on the same
        // event; it runs once per generated chunk of a region.
        CommonEvents.TEMPLATE_GENERATION.in(world).at(TemplateGenerationEvent.Phase.POST)
                .register(this.objective, data -> {
                    this.applyEffectsAfterBuild(world, vault, data.getRegion(), data.getChunkPos());
                    // A bought seal's cell whose build ends (its last chunk, placed after the tick's re-clear) gets its
                    // face cleared once more.
                    this.clearSealFaces(world, this.chosenSealsIn(data.getRegion()::equals));
                }, CELL_EFFECTS_PRIORITY);
        // Every death in this world reaches the trial runner, not only those inside clusters, so
        // it can decide itself which deaths count.
        CommonEvents.ENTITY_DEATH.register(this.objective, event -> {
            LivingEntity killed = event.getEntityLiving();
            if (killed.f_19853_ != world) {
                return;
            }
            this.trialRunner.onEntityDeath(world, vault, this.plan.getClusters(), killed);

            Entity attacker = event.getSource().m_7639_();
            if (attacker instanceof ServerPlayer player) {
                // Time from kills needs the attacker to be a server player; other killers only
                // feed the trial runner.
                tryGrantTimeFromKill(world, vault, player, killed);
            }
        });

        // Only damage to a server player in this world with a positive amount can cost greed.
        CommonEvents.ENTITY_DAMAGE.register(this.objective, event -> {
            LivingEntity damaged = event.getEntityLiving();
            if (damaged instanceof ServerPlayer player) {
                if (player.f_19853_ != world || event.getAmount() <= 0) {
                    return;
                }
                tryLoseGreedFromDamage(world, vault, player);
            }
        });

        CommonEvents.DISCOVER_ROOM_EVENT.register(this.objective, data -> {
            if (data.getVault() != vault) {
                return;
            }
            // Only rooms discovered by a player count; rooms discovered by other contexts start no
            // clock, keepers, hunt or keyholder.
            if (data.getContext() != DiscoverVaultRoomEvent.Context.PLAYER_DISCOVERED) {
                return;
            }
            Player playerEntity = data.getPlayer();
            if (playerEntity instanceof ServerPlayer player) {
                onRoomEntered(world, vault, player, data.getRegion());
            }
        });

        // Players and non-living entities are skipped; living mobs spawning in this world get the
        // cluster modifier of the cell they spawn in.
        CommonEvents.ENTITY_SPAWN.register(this.objective, event -> {
            Entity spawned = event.getEntity();
            if (!(spawned instanceof LivingEntity entity) || spawned instanceof Player) {
                return;
            }
            if (entity.f_19853_ == world) {
                findClusterModifierAt(entity.m_142538_()).ifPresent(modifier -> applyClusterModifierOnSpawn(modifier, entity));
            }
        });

        // Runs every entity tick, so a mob that walks into a modifier cluster picks the modifier
        // up on its next reapply interval.
        CommonEvents.ENTITY_TICK.register(this.objective, event -> {
            LivingEntity entity = event.getEntityLiving();
            if (entity instanceof Player || entity.f_19853_ != world) {
                return;
            }
            findClusterModifierAt(entity.m_142538_())
                    .ifPresent(modifier -> applyClusterModifierWhileInside(vault, modifier, entity));
        });
    }

    /**
     * Scavenger hunts and task cards get a release call before their maps are cleared; brazier and
     * cake maps are only cleared. The seal data in the plan stays, so a later initServer resumes
     * these events.
     */
    public void releaseServer() {
        this.scavengerEvents.values().forEach(GreedScavengerEvent::release);
        this.scavengerEvents.clear();
        this.taskChallenges.values().forEach(GreedTaskChallenges::release);
        this.taskChallenges.clear();
        this.brazierEvents.clear();
        this.cakeHuntEvents.clear();
    }

    /** Boosts a greed gain whose source stands inside a bought cluster, by the cluster's boost plus
     * the greed-gain law, rounded to nearest. */
    public int applyGreedBoost(int amount, Vec3 sourcePosition) {
        // A position outside every bought cluster returns the amount unchanged.
        Optional<GreedClusterCells.Effects> effects = this.findEffectsAt(new BlockPos(sourcePosition));
        if (effects.isEmpty()) {
            return amount;
        }
        // Example: amount 10 with a cluster boost of 0.2 and a greed-gain law of 0.1 returns
        // round(10 × 1.3) = 13.
        float boost = effects.get().greedBoost() + this.getLawAmount(GreedLaw.GREED_GAIN);
        // A zero or negative sum leaves the amount unchanged, so the boost can never shrink a
        // gain.
        if (boost <= 0) {
            return amount;
        }
        return Math.round(amount * (1f + boost));
    }

    /** Whether the region is the start room, the start cluster's first room or the tunnel between them. */
    public boolean isInStartCluster(RegionPos region) {
        // Tests the start room, the start cluster's first room and the tunnel cells joining them;
        // other start cluster cells are not included.
        return region.equals(geometry.regionOf(StartCluster.START_ROOM))
                || region.equals(geometry.regionOf(StartCluster.firstRoom(facing)))
                || geometry.tunnelCells(StartCluster.START_ROOM, facing).contains(region);
    }

    /** The summed strength of a law: its bought stacks times the configured amount per stack. */
    public float getLawAmount(GreedLaw law) {
        // Example: 3 bought stacks at 0.05 per stack give 0.15; a law never bought gives 0.
        return this.plan.getLawStacks(law) * ModConfigs.GREED_CLUSTERS.getLawAmount(law);
    }

    private Optional<GreedClusterCells.Effects> findEffectsAt(BlockPos pos) {
        // Converts the block position to a region with the geometry's cell size; cells without
        // effects, and regions missing from the snapshot, give empty.
        return this.cells.get(RegionPos.ofBlockPos(pos, geometry.cellSizeX(), geometry.cellSizeZ()))
                .flatMap(GreedClusterCells.Cell::getEffects);
    }

    private boolean isInCluster(BlockPos pos, int clusterIndex) {
        // Used by the events to tell whether a position belongs to their own cluster.
        return findEffectsAt(pos).filter(effects -> effects.clusterIndex() == clusterIndex).isPresent();
    }

    private Optional<VaultModifier<?>> findClusterModifierAt(BlockPos pos) {
        // A cluster modifier id that is missing from the registry gives empty, so such a cluster
        // modifies nothing.
        return findClusterModifierIdAt(pos).flatMap(VaultModifierRegistry::getOpt);
    }

    /** The id twin of {@link #findClusterModifierAt}. */
    private Optional<ResourceLocation> findClusterModifierIdAt(BlockPos pos) {
        return findEffectsAt(pos).map(GreedClusterCells.Effects::clusterModifier);
    }

    /**
     * Frenzy and attribute modifiers are applied once at spawn; hunter modifiers do nothing here
     * and act only through sendClusterHighlights.
     */
    private void applyClusterModifierOnSpawn(VaultModifier<?> modifier, LivingEntity entity) {
        if (modifier instanceof MobFrenzyModifier frenzy) {
            frenzy.applyAttributes(entity, this.clusterModifierContext);
        } else if (modifier instanceof MobAttributeModifier attributes) {
            attributes.applyToSpawnedMob(entity, this.clusterModifierContext);
        }
    }

    /** Re-applies the cluster modifier on an interval; frenzy also caps health every tick. */
    private void applyClusterModifierWhileInside(Vault vault, VaultModifier<?> modifier, LivingEntity entity) {
        // Fires when the entity's own counter is a multiple of the interval, so each mob reapplies
        // once every 20 of its ticks.
        boolean reapply = entity.f_19797_ % CLUSTER_MODIFIER_REAPPLY_TICKS == 0;
        if (modifier instanceof MobFrenzyModifier frenzy) {
            if (reapply) {
                frenzy.applyAttributes(entity, this.clusterModifierContext);
            }
            // The health cap runs every tick, not only on reapply ticks.
            frenzy.capHealth(vault, entity);
        } else if (modifier instanceof MobAttributeModifier attributes && reapply) {
            attributes.applyToLivingMob(entity, this.clusterModifierContext);
        }
    }

    /**
     * Sends each listener the highlights of every hunter modifier bought as a cluster modifier,
     * limited to positions inside that modifier's clusters.
     */
    private void sendClusterHighlights(VirtualWorld world, Vault vault) {
        // Highlights are sent only on game ticks that are a multiple of the interval.
        if (world.m_46467_() % CLUSTER_HIGHLIGHT_INTERVAL_TICKS != 0) {
            return;
        }

        // Collects the distinct hunter modifiers among all bought cluster modifiers; unregistered
        // ids and other modifier kinds drop out.
        List<HunterModifier> hunters = this.plan.getClusters().stream()
                .map(cluster -> cluster.getPerks().getClusterModifier())
                .flatMap(Optional::stream)
                .distinct()
                .map(VaultModifierRegistry::getOpt)
                .flatMap(Optional::stream)
                .filter(HunterModifier.class::isInstance)
                .map(HunterModifier.class::cast)
                .toList();
        if (hunters.isEmpty()) {
            return;
        }

        for (Listener listener : vault.get(Vault.LISTENERS).getAll()) {
            listener.getPlayer().ifPresent(player -> {
                List<HunterAbility.HighlightPosition> positions = new ArrayList<>();
                for (HunterModifier hunter : hunters) {
                    // The predicate keeps only positions whose cell has this same hunter as its
                    // cluster modifier, so one cluster's hunter never highlights another cluster.
                    positions.addAll(hunter.findHighlights(world, player,
                            pos -> findClusterModifierIdAt(pos).filter(hunter.getId()::equals).isPresent()));
                }
                // Nothing is sent to a player with no highlights.
                if (!positions.isEmpty()) {
                    HunterModifier.sendHighlights(player, positions);
                }
            });
        }
    }

    /** Only frenzy, attribute and hunter modifiers can be cluster modifiers; others are logged and skipped. */
    private static boolean isUsableClusterModifier(ResourceLocation modifierId) {
        Optional<VaultModifier<?>> modifier = VaultModifierRegistry.getOpt(modifierId);
        if (modifier.isEmpty()) {
            // A missing modifier is logged and skipped rather than failing the roll.
            VaultMod.LOGGER.error("greed_clusters.json clusterModifiers: no vault modifier '{}', skipped.", modifierId);
            return false;
        }
        // These three are the kinds the spawn, tick and highlight paths act on; any other modifier
        // kind would have no effect.
        boolean supported = modifier.get() instanceof MobFrenzyModifier
                || modifier.get() instanceof MobAttributeModifier
                || modifier.get() instanceof HunterModifier;
        if (!supported) {
            VaultMod.LOGGER.error("greed_clusters.json clusterModifiers: '{}' is not a mob_frenzy, mob_attribute or hunter modifier, skipped.", modifierId);
        }
        return supported;
    }

    /**
     * Applies a bought cluster's effects once a chunk of one of its cells is built: the cascades,
     * the more-chests law, the entry room's greed chest and wager pillar, and the event braziers.
     */
    private void applyEffectsAfterBuild(VirtualWorld world, Vault vault, RegionPos region, ChunkPos chunkPos) {
        // The chunk must already be loaded; an unloaded chunk or a cell without effects skips
        // every effect here.
        Optional<GreedClusterCells.Effects> effects = this.cells.get(region).flatMap(GreedClusterCells.Cell::getEffects);
        ChunkAccess chunk = world.m_7726_().m_7131_(chunkPos.f_45578_, chunkPos.f_45579_);
        if (effects.isEmpty() || chunk == null) {
            return;
        }

        TilePredicate cascadeFilter = effects.get().cascadeFilter();
        // The cell's own cascade needs both a filter and a positive chance.
        if (cascadeFilter != null && effects.get().cascadeChance() > 0) {
            // runWithBypass lets the cascade place blocks regardless of the world's zones, such as
            // the seal tunnel protection.
            IZonedWorld.runWithBypass(world, true, () ->
                    DecoratorCascadeModifier.cascadeChunk(vault, world, chunk, CASCADE_PHASE,
                            cascadeFilter, effects.get().cascadeChance(), 1));
        }

        // The more-chests law cascades every configured chest predicate.
        float comeLootChance = this.getLawAmount(GreedLaw.MORE_CHESTS);
        // The more-chests law's summed amount is the chance for every configured chest predicate,
        // on top of any cascade line of the cell.
        if (comeLootChance > 0) {
            for (TilePredicate chestFilter : ModConfigs.GREED_CLUSTERS.getCascadeChestPredicates()) {
                IZonedWorld.runWithBypass(world, true, () -> DecoratorCascadeModifier.cascadeChunk(
                        vault, world, chunk, CASCADE_PHASE, chestFilter, comeLootChance, 1));
            }
        }

        // Only cells flagged for the greed chest try to place it.
        if (effects.get().greedChestRoom()) {
            placeEntryRoomGreedChest(world, vault, region, effects.get().clusterIndex());
        }

        // The wager pillar and the braziers are offered every built chunk of the cluster; each
        // method checks its room and due state itself.
        placeEntryRoomWagerPillar(world, vault, region, effects.get().clusterIndex());
        placeEventBraziersIn(world, vault, region, effects.get().clusterIndex());
    }

    /**
     * Places the cluster's greed chest on the room's centre floor, facing back against the
     * cluster's travel direction, and marks it placed.
     */
    private void placeEntryRoomGreedChest(VirtualWorld world, Vault vault, RegionPos room, int clusterIndex) {
        // With no greed chest room the method returns before marking, so nothing changes.
        GreedCluster cluster = this.plan.getClusters().get(clusterIndex);
        if (cluster.getGreedChestRoomIndex().isEmpty()) {
            return;
        }

        // Seeded by cluster index, so the spot search repeats the same picks for the same vault
        // and cluster.
        JavaRandom random = JavaRandom.ofScrambled(vault.get(Vault.SEED) ^ GREED_CHEST_SPOT_SEED_SALT
                ^ clusterIndex * SET_SEED_STEP);
        // The chest faces against the cluster's travel direction, toward the way players came in.
        Direction facing = GreedClusterGeometry.toDirection(cluster.getShape().travel().opposite());
        Optional<BlockPos> spot = findRoomCentreFloor(world, room, roomCentreOf(room), random);
        if (spot.isEmpty()) {
            return;
        }
        GreedRushObjective.placeGreedChest(world, spot.get(), facing);

        // The chest is marked placed once a floor spot was found, and the snapshot is
        // rebuilt so the cells reflect the mark.
        cluster.markGreedChestPlaced();
        refreshCells();
    }

    /** Places the cluster's wager pillar on the entry room's centre floor when it is due. */
    private void placeEntryRoomWagerPillar(VirtualWorld world, Vault vault, RegionPos room, int clusterIndex) {
        GreedCluster cluster = this.plan.getClusters().get(clusterIndex);
        // Returns unless the pillar is due and this region is the cluster's entry room.
        if (!cluster.shouldPlaceWagerPillar()
                || !this.geometry.regionOf(cluster.getShape().rooms().get(ENTRY_ROOM_INDEX)).equals(room)) {
            return;
        }
        // A separate salt keeps the pillar's spot roll apart from the greed chest's, though both
        // search the same room centre.
        JavaRandom random = JavaRandom.ofScrambled(vault.get(Vault.SEED) ^ WAGER_PILLAR_SPOT_SEED_SALT
                ^ clusterIndex * SET_SEED_STEP);
        Optional<BlockPos> spot = findRoomCentreFloor(world, room, roomCentreOf(room), random);
        if (spot.isEmpty()) {
            return;
        }
        this.objective.placeMidRunPillar(world, vault, spot.get());
        // Marked placed only once a floor spot was found, so a failed search is retried on a later chunk.
        cluster.markWagerPillarPlaced();
    }

    /**
     * Places the event braziers waiting for this room: at the room's monolith if it has one,
     * otherwise on the room's centre floor, otherwise without a block.
     */
    private void placeEventBraziersIn(VirtualWorld world, Vault vault, RegionPos room, int clusterIndex) {
        // Clusters without a live brazier event skip this.
        GreedBrazierEvent brazierEvent = this.brazierEvents.get(clusterIndex);
        if (brazierEvent == null) {
            return;
        }
        List<RoomSpot> rooms = this.plan.getClusters().get(clusterIndex).getShape().rooms();
        for (int roomIndex : brazierEvent.roomsWaitingForBraziers()) {
            // Out-of-range room indexes and rooms other than this region are passed over.
            if (roomIndex < 0 || roomIndex >= rooms.size()
                    || !this.geometry.regionOf(rooms.get(roomIndex)).equals(room)) {
                continue;
            }

            // The region no longer waits for a brazier slot once its brazier is handled, so
            // holdsEventBrazier turns false for it.
            this.eventBrazierSlotRooms.remove(room);
            // The room index is XORed in too, so each brazier room of one cluster rolls its own
            // spot.
            JavaRandom random = JavaRandom.ofScrambled(vault.get(Vault.SEED) ^ BRAZIER_EVENT_SPOT_SEED_SALT
                    ^ clusterIndex * SET_SEED_STEP ^ roomIndex);
            // An existing monolith in the room is reused as the brazier; the first found wins.
            Optional<BlockPos> monolithPos = GreedNatives.findBlockEntitiesInRoom(world, room, MonolithTileEntity.class)
                    .stream().map(BlockEntity::m_58899_).findFirst();
            Optional<BlockPos> fallbackSpot = monolithPos
                    .or(() -> findRoomCentreFloor(world, room, roomCentreOf(room), random));
            if (fallbackSpot.isPresent()) {
                brazierEvent.placeAt(world, roomIndex, fallbackSpot.get());
            } else {
                // With neither a monolith nor a floor spot the brazier still counts as placed,
                // without a block.
                brazierEvent.placeWithoutBlock(roomIndex);
            }
        }
    }

    private static Vec3 roomCentreOf(RegionPos room) {
        // Example: a room whose origin x is 96 and size 48 gives centre x 120.0; y is always the
        // fixed floor plane of 28.
        BlockPos origin = room.toBlockPos();
        return new Vec3(origin.m_123341_() + room.getSizeX() / 2.0,
                ROOM_ENTRANCE_FLOOR_Y,
                origin.m_123343_() + room.getSizeZ() / 2.0);
    }

    /**
     * A floor spot at random points of the room away from its edges, falling back to the room's
     * centre floor.
     */
    private static Optional<BlockPos> findAnyRoomFloor(VirtualWorld world, RegionPos room, RandomSource random) {
        AABB bounds = GreedNatives.getRoomBounds(world, room);
        BlockPos origin = room.toBlockPos();
        // Example: a room 48 wide leaves 40 usable, so random x runs from origin + 4 up to origin
        // + 44.
        double usableX = room.getSizeX() - 2 * ANY_FLOOR_EDGE_MARGIN;
        double usableZ = room.getSizeZ() - 2 * ANY_FLOOR_EDGE_MARGIN;
        // Every random point tries all height offsets before the next point is drawn.
        for (int attempt = 0; attempt < ANY_FLOOR_POINT_ATTEMPTS; attempt++) {
            double x = origin.m_123341_() + ANY_FLOOR_EDGE_MARGIN + random.nextDouble() * usableX;
            double z = origin.m_123343_() + ANY_FLOOR_EDGE_MARGIN + random.nextDouble() * usableZ;
            for (int heightOffset : ROOM_CENTRE_SEARCH_HEIGHT_OFFSETS) {
                Optional<BlockPos> spot = GreedRushObjective.findGreedChestSpotAround(
                        world, new Vec3(x, ROOM_ENTRANCE_FLOOR_Y + heightOffset, z),
                        0, ANY_FLOOR_SEARCH_RADIUS, bounds, random);
                if (spot.isPresent()) {
                    return spot;
                }
            }
        }
        // After all attempts fail, the room centre search is the last try and may still give
        // empty.
        return findRoomCentreFloor(world, room, roomCentreOf(room), random);
    }

    private static Optional<BlockPos> findRoomCentreFloor(VirtualWorld world, RegionPos room,
            Vec3 roomCentre, RandomSource random) {
        // The room bounds keep every candidate inside this room.
        AABB bounds = GreedNatives.getRoomBounds(world, room);
        // The inner radius is searched at all heights before the wider one, so a spot near the
        // centre wins.
        for (double radius : ROOM_CENTRE_SEARCH_RADII) {
            for (int heightOffset : ROOM_CENTRE_SEARCH_HEIGHT_OFFSETS) {
                Optional<BlockPos> spot = GreedRushObjective.findGreedChestSpotAround(
                        world, roomCentre.m_82520_(0, heightOffset, 0), 0, radius, bounds, random);
                if (spot.isPresent()) {
                    return spot;
                }
            }
        }
        return Optional.empty();
    }

    /** Kills inside a time-from-kills cluster may grant time, by the configured chance. */
    private void tryGrantTimeFromKill(VirtualWorld world, Vault vault, ServerPlayer player, LivingEntity killed) {
        // Kills that pay nothing never grant time either.
        if (GreedRushObjective.paysNothingOnKill(killed)) {
            return;
        }
        boolean timeFromKills = this.findEffectsAt(killed.m_142538_())
                .map(GreedClusterCells.Effects::timeFromKills)
                .orElse(false);
        if (!timeFromKills) {
            return;
        }
        GreedClustersConfig config = ModConfigs.GREED_CLUSTERS;
        double chance = config.getTimeFromKillsChance(killed);
        // nextDouble lies in [0, 1), so a chance of 1 always passes and a chance of 0 or less
        // never does.
        if (chance <= 0 || world.f_46441_.nextDouble() >= chance) {
            return;
        }
        // The time amount comes from a nano-time random, so it is not repeatable, unlike the
        // seeded rolls.
        objective.grantTimeFromKill(world, vault, player, killed, config.rollTimeFromKillsTicks(JavaRandom.ofNanoTime()));
    }

    /** Damage taken inside a damage-risks-greed cluster may drain the shared bar, on a per-player cooldown. */
    private void tryLoseGreedFromDamage(VirtualWorld world, Vault vault, ServerPlayer player) {
        boolean damageRisksGreed = this.findEffectsAt(player.m_142538_())
                .map(GreedClusterCells.Effects::damageRisksGreed)
                .orElse(false);
        if (!damageRisksGreed) {
            return;
        }
        GreedClustersConfig config = ModConfigs.GREED_CLUSTERS;
        long gameTime = world.m_46467_();
        Long previous = this.lastDamageGreedLossByPlayer.get(player.m_142081_());
        // Example: with a 100-tick cooldown, a loss at time 500 blocks another until time 600.
        if (previous != null && gameTime - previous < config.getDamageGreedLossCooldownTicks()) {
            return;
        }
        // The chance is rolled only after the cooldown passed; a failed roll does not restart the
        // cooldown.
        if (world.f_46441_.nextDouble() >= config.getDamageGreedLossChance()) {
            return;
        }

        // Example: solo target 200 and share 0.02 give 4; share 0.001 would round 0.2 to 0, and
        // the floor of 1 makes it 1.
        int loss = Math.max(1, (int) Math.round(objective.getSoloBarTarget() * config.getDamageGreedLossShareOfBar()));
        // The cooldown starts only when the drain removed something, so an empty bar does not use
        // up the cooldown.
        if (objective.drainSharedBar(vault, loss) > 0) {
            this.lastDamageGreedLossByPlayer.put(player.m_142081_(), gameTime);
        }
    }

    /** A player entering a bought cluster's room: starts the gamble clock, rolls the keeper pack,
     * triggers the hunt and spawns the keyholder. */
    private void onRoomEntered(VirtualWorld world, Vault vault, ServerPlayer player, RegionPos room) {
        // Rooms outside bought clusters do nothing.
        Optional<GreedClusterCells.Effects> effects = this.cells.get(room).flatMap(GreedClusterCells.Cell::getEffects);
        if (effects.isEmpty()) {
            return;
        }
        GreedGambleEvent gambleEvent = this.gambleEvents.get(effects.get().clusterIndex());
        if (gambleEvent != null) {
            // Every entry into a room of the cluster calls startClock with the current bar
            // position and party multiplier.
            gambleEvent.startClock(world.m_46467_(), this.objective.getBarPosition(vault),
                    ModConfigs.GREED_RUSH.getPartyTargetMultiplier(objective.getPartySize()));
        }
        GreedNatives.Faction keeperFaction = effects.get().keeperFaction();
        // The keeper roll needs a keeper faction; highKeeperChance picks the config's higher
        // chance.
        boolean keeperPackRolled = keeperFaction != null
                && world.f_46441_.nextDouble() < ModConfigs.GREED_CLUSTERS.getKeeperRoomChance(effects.get().highKeeperChance());
        boolean eventRoom = findTrialRoom(room).isPresent();
        // Trial rooms get neither a keeper pack nor the keyholder, so their own fight is not mixed
        // with extra mobs.
        if (keeperPackRolled && !eventRoom) {
            findArrivalSpot(world, player, room)
                    .ifPresent(pos -> GreedNatives.summonPackAt(world, vault, room, pos, keeperFaction));
        }
        GreedCluster cluster = this.plan.getClusters().get(effects.get().clusterIndex());
        // markHuntTriggered runs only when the objective actually started the hunt, so a refused
        // start is tried again on the next room entered.
        if (effects.get().hunted() && cluster.shouldTriggerHunt() && objective.startHuntNow(world, player)) {
            cluster.markHuntTriggered();
        }

        if (cluster.shouldSpawnKeyholder() && !eventRoom) {
            findArrivalSpot(world, player, room).ifPresent(pos -> {
                GreedNatives.summonKeyholderAt(world, vault, room, pos);
                // The keyholder counts as spawned only once a spot was found; without one a later
                // room entry tries again.
                cluster.markKeyholderSpawned();
            });
        }
    }

    /** A floor spot on a ring around the player inside the room, with a free column above it. */
    private static Optional<BlockPos> findArrivalSpot(VirtualWorld world, ServerPlayer player, RegionPos room) {
        // A spot qualifies only when a one-block-wide, three-high box standing on it is free, so a
        // mob fits.
        return SpawnPlacement.floorSpotAround(world, player.m_20182_(),
                KEEPER_MIN_DISTANCE, KEEPER_MAX_DISTANCE, GreedNatives.getRoomBounds(world, room),
                JavaRandom.ofNanoTime(),
                spot -> world.m_45772_(new AABB(spot.f_82479_ - 0.5, spot.f_82480_, spot.f_82481_ - 0.5,
                        spot.f_82479_ + 0.5, spot.f_82480_ + 3, spot.f_82481_ + 0.5)))
                .map(BlockPos::new);
    }

    /**
     * Starts the room's trial if it is waiting: native fights spawn their first wave, other kinds
     * start through the trial runner.
     *
     * @return whether the room is a trial room
     */
    public boolean startTrialIfTrialRoom(ServerLevel world, Vault vault, RegionPos room, BlockPos centre) {
        // The room's trial starts only if no wave has spawned, it is not running and it is not
        // cleared.
        Optional<TrialRoom> trial = findTrialRoom(room);
        trial.filter(GreedClusterVault::isWaitingToStart)
                .filter(found -> !found.trial().kind().usesEventPillar()
                        || !found.cluster().hasRolledEventReward())
                .ifPresent(found -> {
                    // Native fights spawn their first wave at once (delay 0); other kinds go
                    // through the trial runner.
                    if (found.trial().kind().getNativeFaction().isPresent()) {
                        spawnNextTrialWave(world, vault, room, centre, found, 0);
                    } else {
                        this.trialRunner.start(world, vault, found.cluster(), found.clusterIndex(), found.trial(), centre);
                    }
                });
        // Returns true for any trial room, even one already running or cleared.
        return trial.isPresent();
    }

    private void useEventPillar(ServerLevel world, Vault vault, BlockPos pillarPos) {
        // The pillar position is turned into its room with the geometry's cell size.
        RegionPos room = RegionPos.ofBlockPos(pillarPos, geometry.cellSizeX(), geometry.cellSizeZ());
        findTrialRoom(room).filter(found -> found.trial().kind().usesEventPillar())
                .filter(GreedClusterVault::isWaitingToStart)
                .ifPresent(found -> this.trialRunner.start(world, vault, found.cluster(), found.clusterIndex(), found.trial(), pillarPos));
    }

    /** Routes a picked-up hunt item to the scavenger event of its hunt id. */
    private void collectScavengerEventItem(ServerPlayer collector, ItemStack stack) {
        // An item whose hunt id has no live event is ignored.
        GreedScavengerEvent scavengerEvent = this.scavengerEvents.get(ScavengerSharedHunt.huntIdOf(stack));
        if (scavengerEvent != null) {
            scavengerEvent.collect(collector, stack);
        }
    }

    /** Restarts the saved scavenger events of clusters whose trial is not cleared yet. */
    private void resumeScavengerEvents(VirtualWorld world, Vault vault) {
        // Walks clusters in index order; the index is the key every event map uses.
        List<GreedCluster> clusters = this.plan.getClusters();
        for (int clusterIndex = 0; clusterIndex < clusters.size(); clusterIndex++) {
            GreedCluster cluster = clusters.get(clusterIndex);
            if (cluster.isTrialCleared() || !isEventOf(cluster, GreedTrialKind.SCAVENGER)) {
                continue;
            }
            // A final copy of the loop index for the lambda.
            int idx = clusterIndex;
            findChosenSeal(cluster).filter(seal -> seal.getEventHunt().isPresent())
                    .ifPresent(seal -> startScavengerEvent(world, vault, seal, idx));
        }
    }

    private void rollScavengerEvent(VirtualWorld world, Vault vault, GreedSeal seal, int clusterIndex) {
        // The goals are rolled from a seed fixed by vault and cluster index, so the same cluster
        // rolls the same goals.
        long seed = vault.get(Vault.SEED) ^ SCAVENGER_EVENT_SEED_SALT ^ clusterIndex * SET_SEED_STEP;
        // The goals are stored on the seal first, which is what lets resumeScavengerEvents restart
        // the hunt later.
        seal.setEventHunt(GreedScavengerEvent.rollGoals(world, vault, seed));
        startScavengerEvent(world, vault, seal, clusterIndex);
    }

    private void startScavengerEvent(VirtualWorld world, Vault vault, GreedSeal seal, int clusterIndex) {
        // Keyed by the hunt id derived from the cluster index, the same id
        // collectScavengerEventItem reads from picked-up items.
        this.scavengerEvents.put(GreedScavengerEvent.huntIdOf(clusterIndex),
                GreedScavengerEvent.start(world, vault, seal, clusterIndex, pos -> this.isInCluster(pos, clusterIndex)));
    }

    /** Restarts the saved task challenge cards of clusters whose trial is not cleared yet. */
    private void resumeTaskChallenges(VirtualWorld world, Vault vault) {
        List<GreedCluster> clusters = this.plan.getClusters();
        for (int clusterIndex = 0; clusterIndex < clusters.size(); clusterIndex++) {
            GreedCluster cluster = clusters.get(clusterIndex);
            if (cluster.isTrialCleared() || !isEventOf(cluster, GreedTrialKind.TASK_CHALLENGES)) {
                continue;
            }
            int idx = clusterIndex;
            findChosenSeal(cluster).ifPresent(seal -> seal.getEventBingo()
                    .ifPresent(card -> startTaskChallenges(world, vault, seal, card, idx)));
        }
    }

    private void rollTaskChallenges(VirtualWorld world, Vault vault, GreedSeal seal, int clusterIndex) {
        // The card is stored on the seal before starting, so a reload resumes the same card.
        BingoTask card = GreedTaskChallenges.createCard(vault);
        seal.setEventBingo(card);
        // Scaling by online runners happens only on a fresh roll; resumed cards are not scaled
        // again here.
        startTaskChallenges(world, vault, seal, card, clusterIndex)
                .scaleForParty(vault.get(Vault.LISTENERS).countOnlineRunners());
    }

    private GreedTaskChallenges startTaskChallenges(VirtualWorld world, Vault vault, GreedSeal seal, BingoTask card, int clusterIndex) {
        // The seed depends only on vault and cluster index, so resuming produces the same
        // challenge set.
        long seed = vault.get(Vault.SEED) ^ TASK_CHALLENGES_SEED_SALT ^ clusterIndex * SET_SEED_STEP;
        GreedTaskChallenges taskChallenges = GreedTaskChallenges.start(world, vault, seal, card, clusterIndex, seed);
        this.taskChallenges.put(clusterIndex, taskChallenges);
        return taskChallenges;
    }

    /** Restarts the saved brazier events of clusters whose trial is not cleared yet. */
    private void resumeBrazierEvents() {
        // Clusters whose chosen seal has no saved braziers are skipped.
        List<GreedCluster> clusters = this.plan.getClusters();
        for (int clusterIndex = 0; clusterIndex < clusters.size(); clusterIndex++) {
            GreedCluster cluster = clusters.get(clusterIndex);
            if (cluster.isTrialCleared() || !isEventOf(cluster, GreedTrialKind.BRAZIER)) {
                continue;
            }
            int idx = clusterIndex;
            findChosenSeal(cluster).filter(seal -> seal.getEventBraziers().isPresent())
                    .ifPresent(seal -> startBrazierEvent(seal, idx));
        }
    }

    /**
     * Seeded per cluster, so the brazier rooms repeat for the same vault and cluster.
     */
    private void rollBrazierEvent(Vault vault, GreedSeal seal, GreedCluster cluster, int clusterIndex) {
        JavaRandom random = JavaRandom.ofScrambled(vault.get(Vault.SEED) ^ BRAZIER_EVENT_ROOMS_SEED_SALT
                ^ clusterIndex * SET_SEED_STEP);
        // The matrix room and, when present, the omega room are kept out of the brazier roll.
        Set<Integer> roomsWithoutObjectiveSlot = new HashSet<>();
        roomsWithoutObjectiveSlot.add(cluster.getMatrixRoomIndex());
        cluster.getOmegaRoomIndex().ifPresent(roomsWithoutObjectiveSlot::add);
        // The number of braziers follows eventPartsForParty, so larger parties get more.
        seal.setEventBraziers(GreedBrazierEvent.rollRooms(cluster.getShape(), roomsWithoutObjectiveSlot, eventPartsForParty(), random));
        startBrazierEvent(seal, clusterIndex);
    }

    private void startBrazierEvent(GreedSeal seal, int clusterIndex) {
        // The event's predicate limits it to positions inside its own cluster.
        GreedBrazierEvent brazierEvent = GreedBrazierEvent.start(seal, clusterIndex, pos -> this.isInCluster(pos, clusterIndex));
        this.brazierEvents.put(clusterIndex, brazierEvent);
        List<RoomSpot> rooms = this.plan.getClusters().get(clusterIndex).getShape().rooms();
        for (int roomIndex : brazierEvent.roomsWaitingForBraziers()) {
            // Out-of-range room indexes are not added, so they never count as brazier slots.
            if (roomIndex >= 0 && roomIndex < rooms.size()) {
                this.eventBrazierSlotRooms.add(this.geometry.regionOf(rooms.get(roomIndex)));
            }
        }
    }

    /** Whether the region still waits for an event brazier; matrix rooms never do. */
    public boolean holdsEventBrazier(RegionPos region) {
        // A matrix room never counts, even when a brazier still waits for it.
        return this.eventBrazierSlotRooms.contains(region) && !this.isMatrixRoom(region);
    }

    private boolean isMatrixRoom(RegionPos region) {
        // Regions missing from the snapshot are not matrix rooms.
        return this.cells.get(region).filter(GreedClusterCells.Cell::matrixRoom).isPresent();
    }

    private Optional<GreedBrazierEvent> findBrazierEventAt(BlockPos pos) {
        // Skips the position lookup entirely when no brazier event is live.
        if (this.brazierEvents.isEmpty()) {
            return Optional.empty();
        }

        // The brazier must sit in a cluster with a live event, and that event must own this exact
        // position.
        return findEffectsAt(pos)
                .map(effects -> this.brazierEvents.get(effects.clusterIndex()))
                .filter(brazierEvent -> brazierEvent.ownsBrazierAt(pos));
    }

    /** Restarts the saved cake hunts of clusters whose trial is not cleared yet; legacy hunts
     * without room spots are re-rolled first. */
    private void resumeCakeHuntEvents(Vault vault) {
        List<GreedCluster> clusters = this.plan.getClusters();
        for (int clusterIndex = 0; clusterIndex < clusters.size(); clusterIndex++) {
            GreedCluster cluster = clusters.get(clusterIndex);
            if (cluster.isTrialCleared() || !isEventOf(cluster, GreedTrialKind.CAKE_HUNT)) {
                continue;
            }
            int idx = clusterIndex;
            findChosenSeal(cluster).ifPresent(seal -> seal.getEventCake().ifPresent(cake -> {
                // A saved cake without room spots is re-rolled over the cluster's room count with
                // the same seeded random as a fresh roll, then started like a new one.
                if (!cake.usesRoomSpots()) {
                    GreedCakeHuntEvent.restartLegacyHunt(cake, cluster.getShape().roomCount(), 0,
                            cakeRoomsRandom(vault, idx));
                }
                startCakeHuntEvent(seal, idx);
            }));
        }
    }

    private void rollCakeHuntEvent(Vault vault, GreedSeal seal, GreedCluster cluster, int clusterIndex) {
        // Created over the cluster's room count with eventPartsForParty cakes and a seeded random.
        seal.setEventCake(GreedCakeHuntEvent.createCake(cluster.getShape().roomCount(), 0,
                eventPartsForParty(), cakeRoomsRandom(vault, clusterIndex)));
        startCakeHuntEvent(seal, clusterIndex);
    }

    /** The event part count scales with party size. */
    private int eventPartsForParty() {
        // Example: a solo runner gets 3 parts, a party of four gets 6.
        return EVENT_PARTS_SOLO + this.objective.getPartySize() - 1;
    }

    /** Restarts the saved gamble events of clusters whose trial is not cleared yet. */
    private void resumeGambleEvents() {
        List<GreedCluster> clusters = this.plan.getClusters();
        for (int clusterIndex = 0; clusterIndex < clusters.size(); clusterIndex++) {
            GreedCluster cluster = clusters.get(clusterIndex);
            if (cluster.isTrialCleared() || !isEventOf(cluster, GreedTrialKind.GAMBLE)) {
                continue;
            }
            int index = clusterIndex;
            // Gambles with no saved gamble data on the chosen seal are not restarted.
            findChosenSeal(cluster).filter(seal -> seal.getEventGamble().isPresent())
                    .ifPresent(seal -> gambleEvents.put(index, GreedGambleEvent.start(seal, index)));
        }
    }

    private void rollGambleEvent(GreedSeal seal, int clusterIndex) {
        GreedClustersConfig config = ModConfigs.GREED_CLUSTERS;
        // Greed and seconds come from the config at the time of purchase and are stored on the
        // seal.
        seal.setEventGamble(GreedGambleEvent.createGamble(
                config.getGambleGreed(), config.getGambleSeconds()));
        gambleEvents.put(clusterIndex, GreedGambleEvent.start(seal, clusterIndex));
    }

    /** The configured champions' domain modifier's chance, or 0 when it is not a chance champion modifier. */
    private double championsDomainChance() {
        // A configured modifier that is missing or not a chance champion modifier gives 0, so the
        // domain adds nothing.
        return VaultModifierRegistry.getOpt(ModConfigs.GREED_CLUSTERS.getChampionsDomainModifier())
                .filter(ChanceChampionModifier.class::isInstance)
                .map(modifier -> (double) ((ChanceChampionModifier) modifier).properties()
                        .getChance(this.clusterModifierContext))
                .orElse(0.0);
    }

    /**
     * Used when rolling lines: without such a modifier the champions' domain line is removed from
     * the pool.
     */
    private static boolean hasChampionsDomainModifier() {
        return VaultModifierRegistry.getOpt(ModConfigs.GREED_CLUSTERS.getChampionsDomainModifier())
                .filter(ChanceChampionModifier.class::isInstance)
                .isPresent();
    }

    private static JavaRandom cakeRoomsRandom(Vault vault, int clusterIndex) {
        // The same random serves a fresh roll and a legacy re-roll, so both give the same cake
        // rooms.
        return JavaRandom.ofScrambled(vault.get(Vault.SEED) ^ CAKE_EVENT_ROOMS_SEED_SALT
                ^ clusterIndex * SET_SEED_STEP);
    }

    private GreedCakeHuntEvent startCakeHuntEvent(GreedSeal seal, int clusterIndex) {
        // The event's predicate limits it to positions inside its own cluster.
        GreedCakeHuntEvent cakeHuntEvent = GreedCakeHuntEvent.start(seal, clusterIndex, pos -> this.isInCluster(pos, clusterIndex));
        this.cakeHuntEvents.put(clusterIndex, cakeHuntEvent);
        return cakeHuntEvent;
    }

    private Optional<GreedCakeHuntEvent> findCakeHuntEventAt(BlockPos pos) {
        // Skips the lookup entirely when no cake hunt is live.
        if (this.cakeHuntEvents.isEmpty()) {
            return Optional.empty();
        }

        return findEffectsAt(pos)
                .map(effects -> this.cakeHuntEvents.get(effects.clusterIndex()))
                .filter(cakeHuntEvent -> cakeHuntEvent.ownsCakeAt(pos));
    }

    private void eatEventCake(VirtualWorld world, Vault vault, UUID playerId, BlockPos pos) {
        // Only runners may eat event cakes.
        if (!(vault.get(Vault.LISTENERS).get(playerId) instanceof Runner)) {
            return;
        }
        // The ownership check runs again, since the cake may have been eaten or removed during the
        // tick between.
        findCakeHuntEventAt(pos).ifPresent(cakeHuntEvent -> cakeHuntEvent.eat(world, vault, pos, playerId));
    }

    /** Retries placing the cakes that still wait for their room, on an interval. */
    private void placeWaitingEventCakes(VirtualWorld world, Vault vault) {
        // Retries run only on game ticks that are multiples of the retry interval.
        if (this.cakeHuntEvents.isEmpty() || world.m_46467_() % CAKE_EVENT_PLACE_RETRY_TICKS != 0) {
            return;
        }
        this.cakeHuntEvents.forEach((clusterIndex, cakeHuntEvent) ->
                placeWaitingCakesFor(world, vault, clusterIndex, cakeHuntEvent));
    }

    private void placeWaitingCakesFor(VirtualWorld world, Vault vault, int clusterIndex,
            GreedCakeHuntEvent cakeHuntEvent) {
        List<RoomSpot> rooms = this.plan.getClusters().get(clusterIndex).getShape().rooms();
        for (int roomIndex : cakeHuntEvent.roomsWaitingForCake()) {
            // A room index at or past the room count is skipped for good rather than retried.
            if (roomIndex >= rooms.size()) {
                cakeHuntEvent.skipRoom(roomIndex);
                continue;
            }
            RegionPos room = this.geometry.regionOf(rooms.get(roomIndex));
            // A room that is still pending or has an unloaded chunk is left waiting for a later
            // retry.
            if (!this.isBuiltAndLoaded(world, room)) {
                continue;
            }

            // The room index is XORed in too, so every cake of a cluster rolls its own spot.
            JavaRandom random = JavaRandom.ofScrambled(vault.get(Vault.SEED) ^ CAKE_EVENT_SPOT_SEED_SALT
                    ^ clusterIndex * SET_SEED_STEP ^ roomIndex);
            Optional<BlockPos> floor = findAnyRoomFloor(world, room, random);
            if (floor.isPresent()) {
                cakeHuntEvent.placeAt(world, roomIndex, floor.get());
                continue;
            }
            // Only a room that is built and loaded yet has no floor spot at all is skipped.
            cakeHuntEvent.skipRoom(roomIndex);
        }
    }

    /** Whether the room is no longer pending a build and all its chunks are loaded. */
    private boolean isBuiltAndLoaded(VirtualWorld world, RegionPos room) {
        // A room counts only when it is no longer pending and every one of its chunks is loaded.
        return !this.plan.isPendingCell(room.m_123341_(), room.m_123343_())
                && GridGenerator.getChunksOf(room).stream()
                .allMatch(chunk -> world.m_7726_().m_7131_(chunk.f_45578_, chunk.f_45579_) != null);
    }

    /** Ticks the task challenges and gambles, then finishes the events that failed or completed. */
    private void tickClusterEvents(VirtualWorld world, Vault vault) {
        // With no live events there is nothing to tick or finish.
        if (this.scavengerEvents.isEmpty() && this.taskChallenges.isEmpty()
                && this.brazierEvents.isEmpty() && this.cakeHuntEvents.isEmpty()
                && this.gambleEvents.isEmpty()) {
            return;
        }

        // Computed once per tick and shared by every event type below.
        Map<Integer, List<ServerPlayer>> runnersByCluster = findRunnersByCluster(world, vault);
        // Each card ticks with the ids of the runners standing in its own cluster; a card whose
        // cluster is empty ticks with an empty set.
        this.taskChallenges.forEach((clusterIndex, taskChallengesEvent) -> taskChallengesEvent.tick(runnerIdsOf(runnersByCluster.getOrDefault(clusterIndex, List.of()))));
        if (!this.gambleEvents.isEmpty()) {
            // The bar position is read once and shared by every gamble this tick.
            GreedRushObjective.BarPosition bar = this.objective.getBarPosition(vault);
            this.gambleEvents.values().forEach(gambleEvent -> gambleEvent.tick(world.m_46467_(), bar));
        }
        // Every event map is checked after the ticks above, so an event that completes this tick
        // finishes this tick.
        finishCompletedEvents(world, vault, this.scavengerEvents.values(), runnersByCluster);
        finishCompletedEvents(world, vault, this.taskChallenges.values(), runnersByCluster);
        finishCompletedEvents(world, vault, this.brazierEvents.values(), runnersByCluster);
        finishCompletedEvents(world, vault, this.cakeHuntEvents.values(), runnersByCluster);
        finishCompletedEvents(world, vault, this.gambleEvents.values(), runnersByCluster);
    }

    private Map<Integer, List<ServerPlayer>> findRunnersByCluster(VirtualWorld world, Vault vault) {
        Map<Integer, List<ServerPlayer>> runnersByCluster = new HashMap<>();
        // Only runners in this world are counted; runners outside any bought cluster are left out
        // of the map.
        for (ServerPlayer runner : findOnlineRunners(world, vault)) {
            this.findEffectsAt(runner.m_142538_()).ifPresent(effects ->
                    runnersByCluster.computeIfAbsent(effects.clusterIndex(), ignored -> new ArrayList<>()).add(runner));
        }
        return runnersByCluster;
    }

    private static List<ServerPlayer> findOnlineRunners(VirtualWorld world, Vault vault) {
        List<ServerPlayer> runners = new ArrayList<>();
        for (Runner runner : vault.get(Vault.LISTENERS).getAll(Runner.class)) {
            // A runner without a player online, or in another world, is skipped.
            runner.getPlayer().filter(player -> player.f_19853_ == world).ifPresent(runners::add);
        }
        return runners;
    }

    private static Set<UUID> runnerIdsOf(List<ServerPlayer> runners) {
        Set<UUID> runnerIds = new HashSet<>();
        runners.forEach(runner -> runnerIds.add(runner.m_142081_()));
        return runnerIds;
    }

    private void finishCompletedEvents(
            VirtualWorld world, Vault vault, Collection<? extends GreedClusterEvent> events,
            Map<Integer, List<ServerPlayer>> runnersByCluster
    ) {
        // The collections are live views of the event maps, so iterator.remove drops the finished
        // event from its map.
        Iterator<? extends GreedClusterEvent> iterator = events.iterator();
        while (iterator.hasNext()) {
            if (tryFinishClusterEvent(world, vault, iterator.next(), runnersByCluster)) {
                iterator.remove();
            }
        }
    }

    /**
     * Fails a failed event, or pays out a completed one at its finish spot (or its finisher's
     * position) to the runners inside the cluster plus the finisher, falling back to every online
     * runner.
     *
     * @return whether the event is done and can be dropped
     */
    private boolean tryFinishClusterEvent(
            VirtualWorld world, Vault vault, GreedClusterEvent event,
            Map<Integer, List<ServerPlayer>> runnersByCluster
    ) {
        // A failed event is always dropped; the runner reports the failure only while the
        // cluster's trial is still uncleared.
        if (event.isFailed()) {
            GreedCluster cluster = this.plan.getClusters().get(event.clusterIndex());
            event.finish();
            cluster.getTrial()
                    .filter(found -> !cluster.isTrialCleared())
                    .ifPresent(found -> this.trialRunner.failClusterEvent(
                            cluster, found, findOnlineRunners(world, vault), GAMBLE_RAN_OUT_LINE
                    ));
            return true;
        }
        // Events that are neither failed nor complete stay.
        if (!event.isComplete()) {
            return false;
        }

        GreedCluster cluster = this.plan.getClusters().get(event.clusterIndex());
        Optional<GreedTrial> trial = cluster.getTrial().filter(found -> !cluster.isTrialCleared());
        // A complete event with no uncleared trial has nothing to pay, so it is just finished and
        // dropped.
        if (trial.isEmpty()) {
            event.finish();
            return true;
        }

        List<ServerPlayer> runnersInside = runnersByCluster.getOrDefault(event.clusterIndex(), List.of());
        // The recorded finisher is used only if still an online runner in this world; otherwise
        // the first runner inside the cluster stands in.
        Optional<ServerPlayer> finisher = event.finisherId()
                .flatMap(finisherId -> findOnlineRunners(world, vault).stream()
                        .filter(runner -> runner.m_142081_().equals(finisherId))
                        .findFirst())
                .or(() -> runnersInside.stream().findFirst());
        // The event's own finish spot wins; the finisher's position is the fallback.
        Optional<BlockPos> spot = event.finishSpot().or(() -> finisher.map(Entity::m_142538_));
        if (spot.isEmpty()) {
            // Without a spot the event stays, to be tried again next tick.
            return false;
        }

        List<ServerPlayer> payees = new ArrayList<>(runnersInside);
        // The finisher is added when standing outside the cluster; the contains check avoids
        // paying them twice.
        finisher.filter(player -> !payees.contains(player)).ifPresent(payees::add);
        // With nobody inside and no finisher, every online runner in this world is paid.
        if (payees.isEmpty()) {
            payees.addAll(findOnlineRunners(world, vault));
        }
        // The finish effect plays and the event finishes before payout, then the trial runner pays
        // everyone in payees.
        event.playFinish(world, spot.get());
        event.finish();
        this.trialRunner.payOutClusterEvent(world, vault, cluster, trial.get(), spot.get(), payees);
        return true;
    }

    private static boolean isEventOf(GreedCluster cluster, GreedTrialKind kind) {
        // A cluster without a trial is never an event of any kind.
        return cluster.getTrial().filter(event -> event.kind() == kind).isPresent();
    }

    private Optional<GreedSeal> findChosenSeal(GreedCluster cluster) {
        ClusterShape shape = cluster.getShape();
        // The chosen seal is found by matching the shape it opens onto the cluster's shape; the
        // first chosen seal that matches is used.
        return this.plan.getSeals().stream()
                .filter(seal -> seal.getState() == GreedSeal.State.CHOSEN)
                .filter(seal -> ClusterShape.enteredThrough(seal.getSpot(), seal.getCornerMask()).equals(shape))
                .findFirst();
    }

    private static boolean isWaitingToStart(TrialRoom room) {
        GreedCluster cluster = room.cluster();
        // Waiting means no wave spawned, not running and not cleared; all three must hold.
        return cluster.getTrialWavesSpawned() == 0
                && !cluster.isTrialRunning()
                && !cluster.isTrialCleared();
    }

    public void onNativeKilled(VirtualWorld world, Vault vault, LivingEntity nativeMob, Optional<ServerPlayer> creditedPlayer) {
        // The mob's marker gives the trial centre; a mob without one does nothing here.
        Optional<BlockPos> centre = GreedNatives.getMarkerPos(nativeMob);
        Optional<RegionPos> room = centre.flatMap(pos -> GreedNatives.getRoomRegion(vault, pos));
        Optional<TrialRoom> trial = room.flatMap(this::findTrialRoom);
        // Only the last native of the room continues, so earlier deaths in a wave never advance or
        // clear the trial.
        if (trial.isEmpty() || trial.get().cluster().isTrialCleared() || !GreedNatives.isLastNativeOfRoom(world, vault, nativeMob)) {
            return;
        }

        // When another wave is configured it is scheduled after the configured delay and the trial
        // stays open.
        if (spawnNextTrialWave(world, vault, room.get(), centre.get(), trial.get(), ModConfigs.GREED_CLUSTERS.getTrialWaveDelayTicks())) {
            return;
        }

        // With no further wave size the trial is cleared before rewards are given, so later deaths
        // in the room find it cleared.
        trial.get().cluster().markTrialCleared();
        boolean hoardkeepers = trial.get().trial().kind() == GreedTrialKind.HOARDKEEPER;
        int rewardFactor = trial.get().trial().rewardFactor();
        GreedRushProgressEvent.Activity activity = hoardkeepers
                ? GreedRushProgressEvent.Activity.HOARDKEEPER_TRIAL
                : GreedRushProgressEvent.Activity.TIMEKEEPER_TRIAL;
        // Only listeners standing in the cleared room get progress.
        for (ServerPlayer participant : world.m_6907_()) {
            // Players standing outside the cleared room get no progress.
            if (GreedNatives.getRoomRegion(vault, participant.m_142538_()).filter(room.get()::equals).isEmpty()) {
                continue;
            }
            // Players in the room who are not listeners of this vault get no progress.
            if (!vault.get(Vault.LISTENERS).contains(participant.m_142081_())) {
                continue;
            }
            // Each participant counts one activity of the trial's kind.
            CommonEvents.GREED_RUSH_PROGRESS.invoke(vault, participant.m_142081_(), activity, 1, 0);
        }

        if (hoardkeepers) {
            // The hoard rises at the trial centre if that block is free; otherwise at the last
            // native's position.
            BlockPos hoardPos = world.m_46859_(centre.get()) ? centre.get() : nativeMob.m_142538_();
            // Mega trials raise one chest per reward factor; otherwise the hoardkeeper wager doubles it.
            int hoardChests = trial.get().trial().mega() ? rewardFactor
                    : this.objective.hasPlacedWager(GreedWager.Offer.HOARDKEEPER_TRIAL_DOUBLE) ? 2 : 1;
            // The first chest always rises; the loop below adds hoardChests − 1 more.
            this.objective.raiseHoardChest(world, hoardPos);
            // Example: with 1 chest the search asks for 0 extra spots and gets none; a mega trial
            // with reward factor 3 asks for 2.
            for (BlockPos hoard : findExtraHoardSpots(world, hoardPos, hoardChests - 1)) {
                this.objective.raiseHoardChest(world, hoard);
            }
        } else {
            // Timekeeper rewards need a credited player; without one nothing is rewarded.
            creditedPlayer.ifPresent(player -> this.objective.rewardTimekeeperTrialClear(
                    world, vault, player, centre.get(), rewardFactor));
        }
    }

    /**
     * Up to {@code count} free spots with a sturdy floor, in rings of growing distance around the
     * first hoard along the horizontal directions.
     */
    private static List<BlockPos> findExtraHoardSpots(VirtualWorld world, BlockPos firstHoardPos, int count) {
        List<BlockPos> spots = new ArrayList<>();
        // Ring r checks the four horizontal sides at distance 2r; the loop ends when enough spots
        // are found or after ring count. Example: count 2 checks distance 2, then 4 if needed.
        for (int ring = 1; spots.size() < count && ring <= count; ring++) {
            for (Direction side : Direction.Plane.HORIZONTAL) {
                if (spots.size() >= count) {
                    break;
                }
                BlockPos candidate = firstHoardPos.m_5484_(side, SECOND_HOARD_DISTANCE * ring);
                BlockPos ground = candidate.m_7495_();
                // A spot needs a free block with a sturdy top face beneath it; others are skipped.
                if (world.m_46859_(candidate) && world.m_8055_(ground).m_60783_(world, ground, Direction.UP)) {
                    spots.add(candidate);
                }
            }
        }
        return spots;
    }

    private boolean spawnNextTrialWave(ServerLevel world, Vault vault, RegionPos room, BlockPos centre, TrialRoom trial, int delayTicks) {
        Optional<GreedNatives.Faction> faction = trial.trial().kind().getNativeFaction();
        // The wave size is looked up by waves spawned so far; empty means no more waves.
        OptionalInt waveSize = ModConfigs.GREED_CLUSTERS.getTrialWaveSize(trial.cluster().getTrialWavesSpawned());
        if (faction.isEmpty() || waveSize.isEmpty()) {
            return false;
        }
        // The wave counts as spawned now, before the delayed summon runs, so isWaitingToStart
        // already turns false.
        trial.cluster().markTrialWaveSpawned();
        // Example: a base wave of 5 with mob factor 2 summons 10.
        int megaWaveSize = waveSize.getAsInt() * trial.trial().mobFactor();
        // The summon runs after the delay on the scheduler, not on this call.
        ServerScheduler.INSTANCE.schedule(delayTicks, () ->
                GreedNatives.summonPackAt(world, vault, room, centre, faction.get(), megaWaveSize));
        return true;
    }

    /** A trial room with its cluster, the cluster's index and its trial. */
    public record TrialRoom(GreedCluster cluster, int clusterIndex, GreedTrial trial) {
    }

    private Optional<TrialRoom> findTrialRoom(RegionPos room) {
        // A trial room needs a TRIAL cell with a trial and effects; the cluster index from the
        // effects picks the cluster.
        return this.cells.get(room)
                .filter(cell -> cell.special() == GreedClusterCells.Special.TRIAL && cell.trial() != null)
                .flatMap(cell -> cell.getEffects()
                        .map(effects -> new TrialRoom(this.plan.getClusters().get(effects.clusterIndex()),
                                effects.clusterIndex(), cell.trial())));
    }

    /** One tick: builds pending cells, advances the seal walls, dangers, highlights, trials and events. */
    public void tick(VirtualWorld world, Vault vault) {
        VaultGenerator generator = vault.get(Vault.WORLD).get(WorldManager.GENERATOR);
        // A seal bought while its cell still builds (a pending cell, or one the generator builds near a runner, as the
        // start room's seals): the build goes on placing the barrier its template was chosen with, so the face is
        // cleared again after each build step, the last one included.
        List<GreedSeal> boughtWhileBuilding = this.chosenSealsIn(cell -> this.plan.isPendingCell(cell.m_123341_(), cell.m_123343_())
                || generator instanceof GridGenerator grid && grid.isBuilding(cell));
        // Pending cells are built only while the generator is a grid generator.
        if (generator instanceof GridGenerator grid) {
            this.cellQueue.tick(
                    vault, world, grid,
                    this.plan.getPendingCellsX(), this.plan.getPendingCellsZ(),
                    ModConfigs.GREED_CLUSTERS.getMaxConcurrentCellBuilds()
            );
        }
        this.clearSealFaces(world, boughtWhileBuilding);
        // Veils advance before the connected walls so a wall waits while its veil still closes.
        this.advanceClosingVeils(world);
        this.openConnectedSealWalls(world);
        this.tickFloorDangers(world);
        this.sendClusterHighlights(world, vault);
        this.trialRunner.tick(world, vault, this.plan.getClusters());
        this.placeWaitingEventCakes(world, vault);
        this.tickClusterEvents(world, vault);
    }

    /** The bought seals whose cell passes the test. */
    private List<GreedSeal> chosenSealsIn(Predicate<RegionPos> cells) {
        return this.plan.getSeals().stream().filter(seal -> seal.getState() == GreedSeal.State.CHOSEN
                && cells.test(this.geometry.sealCell(seal.getSpot()))).toList();
    }

    /** Turns the greed barrier on each seal's face into air. */
    private void clearSealFaces(VirtualWorld world, List<GreedSeal> seals) {
        for (GreedSeal seal : seals) {
            GridCellFaces.replaceOnFaces(world, this.geometry.sealCell(seal.getSpot()), List.of(this.geometry.sealFaceDirection(seal.getSpot())),
                    blockState -> blockState.m_60713_(ModBlocks.GREED_BARRIER), Blocks.f_50016_.m_49966_());
        }
    }

    private void tickFloorDangers(VirtualWorld world) {
        for (ServerPlayer player : world.m_6907_()) {
            // Some players are skipped before any danger ticks.
            if (player.m_5833_() || player.m_7500_()) {
                continue;
            }
            Optional<GreedClusterCells.Effects> effects = this.findEffectsAt(player.m_142538_());
            if (effects.isEmpty()) {
                continue;
            }
            if (effects.get().rainingFire()) {
                rainingFire.tickPlayer(world, player);
            }
            if (effects.get().voidFloor()) {
                voidFloor.tickPlayer(player);
            }
        }
        // Falling fire advances once per call, whoever triggered it.
        rainingFire.tickFalling();
    }

    /** Matrix rooms and rooms waiting for an event brazier always get their objective slot; other rooms never do. */
    public double getObjectiveSlotProbability(Optional<RegionPos> region) {
        // Returns 1.0 for matrix rooms and brazier slot rooms and 0.0 otherwise, including for an
        // empty region.
        return region.filter(room -> isMatrixRoom(room) || holdsEventBrazier(room)).isPresent() ? 1.0 : 0.0;
    }

    /**
     * Picks the template of a cell: the start room draws from the start theme's start pool; planned
     * cells draw from their cluster's theme with the trial and seal-face processors added; every
     * other cell is empty.
     */
    public void chooseTemplate(Vault vault, LayoutTemplateGenerationEvent.Data data) {
        RegionPos cell = data.getRegion();
        if (cell.m_123341_() == 0 && cell.m_123343_() == 0) {
            // The start room uses the start theme's start pool for the vault's version.
            Optional<ResourceLocation> startTheme = this.plan.getStartTheme();
            Optional<TemplatePool> startPool = startTheme
                    .flatMap(theme -> findClassicTheme(vault, theme))
                    .map(theme -> theme.getStarts().get(vault.get(Vault.VERSION)));
            // Without a start pool the method returns without setting a template, leaving the
            // template the data already holds.
            if (startPool.isPresent()) {
                data.setTemplate(data.getLayout().getStart(
                        startPool.get(), vault, vault.get(Vault.VERSION), cell, data.getRandom(),
                        vault.get(Vault.WORLD).get(WorldManager.FACING), data.getSettings()
                ));
                return;
            }
        } else {
            Optional<GreedClusterCells.Cell> planned = this.cells.get(cell);
            // A cell outside the plan, or data with piece type NONE, gets the empty template.
            if (planned.isEmpty() || data.getPieceType() == VaultLayout.PieceType.NONE) {
                data.setTemplate(EmptyTemplate.INSTANCE);
                return;
            }

            GreedClusterCells.Cell spec = planned.get();
            Version version = vault.get(Vault.VERSION);
            // The cell kind picks a room or a tunnel template; tunnels take their axis from the
            // piece type.
            Template template = switch (spec.kind()) {
                case ROOM -> data.getLayout().getRoom(
                        this.getRoomPool(vault, data, spec), vault, version, cell,
                        data.getRandom(), data.getSettings()
                );
                case TUNNEL -> data.getLayout().getTunnel(
                        this.getTunnelPool(vault, data, spec), vault, version, cell,
                        data.getRandom(), data.getPieceType() == VaultLayout.PieceType.TUNNEL_X
                                ? Direction.Axis.X : Direction.Axis.Z, data.getSettings()
                );
            };
            // Trial rooms get their event marker and the trial kind's palette.
            if (spec.special() == GreedClusterCells.Special.TRIAL && spec.trial() != null) {
                // The event marker processor turns the room's objective placeholder into the
                // pillar or a native spawner.
                data.getSettings().addProcessor(createEventMarkerProcessor(spec.trial()));
                getTrialPalette(spec.trial().kind())
                        .ifPresent(palette -> data.getSettings().addProcessor(palette.get(Version.latest())));
            }
            // A cell holding a seal walls the seal's face.
            if (spec.sealFace() != null && spec.sealState() != null) {
                // The seal's face is computed from the cell and seal face direction, and the
                // processor fills only inside it.
                BoundingBox face = GridCellFaces.getFace(cell, spec.sealFace());
                createSealFaceProcessor(face, spec.sealState()).ifPresent(processor -> data.getSettings().addProcessor(processor));
            }
            // The template is set after the processors are added.
            data.setTemplate(template);
        }
    }

    private void tryOpenSeal(VirtualWorld world, Vault vault, ServerPlayer player, GreedSeal seal) {
        ItemStack key = player.m_21205_();
        // A seal key counts only for this vault's id.
        boolean usesSealKey = GreedKeyItem.opensSealsIn(key, vault.get(Vault.ID));
        // The cost is paid from the shared bar, measured against the solo target; a seal key opens for free.
        int cost = usesSealKey ? 0 : seal.getCostAmount(this.objective.getSoloBarTarget(), player);
        // The check uses the shared bar progress; a cost of 0 always passes.
        if (this.objective.getSharedBarProgress() < cost) {
            player.m_5661_(new TextComponent("This seal needs " + cost + " Greed")
                    .m_130940_(ChatFormatting.RED), true);
            player.m_6330_(SoundEvents.f_11748_, SoundSource.BLOCKS, 1f, 0.8f);
            return;
        }
        // Throws before anything is paid or changed when the seal's event cannot run here.
        requireEventCanRun(vault, seal);

        if (usesSealKey) {
            // The key is consumed instead of greed.
            key.m_41774_(1);
        } else if (cost > 0) {
            this.objective.drainSharedBar(vault, cost);
        }
        // The other seals are closed before the purchase, so buyCluster sees the chosen seal as
        // CHOSEN and only closed seals can become connected.
        this.closeOtherSeals(world, seal);
        // The new cluster's index is its position in the plan's cluster list.
        int clusterIndex = this.buyCluster(world, vault, seal);
        // Refreshed before the law and event steps so they read the new cluster's cells.
        this.refreshCells();
        // The law's modifier is added to the vault once per purchase.
        this.applyLawModifier(vault, seal);
        world.m_5594_(null, player.m_142538_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 1f, 1.4f);
        GreedSealBrokenMessage message = new GreedSealBrokenMessage(
                seal.getThemeName(), seal.getThemeColor(), player.m_6302_(), seal.getRoomCount()
        );
        // Every player in the world gets the broken-seal message, not only the buyer.
        world.m_6907_().forEach(
                target -> ModNetwork.send(message, PacketDistributor.PLAYER.with(() -> target))
        );
        // The event is rolled last, after the cluster exists in the plan.
        this.startClusterEvent(world, vault, seal, clusterIndex);
    }

    /** Throws when the seal's event cannot run in this vault. */
    private static void requireEventCanRun(Vault vault, GreedSeal seal) {
        // Only seals with an event kind this vault cannot run throw; seals without a trial pass.
        seal.getTrial()
                .map(GreedTrial::kind)
                .filter(kind -> !canRunEvent(vault, kind))
                .ifPresent(kind -> {
                    String reason;
                    // Vaults older than Version.v1_83 get one reason; newer ones are blamed on an
                    // empty roll pool.
                    if (!isMadeOnOrAfter(vault, Version.v1_83)) {
                        reason = "the vault was made on version " + vault.get(Vault.VERSION)
                                + ", which can't save event state";
                    } else {
                        reason = "its event pool in scavenger.json or bingo.json has nothing to roll for vault level "
                                + vault.get(Vault.LEVEL).get();
                    }
                    throw new IllegalStateException("Greed seal event " + kind.getId()
                            + " can't run in vault " + vault.get(Vault.ID) + ": " + reason);
                });
    }

    public static boolean canRunEvent(Vault vault, GreedTrialKind kind) {
        // Fight events always run, whatever the vault's version.
        if (kind.isFight()) {
            return true;
        }
        if (!isMadeOnOrAfter(vault, Version.v1_83)) {
            return false;
        }
        return switch (kind) {
            case SCAVENGER -> GreedScavengerEvent.canRoll(vault);
            case TASK_CHALLENGES -> GreedTaskChallenges.canRoll(vault);
            // Cake hunts also need the vault to be made on or after Version.v1_85.
            case CAKE_HUNT -> isMadeOnOrAfter(vault, Version.v1_85);
            // Gambles also need Version.v1_86 or later.
            case GAMBLE -> isMadeOnOrAfter(vault, Version.v1_86);
            default -> true;
        };
    }

    private void refreshCells() {
        // Replaces the snapshot as a whole; readers holding the old one keep a consistent view.
        this.cells = GreedClusterCells.of(this.plan, this.facing, this.geometry, this.linksEarlierClusters);
    }

    /** Whether the vault was made on the given version or later. */
    public static boolean isMadeOnOrAfter(Vault vault, Version minimum) {
        // A vault without a recorded version counts as new enough.
        Version version = vault.get(Vault.VERSION);
        // A missing version counts as new enough for every check.
        return version == null || !version.isOlderThan(minimum);
    }

    /** Rolls and starts the event of a freshly bought cluster. */
    private void startClusterEvent(VirtualWorld world, Vault vault, GreedSeal seal, int clusterIndex) {
        GreedCluster cluster = this.plan.getClusters().get(clusterIndex);
        // Only event kinds with a roll method start here; fight kinds fall to the empty default.
        cluster.getTrial().map(GreedTrial::kind).ifPresent(kind -> {
            switch (kind) {
                case SCAVENGER -> this.rollScavengerEvent(world, vault, seal, clusterIndex);
                case TASK_CHALLENGES -> this.rollTaskChallenges(world, vault, seal, clusterIndex);
                case CAKE_HUNT -> this.rollCakeHuntEvent(vault, seal, cluster, clusterIndex);
                case GAMBLE -> this.rollGambleEvent(seal, clusterIndex);
                case BRAZIER -> this.rollBrazierEvent(vault, seal, cluster, clusterIndex);
                default -> {}
            }
        });
    }

    /**
     * Marks the chosen seal and shatters its veil at once; every other open seal is closed and
     * its veil cracks away through {@link #advanceClosingVeils}.
     */
    private void closeOtherSeals(VirtualWorld world, GreedSeal chosen) {
        // Only open seals are visited; seals already closed, chosen or connected keep their state.
        for (GreedSeal seal : this.plan.getOpenSeals()) {
            RegionPos sealCell = this.geometry.sealCell(seal.getSpot());
            Direction face = this.geometry.sealFaceDirection(seal.getSpot());
            // The veil blocks are captured now; the closing veil keeps this list for cracks and
            // its centre.
            List<BlockPos> veilBlocks = GridCellFaces.findMatching(
                    world, sealCell, face, blockState -> blockState.m_60713_(ModBlocks.GREED_BARRIER)
            );
            if (seal == chosen) {
                // The chosen seal loses its tunnel protection before its veil is broken.
                seal.setState(GreedSeal.State.CHOSEN);
                this.releaseSealProtection(world, seal);
                shatterVeil(world, sealCell, face, veilBlocks);
                continue;
            }
            seal.setState(GreedSeal.State.CLOSED);
            // Closing starts at the current game time; advanceClosingVeils finishes it
            // SEAL_CLOSE_TICKS later.
            this.closingVeils.add(new ClosingVeil(sealCell, face, veilBlocks, world.m_46467_()));
        }
    }

    /** Replaces the chosen seal's barrier with air, with a pixel burst and a sound at its centre. */
    private static void shatterVeil(VirtualWorld world, RegionPos sealCell, Direction face, List<BlockPos> veilBlocks) {
        // Barrier blocks on the face turn into air.
        GridCellFaces.replaceOnFaces(world, sealCell, List.of(face), blockState -> blockState.m_60713_(ModBlocks.GREED_BARRIER),
                Blocks.f_50016_.m_49966_());
        // With no veil blocks there is no centre, so no burst or sound is sent.
        if (veilBlocks.isEmpty()) {
            return;
        }

        Vec3 center = centerOf(veilBlocks);
        GreedPixelBurstMessage.sendToNearbyPlayers(world, center, false, SEAL_SHATTER_PIXEL_COUNT);
        world.m_5594_(null, new BlockPos(center), SoundEvents.f_11983_, SoundSource.BLOCKS, 1f, 0.8f);
    }

    /** Cracks each closing veil stage by stage; once its time is up, its barrier becomes vault bedrock. */
    private void advanceClosingVeils(VirtualWorld world) {
        Iterator<ClosingVeil> iterator = this.closingVeils.iterator();
        while (iterator.hasNext()) {
            ClosingVeil veil = iterator.next();
            // Example: started at 1000, at time 1012 progress is 12 / 24 = 0.5.
            float progress = (world.m_46467_() - veil.startedAtGameTime) / (float) SEAL_CLOSE_TICKS;
            if (progress >= 1f) {
                // Cracks are cleared before the barrier turns to bedrock.
                veil.blocks.forEach(pos -> BlockCracks.clear(world, pos));
                GridCellFaces.replaceOnFaces(world, veil.sealCell, List.of(veil.face),
                        blockState -> blockState.m_60713_(ModBlocks.GREED_BARRIER), ModBlocks.VAULT_BEDROCK.m_49966_());
                if (!veil.blocks.isEmpty()) {
                    Vec3 center = centerOf(veil.blocks);
                    GreedPixelBurstMessage.sendToNearbyPlayers(world, center, false, SEAL_CLOSED_PUFF_PIXEL_COUNT);
                    world.m_5594_(null, new BlockPos(center), SoundEvents.f_144111_, SoundSource.BLOCKS, 1f, 0.6f);
                }
                iterator.remove();
                continue;
            }
            // Example: progress 0.5 gives stage 5; progress 0.99 gives 9, the cap.
            int stage = Math.min(9, (int) (progress * 10f));
            // Cracks are sent only when the stage changes, not every tick.
            if (stage != veil.lastCrackStage) {
                veil.lastCrackStage = stage;
                veil.blocks.forEach(pos -> BlockCracks.show(world, pos, stage));
            }
        }
    }

    private static Vec3 centerOf(List<BlockPos> blocks) {
        // Averages block centres; callers check for an empty list first, since an empty list would
        // divide by zero.
        double x = 0.0;
        double y = 0.0;
        double z = 0.0;
        for (BlockPos pos : blocks) {
            x += pos.m_123341_() + 0.5;
            y += pos.m_123342_() + 0.5;
            z += pos.m_123343_() + 0.5;
        }
        return new Vec3(x / blocks.size(), y / blocks.size(), z / blocks.size());
    }

    /** A closed seal's veil cracking away; kept only in memory. */
    private static final class ClosingVeil {
        private final RegionPos sealCell;
        private final Direction face;
        /** The veil's barrier blocks, captured when the seal closed. */
        private final List<BlockPos> blocks;
        /**
         * Game time when the seal closed; progress is measured from it.
         */
        private final long startedAtGameTime;
        /** The last crack stage shown (-1 = none). */
        private int lastCrackStage = -1;

        private ClosingVeil(RegionPos sealCell, Direction face, List<BlockPos> blocks, long startedAtGameTime) {
            this.sealCell = sealCell;
            this.face = face;
            this.blocks = blocks;
            this.startedAtGameTime = startedAtGameTime;
        }
    }

    /** Protects the sealed tunnel's full height with an unmodifiable world zone and keeps its index on the seal. */
    private void protectSealedTunnel(VirtualWorld world, GreedSeal seal) {
        BoundingBox bounds = this.geometry.sealTunnelBounds(seal.getSpot());
        // The zone spans the tunnel's full world height and forbids modifying blocks inside it.
        WorldZone zone = new WorldZone()
                .add(BlockCuboid.of(
                        bounds.m_162395_(), world.m_141937_(), bounds.m_162398_(),
                        bounds.m_162399_(), world.m_151558_() - 1, bounds.m_162401_()
                ))
                .setModify(false);
        WorldZonesData zones = WorldZonesData.get(world.m_142572_());
        // The zone's index is kept on the seal so releaseSealProtection can remove it later.
        seal.setProtectionZoneIndex(zones.getOrCreate(world.m_46472_()).add(zone));
    }

    private void releaseSealProtection(VirtualWorld world, GreedSeal seal) {
        seal.getProtectionZoneIndex().ifPresent(index -> {
            // Removes the zone only when the world's zone list exists; the seal's index is cleared
            // either way.
            WorldZonesData.get(world.m_142572_()).find(world.m_46472_()).ifPresent(zones -> zones.remove(index));
        });
        seal.clearProtectionZoneIndex();
    }

    /**
     * Buys the cluster behind the seal: picks its omega, trial and matrix rooms, adds it to the
     * plan, offers and protects the new seals, queues the cells to build and connects closed seals
     * that lead into it.
     *
     * @return the new cluster's index
     */
    private int buyCluster(VirtualWorld world, Vault vault, GreedSeal seal) {
        // The count before adding is the new cluster's index and the seed step for its rolls.
        int clustersBoughtBefore = this.plan.getClusters().size();
        ClusterShape shape = ClusterShape.enteredThrough(seal.getSpot(), seal.getCornerMask());
        JavaRandom random = JavaRandom.ofScrambled(
                vault.get(Vault.SEED) ^ CLUSTER_SEED_SALT ^ clustersBoughtBefore * SET_SEED_STEP
        );
        // The omega room always takes index 1 when the seal offers one.
        OptionalInt omegaRoom = seal.hasOmegaRoom()
                ? OptionalInt.of(OMEGA_ROOM_INDEX) : OptionalInt.empty();
        // Only fight trials get a trial room, drawn from index 1 upward, so the entry room never
        // holds one; the omega room is excluded.
        OptionalInt trialRoom = seal.getTrial().filter(trial -> trial.kind().isFight()).isPresent()
                ? pickRoomIndex(random, shape.roomCount(), OMEGA_ROOM_INDEX, omegaRoom, OptionalInt.empty())
                : OptionalInt.empty();
        // The matrix room may be the entry room; example: 3 rooms with omega 1 and trial 2 leave
        // only 0.
        int matrixRoom = pickRoomIndex(random, shape.roomCount(), ENTRY_ROOM_INDEX, omegaRoom, trialRoom)
                .orElse(ENTRY_ROOM_INDEX);

        // The perks are copied, so the bought cluster's perks are not the seal's own object.
        GreedClusterPerks perks = seal.getPerks().copy();
        OptionalInt greedChestRoom = perks.hasGreedChest()
                ? OptionalInt.of(ENTRY_ROOM_INDEX) : OptionalInt.empty();

        // The first purchase fixes the grid anchor at the seal's next centre.
        if (!this.plan.hasGrid()) {
            this.plan.setGridAnchor(seal.getSpot().nextCenter());
        }

        // Vaults older than 1.83 can't save event rewards.
        GreedTrial event = seal.getTrial()
                .map(trial -> isMadeOnOrAfter(vault, Version.v1_83) ? trial : trial.withoutReward())
                .orElse(null);
        // Older vaults store the trial without its reward.
        GreedCluster cluster = GreedCluster.create(shape, seal.getTheme(), omegaRoom, trialRoom, event, matrixRoom);
        cluster.setPerks(perks, greedChestRoom);
        this.plan.getClusters().add(cluster);
        // The grid must exist here, since the anchor was set above if it was missing.
        PlotGrid grid = this.plan.rebuildGrid()
                .orElseThrow(() -> new IllegalStateException("Greed cluster grid missing right after the first purchase"));

        // Only exits the grid allows are offered as new seals.
        List<SealSpot> offeredSeals = Arrays.stream(ClusterExit.values())
                .map(shape::sealSpot)
                .filter(grid::canOffer)
                .toList();
        // The new set uses index clustersBoughtBefore + 1, so its rolls differ from every earlier
        // set.
        for (GreedSeal offered : rollSealSet(vault, offeredSeals, clustersBoughtBefore + 1)) {
            this.plan.getSeals().add(offered);
            this.protectSealedTunnel(world, offered);
        }

        // Links to earlier clusters are built only when the vault is new enough for them.
        List<RoomLink> linksToEarlierClusters = this.linksEarlierClusters
                ? this.plan.getLinksToEarlierClusters(clustersBoughtBefore) : List.<RoomLink>of();
        for (RegionPos region : this.geometry.buildOrder(shape, linksToEarlierClusters, offeredSeals)) {
            // Cells are queued in build order; tick builds them through the cell queue.
            this.plan.addPendingCell(region.m_123341_(), region.m_123343_());
        }
        connectClosedSealsInto(world, shape);
        // Returns the index of the cluster just added.
        return clustersBoughtBefore;
    }

    private void connectClosedSealsInto(VirtualWorld world, ClusterShape boughtShape) {
        for (GreedSeal closed : this.plan.getSeals()) {
            // A closed seal whose far side lies in the bought cluster becomes connected.
            if (closed.getState() == GreedSeal.State.CLOSED
                    && boughtShape.contains(closed.getSpot().nextEntry())) {
                closed.setState(GreedSeal.State.CONNECTED);
                // Its protection is released so the wall can later be opened.
                this.releaseSealProtection(world, closed);
                this.connectedSealsWithWall.add(closed);
            }
        }
    }

    /** Retries opening the walls of connected seals on an interval. */
    private void openConnectedSealWalls(VirtualWorld world) {
        // Retries run only on game ticks that are multiples of the retry interval.
        if (this.connectedSealsWithWall.isEmpty() || world.m_46467_() % CONNECTED_WALL_RETRY_TICKS != 0) {
            return;
        }
        // Seals whose wall opened are removed; the rest are retried.
        this.connectedSealsWithWall.removeIf(seal -> tryOpenConnectedSealWall(world, seal));
    }

    private boolean tryOpenConnectedSealWall(VirtualWorld world, GreedSeal seal) {
        RegionPos sealCell = this.geometry.sealCell(seal.getSpot());
        Direction face = this.geometry.sealFaceDirection(seal.getSpot());
        // A wall on a face whose veil is still closing must wait, or the veil would turn to
        // bedrock after the wall opened.
        boolean veilStillClosing = this.closingVeils.stream().anyMatch(
                veil -> veil.sealCell.equals(sealCell) && veil.face == face
        );
        // Wait until the veil has closed, the cell is built and the face is loaded with its neighbours.
        if (veilStillClosing
                || this.plan.isPendingCell(sealCell.m_123341_(), sealCell.m_123343_())
                || !GridCellFaces.isFaceLoadedWithNeighbours(world, sealCell, face)) {
            return false;
        }

        // Only closed-wall blocks on the face turn into air; other blocks stay.
        GridCellFaces.replaceOnFace(world, sealCell, face, (pos, state) -> isClosedSealWall(world, pos, state, face), Blocks.f_50016_.m_49966_());
        return true;
    }

    /**
     * A closed seal's wall block: a greed barrier, or vault bedrock with no vault bedrock in front
     * of or behind it along the face direction.
     */
    private static boolean isClosedSealWall(VirtualWorld world, BlockPos pos, BlockState state, Direction face) {
        // Greed barrier counts as wall directly.
        if (state.m_60713_(ModBlocks.GREED_BARRIER)) {
            return true;
        }
        // Bedrock counts only when neither neighbour along the face direction is bedrock, so
        // thicker bedrock behind the face is left.
        return state.m_60713_(ModBlocks.VAULT_BEDROCK)
                && !world.m_8055_(pos.m_142300_(face)).m_60713_(ModBlocks.VAULT_BEDROCK)
                && !world.m_8055_(pos.m_142300_(face.m_122424_())).m_60713_(ModBlocks.VAULT_BEDROCK);
    }

    /**
     * Rolls one seal per spot, then applies the time-source protection and the laws to the set.
     *
     * @param clustersBoughtBefore clusters bought before this set (0 for the start set)
     */
    private List<GreedSeal> rollSealSet(Vault vault, List<SealSpot> spots, int clustersBoughtBefore) {
        // One seal per spot in the given order.
        List<GreedSeal> offered = new ArrayList<>();
        for (SealSpot spot : spots) {
            offered.add(this.rollSeal(vault, spot, clustersBoughtBefore));
        }
        // Time protection runs before laws, so a seal given time-from-kills can still get a law.
        protectTimeSource(vault, offered, clustersBoughtBefore);
        offerLaws(vault, offered, clustersBoughtBefore);
        return offered;
    }

    /**
     * When a set offers no time source after earlier dry sets, rolls a chance growing with the dry
     * streak to add time-from-kills (and its cost) to a seal that still has room for a reward line.
     */
    private void protectTimeSource(Vault vault, List<GreedSeal> offered, int clustersBoughtBefore) {
        // An empty set leaves the dry streak unchanged.
        if (offered.isEmpty()) {
            return;
        }
        GreedClustersConfig config = ModConfigs.GREED_CLUSTERS;
        // The dry streak counts earlier sets without a time source.
        int dryStreak = this.plan.getSealSetsWithoutTime();
        boolean hasTimeSource = offered.stream().anyMatch(GreedClusterVault::offersTime);
        // The first dry set does not trigger protection, since a streak of 0 skips the roll.
        if (!hasTimeSource && dryStreak > 0) {
            JavaRandom random = JavaRandom.ofScrambled(vault.get(Vault.SEED) ^ TIME_PROTECTION_SEED_SALT
                    ^ clustersBoughtBefore * SET_SEED_STEP);
            List<GreedSeal> targets = offered.stream()
                    .filter(seal -> seal.countRewardLines() < config.getMostRewardLines()).toList();
            // Example: a streak of 2 and 0.15 per dry set give a 0.3 chance; no target means no
            // protection.
            if (random.nextDouble() < dryStreak * config.getTimeSourceProtectionPerDrySet()
                    && !targets.isEmpty()) {
                // Any seal below the reward-line cap may be picked.
                GreedSeal winner = targets.get(random.nextInt(targets.size()));
                winner.getPerks().addTimeFromKills();
                winner.setCostShareOfBar(config.withExtraCostShare(winner.getCostShareOfBar(),
                        config.getTimeFromKillsCostShare(), clustersBoughtBefore));
                hasTimeSource = true;
            }
        }
        // A set with a time source resets the streak; otherwise it grows by one.
        this.plan.setSealSetsWithoutTime(hasTimeSource ? 0 : dryStreak + 1);
    }

    private static boolean offersTime(GreedSeal seal) {
        GreedClusterPerks perks = seal.getPerks();
        // Time sources are time-from-kills, a time-minutes event reward, acid keepers or the
        // timekeepers law.
        return perks.hasTimeFromKills()
                || seal.getTrial().flatMap(GreedTrial::getReward)
                .filter(reward -> reward.getType() == GreedEventReward.Type.TIME_MINUTES)
                .isPresent()
                || perks.getKeeperFaction().filter(GreedNatives.Faction.ACID::equals).isPresent()
                || perks.getLaw().filter(GreedLaw.TIMEKEEPERS::equals).isPresent();
    }

    /**
     * Rolls the laws of a set once enough clusters were bought: each seal may get one law below its
     * stack cap, which raises the seal's cost.
     */
    private void offerLaws(Vault vault, List<GreedSeal> offered, int clustersBoughtBefore) {
        GreedClustersConfig config = ModConfigs.GREED_CLUSTERS;
        // Before the configured number of clusters no seal gets a law.
        if (clustersBoughtBefore < config.getLawMinimumClustersBought()) {
            return;
        }

        JavaRandom random = JavaRandom.ofScrambled(vault.get(Vault.SEED) ^ LAW_SEED_SALT
                ^ clustersBoughtBefore * SET_SEED_STEP);
        for (GreedSeal seal : offered) {
            // Each seal rolls its own chance.
            if (random.nextDouble() >= config.getLawChancePerSeal()) {
                continue;
            }
            // Laws at their cap drop out of the pool.
            WeightedList<GreedLaw> pool = config.createLawPool(law -> this.plan.getLawStacks(law) < config.getLawMaxStacks(law));
            // An empty pool, when every law is at its cap, gives no law.
            pool.getRandom(random).ifPresent(law -> {
                seal.getPerks().setLaw(law);
                // The law's cost share is added to the seal's cost.
                seal.setCostShareOfBar(config.withExtraCostShare(
                        seal.getCostShareOfBar(), config.getLawCostShare(law), clustersBoughtBefore));
            });
        }
    }

    /** Adds the bought law's configured vault modifier, if any, to the vault. */
    private void applyLawModifier(Vault vault, GreedSeal seal) {
        // A law without a configured or registered modifier adds nothing.
        seal.getPerks().getLaw()
                .flatMap(ModConfigs.GREED_CLUSTERS::getLawModifier)
                .flatMap(VaultModifierRegistry::getOpt)
                .ifPresent(modifier -> vault.get(Vault.MODIFIERS).addModifier(modifier, 1, false, JavaRandom.ofNanoTime()));
    }

    /**
     * Rolls one seal from the vault seed and the seal spot: its theme, corner rooms, lines, event
     * and cost.
     */
    private GreedSeal rollSeal(Vault vault, SealSpot spot, int clustersBoughtBefore) {
        GreedClustersConfig config = ModConfigs.GREED_CLUSTERS;
        // Mixes the exit room's coordinates with the direction ordinal plus one, so the same spot
        // in the same vault always rolls the same seal.
        long spotSeed = spot.exitRoom().x() * 0x9E3779B97F4A7C15L
                + spot.exitRoom().z() * 0xC2B2AE3D27D4EB4FL
                + (spot.exitDirection().ordinal() + 1L) * 0x165667B19E3779F9L;
        // The seed is XORed with itself shifted by 29 before the vault seed and salt.
        JavaRandom random = JavaRandom.ofScrambled(vault.get(Vault.SEED) ^ SEAL_SEED_SALT ^ spotSeed ^ spotSeed >>> 29);

        ResourceLocation theme = rollTheme(vault, random);
        ThemeKey themeKey = VaultRegistry.THEME.getKey(theme);
        // A theme without a registry key uses its resource path as the name.
        String themeName = themeKey == null ? theme.m_135815_() : themeKey.getName();

        // Each corner rolls independently; its bit is set when the roll passes.
        int cornerMask = 0;
        for (ClusterCorner corner : ClusterCorner.values()) {
            if (random.nextDouble() < config.getCornerRoomChance()) {
                cornerMask |= corner.bit();
            }
        }

        // Floor dangers need Version.v1_84; champions' domain needs Version.v1_86 and a chance
        // champion modifier.
        SealLines lines = rollSealLines(
                config, clustersBoughtBefore, isMadeOnOrAfter(vault, Version.v1_84),
                isMadeOnOrAfter(vault, Version.v1_86) && hasChampionsDomainModifier(),
                random);

        GreedTrial trial = rollEvent(vault, config, random);
        // The content share depends on the omega room and the perks.
        double contentCostShare = config.getContentCostShare(lines.omegaRoom(), lines.perks());
        // The final cost share rises with clusters bought and the content share.
        float costShare = config.rollCostShareOfBar(clustersBoughtBefore, contentCostShare, random);
        int themeColor = GreedSeal.themeColorOf(themeKey);

        return GreedSeal.create(spot, this.geometry.sealFace(spot), new GreedSeal.Offer(
                theme, themeName, themeColor, cornerMask, lines.omegaRoom(), trial, lines.perks(), costShare
        ));
    }

    /**
     * An omega room and the perks rolled for one seal.
     */
    public record SealLines(boolean omegaRoom, GreedClusterPerks perks) {
    }

    /** Rolls one seal's reward and danger lines from their weighted pools, without repeats. */
    private static SealLines rollSealLines(
            GreedClustersConfig config,
            int clustersBoughtBefore,
            boolean canRollFloorDanger,
            boolean canRollChampionsDomain,
            RandomSource random
    ) {
        // Reward and danger counts are rolled separately.
        int rewardCount = config.rollRewardLines(random);
        int dangerCount = config.rollDangerLines(random);
        WeightedList<GreedSealLine> dangerPool = config.createLinePool(GreedSealLine.Kind.DANGER);
        // Hunted is left out before enough clusters have been bought.
        if (clustersBoughtBefore < config.getHuntedMinimumClustersBought()) {
            dangerPool.remove(GreedSealLine.HUNTED);
        }
        if (!canRollFloorDanger) {
            dangerPool.remove(GreedSealLine.RAINING_FIRE);
            dangerPool.remove(GreedSealLine.VOID_FLOOR);
        }
        if (!canRollChampionsDomain) {
            dangerPool.remove(GreedSealLine.CHAMPIONS_DOMAIN);
        }
        // Without a usable cluster modifier the line is not offered.
        WeightedList<GreedSealLine> rewardPool = config.createLinePool(GreedSealLine.Kind.REWARD);
        // Without a usable cluster modifier the line is removed.
        if (!config.hasUsableClusterModifier(GreedClusterVault::isUsableClusterModifier)) {
            rewardPool.remove(GreedSealLine.CLUSTER_MODIFIER);
        }
        // Reward lines are drawn before danger lines.
        List<GreedSealLine> lines = new ArrayList<>(pickDistinct(rewardPool, rewardCount, random));
        lines.addAll(pickDistinct(dangerPool, dangerCount, random));

        boolean omegaRoom = false;
        GreedClusterPerks perks = new GreedClusterPerks();
        // Each line sets its perk; omega room is a flag, not a perk.
        for (GreedSealLine line : lines) {
            switch (line) {
                case OMEGA_ROOM -> omegaRoom = true;
                case GREED_CHEST -> perks.addGreedChest();
                case KEYHOLDER -> perks.addKeyholder();
                case WAGER_PILLAR -> perks.addWagerPillar();
                // The faction and the high-chance flag are rolled together.
                case KEEPERS -> perks.setKeepers(rollFaction(config, random),
                        random.nextDouble() < config.getHighKeeperChanceShare());
                case HUNTED -> perks.addHunted();
                case TIME_FROM_KILLS -> perks.addTimeFromKills();
                case DAMAGE_RISKS_GREED -> perks.addDamageRisksGreed();
                case GREED_BOOST -> perks.setGreedBoost(config.rollGreedBoost(random));
                case RAINING_FIRE -> perks.addRainingFire();
                case VOID_FLOOR -> perks.addVoidFloor();
                case CHAMPIONS_DOMAIN -> perks.addChampionsDomain();
                case CHEST_CASCADE -> {
                    GreedClustersConfig.CascadeChestType type = config.rollCascadeChestType(random);
                    perks.setCascade(type.getFilter(), type.getLabel(), type.rollChance(random));
                }
                case CLUSTER_MODIFIER -> config.rollClusterModifier(random, GreedClusterVault::isUsableClusterModifier)
                        .ifPresent(perks::setClusterModifier);
            }
        }
        return new SealLines(omegaRoom, perks);
    }

    private static GreedNatives.Faction rollFaction(GreedClustersConfig config, RandomSource random) {
        // Death by the configured share, acid otherwise.
        return random.nextDouble() < config.getKeeperDeathShare()
                ? GreedNatives.Faction.DEATH : GreedNatives.Faction.ACID;
    }

    /** Rolls the seal's event by the configured chance from the kinds this vault can run, maybe
     * as a mega trial; null when no event is rolled. */
    @Nullable
    private static GreedTrial rollEvent(Vault vault, GreedClustersConfig config, RandomSource random) {
        // A failed chance returns null, meaning no event.
        if (random.nextDouble() >= config.getEventChancePerSeal()) {
            return null;
        }

        // Kinds this vault cannot run are removed first.
        WeightedList<GreedTrialKind> pool = config.createTrialKindPool();
        for (GreedTrialKind kind : GreedTrialKind.values()) {
            if (!canRunEvent(vault, kind)) {
                pool.remove(kind);
            }
        }
        // An empty pool falls back to RAID.
        GreedTrialKind kind = pool.getRandom(random).orElse(GreedTrialKind.RAID);
        // Only kinds that allow it can be mega.
        boolean mega = kind.canBeMega() && random.nextDouble() < config.getMegaTrialChance();
        // Vaults older than 1.83 get no event reward.
        GreedEventReward reward = isMadeOnOrAfter(vault, Version.v1_83)
                ? config.rollEventReward(random).orElseGet(GreedEventReward::legacyTrialCrates)
                : null;
        // The reward is null for vaults older than Version.v1_83.
        return new GreedTrial(kind, mega, reward);
    }

    /**
     * Draws up to {@code count} distinct lines from the pool. A line that takes the entry room's
     * centre removes every other such line from the pool.
     */
    private static List<GreedSealLine> pickDistinct(WeightedList<GreedSealLine> pool, int count, RandomSource random) {
        List<GreedSealLine> picked = new ArrayList<>();
        // Stops when count is reached or the pool is empty.
        for (int i = 0; i < count && !pool.isEmpty(); i++) {
            pool.getRandom(random).ifPresent(line -> {
                picked.add(line);
                pool.remove(line);
                // Lines that take the entry room's centre exclude each other.
                if (line.takesEntryRoomCentre()) {
                    Arrays.stream(GreedSealLine.values())
                            .filter(GreedSealLine::takesEntryRoomCentre)
                            .forEach(pool::remove);
                }
            });
        }
        return picked;
    }

    /** A theme from the configured pool for the vault's level, falling back to the vault's theme. */
    private static ResourceLocation rollTheme(Vault vault, RandomSource random) {
        // The vault's own theme is the fallback.
        return ModConfigs.VAULT_CRYSTAL.getRandomTheme(
                ModConfigs.GREED_CLUSTERS.getThemePool(), vault.get(Vault.LEVEL).get(), random
        ).orElse(vault.get(Vault.WORLD).get(WorldManager.THEME));
    }

    private TemplatePool getRoomPool(Vault vault, LayoutTemplateGenerationEvent.Data data, GreedClusterCells.Cell cell) {
        GreedClustersConfig config = ModConfigs.GREED_CLUSTERS;
        return switch (cell.special()) {
            // The layout's own pool is the fallback for a missing pool.
            case OMEGA -> getPool(vault, config.getOmegaRoomPool())
                    .orElseGet(() -> getLayoutPool(vault, data));
            case TRIAL -> getPool(vault, config.getTrialRoomPool())
                    .orElseGet(() -> getLayoutPool(vault, data));
            // Themed rooms drop excluded pools and reroll excluded templates.
            case NONE -> findClassicTheme(vault, cell.theme())
                    .map(theme -> theme.getRooms().get(vault.get(Vault.VERSION)))
                    // Excluded room pools and templates are kept out of the theme's room pool.
                    .map(pool -> pool.copyWithBoostedReferences(0, config.getExcludedThemeRoomPools())
                            .orElse(pool))
                    .map(pool -> pool.rerollingTemplates(config::isExcludedRoomTemplate))
                    .orElseGet(() -> getLayoutPool(vault, data));
        };
    }

    private TemplatePool getTunnelPool(Vault vault, LayoutTemplateGenerationEvent.Data data, GreedClusterCells.Cell cell) {
        // Tunnels use the cell's theme, else the layout pool.
        return findClassicTheme(vault, cell.theme())
                .map(theme -> theme.getTunnels().get(vault.get(Vault.VERSION)))
                .orElseGet(() -> getLayoutPool(vault, data));
    }

    private TemplatePool getLayoutPool(Vault vault, LayoutTemplateGenerationEvent.Data data) {
        // Non-classic layouts give null.
        if (data.getLayout() instanceof ClassicVaultLayout layout) {
            return layout.getTemplatePool(data.getPieceType(), vault, data.getRegion(), data.getRandom());
        }
        return null;
    }

    private static Optional<ClassicVaultTheme> findClassicTheme(Vault vault, @Nullable ResourceLocation themeId) {
        return ThemeDistricts.classicTheme(vault, themeId);
    }

    private static Optional<TemplatePool> getPool(Vault vault, ResourceLocation poolId) {
        TemplatePoolKey key = VaultRegistry.TEMPLATE_POOL.getKey(poolId);
        // A missing key or version gives empty.
        return key == null
                ? Optional.empty()
                : Optional.ofNullable(key.get(vault.get(Vault.VERSION)));
    }

    /** The trial kind's configured palette. */
    private static Optional<PaletteKey> getTrialPalette(GreedTrialKind kind) {
        // Unregistered palettes map to null inside the optional.
        return ModConfigs.GREED_CLUSTERS.getTrialPalette(kind).map(VaultRegistry.PALETTE::getKey);
    }

    /**
     * Turns the room's objective placeholder into the event pillar for pillar events, or into a
     * native spawner of the trial's faction otherwise.
     */
    private static TileProcessor createEventMarkerProcessor(GreedTrial event) {
        // Pillar events place the pillar with its placement tag.
        if (event.kind().usesEventPillar()) {
            BlockState pillar = ModBlocks.GREED_EVENT_PILLAR.m_49966_();
            return TileProcessor.of((tile, context) -> {
                if (!isObjectivePlaceholder(tile)) {
                    return tile;
                }
                tile.setState(PartialBlockState.of(pillar));
                tile.setEntity(PartialCompoundNbt.of(GreedEventPillarBlockEntity.createPlacementTag(event)));
                return tile;
            });
        }

        // Non-native kinds fall back to the death faction.
        GreedNatives.Faction faction = event.kind().getNativeFaction().orElse(GreedNatives.Faction.DEATH);
        BlockState marker = ModBlocks.GREED_NATIVE_SPAWNER.m_49966_()
                .m_61124_(GreedNativeSpawnerBlock.FACTION, faction);
        return TileProcessor.of((tile, context) -> {
            if (!isObjectivePlaceholder(tile)) {
                return tile;
            }
            tile.setState(PartialBlockState.of(marker));
            tile.setEntity(PartialCompoundNbt.empty());
            return tile;
        });
    }

    private static boolean isObjectivePlaceholder(PartialTile tile) {
        // Only objective placeholders count.
        return tile.getState().is(ModBlocks.PLACEHOLDER)
                && tile.getState().get(PlaceholderBlock.TYPE) == PlaceholderBlock.Type.OBJECTIVE;
    }

    /**
     * Fills the air on a seal's face: a greed barrier while the seal is open, vault bedrock for
     * other non-passable states; passable seals get no processor.
     */
    private static Optional<TileProcessor> createSealFaceProcessor(BoundingBox face, GreedSeal.State state) {
        // Passable seals get no processor.
        if (state.isPassable()) {
            return Optional.empty();
        }
        // Open seals get a barrier, other states bedrock.
        BlockState wall = state == GreedSeal.State.OPEN
                ? ModBlocks.GREED_BARRIER.m_49966_()
                : ModBlocks.VAULT_BEDROCK.m_49966_();
        return Optional.of(TileProcessor.of((tile, context) -> {
            // Tiles outside the face pass unchanged.
            if (!face.m_71051_(tile.getPos())) {
                return tile;
            }
            // Only air is replaced.
            if (!tile.getState().asWhole().map(BlockBehaviour.BlockStateBase::m_60795_).orElse(false)) {
                return tile;
            }
            tile.setState(PartialBlockState.of(wall));
            return tile;
        }));
    }

    private static OptionalInt pickRoomIndex(
            RandomSource random,
            int roomCount,
            int firstAllowedIndex,
            OptionalInt excluded,
            OptionalInt alsoExcluded
    ) {
        // Example: 4 rooms from index 1 with omega 1 excluded leave 2 and 3.
        List<Integer> candidates = new ArrayList<>(IntStream.range(firstAllowedIndex, roomCount).boxed().toList());
        excluded.ifPresent(index -> candidates.remove(Integer.valueOf(index)));
        alsoExcluded.ifPresent(index -> candidates.remove(Integer.valueOf(index)));
        return candidates.isEmpty()
                ? OptionalInt.empty()
                : OptionalInt.of(candidates.get(random.nextInt(candidates.size())));
    }
}
