package selnenor.vault.core.vault.modifier.modifier;

import com.google.gson.annotations.Expose;

import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.vault.NaturalSpawner;
import selnenor.vault.core.vault.RoomCache;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.vault.modifier.reputation.ScalarReputationProperty;
import selnenor.vault.core.vault.modifier.spi.ModifierContext;
import selnenor.vault.core.vault.modifier.spi.VaultModifier;
import selnenor.vault.core.world.data.entity.PartialEntity;
import selnenor.vault.core.world.generator.GridGenerator;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModEntities;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import lombok.Getter;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Modifier that spawns mobs periodically around players in the vault.
 * Tracks spawned mobs so the per-chunk and total caps can be enforced.
 *
 * Config parameters (set via JSON):
 *   tickInterval     - Game ticks between spawn attempts (default: 100 = 5 seconds)
 *   spawnsPerInterval - Entities to spawn per interval (default: 2)
 *   maxMobsPerChunk   - Maximum tracked entities per chunk (default: 4)
 *   maxTotalMobs      - Maximum tracked entities in this modifier context (default: 20)
 *   spawnRadius       - Horizontal spawn radius in chunks (default: 2)
 *   entity            - Entity definition (null = natural vault mobs, otherwise a time bomb is spawned)
 *   roomTypeWhitelist - Room types where spawning applies (empty = all rooms)
 *   reputation        - Reputation property to scale spawns and cap
 */
public class MobSpawnTickModifier extends VaultModifier<MobSpawnTickModifier.Properties> {

    public MobSpawnTickModifier(ResourceLocation id, Properties properties, Display display) {
        super(id, properties, display);

        // Uses the raw spawnsPerInterval rather than the reputation-scaled count, and whole
        // seconds by integer division: tickInterval 100 shows 5, and 30 shows 1.
        this.setDescriptionFormatter((str, cfg, stack) -> {
            return str.formatted(
                    cfg.getSpawnsPerInterval() * stack,
                    cfg.tickInterval / 20
            );
        });
    }

    @Override
    public void initServer(VirtualWorld world, Vault vault, ModifierContext context) {
        // One tracker per context is shared by all players in the world, so both caps count mobs
        // across players.
        SpawnTracker tracker = new SpawnTracker(this.properties);

        // Fires once per listener each tick, so the shared counter advances faster with more
        // players. Two players at interval 100 trigger an attempt about every 50 ticks, centered
        // on whichever player reached the threshold.
        CommonEvents.LISTENER_TICK.register(context.getUUID(), event -> {
            if (event.getWorld() != world) return;

            // Get player from listener
            event.getListener().getPlayer().ifPresent(player -> {
                if (player.f_19853_ != world) return;
                tracker.tick(world, event.getVault(), player, context);
            });
        });
    }

    /**
     * Cooldown tracker for spawning - runs every tickInterval ticks.
     */
    private static class SpawnTracker {
        private final Properties properties;
        // Track entity UUIDs we've spawned for cleanup
        private final Set<UUID> spawnedMobs = new HashSet<>();
        // Per-chunk spawn counts for limit enforcement
        private final Map<ChunkPos, Integer> chunkSpawnCounts = new HashMap<>();
        // Chunk each tracked mob was counted against when it spawned
        private final Map<UUID, ChunkPos> spawnChunks = new HashMap<>();
        // Ticks since the last spawn attempt, advanced by every player listener tick
        private int tickCounter = 0;

        SpawnTracker(Properties properties) {
            this.properties = properties;
        }

        void tick(VirtualWorld world, Vault vault, ServerPlayer player, ModifierContext context) {
            this.tickCounter++;

            // Only attempt spawning on interval
            if (this.tickCounter < this.properties.tickInterval) {
                return;
            }
            // Reset before the cap and room checks, so a blocked attempt still waits a full
            // interval.
            this.tickCounter = 0;

            // Clean up dead/removed entities
            cleanupDeadMobs(world);

            // Check global cap
            if (this.spawnedMobs.size() >= this.properties.getMaxTotalMobs(context)) {
                return;
            }

            // Check room type whitelist
            BlockPos playerPos = player.m_142538_();
            if (!isValidRoomType(vault, playerPos)) {
                return;
            }

            ChunkPos playerChunk = new ChunkPos(playerPos);
            int spawnsThisInterval = this.properties.getSpawnsPerInterval(context);
            int spawned = 0;

            // Try to spawn in nearby chunks
            for (int i = 0; i < spawnsThisInterval * 3 && spawned < spawnsThisInterval; i++) {
                // Rechecked on each try because every success grows the set. There are at most
                // three tries per wanted spawn, so 2 spawns allow 6 tries.
                if (this.spawnedMobs.size() >= this.properties.getMaxTotalMobs(context)) {
                    break;
                }

                // Pick a random nearby chunk
                ChunkPos targetChunk = getRandomNearbyChunk(world, playerChunk);

                // Check chunk cap
                int chunkCount = this.chunkSpawnCounts.getOrDefault(targetChunk, 0);
                // A full chunk uses up a try without spawning.
                if (chunkCount >= this.properties.maxMobsPerChunk) {
                    continue;
                }

                // Attempt to spawn in this chunk
                LivingEntity entity = attemptSpawnInChunk(world, vault, player, targetChunk);
                // Only spawns that return a living entity are tracked and counted toward both
                // caps.
                if (entity != null) {
                    this.spawnedMobs.add(entity.m_142081_());
                    this.spawnChunks.put(entity.m_142081_(), targetChunk);
                    this.chunkSpawnCounts.merge(targetChunk, 1, Integer::sum);
                    spawned++;
                }
            }
        }

