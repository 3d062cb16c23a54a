/*
 * Specializes the shared totem to heal: affects accepts players for which m_5833_ is false, and
 * each pulse heals every target by the totem's effect value.
 */
package selnenor.vault.block.entity;

import selnenor.vault.init.ModBlocks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A healing totem: each pulse heals the players in range by its effect value.
 */
public class TotemPlayerHealthTileEntity extends TotemTileEntity {
    public TotemPlayerHealthTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.TOTEM_PLAYER_HEALTH_TILE_ENTITY, pos, state);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, TotemPlayerHealthTileEntity tile) {
        TotemTileEntity.serverTick(level, pos, state, tile);
    }

    @Override
    protected boolean affects(LivingEntity entity) {
        // Non-player entities never pass, so mobs near the totem are not healed.
        return entity instanceof Player player && !player.m_5833_();
    }

    @Override
    protected void pulse(ServerLevel level, List<LivingEntity> targets) {
        for (LivingEntity target : targets) {
            // Heals by the full effect value on each pulse with no cap applied here; an effect
            // value of 4 restores 4 health per pulse.
            target.m_5634_(this.getEffectValue());
        }
    }
}
