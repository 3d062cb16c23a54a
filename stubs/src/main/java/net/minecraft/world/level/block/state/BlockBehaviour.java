// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.block.state.BlockBehaviour (only what the mod uses).
package net.minecraft.world.level.block.state;

import com.google.common.collect.ImmutableMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.Material;
import net.minecraft.world.level.material.MaterialColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistryEntry;

import java.util.List;
import java.util.Random;
import java.util.function.Function;
import java.util.function.ToIntFunction;

public abstract class BlockBehaviour extends ForgeRegistryEntry<Block> {
    protected final Material f_60442_;
    protected final boolean f_60443_;
    protected final float f_60444_;
    protected final boolean f_60445_;
    protected final SoundType f_60446_;
    protected final float f_60447_;
    protected final float f_60448_;
    protected final float f_60449_;
    protected final boolean f_60450_;
    protected final BlockBehaviour.Properties f_60439_;
    protected final boolean dropsNothing;

    public BlockBehaviour(BlockBehaviour.Properties properties) {
        this.f_60442_ = properties.material;
        this.f_60443_ = properties.hasCollision;
        this.f_60444_ = properties.explosionResistance;
        this.f_60445_ = properties.isRandomlyTicking;
        this.f_60446_ = properties.soundType;
        this.f_60447_ = properties.friction;
        this.f_60448_ = properties.speedFactor;
        this.f_60449_ = properties.jumpFactor;
        this.f_60450_ = properties.dynamicShape;
        this.f_60439_ = properties;
        this.dropsNothing = properties.noDrops;
    }

