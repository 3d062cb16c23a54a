/*
 * Shows a button with one of two texture sets depending on an external boolean that is read again
 * on every render, while clicks still go through ButtonElement's onClick. The switch keeps no
 * on/off state of its own, so the callback has to change whatever the supplier reports before the
 * picture flips. Two factories pick the landscape or portrait texture pairs.
 */
package selnenor.vault.client.gui.framework.element;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.spatial.spi.IPosition;

import java.util.function.BooleanSupplier;

import org.jetbrains.annotations.NotNull;

public class ToggleSwitchElement extends ButtonElement<ToggleSwitchElement> {

    private final ButtonTextures onTextures;
    private final ButtonTextures offTextures;
    private final BooleanSupplier switchedOn;

    public ToggleSwitchElement(IPosition position, ButtonTextures onTextures, ButtonTextures offTextures, BooleanSupplier switchedOn, Runnable onClick) {
        // The base button is built with the off textures; the render override below makes the
        // choice again on every frame.
        super(position, offTextures, onClick);
        this.onTextures = onTextures;
        this.offTextures = offTextures;
        this.switchedOn = switchedOn;
    }

    public static ToggleSwitchElement landscape(IPosition position, BooleanSupplier switchedOn, Runnable onClick) {
        return new ToggleSwitchElement(position,
                ScreenTextures.LANDSCAPE_BUTTON_TOGGLE_ON_TEXTURES,
                ScreenTextures.LANDSCAPE_BUTTON_TOGGLE_OFF_TEXTURES,
                switchedOn, onClick);
    }

    public static ToggleSwitchElement portrait(IPosition position, BooleanSupplier switchedOn, Runnable onClick) {
        return new ToggleSwitchElement(position,
                ScreenTextures.BUTTON_TOGGLE_ON_TEXTURES,
                ScreenTextures.BUTTON_TOGGLE_OFF_TEXTURES,
                switchedOn, onClick);
    }

    @Override
    public void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        var textures = this.switchedOn.getAsBoolean() ? this.onTextures : this.offTextures;
        // The disabled and hover state pick the variant within the chosen set; the last argument
        // is passed as false on every frame.
        renderer.render(textures.selectTexture(this.isDisabled(), this.containsMouse(mouseX, mouseY), false), poseStack, this.worldSpatial);
    }
}
