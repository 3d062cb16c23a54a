package selnenor.vault.block.entity;

import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModEffects;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A war totem: each pulse gives the players in range the mod's own strength, which vaults allow, for a little longer
 * than a pulse, its level set by the totem's effect value.
 */
public class TotemPlayerDamageTileEntity extends TotemTileEntity {
    public TotemPlayerDamageTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.TOTEM_PLAYER_DAMAGE_TILE_ENTITY, pos, state);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, TotemPlayerDamageTileEntity tile) {
        TotemTileEntity.serverTick(level, pos, state, tile);
    }

    @Override
    protected boolean affects(LivingEntity entity) {
        return entity instanceof Player player && !player.m_5833_();
    }

    @Override
    protected void pulse(ServerLevel level, List<LivingEntity> targets) {
        int amplifier = Math.max(0, Math.round(this.getEffectValue()) - 1);
        for (LivingEntity target : targets) {
            target.m_7292_(new MobEffectInstance(ModEffects.STRENGTH, PULSE_TICKS + 10, amplifier));
        }
    }
}
