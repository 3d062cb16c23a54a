/*
 * Draws a client-side two-line countdown: the remaining seconds in bold, tinted and doubled in
 * size, with a smaller grey label underneath. Each line is built as a styled text component and
 * drawn fullbright with a shadow, centered on the pose's x origin, and both lines are flushed
 * together at the end.
 */
package selnenor.vault.client.render.boss;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;

import selnenor.vault.client.gui.helper.LightmapHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Big two-line countdown: the large red second count above a label.
 */
@OnlyIn(Dist.CLIENT)
public final class BossCountdownHud {

    private static final float NUMBER_SCALE = 2.0F;
    private static final int NUMBER_RGB = 0xFF4444;
    private static final int LABEL_RGB = 0xAAAAAA;
    private static final int LABEL_GAP = 20;

    private BossCountdownHud() {
    }

    /** Draws the count + label at screen-space {@code top}, horizontally centered. */
    public static void draw(PoseStack poseStack, int top, int secondsRemaining, String label) {
        Font font = Minecraft.m_91087_().f_91062_;
        MultiBufferSource.BufferSource buffers = MultiBufferSource.m_109898_(Tesselator.m_85913_().m_85915_());

        // The number is bold, while the label's styling below sets only its colour.
        Component number = new TextComponent(String.valueOf(secondsRemaining))
                .m_130948_(Style.f_131099_.m_178520_(NUMBER_RGB).m_131136_(true));
        poseStack.m_85836_();
        poseStack.m_85837_(0, top, 0);
        poseStack.m_85841_(NUMBER_SCALE, NUMBER_SCALE, NUMBER_SCALE);
        // The offset is half the unscaled width and is applied after scaling, so the doubled text
        // stays centered; a width of 10 starts at -5 and spans -10 to 10 on screen.
        font.m_92733_(number.m_7532_(), -font.m_92852_(number) / 2f, 0f, -1, true,
                poseStack.m_85850_().m_85861_(), buffers, false, 0, LightmapHelper.getPackedFullbrightCoords());
        poseStack.m_85849_();

        Component labelText = new TextComponent(label).m_130948_(Style.f_131099_.m_178520_(LABEL_RGB));
        poseStack.m_85836_();
        // The gap is applied outside any scaling, so the label lands 20 units below top whatever
        // NUMBER_SCALE is.
        poseStack.m_85837_(0, top + LABEL_GAP, 0);
        font.m_92733_(labelText.m_7532_(), -font.m_92852_(labelText) / 2f, 0f, -1, true,
                poseStack.m_85850_().m_85861_(), buffers, false, 0, LightmapHelper.getPackedFullbrightCoords());
        poseStack.m_85849_();

        // A single flush after both draws submits the two lines together from the shared buffer
        // source.
        buffers.m_109911_();
    }
}
