/*
 * Draws one item floating above an alchemy table: the table's shown item, or a default vault
 * potion when that is empty. The item is moved to the block's centre at a fixed height, shrunk,
 * and turned by an angle built from the block's facing plus a fixed offset. All of this happens
 * inside one pushed pose that is popped at the end.
 */
package selnenor.vault.block.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Vector3f;

import selnenor.vault.block.entity.AlchemyTableTileEntity;
import selnenor.vault.init.ModItems;

import javax.annotation.Nonnull;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;

public class AlchemyTableRenderer implements BlockEntityRenderer<AlchemyTableTileEntity> {
    /**
     * Applied as a translation before scaling, so the height is in plain block units measured from
     * the block's origin.
     */
    private static final float POTION_HEIGHT = 0.725f;
    private static final float POTION_SCALE = 0.45f;
    private static final float POTION_TURN_DEGREES = 45;

    /**
     * Built once per renderer and reused every frame as the fallback, so the empty case allocates
     * no new stack.
     */
    private final ItemStack displayPotion = new ItemStack(ModItems.VAULT_POTION);

    public AlchemyTableRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void m_6922_(
            AlchemyTableTileEntity table,
            float partialTicks,
            @Nonnull PoseStack poseStack,
            @Nonnull MultiBufferSource buffer,
            int combinedLight,
            int combinedOverlay
    ) {
        // Entities without a level draw nothing.
        if (table.m_58904_() == null) return;
        ItemStack shown = table.getShownItem().m_41619_() ? this.displayPotion : table.getShownItem();

        Minecraft minecraft = Minecraft.m_91087_();

        poseStack.m_85836_();
        poseStack.m_85837_(0.5, POTION_HEIGHT, 0.5);
        poseStack.m_85841_(POTION_SCALE, POTION_SCALE, POTION_SCALE);

        Direction facing = table.m_58900_().m_61143_(HorizontalDirectionalBlock.f_54117_);
        // North and south add 90 degrees and east and west add none, so with the 45-degree offset
        // a north table turns 135 and an east table 45.
        float facingDegrees = facing == Direction.NORTH || facing == Direction.SOUTH ? 90 : 0;
        poseStack.m_85845_(Vector3f.f_122225_.m_122240_((facingDegrees + POTION_TURN_DEGREES)));

        // The baked model is looked up for whichever stack was chosen and drawn with the FIXED
        // transform and the table's light and overlay.
        BakedModel model = minecraft.m_91291_().m_174264_(shown, null, null, 0);
        minecraft.m_91291_().m_115143_(shown, ItemTransforms.TransformType.FIXED, true, poseStack, buffer, combinedLight, combinedOverlay, model);

        // Pops the pose pushed above so the translation, scale and turn do not carry into later
        // rendering.
        poseStack.m_85849_();
    }
}
