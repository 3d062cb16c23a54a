package selnenor.vault.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import selnenor.vault.TestHost;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Places blocks in the shared host's level and uses them as its player, the way the game calls them; remembers what
 * it placed so each test can clear it again.
 */
public final class BlockTestKit {

    private final List<BlockPos> placed = new ArrayList<>();
    private final List<ItemStack> inventoryBefore = new ArrayList<>();
    private final Vec3 positionBefore;
    private String lastOutput = "";
    private static int nextX = 1000;

    /** Remembers the player's inventory, to be put back by {@link #clear()}. */
    public BlockTestKit() {
        for (int i = 0; i < player().m_150109_().m_6643_(); i++) {
            inventoryBefore.add(player().m_150109_().m_8020_(i).m_41777_());
        }
        positionBefore = player().m_20182_();
    }

    public ServerLevel level() {
        return TestHost.get().getServer().m_129783_();
    }

    public ServerPlayer player() {
        return TestHost.get().getPlayer();
    }

    /**
     * Places the block at a fresh spot as the player would with its block item (the block picks its state, the item's
     * block entity data is applied, then setPlacedBy); blocks without an item are placed as the item would place them.
     * Returns its pos.
     */
    public BlockPos place(Block block) {
        if (block.m_5456_() instanceof BlockItem) {
            return placeFrom(new ItemStack(block));
        }
        BlockPos pos = freshPos();
        BlockState state = block.m_5573_(placeContext(pos, new ItemStack(block)));
        return place(pos, state == null ? block.m_49966_() : state);
    }

    /** Places the block of this block-item stack at a fresh spot through the item, as a right-click on the ground does. */
    public BlockPos placeFrom(ItemStack stack) {
        BlockPos pos = freshPos();
        standBy(pos);
        InteractionResult result = ((BlockItem) stack.m_41720_()).m_40576_(placeContext(pos, stack));
        if (!result.m_19077_()) {
            throw new IllegalStateException("could not place " + stack + ": " + result);
        }
        placed.add(pos);
        return pos;
    }

    private BlockPlaceContext placeContext(BlockPos pos, ItemStack stack) {
        // Aimed at the free spot itself, which (being air) is replaced by the placed block.
        BlockHitResult atSpot = new BlockHitResult(new Vec3(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5), Direction.UP, pos, false);
        BlockPlaceContext context = new BlockPlaceContext(player(), InteractionHand.MAIN_HAND, stack, atSpot);
        if (!context.m_8083_().equals(pos)) {
            throw new IllegalStateException("placement would land at " + context.m_8083_() + ", not " + pos);
        }
        return context;
    }

    /** The player stands two blocks south of pos, within reach as menus require. */
    private void standBy(BlockPos pos) {
        player().m_6027_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 2.5);
    }

    /** Places the given state at a fresh spot (setBlock then setPlacedBy) and returns its pos. */
    public BlockPos place(BlockState state) {
        return place(freshPos(), state);
    }

    private static synchronized BlockPos freshPos() {
        BlockPos pos = new BlockPos(nextX, 64, 1000);
        nextX += 4;
        return pos;
    }

    private BlockPos place(BlockPos pos, BlockState state) {
        standBy(pos);
        level().m_7731_(pos, state, 3);
        state.m_60734_().m_6402_(level(), pos, level().m_8055_(pos), player(), player().m_21205_());
        placed.add(pos);
        return pos;
    }

    public BlockEntity tile(BlockPos pos) {
        return level().m_7702_(pos);
    }

    /** Runs the block's server ticker once for the block entity at pos, as the level does each tick. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void tick(BlockPos pos) {
        BlockState state = level().m_8055_(pos);
        BlockEntity tile = tile(pos);
        BlockEntityTicker ticker = ((EntityBlock) state.m_60734_()).m_142354_(level(), state, tile.m_58903_());
        if (ticker != null) {
            ticker.m_155252_(level(), pos, state, tile);
        }
    }

    /** The item entities lying within two blocks of pos. */
    public List<ItemStack> drops(BlockPos pos) {
        List<ItemStack> stacks = new ArrayList<>();
        for (Entity entity : level().m_6249_(null, new AABB(pos).m_82400_(2.0), e -> e instanceof ItemEntity)) {
            stacks.add(((ItemEntity) entity).m_32055_());
        }
        return stacks;
    }

    public void hold(ItemStack stack) {
        player().m_21008_(InteractionHand.MAIN_HAND, stack);
    }

    public ItemStack held() {
        return player().m_21120_(InteractionHand.MAIN_HAND);
    }

    /** Right-clicks the block at pos with the main hand (block.use), capturing what the player was told. */
    public InteractionResult use(BlockPos pos) {
        return use(pos, new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 1.0, pos.m_123343_() + 0.5), Direction.UP);
    }

    public InteractionResult use(BlockPos pos, Vec3 hitAt, Direction face) {
        BlockState state = level().m_8055_(pos);
        BlockHitResult hit = new BlockHitResult(hitAt, face, pos, false);
        return captured(() -> state.m_60734_().m_6227_(state, level(), pos, player(), InteractionHand.MAIN_HAND, hit));
    }

    /** Runs the action, keeping what it printed (player messages) for {@link #output()}. */
    public <T> T captured(Supplier<T> action) {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        try {
            return action.get();
        } finally {
            System.setOut(out);
            lastOutput = bytes.toString(StandardCharsets.UTF_8);
            out.print(lastOutput);
        }
    }

    public String output() {
        return lastOutput;
    }

    /** Counts the items of the given kind in the player's inventory. */
    public int count(net.minecraft.world.item.Item item) {
        int n = 0;
        for (int i = 0; i < player().m_150109_().m_6643_(); i++) {
            ItemStack stack = player().m_150109_().m_8020_(i);
            if (stack.m_150930_(item)) {
                n += stack.m_41613_();
            }
        }
        return n;
    }

    /** Removes the placed blocks, puts the player's inventory and position back as they were and closes any menu. */
    public void clear() {
        ServerPlayer player = player();
        if (player.f_36096_ != player.f_36095_) {
            player.m_6915_();
        }
        for (BlockPos pos : placed) {
            for (Entity entity : level().m_6249_(null, new AABB(pos).m_82400_(2.0), e -> !(e instanceof Player))) {
                entity.m_146870_();
            }
            level().m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
        placed.clear();
        player.m_6027_(positionBefore.f_82479_, positionBefore.f_82480_, positionBefore.f_82481_);
        player.m_150109_().m_6211_();
        for (int i = 0; i < inventoryBefore.size(); i++) {
            player.m_150109_().m_6836_(i, inventoryBefore.get(i).m_41777_());
        }
    }
}
