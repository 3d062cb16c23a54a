/*
 * A nine-slice board button whose label, visibility and enabled state are read from suppliers each
 * time, and which can draw a bobbing NEW sprite over its corner. Its width is fixed at
 * construction from the label's value at that moment; preferredWidth recomputes it for callers
 * that lay the button out again.
 */
package selnenor.vault.client.gui.screen.player.board;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.NineSliceButtonElement;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.gui.screen.canvas.CanvasNewBadge;

import java.util.function.Supplier;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;

/**
 * A nine-slice button used on the skill board, sized to its label, visible and enabled
 * while its supplier holds, with an optional NEW badge.
 */
public class BoardHudButton extends NineSliceButtonElement<BoardHudButton> {

    public static final int HEIGHT = 20;

    /** Width added to the label's width. */
    private static final int TEXT_PADDING = 20;

    /** Milliseconds per unit of the badge's bob wave. */
    private static final double NEW_BADGE_BOB_MS = 160.0;

    /** Above the button's z so the badge clears the nine-slice background. */
    private static final int NEW_BADGE_Z_ABOVE = 10;

    private final Supplier<Component> label;

    private final Supplier<Boolean> shown;

    /**
     * Defaults to false, so a button never given newBadge draws no badge.
     */
    private Supplier<Boolean> newBadgeShown = () -> false;

    public BoardHudButton(NineSliceButtonElement.NineSliceButtonTextures textures, Runnable onClick,
                          Supplier<Component> label, Supplier<Boolean> shown) {
        // The size uses the label as it reads now, so later label changes do not resize the button
        // by themselves.
        super(Spatials.size(widthFor(label.get()), HEIGHT), textures, onClick);
        this.label = label;
        this.shown = shown;

        label(label);
        // The same shown supplier drives visibility here and isEnabled below, so the two always
        // agree.
        setVisible(shown);
    }

    /** The width budget for a label, shared by every hud button that hugs its caption. */
    public static int widthFor(Component label) {
        // The label's rendered width plus 20 pixels of padding.
        return Minecraft.m_91087_().f_91062_.m_92852_(label) + TEXT_PADDING;
    }

    /** What the button currently reads. */
    public Component currentLabel() {
        return this.label.get();
    }

    /** The width this button wants at its HEIGHT, from its current label. */
    public int preferredWidth() {
        return widthFor(this.label.get());
    }

    /**
     * Draw a bobbing NEW sprite over the button's corner while {@code newBadgeShown}
     * holds and NEW badges are shown at all.
     */
    public BoardHudButton newBadge(Supplier<Boolean> newBadgeShown) {
        this.newBadgeShown = newBadgeShown;
        return this;
    }

    @Override
    public boolean isEnabled() {
        return this.shown.get();
    }

    @Override
    public void render(IElementRenderer renderer, @NotNull PoseStack poseStack,
                       int mouseX, int mouseY, float partialTick) {
        super.render(renderer, poseStack, mouseX, mouseY, partialTick);

        // The NEW badge bobs just above the button's top-left corner.
        if (CanvasNewBadge.isShown() && this.newBadgeShown.get()) {
            // The wave is sampled at the clock divided by 160 ms and rounded to whole pixels. The
            // badge sits 2 pixels left of the button and HEIGHT / 5 = 4 pixels above its top,
            // moved by the bob.
            int bob = Math.round(GuiMotion.wave(Util.m_137550_() / NEW_BADGE_BOB_MS));
            renderer.render(ScreenTextures.NEW_BADGE,
                            poseStack, this.x() - 2, this.y() - HEIGHT / 5 + bob,
                            this.z() + NEW_BADGE_Z_ABOVE);
        }
    }
}
