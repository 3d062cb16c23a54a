// Stand-in for Minecraft 1.18.2: net.minecraft.world.item.context.BlockPlaceContext (only what the mod uses).
package net.minecraft.world.item.context;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos relativePos;
    protected boolean f_43628_ = true;

    public BlockPlaceContext(Player player, InteractionHand hand, ItemStack stack, BlockHitResult hitResult) {
        this(player.f_19853_, player, hand, stack, hitResult);
    }

    public BlockPlaceContext(UseOnContext context) {
        this(context.m_43725_(), context.m_43723_(), context.m_43724_(), context.m_43722_(), context.m_43718_());
    }

    public BlockPlaceContext(Level level, @Nullable Player player, InteractionHand hand, ItemStack stack, BlockHitResult hitResult) {
        super(level, player, hand, stack, hitResult);
        this.relativePos = hitResult.m_82425_().m_142300_(hitResult.m_82434_());
        this.f_43628_ = level.m_8055_(hitResult.m_82425_()).m_60629_(this);
    }

    public static BlockPlaceContext m_43644_(BlockPlaceContext context, BlockPos pos, Direction direction) {
        return new BlockPlaceContext(context.m_43725_(), context.m_43723_(), context.m_43724_(), context.m_43722_(),
                new BlockHitResult(new Vec3(pos.m_123341_() + 0.5D + direction.m_122429_() * 0.5D, pos.m_123342_() + 0.5D + direction.m_122430_() * 0.5D,
                        pos.m_123343_() + 0.5D + direction.m_122431_() * 0.5D), direction, pos, false));
    }

    @Override
    public BlockPos m_8083_() {
        return this.f_43628_ ? super.m_8083_() : this.relativePos;
    }

    public boolean m_7059_() {
        return this.f_43628_ || this.m_43725_().m_8055_(this.m_8083_()).m_60629_(this);
    }

    public boolean m_7058_() {
        return this.f_43628_;
    }

    public Direction m_7820_() {
        return nearestLookingDirections(this.m_43723_())[0];
    }

    /**
     * The game derives this order from the player's pitch and yaw; this stub instead sorts the six
     * directions by dot product with the view vector, and equal products keep declaration order,
     * so ties such as looking straight down can order differently.
     */
    private static Direction[] nearestLookingDirections(@Nullable Player player) {
        Direction[] all = Direction.values().clone();
        if (player == null) {
            return all;
        }
        Vec3 look = player.m_20252_(1.0F);
        java.util.Arrays.sort(all, java.util.Comparator.comparingDouble(d -> -(d.m_122429_() * look.f_82479_ + d.m_122430_() * look.f_82480_ + d.m_122431_() * look.f_82481_)));
        return all;
    }

    public Direction[] m_6232_() {
        Direction[] directions = nearestLookingDirections(this.m_43723_());
        if (this.f_43628_) {
            return directions;
        }
        Direction face = this.m_43719_();
        int i = 0;
        while (i < directions.length && directions[i] != face.m_122424_()) {
            ++i;
        }
        if (i > 0) {
            System.arraycopy(directions, 0, directions, 1, i);
            directions[0] = face.m_122424_();
        }
        return directions;
    }
}