    // Overridable behaviour; BlockState calls these.

    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.m_83144_();
    }

    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return this.f_60443_ ? state.m_60651_(level, pos, context) : Shapes.m_83040_();
    }

    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        return state;
    }

    public void m_6861_(BlockState state, Level level, BlockPos pos, Block block, BlockPos fromPos, boolean isMoving) {
    }

    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean isMoving) {
    }

    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        if (state.m_155947_() && !state.m_60713_(newState.m_60734_())) {
            level.m_46747_(pos);
        }
    }

    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state;
    }

    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return state;
    }

    /**
     * The path type is ignored in this stub, unlike Minecraft, which for WATER checks whether the
     * fluid at pos is water and uses this collision test only for land and air.
     */
    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) {
        return !state.m_60838_(level, pos);
    }

    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    public FluidState m_5888_(BlockState state) {
        return Fluids.f_76191_.m_76145_();
    }

    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
    }

    public void m_7458_(BlockState state, ServerLevel level, BlockPos pos, Random random) {
    }

    public void m_7455_(BlockState state, ServerLevel level, BlockPos pos, Random random) {
        this.m_7458_(state, level, pos, random);
    }

    public PushReaction m_5537_(BlockState state) {
        return this.f_60442_.m_76339_();
    }

    public boolean m_8133_(BlockState state, Level level, BlockPos pos, int id, int param) {
        return false;
    }

    public float m_5880_(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        float hardness = state.m_60800_(level, pos);
        if (hardness == -1.0F) {
            return 0.0F;
        }
        int divisor = !state.m_60834_() || player.m_21205_().m_41735_(state) ? 30 : 100;
        return player.getDigSpeed(state, pos) / hardness / divisor;
    }

    public boolean m_7899_(BlockState state) {
        return false;
    }

    public int m_6378_(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return 0;
    }

    public int m_6376_(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return 0;
    }

    public boolean m_7278_(BlockState state) {
        return false;
    }

    public int m_6782_(BlockState state, Level level, BlockPos pos) {
        return 0;
    }

    public boolean m_6864_(BlockState state, BlockPlaceContext context) {
        return this.f_60442_.m_76336_() && (context.m_43722_().m_41619_() || !context.m_43722_().m_150930_(this.m_5456_()));
    }

    /**
     * Uses the collision shape, unlike Minecraft, which takes the outline shape from m_60808_, so
     * a block without collision occludes nothing here.
     */
    public VoxelShape m_7947_(BlockState state, BlockGetter level, BlockPos pos) {
        return this.m_5939_(state, level, pos, CollisionContext.m_82749_());
    }

    public VoxelShape m_5909_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return this.m_5939_(state, level, pos, context);
    }

    public VoxelShape m_7952_(BlockState state, BlockGetter level, BlockPos pos) {
        return this.m_5940_(state, level, pos, CollisionContext.m_82749_());
    }

    public int m_7753_(BlockState state, BlockGetter level, BlockPos pos) {
        if (state.m_60804_(level, pos)) {
            return level.m_7469_();
        }
        return state.m_60631_(level, pos) ? 0 : 1;
    }

    public boolean m_7923_(BlockState state) {
        return false;
    }

    public float m_7749_(BlockState state, BlockGetter level, BlockPos pos) {
        return Block.m_49916_(state.m_60812_(level, pos)) ? 0.2F : 1.0F;
    }

    public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) {
        return !Block.m_49916_(state.m_60808_(level, pos)) && state.m_60819_().m_76178_();
    }

    public boolean m_6104_(BlockState state, BlockState adjacent, Direction direction) {
        return false;
    }

    public void m_6256_(BlockState state, Level level, BlockPos pos, Player player) {
    }

    public abstract Item m_5456_();

    public final ResourceLocation m_60589_() {
        ResourceLocation name = this.getRegistryName();
        // Gives null for a block with no registry name, unlike Minecraft, which always builds this
        // id and gives the empty table for blocks set with m_60993_.
        return name == null ? null : new ResourceLocation(name.m_135827_(), "blocks/" + name.m_135815_());
    }

    /**
     * The block's loot table when the server has one; without one, a block that drops at all drops itself.
     */
    public List<ItemStack> m_7381_(BlockState state, LootContext.Builder builder) {
        if (this.dropsNothing || state.m_60795_()) {
            return List.of();
        }
        ResourceLocation id = this.m_60589_();
        ServerLevel level = builder.m_78962_();
        LootTable table = id == null || level.m_142572_() == null ? LootTable.f_79105_ : level.m_142572_().m_129898_().m_79217_(id);
        // In Minecraft a missing table gives no items, while this stub falls back to dropping the
        // block's own item.
        if (table == LootTable.f_79105_) {
            Item item = this.m_5456_();
            return item == null || item == Items.f_41852_ ? List.of() : List.of(new ItemStack(item));
        }
        LootContext context = builder.m_78972_(LootContextParams.f_81461_, state).m_78975_(LootContextParamSets.f_81421_);
        return table.m_79129_(context);
    }

    public static abstract class BlockStateBase extends StateHolder<Block, BlockState> {
        protected BlockStateBase(Block owner, ImmutableMap<Property<?>, Comparable<?>> values) {
            super(owner, values);
        }

        protected abstract BlockState m_7160_();

        public Block m_60734_() {
            return this.f_61112_;
        }

        public boolean m_60713_(Block block) {
            return this.f_61112_ == block;
        }

        public Material m_60767_() {
            return this.f_61112_.f_60442_;
        }

        public boolean m_60795_() {
            return this.f_61112_.f_60439_.isAir;
        }

        /** isAir, as the mod's newer-version files call it */
        public boolean isAir() {
            return this.m_60795_();
        }

        public boolean m_155947_() {
            return this.f_61112_ instanceof EntityBlock;
        }

        public FluidState m_60819_() {
            return this.f_61112_.m_5888_(this.m_7160_());
        }

        public MaterialColor m_60780_(BlockGetter level, BlockPos pos) {
            return this.f_61112_.f_60439_.materialColor.apply(this.m_7160_());
        }

        public int m_60791_() {
            return this.f_61112_.f_60439_.lightEmission.applyAsInt(this.m_7160_());
        }

        public float m_60800_(BlockGetter level, BlockPos pos) {
            return this.f_61112_.f_60439_.destroyTime;
        }

        public boolean m_60834_() {
            return this.f_61112_.f_60439_.requiresCorrectToolForDrops;
        }

        public boolean m_60815_() {
            return this.f_61112_.f_60439_.canOcclude;
        }

        public boolean m_60823_() {
            return this.f_61112_.f_60445_;
        }

        public SoundType m_60827_() {
            return this.f_61112_.m_49962_(this.m_7160_());
        }

        public SoundType getSoundType(LevelReader level, BlockPos pos, @javax.annotation.Nullable Entity entity) {
            return this.f_61112_.getSoundType(this.m_7160_(), level, pos, entity);
        }

        public RenderShape m_60799_() {
            return this.f_61112_.m_7514_(this.m_7160_());
        }

        public PushReaction m_60811_() {
            return this.f_61112_.m_5537_(this.m_7160_());
        }

        public InteractionResult m_60664_(Level level, Player player, InteractionHand hand, BlockHitResult hit) {
            return this.f_61112_.m_6227_(this.m_7160_(), level, hit.m_82425_(), player, hand, hit);
        }

        public VoxelShape m_60808_(BlockGetter level, BlockPos pos) {
            return this.m_60651_(level, pos, CollisionContext.m_82749_());
        }

        public VoxelShape m_60651_(BlockGetter level, BlockPos pos, CollisionContext context) {
            return this.f_61112_.m_5940_(this.m_7160_(), level, pos, context);
        }

        public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
            return this.m_60742_(level, pos, CollisionContext.m_82749_());
        }

        public VoxelShape m_60742_(BlockGetter level, BlockPos pos, CollisionContext context) {
            return this.f_61112_.m_5939_(this.m_7160_(), level, pos, context);
        }

        public boolean m_60838_(BlockGetter level, BlockPos pos) {
            return Block.m_49916_(this.m_60812_(level, pos));
        }

        /**
         * Ignores the direction and needs a full collision cube, unlike Minecraft, which checks
         * only the given face of the support shape, so a partial block with a full face is not
         * sturdy here.
         */
        public boolean m_60783_(BlockGetter level, BlockPos pos, Direction direction) {
            return this.f_61112_.f_60443_ && this.m_60838_(level, pos);
        }

        /**
         * Tests the collision shape, where Minecraft tests the occlusion shape for a full cube.
         */
        public boolean m_60804_(BlockGetter level, BlockPos pos) {
            return this.m_60815_() && this.m_60838_(level, pos);
        }

        public boolean m_60796_(BlockGetter level, BlockPos pos) {
            return this.f_61112_.f_60439_.isRedstoneConductor.m_61035_(this.m_7160_(), level, pos);
        }

        public boolean m_60710_(LevelReader level, BlockPos pos) {
            return this.f_61112_.m_7898_(this.m_7160_(), level, pos);
        }

        public BlockState m_60728_(Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
            return this.f_61112_.m_7417_(this.m_7160_(), direction, neighborState, level, pos, neighborPos);
        }

        public void m_60690_(Level level, BlockPos pos, Block block, BlockPos fromPos, boolean isMoving) {
            this.f_61112_.m_6861_(this.m_7160_(), level, pos, block, fromPos, isMoving);
        }

        public void m_60696_(Level level, BlockPos pos, BlockState oldState, boolean isMoving) {
            this.f_61112_.m_6807_(this.m_7160_(), level, pos, oldState, isMoving);
        }

        public void m_60753_(Level level, BlockPos pos, BlockState newState, boolean isMoving) {
            this.f_61112_.m_6810_(this.m_7160_(), level, pos, newState, isMoving);
        }

        public BlockState m_60717_(Rotation rotation) {
            return this.f_61112_.m_6843_(this.m_7160_(), rotation);
        }

        public BlockState m_60715_(Mirror mirror) {
            return this.f_61112_.m_6943_(this.m_7160_(), mirror);
        }

        public boolean m_60647_(BlockGetter level, BlockPos pos, PathComputationType type) {
            return this.f_61112_.m_7357_(this.m_7160_(), level, pos, type);
        }

        public void m_60735_(ServerLevel level, BlockPos pos, Random random) {
            this.f_61112_.m_7458_(this.m_7160_(), level, pos, random);
        }

        public void m_60736_(ServerLevel level, BlockPos pos, Random random) {
            this.f_61112_.m_7455_(this.m_7160_(), level, pos, random);
        }

        public List<ItemStack> m_60724_(LootContext.Builder builder) {
            return this.f_61112_.m_7381_(this.m_7160_(), builder);
        }

        public boolean m_204336_(TagKey<Block> tag) {
            return ForgeRegistries.BLOCKS.tags() != null && ForgeRegistries.BLOCKS.tags().getTag(tag).contains(this.f_61112_);
        }

        /**
         * Always the zero offset in this stub, unlike Minecraft, which shifts blocks that have an
         * offset type by an amount seeded from the x and z of the position.
         */
        public Vec3 m_60824_(BlockGetter level, BlockPos pos) {
            return Vec3.f_82478_;
        }

        public boolean m_60643_(BlockGetter level, BlockPos pos, EntityType<?> type) {
            return this.f_61112_.f_60439_.isValidSpawn.m_61030_(this.m_7160_(), level, pos, type);
        }

        public boolean m_60828_(BlockGetter level, BlockPos pos) {
            return this.f_61112_.f_60439_.isSuffocating.m_61035_(this.m_7160_(), level, pos);
        }

        public boolean m_60831_(BlockGetter level, BlockPos pos) {
            return this.f_61112_.f_60439_.isViewBlocking.m_61035_(this.m_7160_(), level, pos);
        }

        public boolean m_60629_(BlockPlaceContext context) {
            return this.f_61112_.m_6864_(this.m_7160_(), context);
        }

        public VoxelShape m_60816_(BlockGetter level, BlockPos pos) {
            return this.f_61112_.m_7947_(this.m_7160_(), level, pos);
        }

        public VoxelShape m_60771_(BlockGetter level, BlockPos pos, CollisionContext context) {
            return this.f_61112_.m_5909_(this.m_7160_(), level, pos, context);
        }

        public VoxelShape m_60768_(BlockGetter level, BlockPos pos) {
            return this.f_61112_.m_7952_(this.m_7160_(), level, pos);
        }

        public int m_60739_(BlockGetter level, BlockPos pos) {
            return this.f_61112_.m_7753_(this.m_7160_(), level, pos);
        }

        /** Forge: the light this state gives off at a position. */
        public int getLightEmission(BlockGetter level, BlockPos pos) {
            return this.f_61112_.getLightEmission(this.m_7160_(), level, pos);
        }

        public boolean m_60787_() {
            return this.f_61112_.m_7923_(this.m_7160_());
        }

        public float m_60792_(BlockGetter level, BlockPos pos) {
            return this.f_61112_.m_7749_(this.m_7160_(), level, pos);
        }

        public boolean m_60631_(BlockGetter level, BlockPos pos) {
            return this.f_61112_.m_7420_(this.m_7160_(), level, pos);
        }

        public boolean m_60719_(BlockState adjacent, Direction direction) {
            return this.f_61112_.m_6104_(this.m_7160_(), adjacent, direction);
        }

        public void m_60686_(Level level, BlockPos pos, Player player) {
            this.f_61112_.m_6256_(this.m_7160_(), level, pos, player);
        }

        public void m_60682_(Level level, BlockPos pos, Entity entity) {
            this.f_61112_.m_7892_(this.m_7160_(), level, pos, entity);
        }

        public boolean m_60677_(Level level, BlockPos pos, int id, int param) {
            return this.f_61112_.m_8133_(this.m_7160_(), level, pos, id, param);
        }

        public float m_60625_(Player player, BlockGetter level, BlockPos pos) {
            return this.f_61112_.m_5880_(this.m_7160_(), player, level, pos);
        }

        public boolean m_60803_() {
            return this.f_61112_.m_7899_(this.m_7160_());
        }

        public int m_60746_(BlockGetter level, BlockPos pos, Direction direction) {
            return this.f_61112_.m_6378_(this.m_7160_(), level, pos, direction);
        }

        public int m_60775_(BlockGetter level, BlockPos pos, Direction direction) {
            return this.f_61112_.m_6376_(this.m_7160_(), level, pos, direction);
        }

        public boolean m_60807_() {
            return this.f_61112_.m_7278_(this.m_7160_());
        }

        public int m_60674_(Level level, BlockPos pos) {
            return this.f_61112_.m_6782_(this.m_7160_(), level, pos);
        }
    }

    @FunctionalInterface
    public interface StatePredicate {
        boolean m_61035_(BlockState state, BlockGetter level, BlockPos pos);
    }

    @FunctionalInterface
    public interface StateArgumentPredicate<A> {
        boolean m_61030_(BlockState state, BlockGetter level, BlockPos pos, A argument);
    }

    public static class Properties {
        Material material;
        Function<BlockState, MaterialColor> materialColor;
        boolean hasCollision = true;
        SoundType soundType = SoundType.f_56742_;
        ToIntFunction<BlockState> lightEmission = state -> 0;
        float explosionResistance;
        float destroyTime;
        boolean requiresCorrectToolForDrops;
        boolean isRandomlyTicking;
        float friction = 0.6F;
        float speedFactor = 1.0F;
        float jumpFactor = 1.0F;
        boolean canOcclude = true;
        boolean isAir;
        boolean dynamicShape;
        boolean noDrops;
        StateArgumentPredicate<EntityType<?>> isValidSpawn = (state, level, pos, type) -> state.m_60783_(level, pos, Direction.UP) && state.m_60791_() < 14;
        StatePredicate isRedstoneConductor = (state, level, pos) -> state.m_60767_().m_76337_() && state.m_60838_(level, pos);
        StatePredicate isSuffocating = (state, level, pos) -> state.m_60767_().m_76334_() && state.m_60838_(level, pos);
        StatePredicate isViewBlocking = this.isSuffocating;

        private Properties(Material material, MaterialColor color) {
            this(material, state -> color);
        }

        private Properties(Material material, Function<BlockState, MaterialColor> color) {
            this.material = material;
            this.materialColor = color;
        }

        public static Properties m_60939_(Material material) {
            return new Properties(material, material.m_76346_());
        }

        public static Properties m_60944_(Material material, MaterialColor color) {
            return new Properties(material, color);
        }

        public static Properties m_60947_(Material material, Function<BlockState, MaterialColor> color) {
            return new Properties(material, color);
        }

        public static Properties m_60926_(BlockBehaviour behaviour) {
            Properties from = behaviour.f_60439_;
            Properties p = new Properties(from.material, from.materialColor);
            p.hasCollision = from.hasCollision;
            p.soundType = from.soundType;
            p.lightEmission = from.lightEmission;
            p.explosionResistance = from.explosionResistance;
            p.destroyTime = from.destroyTime;
            p.requiresCorrectToolForDrops = from.requiresCorrectToolForDrops;
            p.isRandomlyTicking = from.isRandomlyTicking;
            p.friction = from.friction;
            p.speedFactor = from.speedFactor;
            p.jumpFactor = from.jumpFactor;
            p.canOcclude = from.canOcclude;
            p.isAir = from.isAir;
            p.dynamicShape = from.dynamicShape;
            p.noDrops = from.noDrops;
            p.isValidSpawn = from.isValidSpawn;
            p.isRedstoneConductor = from.isRedstoneConductor;
            p.isSuffocating = from.isSuffocating;
            p.isViewBlocking = from.isViewBlocking;
            return p;
        }

        public Properties m_60910_() {
            this.hasCollision = false;
            this.canOcclude = false;
            return this;
        }

        public Properties m_60955_() {
            this.canOcclude = false;
            return this;
        }

        public Properties m_60911_(float friction) {
            this.friction = friction;
            return this;
        }

        public Properties m_60956_(float speedFactor) {
            this.speedFactor = speedFactor;
            return this;
        }

        public Properties m_60967_(float jumpFactor) {
            this.jumpFactor = jumpFactor;
            return this;
        }

        public Properties m_60918_(SoundType soundType) {
            this.soundType = soundType;
            return this;
        }

        public Properties m_60953_(ToIntFunction<BlockState> lightEmission) {
            this.lightEmission = lightEmission;
            return this;
        }

        public Properties m_60913_(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0.0F, explosionResistance);
            return this;
        }

        public Properties m_60966_() {
            return this.m_60978_(0.0F);
        }

        public Properties m_60978_(float strength) {
            return this.m_60913_(strength, strength);
        }

        public Properties m_60977_() {
            this.isRandomlyTicking = true;
            return this;
        }

        public Properties m_60988_() {
            this.dynamicShape = true;
            return this;
        }

        public Properties m_60993_() {
            this.noDrops = true;
            return this;
        }

        public Properties m_60996_() {
            this.isAir = true;
            return this;
        }

        public Properties m_60999_() {
            this.requiresCorrectToolForDrops = true;
            return this;
        }

        public Properties m_60922_(StateArgumentPredicate<EntityType<?>> predicate) {
            this.isValidSpawn = predicate;
            return this;
        }

        public Properties m_60924_(StatePredicate predicate) {
            this.isRedstoneConductor = predicate;
            return this;
        }

        public Properties m_60960_(StatePredicate predicate) {
            this.isSuffocating = predicate;
            return this;
        }

        public Properties m_60971_(StatePredicate predicate) {
            this.isViewBlocking = predicate;
            return this;
        }

        public Properties m_155949_(MaterialColor color) {
            this.materialColor = state -> color;
            return this;
        }

        public Properties m_155954_(float destroyTime) {
            this.destroyTime = destroyTime;
            return this;
        }

        public Properties m_155956_(float explosionResistance) {
            this.explosionResistance = Math.max(0.0F, explosionResistance);
            return this;
        }
    }
}
