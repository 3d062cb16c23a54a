// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.Level (only what the mod uses).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.capabilities.CapabilityProvider;

import javax.annotation.Nullable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.function.Predicate;

/**
 * A level that really holds its content: block states by position (air where nothing was set), block entities by
 * position, the entities added to it, scheduled block ticks and a game-rule table. Sounds and particles do nothing.
 */
public abstract class Level extends CapabilityProvider<Level> implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registry.f_122819_, new ResourceLocation("overworld"));
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(Registry.f_122819_, new ResourceLocation("the_nether"));
    public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(Registry.f_122819_, new ResourceLocation("the_end"));

    public final boolean f_46443_;
    public final Random f_46441_ = new Random();
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final GameRules gameRules;
    private final Map<Long, BlockState> blocks = new ConcurrentHashMap<>();
    private final Set<Long> randomlyTicking = ConcurrentHashMap.newKeySet();
    private final Map<Long, BlockEntity> blockEntities = new ConcurrentHashMap<>();
    private final Map<BlockEntity, BlockEntityTicker<BlockEntity>> tickers = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final PriorityBlockingQueue<ScheduledTick> scheduledTicks = new PriorityBlockingQueue<>();
    private long scheduledTickCount;
    private long gameTime;
    private long dayTime;
    private final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final LevelLightEngine lightEngine = new LevelLightEngine();
    private Difficulty difficulty = Difficulty.NORMAL;
    private final RecipeManager recipeManager = new RecipeManager();
    private final ChunkSource chunkSource = new ChunkSource() {
        @Override
        public ChunkAccess m_7587_(int chunkX, int chunkZ, ChunkStatus status, boolean load) {
            return Level.this.m_6325_(chunkX, chunkZ);
        }

        @Override
        public LevelChunk m_7131_(int chunkX, int chunkZ) {
            return Level.this.m_6325_(chunkX, chunkZ);
        }
    };

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType, GameRules gameRules, boolean isClientSide) {
        super(Level.class);
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.gameRules = gameRules;
        this.f_46443_ = isClientSide;
        this.gatherCapabilities();
    }

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this(dimension, new DimensionType(-64, 384, false), new GameRules(), isClientSide);
    }

    // ---- identity, time, rules ----

    public ResourceKey<Level> m_46472_() {
        return this.dimension;
    }

    @Override
    public DimensionType m_6042_() {
        return this.dimensionType;
    }

    @Override
    public boolean m_5776_() {
        return this.f_46443_;
    }

    public java.util.function.Supplier<net.minecraft.util.profiling.ProfilerFiller> m_46658_() {
        return () -> net.minecraft.util.profiling.InactiveProfiler.f_18554_;
    }

    /** getProfiler: nothing is profiled here */
    public net.minecraft.util.profiling.ProfilerFiller m_46473_() {
        return net.minecraft.util.profiling.InactiveProfiler.f_18554_;
    }

    @Override
    public MinecraftServer m_142572_() {
        return null;
    }

    @Override
    public Random m_5822_() {
        return this.f_46441_;
    }

    /** The rules are shared world-wide: a server level other than the overworld reads the overworld's table. */
    public GameRules m_46469_() {
        Level overworld = this.sharedWith();
        return overworld != null ? overworld.m_46469_() : this.gameRules;
    }

    /** Game and day time are world-wide too: a server level other than the overworld reads the overworld's. */
    public long m_46467_() {
        Level overworld = this.sharedWith();
        return overworld != null ? overworld.m_46467_() : this.gameTime;
    }

    public long m_46468_() {
        Level overworld = this.sharedWith();
        return overworld != null ? overworld.m_46468_() : this.dayTime;
    }

    public void m_104752_(long dayTime) {
        Level overworld = this.sharedWith();
        if (overworld != null) {
            overworld.m_104752_(dayTime);
        } else {
            this.dayTime = dayTime;
        }
    }

    /** The recipes; like the rules they are world-wide (the overworld's table on a server). */
    public RecipeManager m_7465_() {
        Level overworld = this.sharedWith();
        return overworld != null ? overworld.m_7465_() : this.recipeManager;
    }

    /** Entity events only reach real clients; there are none here. */
    public void m_7605_(Entity entity, byte event) {
    }

    @Nullable
    private Level sharedWith() {
        MinecraftServer server = this.m_142572_();
        Level overworld = server == null ? null : server.m_129783_();
        return overworld != this ? overworld : null;
    }

    /**
     * Day is read from the time of day here (below 12300 of each 24000), where the game uses the
     * sky darkness; for example, day time 36000 gives 12000, so it is day.
     */
    public boolean m_46461_() {
        return !this.dimensionType.m_63946_() && (this.m_46468_() % 24000L) < 12300L;
    }

    public boolean m_46462_() {
        return !this.m_46461_();
    }

    @Override
    public int m_141928_() {
        return this.dimensionType.m_156651_();
    }

    @Override
    public int m_141937_() {
        return this.dimensionType.m_156648_();
    }

    @Override
    public boolean m_7232_(int chunkX, int chunkZ) {
        return true;
    }

    /**
     * Only the build height is checked here, so every position inside it counts as loaded; the
     * game also asks the chunk source whether that chunk is loaded.
     */
    public boolean m_46749_(BlockPos pos) {
        return !this.m_151570_(pos);
    }

    // ---- chunks (views over this level's storage) ----

    public LevelChunk m_46745_(BlockPos pos) {
        return this.m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    /**
     * Chunks are made empty on first request and kept; nothing is loaded from disk or generated,
     * unlike the game.
     */
    @Override
    public LevelChunk m_6325_(int chunkX, int chunkZ) {
        return this.chunks.computeIfAbsent(ChunkPos.m_45589_(chunkX, chunkZ), key -> new LevelChunk(this, new ChunkPos(chunkX, chunkZ)));
    }

    @Nullable
    @Override
    public ChunkAccess m_6522_(int chunkX, int chunkZ, ChunkStatus status, boolean load) {
        return this.m_6325_(chunkX, chunkZ);
    }

    public ChunkSource m_7726_() {
        return this.chunkSource;
    }

    // ---- blocks ----

    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState state = this.blocks.get(pos.m_121878_());
        return state == null ? Blocks.f_50016_.m_49966_() : state;
    }

    @Override
    public FluidState m_6425_(BlockPos pos) {
        return this.m_8055_(pos).m_60819_();
    }

    /**
     * The chunk-level write behind LevelChunkSection: stores the state with no neighbour updates, no onPlace/onRemove
     * and no block-entity handling; returns the previous state.
     */
    public BlockState setBlockStateInChunk(BlockPos pos, BlockState state) {
        long key = pos.m_121878_();
        BlockState old = state.m_60795_() ? this.blocks.remove(key) : this.blocks.put(key, state);
        if (state.m_60823_()) {
            this.randomlyTicking.add(key);
        } else {
            this.randomlyTicking.remove(key);
        }
        return old == null ? Blocks.f_50016_.m_49966_() : old;
    }

    public boolean m_46597_(BlockPos pos, BlockState state) {
        return this.m_7731_(pos, state, 3);
    }

    @Override
    public boolean m_6933_(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (this.m_151570_(pos)) {
            return false;
        }
        BlockPos at = pos.m_7949_();
        BlockState old = this.m_8055_(at);
        if (old == state) {
            return false;
        }
        boolean moving = (flags & 64) != 0;
        if (state.m_60795_()) {
            this.blocks.remove(at.m_121878_());
        } else {
            this.blocks.put(at.m_121878_(), state);
        }
        if (state.m_60823_()) {
            this.randomlyTicking.add(at.m_121878_());
        } else {
            this.randomlyTicking.remove(at.m_121878_());
        }
        if (!this.f_46443_) {
            old.m_60753_(this, at, state, moving);
        } else if (old.m_155947_() && !old.m_60713_(state.m_60734_())) {
            this.m_46747_(at);
        }
        if (this.m_8055_(at) != state) {
            // onRemove placed something else here; that placement already did the rest.
            return true;
        }
        if (state.m_155947_()) {
            BlockEntity existing = this.blockEntities.get(at.m_121878_());
            if (existing == null || !existing.m_58903_().m_155262_(state)) {
                BlockEntity created = ((EntityBlock) state.m_60734_()).m_142194_(at, state);
                if (created != null) {
                    this.m_151523_(created);
                } else if (existing != null) {
                    this.m_46747_(at);
                }
            } else {
                existing.m_155250_(state);
                this.updateTicker(existing);
            }
        } else if (this.blockEntities.containsKey(at.m_121878_())) {
            this.m_46747_(at);
        }
        if (!this.f_46443_) {
            state.m_60696_(this, at, old, moving);
        }
        this.m_7260_(at, old, state, flags);
        if ((flags & 1) != 0) {
            this.m_46672_(at, old.m_60734_());
        }
        if ((flags & 16) == 0 && recursionLeft > 0) {
            int neighbourFlags = flags & ~(1 | 32);
            for (Direction direction : Direction.values()) {
                BlockPos neighbourPos = at.m_142300_(direction);
                BlockState neighbour = this.m_8055_(neighbourPos);
                if (neighbour.m_60795_()) {
                    continue;
                }
                BlockState updated = neighbour.m_60728_(direction.m_122424_(), this.m_8055_(at), this, neighbourPos, at);
                if (updated != neighbour) {
                    if (updated.m_60795_()) {
                        this.m_7740_(neighbourPos, (neighbourFlags & 32) == 0, null, recursionLeft - 1);
                    } else {
                        this.m_6933_(neighbourPos, updated, neighbourFlags, recursionLeft - 1);
                    }
                }
            }
        }
        return true;
    }

    @Override
    public boolean m_7471_(BlockPos pos, boolean isMoving) {
        FluidState fluid = this.m_6425_(pos);
        return this.m_7731_(pos, fluid.m_76188_(), 3 | (isMoving ? 64 : 0));
    }

    @Override
    public boolean m_7740_(BlockPos pos, boolean dropBlock, @Nullable Entity entity, int recursionLeft) {
        BlockState state = this.m_8055_(pos);
        if (state.m_60795_()) {
            return false;
        }
        if (dropBlock) {
            BlockEntity blockEntity = state.m_155947_() ? this.m_7702_(pos) : null;
            Block.m_49881_(state, this, pos, blockEntity, entity, net.minecraft.world.item.ItemStack.f_41583_);
        }
        return this.m_6933_(pos, this.m_6425_(pos).m_76188_(), 3, recursionLeft);
    }

    public void m_46672_(BlockPos pos, Block block) {
        for (Direction direction : Direction.values()) {
            this.m_46586_(pos.m_142300_(direction), block, pos);
        }
    }

    public void m_46586_(BlockPos pos, Block block, BlockPos fromPos) {
        if (!this.f_46443_) {
            BlockState state = this.m_8055_(pos);
            if (!state.m_60795_()) {
                state.m_60690_(this, pos, block, fromPos, false);
            }
        }
    }

    public void m_46717_(BlockPos pos, Block block) {
        // The game tells only a comparator beside it (or behind a conductor) through neighborChanged; the stand-in has none.
    }

    /**
     * Nothing is sent to clients here; the game's server level passes the change on to the players
     * watching it.
     */
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /**
     * Only the signal each neighbour gives directly counts here; the game also counts strong power
     * passed through a conducting neighbour block.
     */
    public boolean m_46753_(BlockPos pos) {
        for (Direction direction : Direction.values()) {
            BlockPos from = pos.m_142300_(direction);
            if (this.m_8055_(from).m_60746_(this, from, direction) > 0) {
                return true;
            }
        }
        return false;
    }

    public void m_7696_(BlockPos pos, Block block, int id, int param) {
        BlockState state = this.m_8055_(pos);
        if (state.m_60713_(block)) {
            state.m_60677_(this, pos, id, param);
        }
    }

    public void m_6801_(int breakerId, BlockPos pos, int progress) {
    }

    public Explosion m_46511_(@Nullable Entity source, double x, double y, double z, float radius, Explosion.BlockInteraction interaction) {
        return this.m_7703_(source, null, null, x, y, z, radius, false, interaction);
    }

    /**
     * The calculator argument is not passed to the explosion here, and no Forge explosion-start
     * event is posted, so nothing can cancel it; the game does both.
     */
    public Explosion m_7703_(@Nullable Entity source, @Nullable DamageSource damageSource, @Nullable ExplosionDamageCalculator calculator, double x, double y, double z, float radius, boolean fire, Explosion.BlockInteraction interaction) {
        Explosion explosion = new Explosion(this, source, damageSource, x, y, z, radius, fire, interaction);
        explosion.m_46061_();
        explosion.m_46075_(true);
        return explosion;
    }

    public boolean m_7966_(Player player, BlockPos pos) {
        return true;
    }

    @Override
    public boolean m_45752_(BlockState state, BlockPos pos, CollisionContext context) {
        VoxelShape shape = state.m_60742_(this, pos, context);
        if (shape.m_83281_()) {
            return true;
        }
        for (AABB part : shape.m_83216_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()).m_83299_()) {
            if (!this.m_6249_(null, part, entity -> entity.f_19850_).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public WorldBorder m_6857_() {
        return this.worldBorder;
    }

    public LevelLightEngine m_5518_() {
        return this.lightEngine;
    }

    public Difficulty m_46791_() {
        return this.difficulty;
    }

    public void setDifficulty(Difficulty difficulty) {
        this.difficulty = difficulty;
    }

    /**
     * Inhabited time is fixed at 0 and moon brightness at 0.5 here; the game reads the chunk's
     * inhabited time and the moon phase.
     */
    public DifficultyInstance m_6436_(BlockPos pos) {
        return new DifficultyInstance(this.m_46791_(), this.m_46468_(), 0L, 0.5F);
    }

    // ---- block entities ----

    @Nullable
    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        // There is no build-height or thread check here; the game gives null outside the build
        // height, and on a server level when called off its thread.
        BlockEntity blockEntity = this.blockEntities.get(pos.m_121878_());
        if (blockEntity == null) {
            // As the chunk does when asked (creation IMMEDIATE): a block that has a block entity gets one made.
            BlockState state = this.m_8055_(pos);
            if (state.m_155947_() && state.m_60734_() instanceof EntityBlock entityBlock
                    && (blockEntity = entityBlock.m_142194_(pos.m_7949_(), state)) != null) {
                this.m_151523_(blockEntity);
            }
        }
        if (blockEntity != null && blockEntity.m_58901_()) {
            return null;
        }
        return blockEntity;
    }

    public void m_151523_(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.m_58899_();
        if (!this.m_8055_(pos).m_155947_()) {
            return;
        }
        blockEntity.m_142339_(this);
        blockEntity.m_6339_();
        BlockEntity old = this.blockEntities.put(pos.m_121878_(), blockEntity);
        if (old != null && old != blockEntity) {
            old.m_7651_();
            this.tickers.remove(old);
        }
        this.updateTicker(blockEntity);
        blockEntity.onLoad();
    }

    /** Forge: block entities placed straight into chunks join the level (and are loaded) here. */
    public void addFreshBlockEntities(Collection<BlockEntity> blockEntities) {
        for (BlockEntity blockEntity : blockEntities) {
            BlockEntity present = this.blockEntities.get(blockEntity.m_58899_().m_121878_());
            if (present == blockEntity) {
                blockEntity.onLoad();
            } else if (present == null) {
                this.m_151523_(blockEntity);
            }
        }
    }

    public void m_46747_(BlockPos pos) {
        BlockEntity removed = this.blockEntities.remove(pos.m_121878_());
        if (removed != null) {
            removed.m_7651_();
            this.tickers.remove(removed);
        }
    }

    public void m_151543_(BlockPos pos) {
    }

    @SuppressWarnings("unchecked")
    public void updateTicker(BlockEntity blockEntity) {
        BlockState state = blockEntity.m_58900_();
        BlockEntityTicker<BlockEntity> ticker = null;
        if (state.m_60734_() instanceof EntityBlock entityBlock) {
            ticker = entityBlock.m_142354_(this, state, (net.minecraft.world.level.block.entity.BlockEntityType<BlockEntity>) blockEntity.m_58903_());
        }
        if (ticker == null) {
            this.tickers.remove(blockEntity);
        } else {
            this.tickers.put(blockEntity, ticker);
        }
    }

    /** Ticks every block entity whose block gave a ticker. */
    public void m_46463_() {
        for (Map.Entry<BlockEntity, BlockEntityTicker<BlockEntity>> entry : new ArrayList<>(this.tickers.entrySet())) {
            BlockEntity blockEntity = entry.getKey();
            if (!blockEntity.m_58901_() && this.blockEntities.get(blockEntity.m_58899_().m_121878_()) == blockEntity) {
                entry.getValue().m_155252_(this, blockEntity.m_58899_(), blockEntity.m_58900_(), blockEntity);
            }
        }
    }

    /** Every block entity the level holds (for hosts and saving). */
    public Collection<BlockEntity> blockEntities() {
        return new ArrayList<>(this.blockEntities.values());
    }

    // ---- scheduled ticks ----

    @Override
    public void m_186460_(BlockPos pos, Block block, int delay) {
        this.scheduledTicks.add(new ScheduledTick(pos.m_7949_(), block, this.m_46467_() + delay, this.scheduledTickCount++));
    }

    /**
     * Fluid ticks are dropped here; the game schedules them as it does block ticks.
     */
    @Override
    public void m_186469_(BlockPos pos, Fluid fluid, int delay) {
    }

    /**
     * One game tick of the level's own content: time advances, due block ticks run, block entities tick,
     * entities tick and removed entities leave the level.
     */
    public void tickContents() {
        if (this.sharedWith() == null) {
            this.gameTime++;
            this.dayTime++;
        }
        while (!this.scheduledTicks.isEmpty() && this.scheduledTicks.peek().due <= this.m_46467_()) {
            ScheduledTick tick = this.scheduledTicks.poll();
            BlockState state = this.m_8055_(tick.pos);
            if (state.m_60713_(tick.block) && this instanceof ServerLevel serverLevel) {
                state.m_60735_(serverLevel, tick.pos, this.f_46441_);
            }
        }
        if (this instanceof ServerLevel serverLevel) {
            // Vanilla picks 3 random blocks per 16x16x16 section each tick (the randomTickSpeed rule's default).
            for (Long packed : this.randomlyTicking) {
                // The randomTickSpeed rule is not read, so each randomly ticking block has a fixed
                // 3 in 4096 chance per tick, whatever that rule is set to.
                if (this.f_46441_.nextInt(4096) < 3) {
                    BlockPos pos = BlockPos.m_122022_(packed);
                    BlockState state = this.m_8055_(pos);
                    if (state.m_60823_()) {
                        state.m_60736_(serverLevel, pos, this.f_46441_);
                    }
                }
            }
        }
        this.m_46463_();
        for (Entity entity : new ArrayList<>(this.entities)) {
            if (!entity.m_146910_()) {
                entity.m_8119_();
                if (entity.m_20159_()) {
                    entity.m_20202_().m_7332_(entity);
                }
            }
        }
        this.entities.removeIf(Entity::m_146910_);
    }

    private static final class ScheduledTick implements Comparable<ScheduledTick> {
        final BlockPos pos;
        final Block block;
        final long due;
        final long order;

        ScheduledTick(BlockPos pos, Block block, long due, long order) {
            this.pos = pos;
            this.block = block;
            this.due = due;
            this.order = order;
        }

        @Override
        public int compareTo(ScheduledTick other) {
            return this.due != other.due ? Long.compare(this.due, other.due) : Long.compare(this.order, other.order);
        }
    }

    // ---- entities ----

    @Override
    public boolean m_7967_(Entity entity) {
        if (entity.m_146910_() || this.entities.contains(entity)) {
            return false;
        }
        if (net.minecraftforge.event.ForgeEventFactory.onEntityJoinWorld(entity, this, false)) {
            return false;
        }
        entity.f_19853_ = this;
        this.entities.add(entity);
        entity.onAddedToWorld();
        return true;
    }

    /** An entity of this level was removed: it leaves the level (EntityLeaveWorldEvent). */
    public void onEntityRemoved(Entity entity) {
        if (this.entities.remove(entity)) {
            entity.onRemovedFromWorld();
            net.minecraftforge.event.ForgeEventFactory.onEntityLeaveWorld(entity, this);
        }
    }

    @Nullable
    public Entity m_6815_(int id) {
        for (Entity entity : this.entities) {
            if (entity.m_142049_() == id) {
                return entity;
            }
        }
        return null;
    }

    /** Takes an entity out of this level without marking it removed (a player changing level). */
    public void forgetEntity(Entity entity) {
        this.onEntityRemoved(entity);
    }

    /** Every entity the level holds that is not removed. */
    public List<Entity> entities() {
        List<Entity> list = new ArrayList<>();
        for (Entity entity : this.entities) {
            if (!entity.m_146910_()) {
                list.add(entity);
            }
        }
        return list;
    }

    @Override
    public List<? extends Player> m_6907_() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : this.entities) {
            if (entity instanceof Player player && !player.m_146910_()) {
                players.add(player);
            }
        }
        return players;
    }

    @Override
    public List<Entity> m_6249_(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> list = new ArrayList<>();
        for (Entity entity : this.entities) {
            if (entity != except && !entity.m_146910_() && entity.m_142469_().m_82381_(box) && filter.test(entity)) {
                list.add(entity);
            }
        }
        return list;
    }

    @Override
    public <T extends Entity> List<T> m_142425_(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter) {
        List<T> list = new ArrayList<>();
        for (Entity entity : this.entities) {
            if (entity.m_146910_() || !entity.m_142469_().m_82381_(box)) {
                continue;
            }
            T cast = test.m_141992_(entity);
            if (cast != null && filter.test(cast)) {
                list.add(cast);
            }
        }
        return list;
    }

    // ---- effects that only a real client shows ----

    @Override
    public void m_5594_(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        this.m_6263_(player, pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D, sound, source, volume, pitch);
    }

    public void m_6263_(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void m_6269_(@Nullable Player player, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
    }

    @Override
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void m_6493_(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void m_7107_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    @Override
    public void m_5898_(@Nullable Player player, int type, BlockPos pos, int data) {
    }

    /**
     * Game events reach no listeners here; the game passes them to listeners in range, such as
     * sculk sensors.
     */
    @Override
    public void m_142346_(@Nullable Entity entity, GameEvent event, BlockPos pos) {
    }

    @Override
    public void close() {
    }
}
