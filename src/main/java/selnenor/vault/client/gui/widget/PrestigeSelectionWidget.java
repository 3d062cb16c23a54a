/*
 * Draws one prestige power centred on f_93620_, f_93621_: a tier-coloured frame taken from
 * BoardTextures, the style's icon on top of it, and an outline while hovered. Hover depends on the
 * mouse's direction from the centre point computed in m_5953_, not on the widget's bounds. Any
 * distance therefore counts, as long as the direction falls within the angle. The active state
 * sets both the frame's learned or locked look and the choice of icon; it is true only when the
 * prestige's child is an active ActivatePrestigePower. Nothing is added to narration.
 */
package selnenor.vault.client.gui.widget;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Matrix4f;

import selnenor.vault.client.gui.helper.ScreenDrawHelper;
import selnenor.vault.client.gui.screen.player.board.BoardDrawing;
import selnenor.vault.client.gui.screen.player.board.BoardNodeState;
import selnenor.vault.client.gui.screen.player.board.BoardTextures;
import selnenor.vault.client.gui.screen.player.prestige.PrestigeLadderFrames;
import selnenor.vault.client.gui.screen.player.prestige.PrestigeLadderPalette;
import selnenor.vault.config.PrestigePowersGUIConfig;
import selnenor.vault.config.entry.SkillStyle;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModTextureAtlases;
import selnenor.vault.skill.base.TieredSkill;
import selnenor.vault.skill.prestige.PrestigeLadder;
import selnenor.vault.skill.prestige.core.ActivatePrestigePower;
import selnenor.vault.util.MathUtilities;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec2;

public class PrestigeSelectionWidget extends AbstractWidget {
    /**
     * Used as width and height in the super call. When hovered, the frame is drawn 26 × 1.06 =
     * 27.56 px wide.
     */
    private static final int FRAME_SIZE = 26;
    private static final int ICON_SIZE = 16;
    private static final float HOVER_SCALE = 1.06F;

    private final TieredSkill prestige;
    private final double angleBoundary;
    private final BoardTextures frames;

    public PrestigeSelectionWidget(int x, int y, TieredSkill prestige, double angleBoundary, BoardTextures frames) {
        super(x, y, FRAME_SIZE, FRAME_SIZE, new TextComponent(prestige.getId()));

        this.prestige = prestige;
        this.angleBoundary = angleBoundary;
        this.frames = frames;
    }

    public TieredSkill getPrestige() {
        return this.prestige;
    }

    @Override
    public boolean m_142518_() {
        // Any child that isn't an ActivatePrestigePower counts as inactive.
        return this.prestige.getChild() instanceof ActivatePrestigePower activatePrestigePower && activatePrestigePower.isActive();
    }

    // Hovered when the mouse lies within angleBoundary of the widget's direction from the screen center.
    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        Minecraft minecraft = Minecraft.m_91087_();
        float centerX = (float) minecraft.m_91268_().m_85445_() / 2.0F;
        float centerY = (float) minecraft.m_91268_().m_85446_() / 2.0F;

        Vec2 towardsWidget = new Vec2((float)this.f_93620_ - centerX, (float)this.f_93621_ - centerY);
        Vec2 towardsMouse = new Vec2((float)mouseX - centerX, (float)(mouseY - (double)centerY));
        double dot = towardsWidget.f_82470_ * towardsMouse.f_82470_ + towardsWidget.f_82471_ * towardsMouse.f_82471_;
        // Math.acos returns an unsigned angle in radians, from 0 to π. The hovered sector
        // therefore spans angleBoundary on both sides of the widget's direction. Example: with the
        // widget 40 px right of centre and the mouse at (+10, +10), dot is 400 and the angle is
        // about 0.785.
        double angleBetween = Math.acos(dot / ((double)MathUtilities.length(towardsWidget) * (double)MathUtilities.length(towardsMouse)));
        return angleBetween < this.angleBoundary;
    }

    @Override
    public void m_6305_(PoseStack matrixStack, int mouseX, int mouseY, float partialTicks) {
        boolean active = this.m_142518_();
        boolean hovered = this.m_5953_(mouseX, mouseY);
        // Both flags are computed once per frame and drive the frame, the icon and the outline
        // below.
        float drawSize = hovered ? (float) FRAME_SIZE * HOVER_SCALE : (float) FRAME_SIZE;

        RenderSystem.m_69478_();
        RenderSystem.m_69453_();
        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);

        int tierCount = ModConfigs.PRESTIGE_POWERS.getLadder().getTierCount();
        int accent = PrestigeLadderPalette.tierColor(PrestigeLadder.getTier(this.prestige), tierCount);
        // Only LEARNED and LOCKED are used here. The accent is this prestige's tier colour, given
        // the ladder's tier count.
        BoardNodeState state = active ? BoardNodeState.LEARNED : BoardNodeState.LOCKED;
        this.frames.getFrame(new PrestigeLadderFrames.FrameKey(PrestigeLadderFrames.Piece.POWER, state, accent))
                .ifPresent(frame -> {
                    RenderSystem.m_157427_(GameRenderer::m_172814_);
                    RenderSystem.m_157456_(0, this.frames.getAtlas());
                    Matrix4f pose = matrixStack.m_85850_().m_85861_();

                    // The quad is centred on x, y. Half is 13 normally and 13.78 when hovered, so
                    // the frame grows about its centre.
                    float half = drawSize / 2.0F;
                    ScreenDrawHelper.draw(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_, vc -> {
                        ScreenDrawHelper.texturedQuad(vc, pose, (float) this.f_93620_ - half, (float) this.f_93621_ - half, 0.0F, drawSize, drawSize, frame.u0(), frame.v0(), frame.u1(), frame.v1(), -1);
                    });
                });

        PrestigePowersGUIConfig guiConfig = ModConfigs.PRESTIGE_POWERS_GUI;
        SkillStyle style = guiConfig.getStyles().get(this.prestige.getId());
        ResourceLocation icon = null;
        if (style != null) {
            // The inactive icon is used only when the power is inactive and that icon is set;
            // otherwise style.icon is used, which may be null. A prestige with no style gets no
            // icon.
            icon = !active && style.inactiveIcon != null ? style.inactiveIcon : style.icon;
        }

        if (icon != null) {
            RenderSystem.m_157456_(0, ModTextureAtlases.PRESTIGE.get().getAtlasResourceLocation());
            // The icon stays 16 px, centred by the integer offset 8, and doesn't scale on hover.
            GuiComponent.m_93200_(matrixStack, this.f_93620_ - (ICON_SIZE / 2), this.f_93621_ - (ICON_SIZE / 2), 0, ICON_SIZE, ICON_SIZE, ModTextureAtlases.PRESTIGE.get().getSprite(icon));
        }

        if (hovered) {
            // The outline uses drawSize, so it matches the enlarged frame.
            BoardDrawing.drawPixels(matrixStack, pixels -> pixels.outlineSquare((float) this.f_93620_, (float) this.f_93621_, drawSize, 0x8CFFE1FF));
        }
    }

    @Override
    public void m_142291_(NarrationElementOutput narrationElementOutput) {
    }
}