        private void cleanupDeadMobs(VirtualWorld world) {
            this.spawnedMobs.removeIf(uuid -> {
                Entity entity = world.m_8791_(uuid);
                // An entity that resolves to null or is dead is dropped from the set and
                // decrements the count of the chunk it was spawned in.
                if (entity == null || !entity.m_6084_()) {
                    // Decrement chunk count for removed mob
                    ChunkPos chunk = this.spawnChunks.remove(uuid);
                    if (chunk != null) {
                        // Returning null removes the key, so a count of 1 leaves no entry rather
                        // than 0.
                        this.chunkSpawnCounts.computeIfPresent(chunk, (k, v) -> v > 1 ? v - 1 : null);
                    }
                    return true;
                }
                return false;
            });
        }

        private boolean isValidRoomType(Vault vault, BlockPos playerPos) {
            if (this.properties.roomTypeWhitelist == null || this.properties.roomTypeWhitelist.length == 0) {
                return true; // No whitelist = all room types allowed
            }

            if (!vault.has(Vault.ROOM_CACHE)) {
                return true; // No room cache = allow (fallback)
            }

            WorldManager worldManager = vault.get(Vault.WORLD);
            if (!(worldManager.get(WorldManager.GENERATOR) instanceof GridGenerator gridGenerator)) {
                return true; // Not grid world = allow (fallback)
            }

            // The region comes from the player's block position and the grid's cell size.
            RegionPos region = RegionPos.ofBlockPos(
                    playerPos,
                    gridGenerator.get(GridGenerator.CELL_X),
                    gridGenerator.get(GridGenerator.CELL_Z)
            );

            RoomCache cache = vault.get(Vault.ROOM_CACHE);
            RoomCache.RoomType currentType = cache.getTypeAt(region);

            for (RoomCache.RoomType allowed : this.properties.roomTypeWhitelist) {
                if (allowed == currentType) {
                    return true;
                }
            }
            return false;
        }

        private ChunkPos getRandomNearbyChunk(VirtualWorld world, ChunkPos center) {
            Random random = world.m_5822_();
            // nextInt(2r+1) - r gives an offset in [-r, r]. With r = 2 it picks among 25 chunks, r
            // = 0 always gives the player's chunk, and a negative r makes nextInt throw.
            int offsetX = random.nextInt(this.properties.spawnRadius * 2 + 1) - this.properties.spawnRadius;
            int offsetZ = random.nextInt(this.properties.spawnRadius * 2 + 1) - this.properties.spawnRadius;
            return new ChunkPos(center.f_45578_ + offsetX, center.f_45579_ + offsetZ);
        }

        private LivingEntity attemptSpawnInChunk(VirtualWorld world, Vault vault, ServerPlayer player, ChunkPos chunk) {
            Random random = world.m_5822_();

            // Picks a random column inside the chosen chunk, 0 to 15 blocks from its start on each
            // axis.
            int x = chunk.m_45604_() + random.nextInt(16);
            int z = chunk.m_45605_() + random.nextInt(16);
            int minY = player.m_142538_().m_123342_() - this.properties.verticalRange;
            int maxY = player.m_142538_().m_123342_() + this.properties.verticalRange;
            // Y falls in [playerY - v, playerY + v - 1], so a player at 64 with v = 10 gives
            // 54..73. max(1, ...) keeps nextInt's bound positive, so v of 0 or less gives playerY
            // - v.
            int y = minY + random.nextInt(Math.max(1, maxY - minY));

            // The entity definition's contents are never read; any non-null value spawns the time
            // bomb type.
            if (this.properties.entity == null) {
                return NaturalSpawner.spawnMob(world, vault, x, y, z, random);
            }

            return this.spawnCustomEntity(world, x, y, z, random);
        }

