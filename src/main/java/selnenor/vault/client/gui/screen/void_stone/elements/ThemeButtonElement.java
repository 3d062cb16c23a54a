/*
 * A nine-slice button for one theme: it shows the theme's display string as a wrapped label and
 * draws an augment item built from the theme's key near its top-left corner. renderLabel counts
 * the wrapped lines and moves the label up or down from that count. It also shifts the label 8
 * right and makes it 18 narrower. On every render, the item is drawn after the button's own
 * rendering, from a stack freshly created from the key. The click action is whatever Runnable the
 * creator passes in.
 */
package selnenor.vault.client.gui.screen.void_stone.elements;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.NineSliceButtonElement;
import selnenor.vault.client.gui.framework.element.spi.ILayoutStrategy;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;
import selnenor.vault.client.gui.framework.text.LabelTextStyle;
import selnenor.vault.client.gui.helper.LightmapHelper;
import selnenor.vault.item.AugmentItem;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public class ThemeButtonElement extends NineSliceButtonElement<ThemeButtonElement> {
    /**
     * The key feeds AugmentItem.create and is what the list passes on when clicked; the value is
     * the label text.
     */
    private final Map.Entry<ResourceLocation, String> theme;

    public ThemeButtonElement(ISpatial spatial, Map.Entry<ResourceLocation, String> theme, Runnable onClick) {
        super(spatial, ScreenTextures.BUTTON_EMPTY_TEXTURES, onClick);
        this.theme = theme;
        // The label comes from a supplier, so it is rebuilt from the entry's current value each
        // time it is asked for.
        this.label(() -> new TextComponent(this.theme.getValue()),
                LabelTextStyle.defaultStyle().left().shadowFromTextColor().wrap()
        );
    }

    @NotNull
    public ILayoutStrategy adjustLabelLayout() {
        // The label area takes the parent's width and its height minus 27; for a 40-high button,
        // that leaves 13.
        return (screen, gui, parent, world) -> {
            world.translateXY(gui);
            world.size(parent.width(), parent.height() - 27);
        };
    }

    public Map.Entry<ResourceLocation, String> getTheme() {
        return theme;
    }

    @Override
    public void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        super.render(renderer, poseStack, mouseX, mouseY, partialTick);

        // A new stack is built every frame, and the item is inset 2 pixels from the button's
        // top-left corner.
        ItemStack itemStack = AugmentItem.create(theme.getKey());
        this.renderItemStack(itemStack, poseStack, this.getWorldSpatial().x() + 2, this.getWorldSpatial().y() + 2, 0.0F);
    }

    @Override
    protected void renderLabel(IElementRenderer renderer, PoseStack poseStack, int x, int y, int z, int width) {
        Minecraft minecraft = Minecraft.m_91087_();
        Font font = minecraft.f_91062_;

        // Lines are counted at width 135. ThemeListElement sizes the button from a wrap at 125, so
        // the two counts can differ for some names.
        int labelText = this.labelTextStyle.calculateLines(new TextComponent(this.theme.getValue()), 135);
        int totalHeight = labelText * (9 + 1) - 1;
        // Integer division throughout. For one line in a 20-high button, totalHeight is 9 and
        // centerY is y + 9/2 - 9/2 = y + 4 - 4 = y. For two lines in a 40-high button, it is y +
        // 18/2 - 19/2 = y + 9 - 9 = y.
        int centerY = y + (this.getWorldSpatial().height() - (11 * labelText)) / 2 - totalHeight / 2;

        // Text starts 8 right of x and gets 18 less than the width it was given.
        super.renderLabel(renderer, poseStack, x + 8, centerY, z, width - 18);
    }

    /**
     * Draws the stack at a GUI transform through its baked model, with a light value from
     * LightmapHelper at level 5. The colour call made with alpha 0.1 before drawing is repeated
     * with all ones afterwards, so later drawing does not keep that alpha.
     */
    private void renderItemStack(ItemStack itemStack, PoseStack poseStack, float x, float y, float z) {
        Minecraft minecraft = Minecraft.m_91087_();
        BakedModel bakedModel = minecraft.m_91291_().m_174264_(itemStack, null, null, 0);

        RenderSystem.m_157456_(0, TextureAtlas.f_118259_);
        RenderSystem.m_69478_();//blend
        RenderSystem.m_69408_(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 0.1F);

        poseStack.m_85836_();
        poseStack.m_85837_(x, y, z);

        RenderSystem.m_157182_();

        MultiBufferSource.BufferSource bufferSource = Minecraft.m_91087_().m_91269_().m_110104_();

        Lighting.m_84930_();

        minecraft.m_91291_().m_115143_(itemStack, ItemTransforms.TransformType.GUI, false, poseStack, bufferSource, LightmapHelper.getPackedLightCoords(5), OverlayTexture.f_118083_, bakedModel);

        bufferSource.m_109911_();
        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.m_69461_();
        RenderSystem.m_69482_();

        poseStack.m_85849_();
        RenderSystem.m_157182_();

        Lighting.m_84931_();
    }
}
