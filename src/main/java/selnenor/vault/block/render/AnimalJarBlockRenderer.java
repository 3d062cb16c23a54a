/*
 * Renders an animal jar in two passes: the block's baked model, optionally squashed, and then the
 * stored animal, scaled down and placed at the block's centre. The animal is built from the jar's
 * tag through AnimalJarItem via a temporary item stack. Its rotations are overwritten for the draw
 * and restored afterwards, and a dispatcher flag is set false around the draw and true after it.
 */
package selnenor.vault.block.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import selnenor.vault.block.entity.AnimalJarTileEntity;
import selnenor.vault.item.AnimalJarItem;

import javax.annotation.Nonnull;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.EmptyModelData;

/**
 * Draws the jar block, squashed while a tap animation runs, and then the stored animal inside it.
 * One Animal is cached per renderer and rebuilt only when the stored jar data changes.
 */
public class AnimalJarBlockRenderer implements BlockEntityRenderer<AnimalJarTileEntity> {

    /**
     * Shared by every jar this renderer draws, so jars with different data drawn in turn rebuild
     * the animal each time they alternate.
     */
    private Animal cachedAnimal = null;
    /**
     * String form of the jar data when the animal was last built; it starts null, so the first jar
     * with an animal always triggers a build.
     */
    private String cachedEntityType = null;

    public AnimalJarBlockRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void m_6922_(AnimalJarTileEntity tile, float partialTicks, @Nonnull PoseStack matrixStack, @Nonnull MultiBufferSource buffer, int combinedLight, int combinedOverlay) {
        Level world = tile.m_58904_();
        if (world == null) {
            return;
        }

        // Handle tap animation on the jar model
        int tapTick = tile.getTapAnimationTick();
        // Only a positive tick counts as animating; zero or below draws the jar unscaled.
        boolean hasTapAnimation = tapTick > 0;

        // Apply tap animation - subtle squash and stretch
        matrixStack.m_85836_();
        if (hasTapAnimation) {
            // Progress falls from 1 at tapTick 6 toward 0; since scaleXZ adds the wobble and
            // scaleY subtracts it, a wobble of 0.06 gives 1.06 wide and 0.94 tall.
            float progress = (tapTick - partialTicks) / 6.0f;
            float wobble = Mth.m_14031_(progress * (float) Math.PI) * 0.06f;

            float scaleXZ = 1.0f + wobble;
            float scaleY = 1.0f - wobble;

            // Moving to the horizontal centre before scaling and back afterwards squashes about
            // the middle of the base rather than a corner, and y stays 0 so the jar keeps its
            // base.
            matrixStack.m_85837_(0.5, 0, 0.5);
            matrixStack.m_85841_(scaleXZ, scaleY, scaleXZ);
            matrixStack.m_85837_(-0.5, 0, -0.5);
        }

        // Render the jar block model
        renderBlockModel(tile.m_58900_(), matrixStack, buffer, combinedLight, combinedOverlay);

        // Popped before the animal is drawn, so the squash affects only the jar and not its
        // contents.
        matrixStack.m_85849_();

        // Render the animal inside
        if (tile.hasAnimal()) {
            renderAnimal(tile, partialTicks, matrixStack, buffer, combinedLight, world);
        }
    }

