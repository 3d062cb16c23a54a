/*
 * Rewrites old spawner block entity ids before a block entity is built from saved data. The hook
 * runs at the head of the static loadStatic, so LegacySpawnerData edits the tag in place and
 * vanilla then reads the upgraded id.
 */
package selnenor.vault.mixin;

import selnenor.vault.core.vault.wave.LegacySpawnerData;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockEntity.class)
public class MixinBlockEntityLegacySpawnerIds {
    @Inject(method = "loadStatic", at = @At("HEAD"))
    private static void upgradeLegacySpawnerIds(BlockPos pos, BlockState state, CompoundTag nbt, CallbackInfoReturnable<BlockEntity> cir) {
        LegacySpawnerData.upgradeBlockEntityId(nbt);
    }
}
