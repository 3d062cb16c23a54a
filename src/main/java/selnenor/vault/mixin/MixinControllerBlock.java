/*
 * Records which player placed each Refined Storage controller and forgets that player when the
 * controller is removed. Placement by a player on a server level stores the player's id under the
 * level key and position in RefinedStorageControllerOwners. Removal on a server level clears that
 * entry.
 */
package selnenor.vault.mixin;

import com.refinedmods.refinedstorage.block.ControllerBlock;

import selnenor.vault.integration.RefinedStorageControllerOwners;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ControllerBlock.class)
public class MixinControllerBlock {

    /**
     * Runs at tail, after the controller's own placement logic; client-side calls and placers that
     * are not players return without recording anything.
     */
    @Inject(method = "setPlacedBy", at = @At("TAIL"))
    private void vault$stampPlacer(Level world, BlockPos pos, BlockState state,
                                    LivingEntity placer, ItemStack stack,
                                    CallbackInfo ci) {
        if (!(world instanceof ServerLevel sworld)) return;
        if (!(placer instanceof Player player)) return;
        RefinedStorageControllerOwners.get(sworld).setOwner(
                sworld.m_46472_(), pos, player.m_142081_());
    }

    /**
     * Runs at head, so the owner entry is cleared before the controller's own removal logic runs.
     */
    @Inject(method = "onRemove", at = @At("HEAD"))
    private void vault$clearPlacerOnRemove(BlockState oldState, Level level,
                                            BlockPos pos, BlockState newState,
                                            boolean isMoving, CallbackInfo ci) {
        if (!(level instanceof ServerLevel sworld)) return;
        // Skips clearing when oldState matches the block of newState, so the owner is forgotten
        // only when the controller is replaced by a different block.
        if (oldState.m_60713_(newState.m_60734_())) return;
        RefinedStorageControllerOwners.get(sworld)
                .clearOwner(sworld.m_46472_(), pos);
    }
}
