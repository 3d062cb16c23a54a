/*
 * Renders the vault royale pillar item by drawing a single cached pillar block entity through the
 * block-entity dispatcher. Ground items are drawn at half size and raised 0.5. Every other context
 * is drawn at 0.6 size, shifted 0.5 on X and 0.05 on Z, without rotation. INSTANCE builds the
 * renderer when it is first requested.
 */
package selnenor.vault.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.block.VaultRoyalePillarBlock;
import selnenor.vault.init.ModBlocks;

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
import net.minecraftforge.client.IItemRenderProperties;
import net.minecraftforge.common.util.NonNullLazy;

public class VaultRoyalePillarISTER extends BlockEntityWithoutLevelRenderer {
    private final BlockEntityRenderDispatcher beRenderDispatcher;
    /**
     * Created on the first matching render and then reused. It stays null, and creation is
     * retried, if the type returns no block entity.
     */
    private BlockEntity cachedBlockEntity;

    public VaultRoyalePillarISTER(BlockEntityRenderDispatcher dispatcher, EntityModelSet modelSet) {
        super(dispatcher, modelSet);
        this.beRenderDispatcher = dispatcher;
    }

    @Override
    public void m_108829_(ItemStack stack, ItemTransforms.TransformType transformType, PoseStack matrixStack, MultiBufferSource bufferSource, int combinedLight, int combinedOverlay) {
        // Non-pillar stacks return before anything is pushed.
        if (!(stack.m_41720_() instanceof BlockItem blockItem) || !(blockItem.m_40614_() instanceof VaultRoyalePillarBlock)) {
            return;
        }

        if (cachedBlockEntity == null) {
            // The entity is built from the pillar's default state at the origin position.
            cachedBlockEntity = ModBlocks.VAULT_ROYALE_PILLAR_TILE_ENTITY.m_155264_(BlockPos.f_121853_, ModBlocks.VAULT_ROYALE_PILLAR.m_49966_());
        }

        if (cachedBlockEntity == null) {
            return;
        }

        // This push is balanced by the pop below.
        matrixStack.m_85836_();
        if (transformType == ItemTransforms.TransformType.GROUND) {
            matrixStack.m_85841_(0.5F, 0.5F, 0.5F);
            matrixStack.m_85837_(0.0D, 0.5D, 0.0D);
        } else {
            matrixStack.m_85841_(0.6F, 0.6F, 0.6F);
            matrixStack.m_85837_(0.5D, 0.0D, 0.05D);
        }

        this.beRenderDispatcher.m_112272_(cachedBlockEntity, matrixStack, bufferSource, combinedLight, combinedOverlay);
        matrixStack.m_85849_();
    }

    /**
     * Built on the first getItemStackRenderer call and then shared.
     */
    public static final IItemRenderProperties INSTANCE = new IItemRenderProperties() {
        final NonNullLazy<BlockEntityWithoutLevelRenderer> renderer = NonNullLazy.of(
                () -> new VaultRoyalePillarISTER(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_())
        );

        @Override
        public BlockEntityWithoutLevelRenderer getItemStackRenderer() {
            return renderer.get();
        }
    };
}
