/*
 * Draws one node of the greed tree as a square widget centred on a given point, sized by the
 * node's tier, and reports its bounds for drawing links between nodes. The owning screen calls
 * renderWidget each frame with both screen and container mouse positions. The root node is drawn
 * as the local player's face, and every other node as a state-coloured frame with an optional
 * icon. Hover is tested in container space, while the tooltip is queued into postContainerRender
 * and drawn later at the screen mouse position. Unlock state is fixed at construction; only the
 * selected flag changes afterwards.
 */
package selnenor.vault.client.gui.screen.player.legacy.widget;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.helper.SkillFrame;
import selnenor.vault.client.gui.screen.player.legacy.widget.connect.ConnectableWidget;
import selnenor.vault.config.entry.SkillStyle;
import selnenor.vault.greed.GreedNode;
import selnenor.vault.util.ResourceBoundary;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;

public class GreedNodeWidget extends AbstractWidget implements ConnectableWidget {

    /**
     * Side of one frame cell in the frame texture; each cell is stretched to nodeSize when drawn.
     */
    private static final int FRAME_SOURCE_SIZE = 30;
    private static final int ICON_SIZE = 16;

    private final GreedNode node;
    private final String nodeId;
    private final boolean isUnlocked;
    private final boolean isAvailable;
    private final int nodeSize;

    @Nullable
    private final ResourceLocation iconTexture;
    private final SkillFrame frameType;
    /**
     * Changed only by select and deselect, and it shares the highlight row with hover in
     * renderFrame.
     */
    private boolean selected;

    public GreedNodeWidget(
        GreedNode node,
        String nodeId,
        int x,
        int y,
        boolean isUnlocked,
        boolean isAvailable,
        @Nullable SkillStyle style
    ) {
        // Use size based on tier, centered on the given position
        super(x - getNodeSizeForTier(node) / 2, y - getNodeSizeForTier(node) / 2,
              getNodeSizeForTier(node), getNodeSizeForTier(node),
              new TextComponent(node.getName()));
        this.node = node;
        this.nodeId = nodeId;
        this.isUnlocked = isUnlocked;
        this.isAvailable = isAvailable;
        // Example: a tier-1 non-root node given at (100, 50) gets size 30, and the super call
        // places its top-left at (85, 35).
        this.nodeSize = getNodeSizeForTier(node);
        this.iconTexture = style != null ? style.icon : null;
        // Without a style, or with a style lacking a frame type, the node falls back to a square
        // frame and a rectangular hit area; iconTexture is then null and no icon is drawn.
        this.frameType = style != null && style.frameType != null ? style.frameType : SkillFrame.SQUARE;
        this.selected = false;
    }

    /**
     * Returns 46 for tier 3 and above, 30 for non-root nodes below tier 2, and 38 otherwise, which
     * covers tier 2 and a root below tier 3; a root at tier 0 gets 38.
     */
    private static int getNodeSizeForTier(GreedNode node) {
        int tier = node.getTier();
        if (tier >= 3) {
            return 46;  // Largest frame for tier 3 and above
        }
        if (tier < 2 && !node.isRoot()) {
            return 30;
        }
        return 38;  // Medium frame for tier 2 and the root
    }

    public void select() {
        this.selected = true;
    }

    public void deselect() {
        this.selected = false;
    }

    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        // Custom circular hit detection for CIRCLE and STAR frames
        double centerX = this.f_93620_ + this.f_93618_ / 2.0;
        double centerY = this.f_93621_ + this.f_93619_ / 2.0;
        // The radius comes from the width alone, which equals the height because the constructor
        // always passes the same size for both. Example: a 30-pixel node at (85, 35) has centre
        // (100, 50) and radius 15, so a mouse at (86, 36) gives 196 + 196 = 392 > 225 and misses,
        // though the rectangular test, whose right and bottom edges are exclusive, would hit.
        double radius = this.f_93618_ / 2.0;

        if (frameType == SkillFrame.CIRCLE || frameType == SkillFrame.STAR) {
            double dx = mouseX - centerX;
            double dy = mouseY - centerY;
            return dx * dx + dy * dy <= radius * radius;
        }

