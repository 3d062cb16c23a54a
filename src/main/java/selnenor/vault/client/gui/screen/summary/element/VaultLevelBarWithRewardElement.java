/*
 * Draws a one-row summary strip that shows the vault level as "LVL n" on the left and a two-layer
 * level progress bar on the right. The strip is 15 pixels tall. The lower bar fills to the level
 * percentage that includes the reward at the snapshot's end. The upper bar fills to the current
 * percentage, so only the gained part of the lower bar stays visible. Both bars switch to prestige
 * textures under the same level and herald condition.
 */
package selnenor.vault.client.gui.screen.summary.element;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.data.ClientGreedData;
import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.ContainerElement;
import selnenor.vault.client.gui.framework.element.DynamicLabelElement;
import selnenor.vault.client.gui.framework.element.HorizontalProgressBarElement;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.IPosition;
import selnenor.vault.client.gui.framework.spatial.spi.ISize;
import selnenor.vault.client.gui.framework.text.LabelTextStyle;
import selnenor.vault.client.gui.screen.summary.VaultExitContainerScreenData;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;

import org.jetbrains.annotations.NotNull;

public class VaultLevelBarWithRewardElement<E extends VaultLevelBarWithRewardElement<E>>
        extends ContainerElement<E> {
    public static final TextureAtlasRegion BLANK = ScreenTextures.BLANK;

    public static final TextureAtlasRegion BACKGROUND = ScreenTextures.VAULT_LEVEL_BAR_BACKGROUND;
    public static final TextureAtlasRegion FOREGROUND = ScreenTextures.VAULT_LEVEL_BAR;
    public static final TextureAtlasRegion FOREGROUND_GAINED_XP =
            ScreenTextures.VAULT_LEVEL_BAR_GAINED_XP;

    public static final TextureAtlasRegion PRESTIGE_BACKGROUND =
            ScreenTextures.PRESTIGE_VAULT_LEVEL_BAR_BACKGROUND;
    public static final TextureAtlasRegion PRESTIGE_FOREGROUND =
            ScreenTextures.PRESTIGE_VAULT_LEVEL_BAR;
    public static final TextureAtlasRegion PRESTIGE_FOREGROUND_GAINED_XP =
            ScreenTextures.PRESTIGE_VAULT_LEVEL_BAR_GAINED_XP;

    /**
     * True only when the level is above 100 and the client reports the herald as completed. For
     * example, level 101 with the herald done uses prestige textures, while level 100 never does.
     */
    private static boolean isPrestige(int vaultLevel) {
        return vaultLevel > 100 && ClientGreedData.isCompletedHerald();
    }

    public VaultLevelBarWithRewardElement(
            IPosition position, int width, VaultExitContainerScreenData screenData) {
        // The width is chosen by the caller and the height is fixed at 15. The children below are
        // placed relative to this container.
        super(Spatials.positionXYZ(position).size(width, 15));

        // The supplier re-reads the level from screenData instead of capturing a fixed string.
        this.addElement(
                new StringElement(
                        Spatials.positionXYZ(8, 0, 2),
                        Spatials.size(30, 10),
                        () ->
                                new TextComponent("LVL " + screenData.getVaultLevel())
                                        .m_130940_(ChatFormatting.BLACK),
                        LabelTextStyle.left()));

        // The bar gets the strip width minus 75 and starts at width - barWidth - 8, which always
        // works out to x = 67. With width 200, barWidth is 125, so the bar runs from 67 to 192 and
        // leaves 8 pixels free on the right. A width under 75 would give a negative bar width.
        final var barWidth = width - 75;
        final var barX = width - barWidth - 8;

        // gained XP bar
        this.addElement(
                new HorizontalProgressBarElement<>(
                                Spatials.positionXYZ(barX, 1, 1),
                                isPrestige(screenData.getVaultLevel())
                                        ? PRESTIGE_BACKGROUND
                                        : BACKGROUND,
                                isPrestige(screenData.getVaultLevel())
                                        ? PRESTIGE_FOREGROUND_GAINED_XP
                                        : FOREGROUND_GAINED_XP,
                                () ->
                                        screenData.getVaultLevelPercentageWithReward(
                                                screenData.getSnapshot().getEnd()),
                                HorizontalProgressBarElement.Direction.LEFT_TO_RIGHT)
                        .layout(
                                (screen, gui, parent, world) ->
                                        world.width(barWidth)));

        // current XP bar, drawn over the gained XP bar
        this.addElement(
                new HorizontalProgressBarElement<>(
                                Spatials.positionXYZ(barX, 1, 2),
                                BLANK,
                                isPrestige(screenData.getVaultLevel())
                                        ? PRESTIGE_FOREGROUND
                                        : FOREGROUND,
                                screenData::getVaultLevelPercentage,
                                HorizontalProgressBarElement.Direction.LEFT_TO_RIGHT)
                        .layout(
                                (screen, gui, parent, world) ->
                                        world.width(barWidth)));
    }

    /**
     * Adds nothing beyond the container's own rendering of its children.
     */
    @Override
    public void render(
            IElementRenderer renderer,
            @NotNull PoseStack poseStack,
            int mouseX,
            int mouseY,
            float partialTicks) {
        super.render(renderer, poseStack, mouseX, mouseY, partialTicks);
    }

    /**
     * A label whose text comes from a supplier of components rather than plain strings.
     */
    private static final class StringElement extends DynamicLabelElement<Component, StringElement> {
        private StringElement(
                IPosition position,
                ISize size,
                Supplier<Component> valueSupplier,
                LabelTextStyle.Builder labelTextStyle) {
            super(position, size, valueSupplier, labelTextStyle);
        }

        @Override
        protected void onValueChanged(Component value) {
            this.set(value);
        }
    }
}
