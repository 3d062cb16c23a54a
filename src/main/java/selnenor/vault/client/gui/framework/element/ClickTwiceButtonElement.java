package selnenor.vault.client.gui.framework.element;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.button.VaultButtons;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.screen.layout.ScreenLayout;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;
import selnenor.vault.client.gui.framework.text.LabelTextStyle;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;

/**
 * Button that needs two releases to fire while clickTwice returns true. The first release only
 * arms it, and a second release while armed hands off to the parent handler.
 */
public class ClickTwiceButtonElement extends NineSliceButtonElement<ClickTwiceButtonElement> {
    /**
     * Defaults to true, so two clicks are needed unless clickTwiceWhen says otherwise.
     */
    private Supplier<Boolean> clickTwice = () -> true;
    private boolean armed;

    public ClickTwiceButtonElement(ISpatial spatial, NineSliceButtonElement.NineSliceButtonTextures textures, Runnable onSecondClick) {
        super(spatial, textures, onSecondClick);
    }

    /**
     * When true, clicking will only "arm" the button. The user must click the armed
     * button a second time to trigger the action.
     *
     * While armed, {@link VaultButtons#clickAgainLabel()} replaces the label
     * to tell the user that a second click is needed.
     */
    public ClickTwiceButtonElement clickTwiceWhen(Supplier<Boolean> clickTwice) {
        this.clickTwice = clickTwice;
        return this;
    }

    /**
     * @return true if the button is armed and ready for a second click to trigger the action.
     */
    public boolean isArmed() {
        return armed;
    }

    /**
     * Disarms without passing anything to the parent handler.
     */
    public void letGo() {
        this.armed = false;
    }

    @Override
    public <T extends NineSliceButtonElement<ClickTwiceButtonElement>> T label(Supplier<Component> component, LabelTextStyle.Builder labelTextStyle) {
        // The armed check runs inside the supplier, so the label follows later changes to armed
        // without being set again.
        return super.label(() -> this.armed ? VaultButtons.clickAgainLabel() : component.get(), labelTextStyle);
    }

    @Override
    public boolean onMouseReleased(double mouseX, double mouseY, int buttonIndex) {
        // A release while armed, or when two clicks are off, disabled or not held, clears armed
        // and goes to the parent handler. Only the arming release returns early.
        if (this.armed || !this.clickTwice.get() || isDisabled() || !isClickHeld()) {
            this.armed = false;
            return super.onMouseReleased(mouseX, mouseY, buttonIndex);
        }
        this.armed = true;
        ScreenLayout.requestLayout();
        return true;
    }

    @Override
    public void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        // Hiding, disabling or moving the mouse off the button drops the armed state on the next
        // frame.
        if (this.armed && (!isVisible() || isDisabled() || !containsMouse(mouseX, mouseY))) {
            this.armed = false;
        }
        super.render(renderer, poseStack, mouseX, mouseY, partialTick);
    }
}
