package selnenor.vault.core.vault.objective.greed;

import selnenor.vault.block.entity.GreedNativeSpawnerTileEntity;
import selnenor.vault.config.greed.GreedNativesConfig;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.vault.objective.GreedRushObjective;
import selnenor.vault.core.world.generator.GridGenerator;
import selnenor.vault.core.world.storage.IZonedWorld;
import selnenor.vault.entity.EntityScaler;
import selnenor.vault.entity.entity.greed.GreedEntity;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.network.message.GreedPixelBurstMessage;
import selnenor.vault.util.ServerScheduler;
import selnenor.vault.world.data.ServerVaults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Shared machinery for the greed faction natives: awakening rooms by their spawner markers,
 * summoning packs around a marker and tracking which room and marker each native belongs to.
 * The per-faction mob pools come from {@link GreedNativesConfig}.
 */
public final class GreedNatives {

    private static final int KEYHOLDER_PACK_SIZE = 1;

    // Entity tag marking a greed native.
    public static final String NATIVE_TAG = "the_vault_greed_native";

    /**
     * These keys live in each native's persistent data, so renaming one loses the tag on natives
     * already spawned.
     */
    private static final String FACTION_KEY = "GreedNativeFaction";
    private static final String ROOM_KEY = "GreedNativeRoom";
    private static final String MARKER_KEY = "GreedNativeMarker";

    private static final double SPAWN_RING_RADIUS = 2.2D;

    // Ring radius shares tried per angle, pulling the spawn spot progressively towards the marker.
    private static final double[] SPAWN_RADIUS_SHARES = {1.0D, 0.6D, 0.3D};
    private static final int SPAWN_ANGLE_TRIES = 8;

    /**
     * This is one second at the standard 20 ticks per second, matching the gathering ring before
     * the pack appears.
     */
    private static final int SUMMON_DELAY_TICKS = 20;

    private static final int FLOOR_SPOT_ATTEMPTS = 32;
    // Column-probe window (blocks above and below the center the feet may sit).
    private static final int FLOOR_SPOT_VERTICAL_RANGE = 3;

    private static final int SUMMON_RING_PIXEL_COUNT = 40;
    private static final float SUMMON_RING_RADIUS = 2.8F;
    private static final int ARRIVAL_PUFF_PIXEL_COUNT = 30;
    private static final float ARRIVAL_PUFF_RADIUS = 1.8F;

    private GreedNatives() {}

    /**
     * Which of the two greed factions a native belongs to.
     */
    public enum Faction implements StringRepresentable {
        ACID, DEATH;

        @Override
        public String m_7912_() {
            // Locale.ROOT keeps the lowercase name the same on every system locale. The name is
            // stored in entity data, so renaming a constant stops older natives from reading their
            // faction back.
            return this.name().toLowerCase(Locale.ROOT);
        }

        public static Optional<Faction> fromSerializedName(String name) {
            return Arrays.stream(values()).filter(f -> f.m_7912_().equals(name)).findFirst();
        }
    }

    /**
     * The room a position belongs to. The generator's grid cell size gives the room bounds.
     * Empty outside grid-generated worlds.
     */
    public static Optional<RegionPos> getRoomRegion(Vault vault, BlockPos pos) {
        if (!vault.has(Vault.WORLD)) {
            return Optional.empty();
        }

        WorldManager world = vault.get(Vault.WORLD);
        if (!(world.get(WorldManager.GENERATOR) instanceof GridGenerator generator)) {
            return Optional.empty();
        }

        return Optional.of(RegionPos.ofBlockPos(pos, generator.get(GridGenerator.CELL_X), generator.get(GridGenerator.CELL_Z)));
    }

    /**
     * The room key: a stable position built from the room's region coordinates.
     */
    public static BlockPos getRoomKey(RegionPos region) {
        // This is a key, not a world position. The region coordinates with y 0 are the same for
        // every marker in the room.
        return new BlockPos(region.m_123341_(), 0, region.m_123343_());
    }