        // Default rectangular hit detection for other frames
        return mouseX >= this.f_93620_ && mouseX < this.f_93620_ + this.f_93618_ &&
               mouseY >= this.f_93621_ && mouseY < this.f_93621_ + this.f_93619_;
    }

    public void renderWidget(PoseStack renderStack, Rectangle containerBounds,
            int screenMouseX, int screenMouseY, int containerMouseX, int containerMouseY,
            float pTicks, List<Runnable> postContainerRender) {
        // Use container coordinates for hover detection
        boolean hovered = this.m_5953_(containerMouseX, containerMouseY);

        // Root node is drawn as the player's head and has no tooltip
        if (node.isRoot()) {
            // The root returns before the tooltip step, so it never shows one, even when hovered.
            renderPlayerHead(renderStack);
            return;
        } else {
            // The frame is drawn before the icon so the icon sits on top of it.
            renderFrame(renderStack, hovered);
            renderIcon(renderStack);
        }

        // Render tooltip on hover
        if (hovered) {
            renderTooltip(renderStack, screenMouseX, screenMouseY, postContainerRender);
        }
    }


    private void renderFrame(PoseStack poseStack, boolean hovered) {
        ResourceBoundary frameBoundary = frameType.getResourceBoundary();

        // Pick the frame variant row in the texture based on the node state
        int frameVariantOffset;

        // The offsets pick rows 31 pixels apart around the frame's base V. The locked test comes
        // first, so a locked node keeps its locked row even when hovered or selected, and a
        // hovered unlocked node shows the highlight row rather than the unlocked row.
        if (!isUnlocked && !isAvailable) {
            frameVariantOffset = 62;  // locked
        } else if (selected || hovered) {
            frameVariantOffset = -31;  // hovered or selected
        } else if (isUnlocked) {
            frameVariantOffset = 31;  // unlocked
        } else {
            frameVariantOffset = 0;  // available
        }

        // Shader, colour and texture are set on every call because renderIcon and renderPlayerHead
        // change the same state. The 30-pixel cell is then scaled from a 256 × 256 sheet to
        // nodeSize.
        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.m_157456_(0, frameBoundary.getResource());
        RenderSystem.m_69478_();

        // Scale the source region to match node size
        GuiComponent.m_93160_(poseStack, this.f_93620_, this.f_93621_, nodeSize, nodeSize,
                frameBoundary.getU(), frameBoundary.getV() + frameVariantOffset,
                FRAME_SOURCE_SIZE, FRAME_SOURCE_SIZE, 256, 256);
    }

    private void renderPlayerHead(PoseStack poseStack) {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing is drawn while f_91074_ is null, so the root is then invisible.
        if (mc.f_91074_ == null) return;

        ResourceLocation skinLocation = mc.f_91074_.m_108560_();

        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.m_157456_(0, skinLocation);
        RenderSystem.m_69478_();

        // Scale up the head for better visibility
        int headSize = (int)(nodeSize * 2.0f);
        // The head is twice nodeSize and shifted by half the extra size to stay centred: a root of
        // size 38 gets a 76-pixel head starting 19 pixels before the widget's top-left on each
        // axis, so it spills outside the hit area.
        int headX = this.f_93620_ - (headSize - nodeSize) / 2;
        int headY = this.f_93621_ - (headSize - nodeSize) / 2;

        // Core head layer (8,8 to 15,15 in skin texture)
        GuiComponent.m_93160_(poseStack, headX, headY, headSize, headSize,
                8.0F, 8.0F, 8, 8, 64, 64);

        // Hat overlay layer (40,8 to 47,15 in skin texture)
        GuiComponent.m_93160_(poseStack, headX, headY, headSize, headSize,
                40.0F, 8.0F, 8, 8, 64, 64);
    }

    private void renderIcon(PoseStack poseStack) {
        if (iconTexture == null) {
            return;
        }

        RenderSystem.m_157427_(GameRenderer::m_172817_);
        // Nodes that are neither unlocked nor available draw their icon at 40% opacity.
        float alpha = (isUnlocked || isAvailable) ? 1.0F : 0.4F;
        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, alpha);
        RenderSystem.m_157456_(0, iconTexture);
        RenderSystem.m_69478_();

        // Centres the 16-pixel icon in the frame; a 30-pixel node puts it 7 pixels in from each
        // edge.
        int iconX = this.f_93620_ + (nodeSize - ICON_SIZE) / 2;
        int iconY = this.f_93621_ + (nodeSize - ICON_SIZE) / 2;

        GuiComponent.m_93133_(poseStack, iconX, iconY, 0, 0, ICON_SIZE, ICON_SIZE, ICON_SIZE, ICON_SIZE);

        // Restores opaque white so the reduced alpha does not carry over into whatever is drawn
        // next.
        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
    }

    private void renderTooltip(PoseStack renderStack, int screenMouseX, int screenMouseY,
            List<Runnable> postContainerRender) {
        List<Component> tooltip = new ArrayList<>();

        // The title falls back to nodeId when the node has no name.
        String nodeName = node.getName() != null ? node.getName() : nodeId;
        tooltip.add(new TextComponent(nodeName).m_130940_(ChatFormatting.GOLD));
        tooltip.add(TextComponent.f_131282_);

        // The status line uses the same precedence as the frame: unlocked beats available, and
        // anything else is reported as locked.
        if (isUnlocked) {
            tooltip.add(new TextComponent("Unlocked").m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(0x00FF00))));
        } else if (isAvailable) {
            tooltip.add(new TextComponent("Click to unlock").m_130940_(ChatFormatting.GREEN));
        } else {
            tooltip.add(new TextComponent("Locked - unlock parent first").m_130940_(ChatFormatting.RED));
        }

        // Drawn after the container has rendered
        postContainerRender.add(() -> {
            // Runs only when the caller executes the queued tasks, after the container has drawn;
            // it then uses the pose stack and screen mouse position captured here, and draws
            // nothing if f_91080_ is null.
            Minecraft minecraft = Minecraft.m_91087_();
            if (minecraft.f_91080_ != null) {
                minecraft.f_91080_.m_96597_(renderStack, tooltip, screenMouseX, screenMouseY);
            }
        });
    }

    /**
     * Left empty because drawing needs the container bounds and deferred-render list that only
     * renderWidget receives, so the caller must invoke renderWidget directly.
     */
    @Override
    public void m_6305_(@Nonnull PoseStack pPoseStack, int pMouseX, int pMouseY, float pPartialTick) {
        // Not used - use renderWidget instead
    }

    @Override
    public void m_142291_(@Nonnull NarrationElementOutput pNarrationElementOutput) {
    }

    /**
     * Get the position for connection rendering (top-left corner).
     */
    @Override
    public Point2D.Double getRenderPosition() {
        return new Point2D.Double(this.f_93620_, this.f_93621_);
    }

    /**
     * Get the width for connection rendering.
     */
    @Override
    public double getRenderWidth() {
        return this.f_93618_;
    }

    /**
     * Get the height for connection rendering.
     */
    @Override
    public double getRenderHeight() {
        return this.f_93619_;
    }
}
