package selnenor.vault.task.renderer.context;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;

import selnenor.vault.core.vault.influence.VaultGod;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Draws a god altar's task card, 130 wide: a timer bar in the god's colour, a header and progress
 * lines. The same card is drawn over the altar in the world and in the bounty HUD.
 */
@OnlyIn(Dist.CLIENT)
public class GodAltarRendererContext extends RendererContext {
    public static final int WIDTH = 130;
    private static final int BAR_HEIGHT = 10;
    private static final int LINE_HEIGHT = 11;
    private static final int TEXT_LEFT = 11;
    private static final int BACKGROUND_ARGB = 0x90000000;
    private static final int WHITE = 0xFFFFFF;

    private final boolean world;

    protected GodAltarRendererContext(PoseStack matrices, float tickDelta, MultiBufferSource.BufferSource bufferSource, Font font, boolean world) {
        super(matrices, tickDelta, bufferSource, font);
        this.world = world;
    }

    /** For the card over an altar: text shows through blocks, at full light. */
    public static GodAltarRendererContext forWorld(PoseStack matrices, float tickDelta, Font font) {
        return new GodAltarRendererContext(matrices, tickDelta, MultiBufferSource.m_109898_(Tesselator.m_85913_().m_85915_()), font, true);
    }

    /** For the card in the HUD. */
    public static GodAltarRendererContext forHud(PoseStack matrices, float tickDelta, Font font) {
        return new GodAltarRendererContext(matrices, tickDelta, MultiBufferSource.m_109898_(Tesselator.m_85913_().m_85915_()), font, false);
    }

    /** The bar across the top of the card in the god's colour, with the text in it. */
    public void renderTimerBar(VaultGod god, String text) {
        int argb = 0xFF000000 | god.getColor();
        GuiComponent.m_93172_(this.getMatrices(), 0, 0, WIDTH, BAR_HEIGHT, BACKGROUND_ARGB);
        GuiComponent.m_93172_(this.getMatrices(), 1, 1, WIDTH - 1, BAR_HEIGHT - 1, argb);
        this.renderColored(text, WIDTH / 2.0F, 1.0F, WHITE, true);
    }

    /** The task's title under the timer bar, centred or from the left edge. */
    public void renderHeader(String title, boolean centered) {
        this.renderColored(title, centered ? WIDTH / 2.0F : TEXT_LEFT, BAR_HEIGHT + 2.0F, WHITE, centered);
    }

    /** A title row for a list of cards: the title on the left, the note on the right. */
    public void renderTitleBar(String title, int color, String note) {
        GuiComponent.m_93172_(this.getMatrices(), 0, 0, WIDTH, LINE_HEIGHT, BACKGROUND_ARGB);
        this.renderColored(title, 2.0F, 1.0F, color, false);
        float noteWidth = this.getFont().m_92895_(note);
        this.renderColored(note, WIDTH - 2.0F - noteWidth, 1.0F, WHITE, false);
    }

    /**
     * One row of a list: the text (after a bullet on a first row, indented on later ones) and,
     * when given, the progress on the right in its colour.
     */
    public void renderProgressLine(String text, @Nullable String progress, int progressRgb, boolean first) {
        GuiComponent.m_93172_(this.getMatrices(), 0, LINE_HEIGHT, WIDTH, 2 * LINE_HEIGHT, BACKGROUND_ARGB);
        this.renderColored(first ? " - " + text : "   " + text, 2.0F, LINE_HEIGHT + 1.0F, WHITE, false);
        if (progress != null) {
            float width = this.getFont().m_92895_(progress);
            this.renderColored(progress, WIDTH - 2.0F - width, LINE_HEIGHT + 1.0F, progressRgb, false);
        }
    }

    private void renderColored(String text, float x, float y, int rgb, boolean centered) {
        Component component = new TextComponent(text).m_130948_(Style.f_131099_.m_178520_(rgb));
        if (this.world) {
            this.renderText(component, x, y, centered, true);
        } else {
            float left = centered ? x - this.getFont().m_92895_(text) / 2.0F : x;
            this.getFont().m_92889_(this.getMatrices(), component, left, y, rgb);
        }
    }
}
