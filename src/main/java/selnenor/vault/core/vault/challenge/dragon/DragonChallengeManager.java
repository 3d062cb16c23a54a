/*
 * Runs a wave-based dragon-room challenge around a controller position, moving through IDLE,
 * STARTING, KILLING and COMPLETED on each server tick while driving a gate animation, a mob
 * spawner and a breath effect controller. Between waves a 100-tick cooldown counts down before the
 * spawner is asked to start the next wave. On completion the completion event fires once, and the
 * optional completion action is activated once per killed mob. Path node block entities in the
 * room are scanned, grouped by key, ordered by index and cached for a short time. A drops listener
 * registered on attach adds loot-table drops for summoned treasure goblins, and configuration and
 * progress are saved to and restored from NBT.
 */
package selnenor.vault.core.vault.challenge.dragon;

import selnenor.vault.block.entity.challenge.ChallengeControllerBlockEntity;
import selnenor.vault.block.entity.challenge.DragonPathNodeBlockEntity;
import selnenor.vault.block.entity.challenge.DragonRoomControllerTileEntity;
import selnenor.vault.core.Version;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.basic.EnumAdapter;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.util.RegionPos;
import selnenor.vault.core.util.WeightedList;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.core.vault.WorldManager;
import selnenor.vault.core.vault.challenge.action.ChallengeAction;
import selnenor.vault.core.vault.challenge.base.ChallengeManager;
import selnenor.vault.core.vault.challenge.curse.renderer.context.ChallengeRenderContext;
import selnenor.vault.core.world.generator.GridGenerator;
import selnenor.vault.core.world.loot.generator.LootTableGenerator;
import selnenor.vault.core.world.storage.BlockCuboid;
import selnenor.vault.entity.entity.DragonTreasureGoblinEntity;
import selnenor.vault.util.LootInitialization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import lombok.Getter;
import lombok.Setter;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class DragonChallengeManager extends ChallengeManager {

    /**
     * Loaded into waveCooldownTicks by beginWaveCooldown and also passed to the breath controller
     * as its duration, so the breath effect and the wait before a wave have the same length.
     */
    private static final int WAVE_COOLDOWN_TICKS = 100; // 5 seconds
    /**
     * Used only when no zone is set; it is relative to the controller and is offset by pos in
     * resolvePathSearchBounds, spanning -64..64 in X and Z and -16..16 in Y around it.
     */
    private static final BlockCuboid DEFAULT_PATH_SEARCH = BlockCuboid.of(new BlockPos(-64, -16, -64), new BlockPos(64, 16, 64));
    /**
     * After a rebuild at game time T, lookups up to and including T + 40 reuse the cached lists.
     */
    private static final long PATH_CACHE_DURATION_TICKS = 40L; // 2 seconds

    /**
     * Only set from outside or from NBT here; once KILLING is reached, a value of zero or below
     * moves the challenge straight to COMPLETED, so it must be set before the start.
     */
    @Setter
    private int ticksLeft = 0;
    /**
     * Relative to pos; when non-null it limits which kills get goblin loot and supplies the Y
     * range of the path search, and when null neither filter applies.
     */
    @Getter
    private BlockCuboid zone;
    private final DragonChallengeAnimation animation = new DragonChallengeAnimation();
    @Getter
    private final DragonSpawner spawner = new DragonSpawner();
    @Getter
    private int wave = 0;
    @Getter
    private Map<String, BlockPos> spawnPositions = new HashMap<>();
    @Getter
    private final WeightedList<DragonRoomControllerTileEntity.GoblinVariant> goblinVariants = new WeightedList<>();
    private final DragonBreathController breath = new DragonBreathController();
    @Getter
    private int maxWaves = 4;
    @Setter
    private ChallengeAction<?> completionAction;
    /**
     * Keeps onChallengeCompleted from running twice, and is saved so that a reload does not run it
     * again.
     */
    private boolean completionTriggered;
    @Getter
    @Setter
    private Phase phase;
    @Getter
    private List<BlockPos> breathOrigins = new ArrayList<>();
    /**
     * Remaining ticks before the next wave starts; only counted down while waitingForWave is true.
     */
    private int waveCooldownTicks;
    private boolean waitingForWave;
    /**
     * Maps a path key to its node positions, already ordered; only ensurePathCache fills it, and
     * it is emptied whenever the cache is invalidated.
     */
    private final Map<String, List<BlockPos>> cachedPathNodes = new HashMap<>();
    /**
     * Forces a rebuild on the next lookup whatever the expiry tick says.
     */
    private boolean pathCacheDirty = true;
    private long pathCacheExpiryTick = Long.MIN_VALUE;

    public DragonChallengeManager() {
        this.phase = Phase.IDLE;
    }

    public DragonChallengeManager(UUID uuid, ResourceKey<Level> worldId, BlockPos pos) {
        super(uuid, worldId, pos);
        this.phase = Phase.IDLE;
    }

    @Override
    public void setZone(BlockCuboid zone) {
        this.zone = zone;
        // Search bounds depend on the zone, so cached paths from the old zone would be stale.
        this.invalidatePathCache();
    }

    /**
     * Resetting the expiry as well as the dirty flag means the next getPathNodes or onAttach
     * always rescans the room.
     */
    public void invalidatePathCache() {
        this.cachedPathNodes.clear();
        this.pathCacheDirty = true;
        this.pathCacheExpiryTick = Long.MIN_VALUE;
    }

    public void setGoblinVariants(WeightedList<DragonRoomControllerTileEntity.GoblinVariant> variants) {
        // Clears and refills the existing list instead of replacing it, then hands that same
        // instance to the spawner so both read the same variants.
        this.goblinVariants.clear();
        this.goblinVariants.putAll(variants);
        this.spawner.setGoblinVariants(this.goblinVariants);
    }

    public void setSpawnPositions(Map<String, BlockPos> spawnPositions) {
        // Copies the map so later changes by the caller do not reach the spawner; null becomes an
        // empty map.
        this.spawnPositions = spawnPositions == null ? new HashMap<>() : new HashMap<>(spawnPositions);
        this.spawner.setSpawnOffsets(this.spawnPositions);
    }

    public void setBreathOrigins(List<BlockPos> origins) {
        // Same copy-and-share rule as spawn positions: null becomes an empty list, and the breath
        // controller gets the copy.
        this.breathOrigins = origins == null ? new ArrayList<>() : new ArrayList<>(origins);
        this.breath.setOrigins(this.breathOrigins);
    }

    /**
     * A null or empty key returns an empty list without scanning; otherwise the cache is refreshed
     * if needed and the unmodifiable ordered list for the key is returned, or an empty list for an
     * unknown key.
     */
    public List<BlockPos> getPathNodes(ServerLevel world, String key) {
        if (key == null || key.isEmpty()) {
            return Collections.emptyList();
        }

        this.ensurePathCache(world);
        return this.cachedPathNodes.getOrDefault(key, Collections.emptyList());
    }

    public void setMaxWaves(int maxWaves) {
        // Clamps to at least one, so 0 or -3 become 1, then keeps the spawner in step.
        this.maxWaves = Math.max(1, maxWaves);
        this.spawner.setMaxWaves(this.maxWaves);
    }

    private void ensurePathCache(ServerLevel world) {
        long gameTime = world.m_46467_();
        // Reuses the cache only when it is not dirty and the current tick has not passed the
        // expiry; built at tick 1000 the expiry is 1040, so tick 1040 reuses it and tick 1041
        // rebuilds.
        if (!this.pathCacheDirty && gameTime <= this.pathCacheExpiryTick) {
            return;
        }

        this.cachedPathNodes.clear();
        BlockCuboid bounds = this.resolvePathSearchBounds(world);
        BlockPos min = bounds.getMin();
        BlockPos max = bounds.getMax();

        Map<String, Map<Integer, List<BlockPos>>> grouped = new HashMap<>();

        // Visits every position between the bounds, so the cost grows with the volume of the
        // search box.
        for (BlockPos pos : BlockPos.m_121940_(min, max)) {
            if (world.m_7702_(pos) instanceof DragonPathNodeBlockEntity node) {
                String nodeKey = node.getPathKey();
                // Nodes with an empty key are dropped; they could not be looked up anyway, since
                // getPathNodes rejects empty keys.
                if (nodeKey.isEmpty()) {
                    continue;
                }

                // Groups by key, then by index in a TreeMap so indices come out ascending; several
                // nodes may share one index and are all kept.
                grouped.computeIfAbsent(nodeKey, ignored -> new TreeMap<>())
                        .computeIfAbsent(node.getPathIndex(), ignored -> new ArrayList<>())
                        .add(pos.m_7949_());
            }
        }

        // Flattens each key's groups: indices ascending, and within one index the positions sorted
        // by their packed long value so the order is stable. Nodes at index 0 at two positions and
        // index 2 at one give the two index-0 positions first, then the index-2 one.
        grouped.forEach((nodeKey, byIndex) -> {
            List<BlockPos> ordered = new ArrayList<>();
            byIndex.forEach((index, nodes) -> {
                nodes.stream()
                        .sorted(Comparator.comparingLong(BlockPos::m_121878_))
                        .forEach(ordered::add);
            });
            if (!ordered.isEmpty()) {
                this.cachedPathNodes.put(nodeKey, Collections.unmodifiableList(ordered));
            }
        });

        this.pathCacheDirty = false;
        // The dirty flag is cleared only after a full rebuild, so the new lists last until the
        // expiry tick.
        this.pathCacheExpiryTick = gameTime + PATH_CACHE_DURATION_TICKS;
    }

    /**
     * Starts from the zone, or the default box, offset by the controller position; when the
     * vault's grid generator gives room bounds, X and Z are replaced by that room cell and only
     * the Y range of the zone is kept.
     */
    private BlockCuboid resolvePathSearchBounds(ServerLevel world) {
        BlockCuboid relative = this.zone != null ? this.zone : DEFAULT_PATH_SEARCH;
        BlockCuboid absolute = relative.offset(this.pos);

        Optional<BlockCuboid> generatorBounds = this.getGeneratorRoomBounds(world);
        return generatorBounds
                .map(bounds -> {
                    // Keep Y bounds from the configured zone but expand X/Z to the room bounds
                    int minY = absolute.getMinY();
                    int maxY = absolute.getMaxY();
                    BlockPos min = new BlockPos(bounds.getMinX(), minY, bounds.getMinZ());
                    BlockPos max = new BlockPos(bounds.getMaxX(), maxY, bounds.getMaxZ());
                    return BlockCuboid.of(min, max);
                })
                .orElse(absolute);
    }

    /**
     * Gives bounds only when the vault's world generator is a GridGenerator with positive cell
     * sizes; returning null inside map yields an empty Optional, so the caller falls back to the
     * zone box. Y is 0 here because the caller replaces it.
     */
    private Optional<BlockCuboid> getGeneratorRoomBounds(ServerLevel world) {
        return VaultUtils.getVault(world)
                .map(vault -> vault.get(Vault.WORLD).get(WorldManager.GENERATOR))
                .filter(GridGenerator.class::isInstance)
                .map(GridGenerator.class::cast)
                .map(generator -> {
                    int cellX = generator.get(GridGenerator.CELL_X);
                    int cellZ = generator.get(GridGenerator.CELL_Z);
                    if (cellX <= 0 || cellZ <= 0) {
                        return null;
                    }

                    // The region index times the cell size gives the cell's first block: region X
                    // 2 with cellX 47 gives minX 94 and maxX 140, and region X -1 gives -47 to -1.
                    RegionPos region = RegionPos.ofBlockPos(this.pos, cellX, cellZ);
                    int minX = region.m_123341_() * cellX;
                    int minZ = region.m_123343_() * cellZ;
                    int maxX = minX + cellX - 1;
                    int maxZ = minZ + cellZ - 1;

                    BlockPos min = new BlockPos(Math.min(minX, maxX), 0, Math.min(minZ, maxZ));
                    BlockPos max = new BlockPos(Math.max(minX, maxX), 0, Math.max(minZ, maxZ));
                    return BlockCuboid.of(min, max);
                });
    }

    /**
     * Wraps the nullable field so callers never see null.
     */
    public Optional<ChallengeAction<?>> getCompletionAction() {
        return Optional.ofNullable(this.completionAction);
    }

    @Override
    public boolean canStartChallenge(ServerLevel world) {
        // Starting needs the block entity at pos to be a challenge controller in ACTIVE state, the
        // manager to be IDLE and at least one player present.
        if (!(this.getBlockEntity(world.m_142572_()) instanceof ChallengeControllerBlockEntity<?> controller)) {
            return false;
        }
        return controller.getState() == ChallengeControllerBlockEntity.State.ACTIVE
                && this.phase == Phase.IDLE
                && !this.players.isEmpty();
    }

    @Override
    public void onAttach(ServerLevel world) {
        // The parent attaches first; the spawner is then given this manager's position, offsets
        // and wave count before any tick uses it.
        super.onAttach(world);
        this.spawner.onAttach(world);
        this.spawner.setControllerPos(this.pos);
        this.spawner.setSpawnOffsets(this.spawnPositions);
        this.spawner.setMaxWaves(this.maxWaves);
        this.breath.setOrigins(this.breathOrigins);
        this.invalidatePathCache();

        this.registerZone(world);

        // Registered with this manager as owner so that onDetach can release it through
        // CommonEvents.release(this).
        CommonEvents.ENTITY_DROPS.register(this, data -> {
            LivingEntity killed = data.getEntityLiving();
            // Only entities carrying the dragon_summoned marker, dying in the same world and, when
            // a zone is set, inside the zone offset by pos are handled.
            if (!killed.m_19880_().contains("dragon_summoned"))
                return;
            if (killed.f_19853_ != world)
                return;
            if (this.zone != null && !this.zone.offset(this.pos).contains(killed.m_142538_()))
                return;
            if (killed instanceof DragonTreasureGoblinEntity goblin) {
                DragonTreasureGoblinEntity.GoblinType goblinType = goblin.getGoblinType();
                
                // An AtomicReference lets the lambda record the match; every variant is checked,
                // so when two variants share a goblin type the last one visited sets the loot
                // table.
                AtomicReference<ResourceLocation> poolId = new AtomicReference<>(null);

                this.goblinVariants.forEach((variant,weight) -> {
                    variant.getEntityNbt().ifPresent((nbt) -> {
                        if (nbt.m_128441_("GoblinType")) {
                            // Enum valueOf throws IllegalArgumentException for a stored name that
                            // is not a GoblinType constant.
                            DragonTreasureGoblinEntity.GoblinType gType = DragonTreasureGoblinEntity.GoblinType.valueOf(nbt.m_128461_("GoblinType"));
                            if (gType == goblinType) {
                                poolId.set(variant.getDropLootTable());
                            }
                        }
                    });
                });
                
                // A goblin whose type matches no configured variant gets no extra drops.
                if (poolId.get() == null) {
                    return;
                }

                Vault vault = VaultUtils.getVault(killed.f_19853_).orElse(null);
                
                if (vault == null) {
                    return;
                }

                Version version = vault.get(Vault.VERSION);
                JavaRandom random = JavaRandom.ofNanoTime();
                // A fresh generator is built on each kill with the vault version and the matched
                // table's registry key, using a random seeded from nano time.
                LootTableGenerator generator = new LootTableGenerator(version, VaultRegistry.LOOT_TABLE.getKey(poolId.get()), 0.0f);
                generator.generate(random);
                NonNullList<ItemStack> stacckies = NonNullList.m_122779_();
                generator.getItems().forEachRemaining((staccky) -> {
                    // Each generated stack goes through vault loot initialisation at the goblin's
                    // position before being dropped.
                    stacckies.add(LootInitialization.initializeVaultLoot(staccky, vault, goblin.m_142538_(), random));
                });
                stacckies.forEach((stack) -> {
                    ItemEntity item = new ItemEntity(world, killed.m_20185_(), killed.m_20186_(), killed.m_20189_(), stack);
                    item.m_32060_();
                    // Added to the event's drop list rather than spawned directly, so the normal
                    // drop handling places them.
                    data.getDrops().add(item);
                });
                return;
            }
        });
        // Builds the path cache at once so the first lookup does not have to scan the room.
        this.ensurePathCache(world);
    }

    @Override
    public void onTick(ServerLevel world) {
        // A deleted manager does nothing more, not even the animation or spawner tick.
        if (this.isDeleted()) {
            return;
        }

        this.animation.onTick(world, this.pos);
        this.spawner.onTick(world);

        // Players are refreshed before the start check because canStartChallenge needs at least
        // one present.
        this.refreshPlayers(world);

        if (this.canStartChallenge(world)) {
            if (this.phase != Phase.IDLE) {
                return;
            }
            // Leaving IDLE here also makes canStartChallenge false on later ticks, so the start
            // runs only once.
            this.phase = Phase.STARTING;
            this.animation.onStart(DragonChallengeAnimation.State.CLOSE_GATE);
        }

        switch (this.phase) {
            case STARTING -> {
                // Waits for the gate-closing animation, then enters KILLING and arms the first
                // wave cooldown.
                if (this.animation.isCompleted()) {
                    this.phase = Phase.KILLING;
                    this.beginWaveCooldown(world);
                }
            }
            case KILLING -> {
                // This exit starts the gate opening without calling onChallengeCompleted; the
                // COMPLETED case only calls it later if the spawner is finished.
                if (this.ticksLeft <= 0) {
                    this.phase = Phase.COMPLETED;
                    this.animation.onStart(DragonChallengeAnimation.State.OPEN_GATE);
                    break;
                }

                this.updateWaveCooldown(world);

                // Ending because the spawner cannot continue also skips the completion callback;
                // the isFinished check below is still made on the same tick.
                if (this.spawner.cantContinue()) {
                    this.phase = Phase.COMPLETED;
                    this.animation.onStart(DragonChallengeAnimation.State.OPEN_GATE);
                    this.waitingForWave = false;
                    this.waveCooldownTicks = 0;
                }

                if (this.spawner.isFinished()) {
                    this.phase = Phase.COMPLETED;
                    this.animation.onStart(DragonChallengeAnimation.State.OPEN_GATE);
                    this.onChallengeCompleted(world);
                    this.waitingForWave = false;
                    this.waveCooldownTicks = 0;
                }
            }
            case COMPLETED -> {
                // Runs on every tick until deletion: the zone is unregistered, spawned mobs are
                // removed and the controller is set to DESTROYED each time, and deletion waits for
                // the gate-opening animation.
                this.unregisterZone(world.m_142572_());
                if (!this.completionTriggered && this.spawner.isFinished()) {
                    this.onChallengeCompleted(world);
                }
                this.spawner.removeAll(world);
                if (this.animation.isCompleted()) {
                    this.setDeleted(true);
                }
                if (this.getBlockEntity(world.m_142572_()) instanceof ChallengeControllerBlockEntity<?> controller) {
                    controller.setState(ChallengeControllerBlockEntity.State.DESTROYED);
                }
            }
        }

        super.onTick(world);
    }

    private void beginWaveCooldown(ServerLevel world) {
        // At most one cooldown at a time; before the first wave it starts even if the spawner
        // reports it cannot start a wave, and updateWaveCooldown then cancels it on the next tick.
        if (this.waitingForWave) {
            return;
        }

        if (!this.spawner.canStartNextWave() && this.wave > 0) {
            return;
        }

        this.waitingForWave = true;
        this.waveCooldownTicks = WAVE_COOLDOWN_TICKS;
        this.breath.trigger(world, this.pos, this.waveCooldownTicks);
    }

    /**
     * While waiting, cancels if the spawner can no longer start a wave and otherwise counts down
     * one per KILLING tick; armed with 100, the wave starts on the 100th tick. When not waiting, a
     * new cooldown starts only once no wave is active.
     */
    private void updateWaveCooldown(ServerLevel world) {
        if (this.waitingForWave) {
            if (!this.spawner.canStartNextWave()) {
                this.waitingForWave = false;
                this.waveCooldownTicks = 0;
                return;
            }

            if (this.waveCooldownTicks > 0) {
                this.waveCooldownTicks--;
            }

            if (this.waveCooldownTicks <= 0) {
                this.waitingForWave = false;
                int startedWave = this.spawner.startNextWave(world);
                // A non-positive result means no wave began, so the wave counter and effects stay
                // as they were.
                if (startedWave > 0) {
                    this.wave = startedWave;
                    this.triggerWaveEffects(world, startedWave);
                }
            }
            return;
        }

        if (!this.spawner.hasActiveWave() && this.spawner.canStartNextWave()) {
            this.beginWaveCooldown(world);
        }
    }

    /**
     * Wave effects run only if the block entity at pos is a dragon room controller.
     */
    private void triggerWaveEffects(ServerLevel world, int wave) {
        if (world.m_7702_(this.pos) instanceof DragonRoomControllerTileEntity controller) {
            controller.onWaveStarted(world, wave);
        }
    }

    /**
     * The event fires once. The action is populated once with a seed from the world random, then
     * activated once per killed mob with its own seed taken from that random: 7 kills mean 7
     * activations, and 0 kills mean none.
     */
    private void onChallengeCompleted(ServerLevel world) {
        if (this.completionTriggered) {
            return;
        }

        this.completionTriggered = true;
        this.invokeCompletionEvent(world);

        if (this.completionAction != null) {
            JavaRandom random = JavaRandom.ofInternal(world.m_5822_().nextLong());
            this.completionAction.onPopulate(random);
            for (int i = 0; i < this.spawner.getKilledMobs(); i++) {
                this.completionAction.onActivate(world, this, JavaRandom.ofInternal(random.nextLong()));
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The spawner is detached and the drops listener released, so kills after detaching no
        // longer add goblin loot.
        this.spawner.onDetach();
        CommonEvents.release(this);
        this.invalidatePathCache();
    }

    @Override
    public Optional<CompoundTag> writeNbt() {
        // Writes nothing extra when the parent gives no tag; zone and completion action are
        // written only when their adapters yield a tag, and each spawn position is stored as a
        // compound holding its key and position.
        return super.writeNbt().map(nbt -> {
            Adapters.BLOCK_CUBOID.writeNbt(this.zone).ifPresent(tag -> nbt.m_128365_("zone", tag));
            Adapters.INT.writeNbt(this.ticksLeft).ifPresent(tag -> nbt.m_128365_("ticksLeft", tag));
            Adapters.INT.writeNbt(this.wave).ifPresent(tag -> nbt.m_128365_("wave", tag));
            Adapters.INT.writeNbt(this.maxWaves).ifPresent(tag -> nbt.m_128365_("maxWaves", tag));
            this.spawner.writeNbt().ifPresent(tag -> nbt.m_128365_("spawner", tag));
            PHASE.writeNbt(this.phase).ifPresent(tag -> nbt.m_128365_("phase", tag));
            Adapters.CHALLENGE_ACTION.writeNbt(this.completionAction).ifPresent(tag -> nbt.m_128365_("completionAction", tag));
            nbt.m_128379_("completionTriggered", this.completionTriggered);
            ListTag variantsTag = new ListTag();
            this.goblinVariants.forEach((variant, weight) -> {
                CompoundTag entry = new CompoundTag();
                variant.writeNbt().ifPresent(variantTag -> entry.m_128365_("variant", variantTag));
                Adapters.DOUBLE.writeNbt(weight).ifPresent(weightTag -> entry.m_128365_("weight", weightTag));
                variantsTag.add(entry);
            });
            nbt.m_128365_("goblinVariants", variantsTag);
            if (this.spawnPositions != null) {
                ListTag list = new ListTag();
                this.spawnPositions.forEach((key, spawnPos) -> {
                    CompoundTag tag = new CompoundTag();
                    Adapters.BLOCK_POS.writeNbt(spawnPos).ifPresent(posTag -> tag.m_128365_("position", posTag));
                    tag.m_128359_("key", key);
                    list.add(tag);
                });
                nbt.m_128365_("spawnPositions", list);
            }

            if (this.breathOrigins != null) {
                ListTag list = new ListTag();
                for (BlockPos pos : this.breathOrigins) {
                    Adapters.BLOCK_POS.writeNbt(pos).ifPresent(list::add);
                }
                nbt.m_128365_("breathOrigins", list);
            }
            Adapters.INT.writeNbt(this.waveCooldownTicks).ifPresent(tag -> nbt.m_128365_("waveCooldown", tag));
            nbt.m_128379_("waitingForWave", this.waitingForWave);
            return nbt;
        });
    }

    @Override
    public void readNbt(CompoundTag nbt) {
        super.readNbt(nbt);

        // Missing fields fall back to defaults, but a missing maxWaves or completionAction keeps
        // the current value instead.
        this.zone = Adapters.BLOCK_CUBOID.readNbt(nbt.m_128423_("zone")).orElse(null);
        if (nbt.m_128441_("spawner")) {
            this.spawner.readNbt(nbt.m_128469_("spawner"));
        }
        this.ticksLeft = Adapters.INT.readNbt(nbt.m_128423_("ticksLeft")).orElse(0);
        this.wave = Adapters.INT.readNbt(nbt.m_128423_("wave")).orElse(0);
        this.phase = PHASE.readNbt(nbt.m_128423_("phase")).orElse(Phase.IDLE);
        this.maxWaves = Adapters.INT.readNbt(nbt.m_128423_("maxWaves")).orElse(this.maxWaves);
        this.completionAction = Adapters.CHALLENGE_ACTION.readNbt(nbt.m_128423_("completionAction")).orElse(this.completionAction);
        this.completionTriggered = nbt.m_128441_("completionTriggered") && nbt.m_128471_("completionTriggered");

        // Variants are cleared even when the tag is absent, whereas spawn positions and breath
        // origins are replaced only when their tags exist.
        this.goblinVariants.clear();
        if (nbt.m_128441_("goblinVariants")) {
            ListTag variantsTag = nbt.m_128437_("goblinVariants", 10);
            for (Tag variantTag : variantsTag) {
                if (!(variantTag instanceof CompoundTag variantCompound)) {
                    continue;
                }
                DragonRoomControllerTileEntity.GoblinVariant variant = new DragonRoomControllerTileEntity.GoblinVariant();
                if (variantCompound.m_128441_("variant")) {
                    variant.readNbt(variantCompound.m_128469_("variant"));
                }
                // An entry without a weight counts with weight 1.
                double weight = Adapters.DOUBLE.readNbt(variantCompound.m_128423_("weight")).orElse(1D);
                this.goblinVariants.add(variant, weight);
            }
        }
        if (nbt.m_128441_("spawnPositions")) {
            ListTag tag = nbt.m_128437_("spawnPositions", 10);
            this.spawnPositions = new HashMap<>();
            for (Tag value : tag) {
                if (!(value instanceof CompoundTag entry)) {
                    continue;
                }
                String key = entry.m_128461_("key");
                Adapters.BLOCK_POS.readNbt(entry.m_128423_("position"))
                        .ifPresent(pos -> this.spawnPositions.put(key, pos));
            }
        }

        if (nbt.m_128441_("breathOrigins")) {
            // The list is read whatever its element type, since getList returns an empty list when
            // the types differ and BLOCK_POS writes int arrays.
            ListTag tag = nbt.m_128423_("breathOrigins") instanceof ListTag list ? list : new ListTag();
            this.breathOrigins = new ArrayList<>();
            for (Tag value : tag) {
                Adapters.BLOCK_POS.readNbt(value).ifPresent(this.breathOrigins::add);
            }
        }

        this.waveCooldownTicks = Adapters.INT.readNbt(nbt.m_128423_("waveCooldown")).orElse(0);
        this.waitingForWave = nbt.m_128441_("waitingForWave") && nbt.m_128471_("waitingForWave");

        // The spawner and breath controller are re-synced from the loaded values, and the path
        // cache is invalidated, because their inputs may have changed.
        this.spawner.setMaxWaves(this.maxWaves);
        this.spawner.setSpawnOffsets(this.spawnPositions);
        this.spawner.setControllerPos(this.pos);
        this.breath.setOrigins(this.breathOrigins);
        this.invalidatePathCache();
    }

    public int getSecondsRemaining() {
        // Integer division rounds down, so 59 ticks show 2 seconds, and negative values such as
        // -30 show 0.
        return Math.max(0, this.ticksLeft / 20);
    }

    @Override
    public boolean shouldRenderObjectives() {
        // Objectives show in every phase but KILLING; onRender draws the wave display only in that
        // phase.
        return this.phase != Phase.KILLING;
    }

    @Override
    public void onRender(ChallengeRenderContext context) {
        super.onRender(context);

        if (this.shouldRenderObjectives()) {
            return;
        }
        if (this.isDeleted()) {
            return;
        }

        // Shows the current and maximum wave, then mobs alive against the number of spawn
        // positions.
        String string = "Wave " + this.wave + "/" + this.maxWaves + " | " + this.getSpawner().getMobsAlive() + " / " + this.spawnPositions.size();
        Minecraft.m_91087_().f_91062_.m_92895_(string);
        
        context.renderText(
                new TextComponent(string).m_130940_(ChatFormatting.WHITE),
                context.getWidth() / 2F, 10F,
                true,
                false,
                16777215,
                true
        );
    }

    /**
     * Stored by constant name through PHASE, so renaming a constant changes what is written to and
     * read from saves.
     */
    public enum Phase {
        IDLE,
        STARTING,
        KILLING,
        COMPLETED;
    }

    public static EnumAdapter<Phase> PHASE = Adapters.ofEnum(Phase.class, EnumAdapter.Mode.NAME);
}
