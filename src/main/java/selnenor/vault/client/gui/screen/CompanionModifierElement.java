/*
 * Shows a modifier as a scaled atlas icon with an optional count label and a tooltip holding its
 * name and description. Legendary modifiers also get a gold star prefix and a particle emitter.
 * The constructor derives a scale from the element width over a 16-pixel base and sizes the
 * particle area with it, while render recomputes the scale each frame for the icon and label.
 * Particles advance at most once per 50 ms bucket of wall-clock time and are drawn unscaled at the
 * element's origin before the icon.
 */
package selnenor.vault.client.gui.screen;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.framework.element.LabelElement;
import selnenor.vault.client.gui.framework.element.TextureAtlasElement;
import selnenor.vault.client.gui.framework.element.spi.AbstractSpatialElement;
import selnenor.vault.client.gui.framework.element.spi.IRenderedElement;
import selnenor.vault.client.gui.framework.render.TooltipDirection;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;
import selnenor.vault.client.gui.framework.text.LabelTextStyle;
import selnenor.vault.init.ModTextureAtlases;
import selnenor.vault.util.LegendaryScreenParticle;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public class CompanionModifierElement extends AbstractSpatialElement<CompanionModifierElement> implements IRenderedElement {
    private final TextureAtlasElement<?> modifierTexture;
    private final Component name;
    private final String description;
    @Nullable
    private final LabelElement<?> amountLabel;
    @Nullable
    private final LegendaryScreenParticle screenParticle;
    /**
     * Starts at 0, so the first render advances the particles.
     */
    private long lastTickTime = 0;
    private final static int BASE_TEXTURE_SIZE = 16;

    public CompanionModifierElement(ISpatial spatial, ResourceLocation modifierIcon, int amount, boolean legendary, Component name, String description) {
        super(spatial);
        int desiredSize = spatial.width();
        // For a 32-wide element, scale = 32 / 16 = 2.0. The float cast keeps fractions, so width
        // 20 gives 1.25.
        float scale = (desiredSize / (float) BASE_TEXTURE_SIZE);
        modifierTexture = new TextureAtlasElement<>(Spatials.positionXY(0, 0), TextureAtlasRegion.of(ModTextureAtlases.MODIFIERS, modifierIcon));
        Component modifierName = name;
        if (legendary) {
            // The star prefix is built first and name is appended to it, so the prefix carries
            // GOLD while name keeps its own style. The tooltip's first line uses this combined
            // value.
            modifierName = new TextComponent("✦ ").m_130940_(ChatFormatting.GOLD).m_7220_(name);
        }
        this.name = modifierName;
        this.description = description;
        if (amount > 1) {
            // Single-digit counts shift 4 units right: amount 5 gives "x5" at (4, 8), and amount
            // 12 gives "x12" at (0, 8), both in unscaled icon units.
            int xOffset = amount < 10 ? 4 : 0;
            int x = xOffset;
            int y = 8;
            this.amountLabel = new LabelElement<>(Spatials.positionXYZ(x, y, 1), new TextComponent("x" + amount).m_130948_(Style.f_131099_.m_131140_(ChatFormatting.WHITE)), LabelTextStyle.left().shadowFromTextColor());
        } else {
            this.amountLabel = null;
        }
        if (legendary) {
            // The spawn area is 8 by 8 base units at offset (2, 2), scaled and truncated. Width 32
            // gives a 16 by 16 area at (4, 4). Width 20 gives 10 by 10 at (2, 2), since 2.5
            // truncates to 2.
            int width = (int) (8 * scale);
            int height = (int) (8 * scale);
            int offsetX = (int) (2 * scale);
            int offsetY = (int) (2 * scale);
            this.screenParticle = new LegendaryScreenParticle()
                    .angleRange(0, 360)
                    .quantityRange(1, 3)
                    .delayRange(0, 2)
                    .lifespanRange(10, 30)
                    .sizeRange(1, 3)
                    .speedRange(0.2F, 0.3F)
                    .spawnedPosition(offsetX, offsetY)
                    .spawnedWidthHeight(width, height);
        } else {
            this.screenParticle = null;
        }

        // The tooltip builds a new line list on each call, with the description in DARK_GRAY, and
        // always returns false.
        this.tooltip((tooltipRenderer, pose, mouseX, mouseY, tooltipFlag) -> {
            List<Component> tooltipLines = List.of(this.name, new TextComponent(this.description).m_130940_(ChatFormatting.DARK_GRAY));
            tooltipRenderer.renderTooltip(pose, tooltipLines, mouseX, mouseY, ItemStack.f_41583_, TooltipDirection.RIGHT);
            return false;
        });
    }

    @Override
    public void setVisible(boolean b) {
        //Visibility is completely controlled by the parent
    }

    @Override
    public boolean isVisible() {
        // Always reports visible, whatever setVisible received.
        return true;
    }

    @Override
    public void render(IElementRenderer renderer, @NotNull PoseStack pose, int mouseX, int mouseY, float partialTick) {
        // Translate to this element's position
        pose.m_85836_();
        pose.m_85837_(this.worldSpatial.x(), this.worldSpatial.y(), this.worldSpatial.z());

        if (screenParticle != null) {
            // Uses the same 50 ms bucketing: several frames in one bucket update the emitter once,
            // with pop before tick.
            if (lastTickTime != System.currentTimeMillis() / 50) {
                lastTickTime = System.currentTimeMillis() / 50;
                screenParticle.pop();
                screenParticle.tick();
            }
            // Drawn every frame at the element origin before the scale is applied, so the
            // particles stay unscaled.
            screenParticle.render(pose, partialTick);
        }

        pose.m_85836_();
        // Recomputed from the current width, so the icon follows size changes. The count label
        // offsets are in icon units and scale with it; the particle area keeps its construction-time values.
        float scale = (worldSpatial.width() / (float) BASE_TEXTURE_SIZE);

        // Only x and y are scaled; z stays at factor 1, so the label's z of 1 is unchanged.
        pose.m_85841_(scale, scale, 1);
        modifierTexture.render(renderer, pose, mouseX, mouseY, partialTick);

        if (this.amountLabel != null) {
            // Drawn after the icon inside the same scaled level.
            this.amountLabel.render(renderer, pose, mouseX, mouseY, partialTick);
        }
        // The two closing calls match the two opening ones: first the scale level, then the
        // element translation.
        pose.m_85849_();
        pose.m_85849_();
    }


}
