// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.block.Block (only what the mod uses).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import javax.annotation.Nullable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class Block extends BlockBehaviour implements ItemLike {
    protected final StateDefinition<Block, BlockState> f_49792_;
    private BlockState defaultBlockState;
    @Nullable
    private String descriptionId;
    @Nullable
    private Item item;

    public static final int UPDATE_ALL_IMMEDIATE = 11;
    private static final List<BlockState> STATES_BY_ID = new ArrayList<>();
    private static final Map<BlockState, Integer> IDS = new IdentityHashMap<>();

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        this.m_7926_(builder);
        this.f_49792_ = builder.m_61101_(BlockState::new);
        this.m_49959_(this.f_49792_.m_61090_());
        synchronized (STATES_BY_ID) {
            for (BlockState state : this.f_49792_.m_61056_()) {
                IDS.put(state, STATES_BY_ID.size());
                STATES_BY_ID.add(state);
            }
        }
    }

    public static int m_49956_(@Nullable BlockState state) {
        if (state == null) {
            return 0;
        }
        // An unknown state gives -1 here; Minecraft returns 0 for it.
        Integer id = IDS.get(state);
        return id == null ? -1 : id;
    }

    public static BlockState m_49803_(int id) {
        BlockState state = id >= 0 && id < STATES_BY_ID.size() ? STATES_BY_ID.get(id) : null;
        return state == null ? Blocks.f_50016_.m_49966_() : state;
    }

    public static BlockState m_49931_(BlockState state, LevelAccessor level, BlockPos pos) {
        BlockState updated = state;
        // Visits neighbours in Direction.values() order, unlike Minecraft's west, east, north,
        // south, down, up, so chained updates can end differently.
        for (Direction direction : Direction.values()) {
            BlockPos neighbour = pos.m_142300_(direction);
            updated = updated.m_60728_(direction, level.m_8055_(neighbour), level, pos, neighbour);
        }
        return updated;
    }

    /** Whether the shape covers the whole face of the block on that side. */
    public static boolean m_49918_(VoxelShape shape, Direction direction) {
        // A single box must cover the face alone; Minecraft also counts faces covered by several
        // boxes together.
        double[] min = {0.0D, 0.0D, 0.0D};
        double[] max = {1.0D, 1.0D, 1.0D};
        boolean positive = direction.m_122421_() == Direction.AxisDirection.POSITIVE;
        for (AABB box : shape.m_83299_()) {
            double face = positive ? box.m_82374_(direction.m_122434_()) : box.m_82340_(direction.m_122434_());
            if (Math.abs(face - (positive ? 1.0D : 0.0D)) > 1.0E-7D) {
                continue;
            }
            boolean covers = true;
            for (Direction.Axis axis : Direction.Axis.values()) {
                if (axis != direction.m_122434_() && (box.m_82340_(axis) > 1.0E-7D || box.m_82374_(axis) < 1.0D - 1.0E-7D)) {
                    covers = false;
                }
            }
            if (covers) {
                return true;
            }
        }
        return false;
    }

    public static VoxelShape m_49796_(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.m_83048_(x1 / 16.0D, y1 / 16.0D, z1 / 16.0D, x2 / 16.0D, y2 / 16.0D, z2 / 16.0D);
    }

    public static boolean m_49916_(VoxelShape shape) {
        // True when any one box spans the cube, even with parts beyond it; Minecraft requires the
        // shape to equal the full cube, however split into boxes.
        for (AABB box : shape.m_83299_()) {
            if (box.f_82288_ <= 1.0E-7D && box.f_82289_ <= 1.0E-7D && box.f_82290_ <= 1.0E-7D
                && box.f_82291_ >= 1.0D - 1.0E-7D && box.f_82292_ >= 1.0D - 1.0E-7D && box.f_82293_ >= 1.0D - 1.0E-7D) {
                return true;
            }
        }
        return false;
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
    }

    public StateDefinition<Block, BlockState> m_49965_() {
        return this.f_49792_;
    }

    protected final void m_49959_(BlockState state) {
        this.defaultBlockState = state;
    }

    public final BlockState m_49966_() {
        return this.defaultBlockState;
    }

    @Nullable
    public BlockState m_5573_(BlockPlaceContext context) {
        return this.m_49966_();
    }

    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
    }

    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
    }

    public void m_6240_(Level level, Player player, BlockPos pos, BlockState state, @Nullable BlockEntity blockEntity, ItemStack tool) {
        // Minecraft also awards the blocks-mined statistic before this; the stub does not.
        player.m_36399_(0.005F);
        m_49881_(state, level, pos, blockEntity, player, tool);
    }

    /** Forge: called when a player breaks the block; the default removes it, leaving its fluid. */
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player, boolean willHarvest, FluidState fluid) {
        this.m_5707_(level, pos, state, player);
        return level.m_7731_(pos, fluid.m_76188_(), level.f_46443_ ? UPDATE_ALL_IMMEDIATE : 3);
    }

    /** Forge: the light the state gives off at a position (its own emission unless overridden). */
    public int getLightEmission(BlockState state, BlockGetter level, BlockPos pos) {
        return state.m_60791_();
    }

    /** Forge */
    public boolean canConnectRedstone(BlockState state, BlockGetter level, BlockPos pos, @Nullable Direction direction) {
        return state.m_60803_() && direction != null;
    }

    /** Forge */
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        // Always true here; Forge refuses the ender dragon on dragon-immune blocks and withers and
        // their skulls on blocks they may not destroy.
        return true;
    }

    /** Forge */
    public float getExplosionResistance(BlockState state, BlockGetter level, BlockPos pos, Explosion explosion) {
        return this.m_7325_();
    }

    /** Forge */
    public BlockState rotate(BlockState state, LevelAccessor level, BlockPos pos, Rotation rotation) {
        return state.m_60717_(rotation);
    }

    @Deprecated
    public SoundType m_49962_(BlockState state) {
        return this.f_60446_;
    }

    /** Forge: the sound type at a position (the state's own unless overridden). */
    public SoundType getSoundType(BlockState state, LevelReader level, BlockPos pos, @Nullable Entity entity) {
        return state.m_60827_();
    }

    public void m_7100_(BlockState state, Level level, BlockPos pos, Random random) {
    }

    public void m_141947_(Level level, BlockPos pos, BlockState state, Entity entity) {
    }

    public void m_142072_(Level level, BlockState state, BlockPos pos, Entity entity, float fallDistance) {
        entity.m_142535_(fallDistance, 1.0F, net.minecraft.world.damagesource.DamageSource.f_19315_);
    }

    public void m_5871_(ItemStack stack, @Nullable BlockGetter level, List<Component> tooltip, TooltipFlag flag) {
    }

    public ItemStack m_7397_(BlockGetter level, BlockPos pos, BlockState state) {
        return new ItemStack(this);
    }

    public float m_7325_() {
        return this.f_60444_;
    }

    public String m_7705_() {
        if (this.descriptionId == null) {
            ResourceLocation name = this.getRegistryName();
            this.descriptionId = name == null ? "block.unregistered" : "block." + name.m_135827_() + "." + name.m_135815_().replace('/', '.');
        }
        return this.descriptionId;
    }

    public MutableComponent m_49954_() {
        return new TranslatableComponent(this.m_7705_());
    }

    @Override
    public Item m_5456_() {
        // Minecraft caches the first lookup even when it finds no item; this retries until one is
        // found.
        if (this.item == null) {
            Item found = Item.m_41439_(this);
            if (found == net.minecraft.world.item.Items.f_41852_) {
                // No block item registered yet; look again next time.
                return found;
            }
            this.item = found;
        }
        return this.item;
    }

    public static Block m_49814_(@Nullable Item item) {
        return item instanceof net.minecraft.world.item.BlockItem blockItem ? blockItem.m_40614_() : Blocks.f_50016_;
    }

    public static void m_49840_(Level level, BlockPos pos, ItemStack stack) {
        // Unlike Minecraft, this ignores the doTileDrops game rule, dropping items even when it is
        // off.
        if (!level.f_46443_ && !stack.m_41619_()) {
            double x = pos.m_123341_() + 0.5D + (level.f_46441_.nextDouble() - 0.5D) * 0.5D;
            double y = pos.m_123342_() + 0.5D + (level.f_46441_.nextDouble() - 0.5D) * 0.5D;
            double z = pos.m_123343_() + 0.5D + (level.f_46441_.nextDouble() - 0.5D) * 0.5D;
            ItemEntity entity = new ItemEntity(level, x, y, z, stack);
            entity.m_32060_();
            level.m_7967_(entity);
        }
    }

    public static void m_49950_(BlockState state, Level level, BlockPos pos) {
        if (level instanceof ServerLevel serverLevel) {
            // Minecraft then also runs the state's after-break spawning, such as experience orbs;
            // this stub only drops items, here and in m_49881_.
            for (ItemStack drop : m_49869_(state, serverLevel, pos, null)) {
                m_49840_(level, pos, drop);
            }
        }
    }

    public static void m_49881_(BlockState state, Level level, BlockPos pos, @Nullable BlockEntity blockEntity, @Nullable Entity entity, ItemStack tool) {
        if (level instanceof ServerLevel serverLevel) {
            for (ItemStack drop : m_49874_(state, serverLevel, pos, blockEntity, entity, tool)) {
                m_49840_(level, pos, drop);
            }
        }
    }

    public static List<ItemStack> m_49869_(BlockState state, ServerLevel level, BlockPos pos, @Nullable BlockEntity blockEntity) {
        LootContext.Builder builder = new LootContext.Builder(level).m_78977_(level.f_46441_)
            .m_78972_(LootContextParams.f_81460_, Vec3.m_82512_(pos)).m_78972_(LootContextParams.f_81463_, ItemStack.f_41583_)
            .m_78984_(LootContextParams.f_81462_, blockEntity);
        return state.m_60724_(builder);
    }

    public static List<ItemStack> m_49874_(BlockState state, ServerLevel level, BlockPos pos, @Nullable BlockEntity blockEntity, @Nullable Entity entity, ItemStack tool) {
        LootContext.Builder builder = new LootContext.Builder(level).m_78977_(level.f_46441_)
            .m_78972_(LootContextParams.f_81460_, Vec3.m_82512_(pos)).m_78972_(LootContextParams.f_81463_, tool)
            .m_78984_(LootContextParams.f_81455_, entity).m_78984_(LootContextParams.f_81462_, blockEntity);
        return state.m_60724_(builder);
    }

    @Override
    public String toString() {
        ResourceLocation name = this.getRegistryName();
        return "Block{" + (name == null ? this.getClass().getSimpleName() : name.toString()) + "}";
    }
}
