/*
 * Draws a fixed text as a label whose colour shows its state, and runs a callback when it is
 * pressed with the left button. render picks the colour on every frame and restyles the text
 * before the parent class draws it. The callback acts on the press itself, never on the release,
 * and only while the label is clickable. setClickable takes effect at the next render.
 */
package selnenor.vault.client.gui.framework.element;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.element.spi.IGuiEventElement;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;
import selnenor.vault.client.gui.framework.text.LabelTextStyle;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

import org.jetbrains.annotations.NotNull;

/**
 * A label that works as a link: drawn in its base colour, in its hover colour while the mouse is
 * over it, and in its disabled colour when it is not clickable. Clicking a clickable label runs
 * onClick.
 */
public class ClickableLabelElement extends LabelElement<ClickableLabelElement> implements IGuiEventElement {

    /**
     * Kept unstyled, so each frame's colour is applied to the same source text and colours do not
     * build up.
     */
    private final Component text;
    private final TextColor baseColor;
    private final TextColor hoverColor;
    private final TextColor disabledColor;
    private final Runnable onClick;
    /**
     * Can change after construction through setClickable; both drawing and clicks read it live.
     */
    private boolean clickable;

    public ClickableLabelElement(ISpatial spatial, Component text, TextColor baseColor, TextColor hoverColor, TextColor disabledColor,
                                 LabelTextStyle.Builder labelTextStyle, Runnable onClick) {
        this(spatial, text, baseColor, hoverColor, disabledColor, labelTextStyle, onClick, true);
    }

    public ClickableLabelElement(ISpatial spatial, Component text, TextColor baseColor, TextColor hoverColor, TextColor disabledColor,
                                 LabelTextStyle.Builder labelTextStyle, Runnable onClick, boolean clickable) {
        super(spatial, text, labelTextStyle);
        this.text = text;
        this.baseColor = baseColor;
        this.hoverColor = hoverColor;
        this.disabledColor = disabledColor;
        this.onClick = onClick;
        this.clickable = clickable;
        // Sets the first colour now, so the label looks right even before its first render.
        this.set(this.colored(clickable ? baseColor : disabledColor));
    }

    public boolean isClickable() {
        return this.clickable;
    }

    public ClickableLabelElement setClickable(boolean clickable) {
        this.clickable = clickable;
        return this;
    }

    private Component colored(TextColor color) {
        // Returns the text with the given colour applied; it is called every frame, so its result
        // is not kept.
        return this.text.m_6881_().m_130948_(Style.f_131099_.m_131148_(color));
    }

    @Override
    public void render(IElementRenderer renderer, @NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        TextColor color;
        // The disabled colour wins over hover, so a label that cannot be clicked never lights up
        // under the mouse.
        if (!this.clickable || !this.isEnabled()) {
            color = this.disabledColor;
        } else if (this.containsMouse(mouseX, mouseY)) {
            color = this.hoverColor;
        } else {
            color = this.baseColor;
        }
        this.component = this.colored(color);
        super.render(renderer, poseStack, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean onMouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button (index 0) on a clickable label acts; any other case returns false,
        // so the event goes on to other elements.
        if (!this.clickable || button != 0) {
            return false;
        }
        this.playDownSound(Minecraft.m_91087_().m_91106_());
        this.onClick.run();
        return true;
    }

    @Override
    public boolean onMouseReleased(double mouseX, double mouseY, int button) {
        // Declines every release, because the click already acted on the press.
        return false;
    }

}
