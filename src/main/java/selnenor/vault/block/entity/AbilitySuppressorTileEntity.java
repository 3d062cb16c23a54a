/*
 * Registers the ability suppressor's block entity type and lets callers ask whether an active
 * suppressor is near an entity.
 */
package selnenor.vault.block.entity;

import selnenor.vault.block.AbilitySuppressorBlock;
import selnenor.vault.init.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

public class AbilitySuppressorTileEntity extends SuppressorZoneBlockEntity {
    public AbilitySuppressorTileEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.ABILITY_SUPPRESSOR_TILE_ENTITY, pos, state);
    }

    public static boolean hasAbilitySuppressorAround(Entity entity) {
        // Delegates to the shared isActiveAround check with values read from the entity, the
        // suppressor type and the DEACTIVATED property.
        return isActiveAround(entity.m_183503_(), entity.m_142538_(), ModBlocks.ABILITY_SUPPRESSOR_TILE_ENTITY, AbilitySuppressorBlock.DEACTIVATED);
    }
}
