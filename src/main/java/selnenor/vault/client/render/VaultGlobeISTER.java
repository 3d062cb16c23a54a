/*
 * Renders vault globe items by drawing a real globe block entity in place of a flat item model.
 * One block entity is built per globe type, lazily on first use, and reused for every later frame.
 * Ground items are drawn at half size and raised. Every other context is drawn at 0.6 size,
 * shifted and rotated 30 degrees on X and -45 degrees on Y. INSTANCE hands out a single renderer
 * that is created when first requested.
 */
package selnenor.vault.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Vector3f;

import selnenor.vault.block.VaultGlobeBlock;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.item.VaultGlobeBlockItem;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.IItemRenderProperties;
import net.minecraftforge.common.util.NonNullLazy;

public class VaultGlobeISTER extends BlockEntityWithoutLevelRenderer {
    private final BlockEntityRenderDispatcher beRenderDispatcher;
    /**
     * An EnumMap keyed by globe type, holding at most one block entity per type.
     */
    private final Map<VaultGlobeBlock.VaultGlobeType, BlockEntity> cachedBlockEntities = new EnumMap<>(VaultGlobeBlock.VaultGlobeType.class);

    public VaultGlobeISTER(BlockEntityRenderDispatcher dispatcher, EntityModelSet modelSet) {
        super(dispatcher, modelSet);
        this.beRenderDispatcher = dispatcher;
    }

    @Override
    public void m_108829_(ItemStack stack, ItemTransforms.TransformType transformType, PoseStack matrixStack, MultiBufferSource bufferSource, int combinedLight, int combinedOverlay) {
        // Stacks that are not globe block items are ignored, so nothing is pushed onto the matrix
        // stack for them.
        if (!(stack.m_41720_() instanceof BlockItem blockItem) || !(blockItem.m_40614_() instanceof VaultGlobeBlock)) {
            return;
        }

        VaultGlobeBlock.VaultGlobeType type = VaultGlobeBlockItem.getGlobeType(stack);
        // If createBlockEntity returns null, computeIfAbsent records nothing, so creation is tried
        // again on the next render.
        BlockEntity blockEntity = cachedBlockEntities.computeIfAbsent(type, this::createBlockEntity);
        if (blockEntity == null) {
            return;
        }

        // Every push here is matched by the pop after drawing, so the caller's matrix stack stays
        // balanced.
        matrixStack.m_85836_();
        if (transformType == ItemTransforms.TransformType.GROUND) {
            matrixStack.m_85841_(0.5F, 0.5F, 0.5F);
            matrixStack.m_85837_(0.0D, 0.5D, 0.0D);
        } else {
            matrixStack.m_85841_(0.6F, 0.6F, 0.6F);
            matrixStack.m_85837_(0.8D, 0.7D, 0.05D);
            matrixStack.m_85845_(Vector3f.f_122223_.m_122240_(30.0F));
            matrixStack.m_85845_(Vector3f.f_122225_.m_122240_(-45.0F));
        }

        this.beRenderDispatcher.m_112272_(blockEntity, matrixStack, bufferSource, combinedLight, combinedOverlay);
        matrixStack.m_85849_();
    }

    private BlockEntity createBlockEntity(VaultGlobeBlock.VaultGlobeType type) {
        // The default globe state with only its TYPE property set, so each cached block entity
        // shows its own variant.
        BlockState blockState = ModBlocks.VAULT_GLOBE_BLOCK.m_49966_().m_61124_(VaultGlobeBlock.TYPE, type);
        return ModBlocks.VAULT_GLOBE_BLOCK.m_142194_(BlockPos.f_121853_, blockState);
    }

    /**
     * The renderer is built on the first getItemStackRenderer call from the client's block-entity
     * dispatcher and entity models, then shared by every later call.
     */
    public static final IItemRenderProperties INSTANCE = new IItemRenderProperties() {
        final NonNullLazy<BlockEntityWithoutLevelRenderer> renderer = NonNullLazy.of(
                () -> new VaultGlobeISTER(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_())
        );

        @Override
        public BlockEntityWithoutLevelRenderer getItemStackRenderer() {
            return renderer.get();
        }
    };
}