    // Spans the room's full world height so marker tiles anywhere in the room are inside the bounds.
    public static AABB getRoomBounds(Level world, RegionPos region) {
        // The bounds run from the world's minimum build height to its maximum.
        BlockPos corner = region.toBlockPos();
        return new AABB(
            corner.m_123341_(), world.m_141937_(), corner.m_123343_(),
            corner.m_123341_() + region.getSizeX(), world.m_151558_(), corner.m_123343_() + region.getSizeZ()
        );
    }

    /**
     * Sweeps the room's faction spawner markers: each is consumed, and one pack spawns per marker —
     * or, if the room is a trial room, the trial starts instead.
     */
    public static void awakenRoom(ServerLevel world, Vault vault, BlockPos triggeredMarker) {
        Optional<RegionPos> region = getRoomRegion(vault, triggeredMarker);

        List<GreedNativeSpawnerTileEntity> markers = region.map(r -> findMarkers(world, r)).orElseGet(ArrayList::new);
        // The fallback covers two cases: no grid room, or no markers found in it. Only then is the
        // triggered marker used alone. The list must stay mutable for this add.
        if (markers.isEmpty() && world.m_7702_(triggeredMarker) instanceof GreedNativeSpawnerTileEntity single) {
            markers.add(single);
        }

        // Consume the markers regardless of what they summon — they are one-shot.
        markers.forEach(marker -> IZonedWorld.runWithBypass(world, true, () ->
            world.m_7731_(marker.m_58899_(), Blocks.f_50016_.m_49966_(), 3)
        ));

        if (markers.isEmpty()) {
            return;
        }

        BlockPos firstMarkerPos = markers.get(0).m_58899_();
        // A trial room uses the first marker's position. The markers are already removed by then,
        // whether or not a trial starts.
        boolean trialStarted = region.isPresent() && GreedRushObjective.findInVault(vault)
            .map(rush -> rush.startTrialIfTrialRoom(world, vault, region.get(), firstMarkerPos))
            .orElse(false);

        if (!trialStarted) {
            markers.forEach(marker ->
                summonPackAt(world, vault, region.orElse(null), marker.m_58899_(), marker.getFaction())
            );
        }
    }

    /**
     * Rolls and spawns one faction pack at the position after the summoning ring, fanned in a ring
     * around it. The pack size comes from {@link GreedNativesConfig#rollPackSize}. A {@code null}
     * region skips the room tag.
     */
    public static void summonPackAt(ServerLevel world, Vault vault, @Nullable RegionPos region, BlockPos summonPos, Faction faction) {
        // The pack size is rolled fresh on each call.
        summonPackAt(world, vault, region, summonPos, faction, ModConfigs.GREED_NATIVES.rollPackSize(JavaRandom.ofNanoTime()));
    }

    /**
     * Like {@link #summonPackAt} but with a fixed pack size. Death packs roll for a keyholder;
     * acid packs get no keyholder.
     */
    public static void summonPackAt(ServerLevel world, Vault vault, @Nullable RegionPos region, BlockPos summonPos, Faction faction, int packSize) {
        summonPackAt(world, vault, region, summonPos, faction, packSize, false);
    }

    /**
     * Summons a single death-faction native at the position after the summoning ring, which is
     * always made a keyholder.
     */
    public static void summonKeyholderAt(ServerLevel world, Vault vault, @Nullable RegionPos region, BlockPos summonPos) {
        // If the rolled mob is not a GreedEntity or finds no spot, no keyholder appears.
        summonPackAt(world, vault, region, summonPos, Faction.DEATH, KEYHOLDER_PACK_SIZE, true);
    }

    private static void summonPackAt(ServerLevel world, Vault vault, @Nullable RegionPos region, BlockPos summonPos, Faction faction, int packSize, boolean certainKeyholder) {
        RandomSource random = JavaRandom.ofNanoTime();

        startSummoning(world, summonPos, faction);
        ServerScheduler.INSTANCE.schedule(SUMMON_DELAY_TICKS, () -> {
            // After the delay, the pack is dropped if the marker's chunk is no longer loaded or
            // the world has no vault.
            if (!world.m_46749_(summonPos) || ServerVaults.get(world).isEmpty()) {
                return;
            }
            spawnPack(world, vault, region, summonPos, faction, packSize, certainKeyholder, random);
        });
    }

