/*
 * Narrows two BlockItem checks to false through injections, and never widens either vanilla
 * answer. canPlace is forced false when the block at a position computed from the placement
 * context is a VaultCrateBlock. canFitInsideContainerItems is forced false for any item whose
 * block is a VaultBarrelBlock.
 */
package selnenor.vault.mixin;

import selnenor.vault.block.VaultBarrelBlock;
import selnenor.vault.block.VaultCrateBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin({BlockItem.class})
public class MixinBlockItem {

    // Shadow of the item's own block, read only by the container check below.
    @Shadow @Final @Deprecated private Block f_40563_;

    // Runs at return, so the vanilla answer stands unless the crate test overrides it, and a
    // result that is already false stays false.
    @Inject(method = "canPlace", at = @At(value = "RETURN"), cancellable = true)
    public void canPlace(BlockPlaceContext context, BlockState posBlockState, CallbackInfoReturnable<Boolean> cir) {
        Level world = context.m_43725_();
        BlockPos pos = context.m_8083_().m_142300_(context.m_43719_().m_122424_());

        if (world.m_8055_(pos).m_60734_() instanceof VaultCrateBlock) {
            cir.setReturnValue(false);
        }
    }

    // Cancelling at head skips the vanilla body whenever the block is a barrel, while other blocks
    // fall through to it unchanged.
    @Inject(method = "canFitInsideContainerItems", at = @At("HEAD"), cancellable = true)
    private void vaultBarrelBlock(@NotNull CallbackInfoReturnable<Boolean> cir) {
        if (this.f_40563_ instanceof VaultBarrelBlock) cir.setReturnValue(false);
    }

}
