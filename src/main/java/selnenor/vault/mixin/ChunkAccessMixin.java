/*
 * Mixin that replaces both of a chunk's position-keyed maps with ConcurrentHashMaps: the map of
 * block entities and the map of NBT tags. This is done as each chunk is built, so both maps can be
 * read and changed from several threads.
 */
package selnenor.vault.mixin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.levelgen.blending.BlendingData;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ChunkAccess.class)
public class ChunkAccessMixin {
	@Shadow @Final @Mutable
	protected Map<BlockPos, BlockEntity> f_187610_;

	@Shadow
	@Final @Mutable
	protected Map<BlockPos, CompoundTag> f_187609_;

	@Inject(
			method = "<init>", at = @At("TAIL")
	)
	@Coerce
	private void useConcurrentHashMap(ChunkPos chunkPos, UpgradeData upgradeData, LevelHeightAccessor heightAccessor, Registry registry, long inhabitedTime, LevelChunkSection[] sections, BlendingData blendingData, CallbackInfo ci) {
		this.f_187609_ = new ConcurrentHashMap<>();
		this.f_187610_ = new ConcurrentHashMap<>();
	}
}
