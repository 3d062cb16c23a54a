/*
 * Draws a grid of slot backgrounds inside a vertically scrolling container with an inset grey
 * background, giving one cell to each slot whose m_6659_() returns true and drawing any
 * IGhostSlot's ghost stack faintly on top. The outer element builds one JunkSlotsDisplayElement
 * sized to its inner area and adds it as its only child. Each frame the display element walks the
 * slot list in order and places 18-pixel cells left to right, wrapping when the next cell would
 * pass its width. The same slot list object is held by both elements.
 */
package selnenor.vault.client.gui.screen.void_stone;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.VerticalScrollClipContainer;
import selnenor.vault.client.gui.framework.element.spi.AbstractSpatialElement;
import selnenor.vault.client.gui.framework.element.spi.IRenderedElement;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.spatial.Padding;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;
import selnenor.vault.client.gui.helper.LightmapHelper;
import selnenor.vault.container.slot.spi.IGhostSlot;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public class JunkSlotsElement extends VerticalScrollClipContainer<JunkSlotsElement> {


    private final List<Slot> slots;
    /**
     * Kept so initialize() can remove the old child before adding a new one, which leaves at most
     * one display child in the container.
     */
    private JunkSlotsDisplayElement<?> junkSlotsElement;

    public JunkSlotsElement(ISpatial spatial, List<Slot> slots) {
        super(spatial, Padding.ZERO, ScreenTextures.INSET_GREY_BACKGROUND);
        this.slots = slots;
        // Runs after slots is assigned, because the child is built from that list and from the
        // container's inner size.
        initialize();
    }

    private void initialize() {
        if (junkSlotsElement != null) {
            removeElement(junkSlotsElement);
        }

        // Width and height are read once here, so the child keeps this size until initialize()
        // runs again.
        junkSlotsElement = new JunkSlotsDisplayElement<>(Spatials.size(innerWidth(), innerHeight()), slots);
        addElement(junkSlotsElement);
    }

    public static class JunkSlotsDisplayElement<E extends JunkSlotsDisplayElement<E>> extends AbstractSpatialElement<E> implements IRenderedElement {

        protected final List<Slot> slots;
        protected final TextureAtlasRegion background;
        protected boolean visible;

        /**
         * Builds the element at a zero spatial from the slot list of the screen's menu, reached
         * through m_6262_().f_38839_.
         */
        public JunkSlotsDisplayElement(MenuAccess<?> containerScreen) {
            this(Spatials.zero(), containerScreen.m_6262_().f_38839_);
        }

        public JunkSlotsDisplayElement(ISpatial position, List<Slot> slots) {
            this(position, slots, ScreenTextures.INSET_ITEM_SLOT_BACKGROUND);
        }

        public JunkSlotsDisplayElement(ISpatial position, List<Slot> slots, TextureAtlasRegion background) {
            super(position);
            this.slots = slots;
            this.background = background;

            // This goes through setVisible rather than the field, so a subclass override also sees
            // the initial true.
            this.setVisible(true);
        }

        @Override
        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        @Override
        public boolean isVisible() {
            return visible;
        }

        /**
         * Cells per row is the largest count whose 18-pixel cells fit the width. With a width of
         * 162, the ninth cell is drawn at x 144, then x becomes 162 and 162+18 > 162 forces a
         * wrap, so each row holds 9. With a width under 18, each row holds exactly one cell.
         */
        @Override
        public void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
            int containerWidth = width();
            int slotWidth = 18;
            int slotHeight = 18;
            int x = 0;
            int y = 0;
            for (Slot slot : slots) {
                // A skipped slot takes no cell, so the slots after it move back to fill the gap.
                if (!slot.m_6659_()) {
                    continue;
                }

                // The background is drawn one pixel up and to the left of the cell origin, while
                // the ghost item is drawn at the origin itself.
                renderer.render(background, poseStack, x + worldSpatial.x() - 1, y + worldSpatial.y() - 1, worldSpatial.z());
                if (slot instanceof IGhostSlot ghostSlot) {
                    ItemStack ghostItemStack = ghostSlot.getGhostItemStack();
                    // Only the ghost stack is drawn here, and nothing is drawn when it is null, so
                    // the element never renders the slot's real contents.
                    if (ghostItemStack != null) {
                        // The item is placed one z step above the background's z so it is drawn
                        // over it.
                        renderItemStack(ghostItemStack, poseStack, x + worldSpatial.x(), y + worldSpatial.y(), worldSpatial.z() + 1);
                    }
                }

                x += slotWidth;
                // The check uses the next cell's right edge, so a partial cell never starts a row.
                if (x + slotWidth > containerWidth) {
                    x = 0;
                    y += slotHeight;
                }
            }
        }



        /**
         * Renders the stack in GUI transform at the given point, with SRC_ALPHA /
         * ONE_MINUS_SRC_ALPHA blending and a four-float colour setting whose alpha is 0.1F. That
         * setting goes back to 1F after the draw, so later rendering is not left translucent.
         */
        private void renderItemStack(ItemStack itemStack, PoseStack poseStack, float x, float y, float z) {
            Minecraft minecraft = Minecraft.m_91087_();
            BakedModel bakedModel = minecraft.m_91291_().m_174264_(itemStack, null, null, 0);
            RenderSystem.m_157456_(0, TextureAtlas.f_118259_);
            RenderSystem.m_69478_();
            RenderSystem.m_69408_(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            RenderSystem.m_157429_(1F, 1F, 1F, 0.1F);
            // The translation is applied inside this pose push and removed by the matching pop at
            // the end, which leaves the caller's pose unchanged.
            poseStack.m_85836_();
            poseStack.m_85837_(x, y, z);

            RenderSystem.m_157182_();
            MultiBufferSource.BufferSource bufferSource = Minecraft.m_91087_().m_91269_().m_110104_();
            Lighting.m_84930_();

            // Light is taken from LightmapHelper.getPackedLightCoords(5), not from the world.
            minecraft.m_91291_().m_115143_(itemStack, ItemTransforms.TransformType.GUI, false, poseStack, bufferSource, LightmapHelper.getPackedLightCoords(5), OverlayTexture.f_118083_, bakedModel);
            bufferSource.m_109911_();
            RenderSystem.m_157429_(1F, 1F, 1F, 1F);
            RenderSystem.m_69461_();
            RenderSystem.m_69482_();
            poseStack.m_85849_();
            RenderSystem.m_157182_();
            Lighting.m_84931_();
        }
    }
}