        private LivingEntity spawnCustomEntity(VirtualWorld world, int x, int y, int z, Random random) {
            ResourceLocation entityId = ModEntities.TIME_BOMB.getRegistryName();
            if (entityId == null) {
                return null;
            }

            EntityType<?> type = ForgeRegistries.ENTITIES.getValue(entityId);
            if (type == null) {
                return null;
            }

            BlockPos pos = new BlockPos(x, y, z);
            BlockState groundState = world.m_8055_(pos.m_7495_());
            // Two placement checks run, one against the ground below and one against the entity's
            // box. Failing either costs the try.
            if (!groundState.m_60643_(world, pos.m_7495_(), type)) {
                return null;
            }

            Entity entity = type.m_20615_(world);
            if (entity == null) {
                return null;
            }

            AABB entityBox = type.m_20585_(x + 0.5, y, z + 0.5);
            if (!world.m_45772_(entityBox)) {
                return null;
            }

            // Placed at the center of the block column, 0.2 above y, with a random angle in [0,
            // 360).
            entity.m_7678_(x + 0.5f, y + 0.2f, z + 0.5f, (float) (random.nextDouble() * 360.0), 0.0f);
            if (entity instanceof Mob mob) {
                mob.m_21373_();
                mob.m_6518_(world, world.m_6436_(pos), MobSpawnType.NATURAL, null, null);
                mob.m_21530_();
            }
            // A non-living entity is still added here but returns null, so it counts toward
            // neither cap.
            world.m_8847_(entity);
            if (entity instanceof LivingEntity livingEntity) {
                return livingEntity;
            }
            return null;
        }
    }

    // Properties
    public static class Properties {
        /** Ticks between spawn attempts */
        @Expose @Getter private final int tickInterval;
        /** Number of entities to spawn per interval */
        @Expose @Getter private final int spawnsPerInterval;
        /** Maximum tracked entities per chunk */
        @Expose @Getter private final int maxMobsPerChunk;
        /** Maximum tracked entities in this modifier context */
        @Expose private final int maxTotalMobs;
        /** Horizontal spawn radius in chunks */
        @Expose @Getter private final int spawnRadius;
        /** Vertical spawn range from player */
        @Expose @Getter private final int verticalRange;
        /** Room types where spawning is allowed (empty = all allowed) */
        @Expose @Getter private final RoomCache.RoomType[] roomTypeWhitelist;
        /** Reputation scaling for spawns per interval and the total cap */
        @Expose private final ScalarReputationProperty reputation;
        /** Entity definition (null = natural vault mobs, otherwise a time bomb is spawned) */
        @Expose @Getter private final PartialEntity entity;

        // Defaults: 5 second interval, 2 mobs per interval, 4 per chunk, 20 total, 2 chunk radius, 10 block vertical
        private static final int DEFAULT_TICK_INTERVAL = 100;
        private static final int DEFAULT_SPAWNS_PER_INTERVAL = 2;
        private static final int DEFAULT_MAX_MOBS_PER_CHUNK = 4;
        private static final int DEFAULT_MAX_TOTAL_MOBS = 20;
        private static final int DEFAULT_SPAWN_RADIUS = 2;
        private static final int DEFAULT_VERTICAL_RANGE = 10;

        /**
         * Unlike an empty whitelist, which allows all rooms, this limits spawning to common and
         * ore rooms. The entity stays null, so natural vault mobs spawn.
         */
        public Properties(ScalarReputationProperty reputation) {
            this(
                    DEFAULT_TICK_INTERVAL,
                    DEFAULT_SPAWNS_PER_INTERVAL,
                    DEFAULT_MAX_MOBS_PER_CHUNK,
                    DEFAULT_MAX_TOTAL_MOBS,
                    DEFAULT_SPAWN_RADIUS,
                    DEFAULT_VERTICAL_RANGE,
                    reputation,
                    null,
                    RoomCache.RoomType.COMMON, RoomCache.RoomType.ORE // Default: common and ore rooms
            );
        }

        public Properties(int tickInterval, int spawnsPerInterval, int maxMobsPerChunk,
                          int maxTotalMobs, int spawnRadius, int verticalRange,
                          ScalarReputationProperty reputation, PartialEntity entity,
                          RoomCache.RoomType... roomTypeWhitelist) {
            // A tickInterval of 1 or less attempts on every listener tick.
            this.tickInterval = tickInterval;
            this.spawnsPerInterval = spawnsPerInterval;
            this.maxMobsPerChunk = maxMobsPerChunk;
            this.maxTotalMobs = maxTotalMobs;
            this.spawnRadius = spawnRadius;
            this.verticalRange = verticalRange;
            this.reputation = reputation;
            this.entity = entity;
            this.roomTypeWhitelist = roomTypeWhitelist;
        }

        /**
         * Reputation scales both the per-interval count and the total cap. Without it, the
         * configured values are used as is.
         */
        public int getSpawnsPerInterval(ModifierContext context) {
            return this.reputation != null
                    ? this.reputation.apply(this.spawnsPerInterval, context)
                    : this.spawnsPerInterval;
        }

        public int getMaxTotalMobs(ModifierContext context) {
            return this.reputation != null
                    ? this.reputation.apply(this.maxTotalMobs, context)
                    : this.maxTotalMobs;
        }
    }
}
