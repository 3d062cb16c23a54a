/*
 * Shows a temple controller proxy's positive and negative challenge texts as labels that float
 * above the block and face the camera. Each label has a black copy drawn one unit offset behind it
 * as a shadow. When neither action exists the method returns before changing any render state.
 * Otherwise it builds a RendererContext on the transformed pose and an immediate buffer from the
 * shared tesselator, then draws the positive line followed by the negative one.
 */
package selnenor.vault.block.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.math.Vector3f;

import selnenor.vault.block.entity.challenge.TempleControllerProxyBlockEntity;
import selnenor.vault.core.vault.challenge.action.ChallengeAction;
import selnenor.vault.task.renderer.context.RendererContext;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;

public class TempleControllerProxyRenderer implements BlockEntityRenderer<TempleControllerProxyBlockEntity> {

    private final Font font;

    public TempleControllerProxyRenderer(BlockEntityRendererProvider.Context context) {
        this.font = context.m_173586_();
    }

    @Override
    public void m_6922_(TempleControllerProxyBlockEntity entity, float partialTick, PoseStack matrixStack, MultiBufferSource bufferSource, int combinedLight, int combinedOverlay) {
        ChallengeAction<?> positive = entity.getPositiveAction();
        ChallengeAction<?> negative = entity.getNegativeAction();

        if (positive == null && negative == null) { return; }

        RenderSystem.m_69482_();
        matrixStack.m_85836_();

        // A scale of 0.02 puts 50 text units in one block, and the labels are centred 2.5 blocks
        // above the block's base.
        float scale = 0.02f;
        matrixStack.m_85837_(0.5d, 2.5d, 0.5d);
        matrixStack.m_85841_(scale, scale, scale);
        // Following the camera's orientation and then turning a further 180° keeps the text
        // upright and facing the viewer.
        matrixStack.m_85845_(Minecraft.m_91087_().m_91290_().m_114470_());
        matrixStack.m_85845_(Vector3f.f_122227_.m_122240_(180f));

        // This shift cancels the 65-unit draw offsets used below. Text drawn at 65 therefore sits
        // at the anchor, and the shadow at 66 lands one unit away.
        matrixStack.m_85837_(-65, -11, 0);
        RendererContext context = new RendererContext(matrixStack, partialTick, MultiBufferSource.m_109898_(Tesselator.m_85913_().m_85915_()), font);

        if (positive != null) {
            Component text = positive.getText();
            // The shadow copies only the plain string and drops the original style, then recolours
            // it black so it contrasts with the coloured text.
            Component shadow = new TextComponent("").m_130946_(text.getString()).m_130948_(Style.f_131099_.m_131140_(ChatFormatting.BLACK));
            context.renderText(shadow, 66, 66, true, true);
            context.renderText(text, 65, 65, true, true);

            context.translate(0, -11, 0);
        }

        if (negative != null) {
            Component text = negative.getText();
            Component shadow = new TextComponent("").m_130946_(text.getString()).m_130948_(Style.f_131099_.m_131140_(ChatFormatting.BLACK));
            context.renderText(shadow, 66, 66, true, true);
            context.renderText(text, 65, 65, true, true);
        }

        matrixStack.m_85849_();
    }
}