    public static Optional<Vec3> findFloorSpot(ServerLevel world, Vec3 center, double minDistance, double maxDistance, AABB roomBounds, RandomSource random, Predicate<Vec3> fitsAt) {
        // There are 32 random spots, each probed from 3 blocks below the center up to 3 above. The
        // lowest fitting height wins, and the result is empty only after all spots fail.
        for (int attempt = 0; attempt < FLOOR_SPOT_ATTEMPTS; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2.0D;
            double distance = minDistance + random.nextDouble() * (maxDistance - minDistance);
            double x = center.f_82479_ + Math.cos(angle) * distance;
            double z = center.f_82481_ + Math.sin(angle) * distance;

            for (int dy = -FLOOR_SPOT_VERTICAL_RANGE; dy <= FLOOR_SPOT_VERTICAL_RANGE; dy++) {
                BlockPos feet = new BlockPos(x, center.f_82480_ + dy, z);
                // The feet block's center must lie inside the room, so spots never reach a
                // neighboring room.
                if (!roomBounds.m_82390_(Vec3.m_82512_(feet))) {
                    continue;
                }
                BlockPos below = feet.m_7495_();
                if (!world.m_8055_(below).m_60783_(world, below, Direction.UP)) {
                    continue;
                }
                // This is the bottom center of the block, offset 0.5 on x and z.
                Vec3 candidate = Vec3.m_82539_(feet);
                if (fitsAt.test(candidate)) {
                    return Optional.of(candidate);
                }
            }
        }
        return Optional.empty();
    }

    private static void startSummoning(ServerLevel world, BlockPos markerPos, Faction faction) {
        boolean acid = faction == Faction.ACID;
        GreedPixelBurstMessage.sendGatheringRing(world, Vec3.m_82539_(markerPos),
            acid, SUMMON_RING_PIXEL_COUNT, SUMMON_RING_RADIUS);
        world.m_5594_(null, markerPos, SoundEvents.f_11868_, SoundSource.HOSTILE,
            1.0F, acid ? 0.8F : 1.2F);
    }

    /** The block entities of the type inside the room, chunk by chunk. */
    public static <T extends BlockEntity> List<T> findBlockEntitiesInRoom(ServerLevel world, RegionPos region, Class<T> type) {
        AABB bounds = getRoomBounds(world, region);
        List<T> found = new ArrayList<>();
        for (int cx = (int) bounds.f_82288_ >> 4; cx <= ((int) bounds.f_82291_ - 1) >> 4; cx++) {
            for (int cz = (int) bounds.f_82290_ >> 4; cz <= ((int) bounds.f_82293_ - 1) >> 4; cz++) {
                LevelChunk chunk = world.m_7726_().m_7131_(cx, cz);
                if (chunk == null) {
                    continue;
                }
                for (BlockEntity blockEntity : chunk.m_62954_().values()) {
                    if (type.isInstance(blockEntity) && bounds.m_82390_(Vec3.m_82512_(blockEntity.m_58899_()))) {
                        found.add(type.cast(blockEntity));
                    }
                }
            }
        }
        return found;
    }

    private static List<GreedNativeSpawnerTileEntity> findMarkers(ServerLevel world, RegionPos region) {
        AABB bounds = getRoomBounds(world, region);
        List<GreedNativeSpawnerTileEntity> markers = new ArrayList<>();

        // The room's max corner is exclusive, so one is subtracted before shifting by 4 to get
        // chunk coordinates. For example, x from 32 to 48 scans only chunk 2, and x from -16 to 0
        // scans only chunk -1.
        for (int cx = (int) bounds.f_82288_ >> 4; cx <= ((int) bounds.f_82291_ - 1) >> 4; cx++) {
            for (int cz = (int) bounds.f_82290_ >> 4; cz <= ((int) bounds.f_82293_ - 1) >> 4; cz++) {
                // A null chunk is skipped, so markers in it are neither found nor consumed.
                LevelChunk chunk = world.m_7726_().m_7131_(cx, cz);
                if (chunk == null) {
                    continue;
                }
                for (BlockEntity blockEntity : chunk.m_62954_().values()) {
                    // A chunk can reach past the room, so each marker is checked against the room
                    // bounds as well.
                    if (blockEntity instanceof GreedNativeSpawnerTileEntity marker && bounds.m_82390_(Vec3.m_82512_(marker.m_58899_()))) {
                        markers.add(marker);
                    }
                }
            }
        }
        return markers;
    }

