// Stand-in for Minecraft 1.18.2: net.minecraft.world.item.context.UseOnContext (only what the mod uses).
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

public class UseOnContext {
    @Nullable
    private final Player player;
    private final InteractionHand hand;
    private final BlockHitResult hitResult;
    private final Level level;
    private final ItemStack itemStack;

    public UseOnContext(Player player, InteractionHand hand, BlockHitResult hitResult) {
        this(player.f_19853_, player, hand, player.m_21120_(hand), hitResult);
    }

    public UseOnContext(Level level, @Nullable Player player, InteractionHand hand, ItemStack stack, BlockHitResult hitResult) {
        this.player = player;
        this.hand = hand;
        this.hitResult = hitResult;
        this.itemStack = stack;
        this.level = level;
    }

    protected final BlockHitResult m_43718_() {
        return this.hitResult;
    }

    public BlockPos m_8083_() {
        return this.hitResult.m_82425_();
    }

    public Direction m_43719_() {
        return this.hitResult.m_82434_();
    }

    public Vec3 m_43720_() {
        return this.hitResult.m_82450_();
    }

    public boolean m_43721_() {
        return this.hitResult.m_82436_();
    }

    public ItemStack m_43722_() {
        return this.itemStack;
    }

    @Nullable
    public Player m_43723_() {
        return this.player;
    }

    public InteractionHand m_43724_() {
        return this.hand;
    }

    public Level m_43725_() {
        return this.level;
    }

    public Direction m_8125_() {
        return this.player == null ? Direction.NORTH : this.player.m_6350_();
    }

    public boolean m_7078_() {
        return this.player != null && this.player.m_36341_();
    }

    public float m_7074_() {
        return this.player == null ? 0.0F : this.player.m_146908_();
    }
}
