/*
 * Picks one of two render paths from the block state. The block overload passes the block's
 * m_49966_() state to the state overload. If that state has a chest material, the shared lazily
 * built chest model gets the opening amount and is drawn. Otherwise the state is turned to face +Z
 * and drawn through the vanilla block renderer.
 */
package selnenor.vault.client.render.thrown;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.block.model.VaultChestModel;
import selnenor.vault.block.render.VaultChestRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.Material;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.model.data.EmptyModelData;

/**
 * Draws the body of a loot block.
 *
 * <p>A {@code VaultChestModel} is stateful (the lid angle and opened state are set on the model),
 * so a single shared model is configured here before each draw. Chest families are recognised by
 * their {@link VaultChestRenderer} material; anything else is rendered as an ordinary block through
 * the vanilla block renderer.
 */
@OnlyIn(Dist.CLIENT)
public final class LootBlockDraw {

    /**
     * Stays null until the first chest draw and is then reused by every chest draw, so any state a
     * draw sets remains on it for the next caller.
     */
    private static VaultChestModel chestModel;

    private LootBlockDraw() {
    }

    /** Renders the body for a block's default state in the given opening state. */
    public static void draw(
            PoseStack pose,
            MultiBufferSource bufferSource,
            Block block,
            float openness,
            int packedLight
    ) {
        draw(pose, bufferSource, block.m_49966_(), openness, packedLight);
    }

    /** Renders the body for a block state in the given opening state. */
    public static void draw(
            PoseStack pose,
            MultiBufferSource bufferSource,
            BlockState state,
            float openness,
            int packedLight
    ) {
        Minecraft minecraft = Minecraft.m_91087_();
        // A null result from the normal material map sends the state down the plain-block path
        // instead of the chest path.
        Material material = VaultChestRenderer.NORMAL_MATERIAL_MAP.get(state.m_60734_());

        if (material != null) {
            VaultChestModel model = chestModel(minecraft);
            // Both values are set on every call because the model is shared. Openness is passed
            // unchanged, with no clamping here.
            model.setLidAngle(openness);
            model.setOpened(true);
            // The four 1 arguments are the red, green, blue and alpha multipliers, so the texture
            // is drawn untinted.
            model.m_7695_(
                    pose,
                    material.m_119194_(bufferSource, RenderType::m_110452_),
                    packedLight,
                    OverlayTexture.f_118083_,
                    1, 1, 1, 1
            );

            // Returning here keeps a chest from also being drawn a second time as an ordinary
            // block.
            return;
        }

        minecraft.m_91289_().renderSingleBlock(
                frontTowardPositiveZ(state),
                pose,
                bufferSource,
                packedLight,
                OverlayTexture.f_118083_,
                EmptyModelData.INSTANCE
        );
    }

    /**
     * Blocks with a horizontal facing property are rendered facing +Z (south). Blocks without it
     * keep their default model orientation.
     */
    private static BlockState frontTowardPositiveZ(BlockState state) {
        // A state whose facing is, for example, EAST comes back as SOUTH. A state without the
        // property is returned as it is.
        return state.m_61138_(BlockStateProperties.f_61374_)
                ? state.m_61124_(BlockStateProperties.f_61374_, Direction.SOUTH)
                : state;
    }

    private static VaultChestModel chestModel(Minecraft minecraft) {
        // Built once from the client's model set using MOSSY_LOCATION. Later calls return that
        // same instance.
        if (chestModel == null) {
            chestModel = new VaultChestModel(
                    minecraft.m_167973_().m_171103_(VaultChestModel.MOSSY_LOCATION)
            );
        }
        return chestModel;
    }
}