    private static void spawnPack(ServerLevel world, Vault vault, RegionPos region, BlockPos markerPos, Faction faction, int packSize, boolean certainKeyholder, RandomSource random) {
        GreedNativesConfig config = ModConfigs.GREED_NATIVES;
        boolean acid = faction == Faction.ACID;
        // The keyholder is decided once per pack and goes to the first spawned GreedEntity only.
        // If no GreedEntity spawns, the pack has no keyholder, even when it was certain.
        boolean keyholderLeft = faction == Faction.DEATH && (certainKeyholder || random.nextDouble() < config.getKeyholderChancePerPack());
        double baseAngle = random.nextDouble() * Math.PI * 2.0D;
        for (int i = 0; i < packSize; i++) {
            // Natives are spread evenly from a random base angle. For example, a pack of 4 sits 90
            // degrees apart. A pack size of 0 or less spawns nothing and never divides.
            double angle = baseAngle + (Math.PI * 2.0D * i) / packSize;

            // Re-rolled per native, so packs are mixed. No roll means this native is skipped.
            Optional<Mob> mob = config.rollNative(faction, random)
                .map(type -> type.m_20615_(world))
                .filter(Mob.class::isInstance)
                .map(Mob.class::cast);
            // A skipped native leaves a gap in the ring; its slot is not retried.
            Optional<Vec3> spawnPos = mob.flatMap(m -> findSpawnPosition(world, markerPos, m, angle));
            if (mob.isEmpty() || spawnPos.isEmpty()) {
                continue;
            }

            // Offset is (cos a, sin a), and a yaw of a - 90 degrees looks along that same vector,
            // so each native faces away from the marker.
            float angledYaw = (float) Math.toDegrees(angle) - 90F;
            mob.get().m_7678_(spawnPos.get().f_82479_, spawnPos.get().f_82480_, spawnPos.get().f_82481_, angledYaw, 0F);
            // The head rotation is set too, so the head does not start turned away from the body.
            mob.get().m_5616_(angledYaw);

            if (keyholderLeft && mob.get() instanceof GreedEntity greedNative) {
                greedNative.makeKeyholder();
                keyholderLeft = false;
            }

            // Tags are written before the mob is added to the world, so it is already marked when
            // it joins.
            markAsNative(mob.get(), faction, region, markerPos);
            world.m_7967_(mob.get());
            EntityScaler.scale(vault, mob.get());
            // Keyholder health is applied after scaling.
            if (mob.get() instanceof GreedEntity greedNative && greedNative.isKeyholder()) {
                greedNative.applyKeyholderHealth();
            }

            GreedPixelBurstMessage.sendGroundPuff(world, spawnPos.get(), acid, ARRIVAL_PUFF_PIXEL_COUNT, ARRIVAL_PUFF_RADIUS);
        }

        world.m_5594_(null, markerPos, SoundEvents.f_11862_, SoundSource.HOSTILE,
            1.0F, acid ? 0.7F : 1.1F);
    }