    private void renderAnimal(AnimalJarTileEntity tile, float partialTicks, PoseStack matrixStack, MultiBufferSource buffer, int combinedLight, Level world) {
        CompoundTag jarData = tile.getJarData();

        // The key is the whole tag's string, not just the entity type, so any change to the tag,
        // shearTimer included, forces a rebuild.
        String entityType = jarData.toString();
        // The animal is rebuilt only when the stored jar data changes. Jars with identical data
        // reuse the cached animal.
        if (!entityType.equals(this.cachedEntityType)) {
            this.cachedEntityType = entityType;
            // The jar data is set on a temporary stack so AnimalJarItem.getAnimalFromItemStack can
            // build the animal from an ItemStack.
            ItemStack tempStack = new ItemStack(Items.f_41852_);
            tempStack.m_41751_(jarData.m_6426_());
            this.cachedAnimal = AnimalJarItem.getAnimalFromItemStack(tempStack, world);
        }

        // A null animal skips drawing. The data stays cached, so nothing is retried until it
        // changes.
        if (this.cachedAnimal == null) {
            return;
        }

        Direction dir = tile.m_58900_().m_61143_(HorizontalDirectionalBlock.f_54117_);
        // Turns the animal to match the jar's facing; for example, an east-facing jar sets the
        // body, yaw and head to 270, and any other value falls back to 0 like south.
        int rot = switch (dir) {
            case NORTH -> 180;
            case EAST -> 270;
            case SOUTH -> 0;
            case WEST -> 90;
            default -> 0;
        };

        // For a sheep, the value passed to m_29878_ depends only on whether the jar tag has a
        // shearTimer key, not on its value.
        if (this.cachedAnimal instanceof Sheep sheep) {
            sheep.m_29878_(jarData.m_128441_("shearTimer"));
        }

        Minecraft minecraft = Minecraft.m_91087_();
        EntityRenderDispatcher entityRenderer = minecraft.m_91290_();

        entityRenderer.m_114468_(false);

        // The rotations are saved so they can be restored after drawing; the fields zeroed further
        // down are not saved and stay zero.
        float yBodyRot = this.cachedAnimal.f_20883_;
        float yBodyRotO = this.cachedAnimal.f_20884_;
        float yRot = this.cachedAnimal.m_146908_();
        float xRot = this.cachedAnimal.m_146909_();
        float yHeadRotO = this.cachedAnimal.f_20886_;
        float yHeadRot = this.cachedAnimal.f_20885_;

        // The scale halves the gap between 0.25 and 0.25 divided by m_20205_: a value of 1 gives
        // 0.25, and 0.5 gives 0.25 + (0.5 - 0.25) / 2 = 0.375.
        float scale = .25f / this.cachedAnimal.m_20205_();
        scale = .25f + (scale - .25f) / 2;

        // Body, previous body and yaw all take the facing angle, pitch becomes 0, and both head
        // values copy the new yaw, so head and body point the same way.
        this.cachedAnimal.f_20883_ = rot;
        this.cachedAnimal.f_20884_ = rot;
        this.cachedAnimal.m_146922_(rot);
        this.cachedAnimal.m_146926_(0);
        this.cachedAnimal.f_19860_ = 0;
        this.cachedAnimal.f_20885_ = this.cachedAnimal.m_146908_();
        this.cachedAnimal.f_20886_ = this.cachedAnimal.m_146908_();
        this.cachedAnimal.f_20923_ = 0.0F;
        this.cachedAnimal.f_20924_ = 0.0F;
        this.cachedAnimal.f_20925_ = 0.0F;

        matrixStack.m_85836_();
        matrixStack.m_85841_(scale, scale, scale);

        // Offsets are divided by scale because they apply inside the scaled pose, so 0.5/scale
        // lands at the block centre and 0.03125/scale sits 1/32 of a block above the base.
        entityRenderer.m_114384_(this.cachedAnimal, 0.5f / scale, 0.03125f / scale, 0.5f / scale, 0.0f, minecraft.m_91296_(), matrixStack, buffer, combinedLight);

        matrixStack.m_85849_();

        // Puts back the saved rotations so the cached animal keeps none of this jar's facing.
        this.cachedAnimal.f_20883_ = yBodyRot;
        this.cachedAnimal.f_20884_ = yBodyRotO;
        this.cachedAnimal.m_146922_(yRot);
        this.cachedAnimal.m_146926_(xRot);
        this.cachedAnimal.f_20886_ = yHeadRotO;
        this.cachedAnimal.f_20885_ = yHeadRot;

        entityRenderer.m_114468_(true);
    }

    /**
     * Draws the state's baked model into the buffer chosen for that state, with white colour and
     * empty model data, under whatever pose the caller set up, including any tap squash.
     */
    private static void renderBlockModel(BlockState state, PoseStack matrixStack, MultiBufferSource buffer, int combinedLight, int combinedOverlay) {
        BlockRenderDispatcher blockRenderer = Minecraft.m_91087_().m_91289_();
        BakedModel bakedModel = blockRenderer.m_110910_(state);
        VertexConsumer vertexConsumer = buffer.m_6299_(ItemBlockRenderTypes.m_109284_(state, false));
        blockRenderer.m_110937_().renderModel(matrixStack.m_85850_(), vertexConsumer, state, bakedModel, 1f, 1f, 1f, combinedLight, combinedOverlay, EmptyModelData.INSTANCE);
    }

}