    /**
     * Tries spots on a ring around the marker, starting at the preferred angle and pulling the
     * ring towards the marker; falls back to the marker itself.
     */
    private static Optional<Vec3> findSpawnPosition(ServerLevel world, BlockPos markerPos, Mob mob, double preferredAngle) {
        Vec3 center = Vec3.m_82539_(markerPos);

        for (int turn = 0; turn < SPAWN_ANGLE_TRIES; turn++) {
            // Angles step by 45 degrees from the preferred one. Each angle tries radii 2.2, 1.32
            // and 0.66 before turning.
            double angle = preferredAngle + (Math.PI * 2.0D * turn) / SPAWN_ANGLE_TRIES;
            for (double share : SPAWN_RADIUS_SHARES) {
                double distance = SPAWN_RING_RADIUS * share;
                Vec3 candidate = new Vec3(
                    center.f_82479_ + Math.cos(angle) * distance,
                    center.f_82480_,
                    center.f_82481_ + Math.sin(angle) * distance
                );
                if (fitsStandingAt(world, mob, candidate)) {
                    return Optional.of(candidate);
                }
            }
        }
        // Last resort: the marker position itself.
        return fitsStandingAt(world, mob, center) ? Optional.of(center) : Optional.empty();
    }

    // Solid floor below and no collision for the mob's dimensions at the spot.
    private static boolean fitsStandingAt(ServerLevel world, Mob mob, Vec3 feet) {
        // The block directly under the feet must have a sturdy top face.
        BlockPos below = new BlockPos(feet.f_82479_, feet.f_82480_ - 1D, feet.f_82481_);
        if (!world.m_8055_(below).m_60783_(world, below, Direction.UP)) {
            return false;
        }
        return world.m_45756_(mob, mob.m_6095_().m_20585_(feet.f_82479_, feet.f_82480_, feet.f_82481_));
    }

    private static void markAsNative(Mob mob, Faction faction, RegionPos region, BlockPos markerPos) {
        mob.m_20049_(NATIVE_TAG);
        CompoundTag data = mob.getPersistentData();
        data.m_128359_(FACTION_KEY, faction.m_7912_());
        // The position is packed into a long and read back in getMarkerPos.
        data.m_128356_(MARKER_KEY, markerPos.m_121878_());
        if (region != null) {
            // Natives without a room key always make isLastNativeOfRoom return false.
            data.m_128356_(ROOM_KEY, getRoomKey(region).m_121878_());
        }
    }

    public static Optional<Faction> getFaction(Entity entity) {
        if (!entity.m_19880_().contains(NATIVE_TAG)) {
            return Optional.empty();
        }
        return Faction.fromSerializedName(entity.getPersistentData().m_128461_(FACTION_KEY));
    }

    public static Optional<BlockPos> getRoomKey(Entity entity) {
        CompoundTag data = entity.getPersistentData();
        return data.m_128441_(ROOM_KEY)
            ? Optional.of(BlockPos.m_122022_(data.m_128454_(ROOM_KEY)))
            : Optional.empty();
    }

    public static Optional<BlockPos> getMarkerPos(Entity entity) {
        CompoundTag data = entity.getPersistentData();
        return data.m_128441_(MARKER_KEY)
            ? Optional.of(BlockPos.m_122022_(data.m_128454_(MARKER_KEY)))
            : Optional.empty();
    }

    /**
     * Decides whether a dying native was the last one of its room. The room is recomputed from the
     * native's marker position; the room counts as cleared when no other living native with the
     * same room key remains and no markers are left in it.
     */
    public static boolean isLastNativeOfRoom(ServerLevel world, Vault vault, LivingEntity dyingNative) {
        Optional<BlockPos> roomKey = getRoomKey(dyingNative);
        Optional<BlockPos> markerPos = getMarkerPos(dyingNative);
        if (roomKey.isEmpty() || markerPos.isEmpty()) {
            return false; // not a tagged native
        }
        // The room is recomputed from the marker position, not decoded from the room key.
        Optional<RegionPos> region = getRoomRegion(vault, markerPos.get());
        if (region.isEmpty()) {
            return false;
        }
        AABB bounds = getRoomBounds(world, region.get());
        // Any living Mob inside the room bounds with the same room key counts, whatever its
        // faction. Natives that have wandered outside the bounds are not counted.
        boolean otherNativeAlive = !world.m_6443_(Mob.class, bounds, other ->
            other != dyingNative && other.m_6084_() && roomKey.equals(getRoomKey(other))
        ).isEmpty();
        // Markers that have not been awakened yet keep the room from counting as cleared.
        return !otherNativeAlive && findMarkers(world, region.get()).isEmpty();
    }
}
