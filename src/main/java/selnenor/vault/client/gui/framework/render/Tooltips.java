/*
 * Builds the hover functions that elements use for tooltips. Each one reads its supplier only when
 * the tooltip is about to show and returns false when there is nothing to draw, so that another
 * element can show its own tooltip. The overloads without a direction open to the right, and shift
 * picks between two such functions at each hover.
 */
package selnenor.vault.client.gui.framework.render;

import selnenor.vault.client.gui.framework.render.spi.ITooltipRenderFunction;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;

/**
 * Ready-made element tooltips. The text suppliers are read each time the tooltip shows, so the
 * text follows the current state. An empty list shows nothing.
 */
public final class Tooltips {

    /**
     * Grey hint text, built once when the class loads and shared by every use.
     */
    public static final Component DEFAULT_HOLD_SHIFT_COMPONENT = new TextComponent("Hold Shift for more").m_130940_(ChatFormatting.GRAY);

    private Tooltips() {
    }

    /**
     * The shared NONE function, which never draws and always returns false.
     */
    public static ITooltipRenderFunction empty() {
        return ITooltipRenderFunction.NONE;
    }

    public static ITooltipRenderFunction single(Supplier<? extends Component> component) {
        return single(TooltipDirection.RIGHT, component);
    }

    public static ITooltipRenderFunction single(TooltipDirection direction, Supplier<? extends Component> component) {
        return (tooltipRenderer, poseStack, mouseX, mouseY, tooltipFlag) -> {
            // Read on each hover; a null result draws nothing and returns false.
            Component text = component.get();
            if (text == null) {
                return false;
            }
            tooltipRenderer.renderTooltip(poseStack, text, mouseX, mouseY, direction);
            return true;
        };
    }

    public static ITooltipRenderFunction multi(Supplier<? extends List<? extends Component>> components) {
        return multi(TooltipDirection.RIGHT, components);
    }

    public static ITooltipRenderFunction multi(TooltipDirection direction, Supplier<? extends List<? extends Component>> components) {
        return (tooltipRenderer, poseStack, mouseX, mouseY, tooltipFlag) -> {
            List<? extends Component> lines = components.get();
            // A null list and an empty list both mean no tooltip, so neither reaches the renderer.
            if (lines == null || lines.isEmpty()) {
                return false;
            }
            tooltipRenderer.renderComponentTooltip(poseStack, lines, mouseX, mouseY, direction);
            return true;
        };
    }

    /**
     * The first tooltip normally, the second while Shift is held.
     */
    public static ITooltipRenderFunction shift(ITooltipRenderFunction normal, ITooltipRenderFunction shifted) {
        // Shift is checked at every hover, so pressing or releasing it switches the tooltip at
        // once; the chosen function's result is returned as it is, so a shifted function that
        // draws nothing does not fall back to the normal one.
        return (tooltipRenderer, poseStack, mouseX, mouseY, tooltipFlag) -> Screen.m_96638_()
                ? shifted.onHoverTooltip(tooltipRenderer, poseStack, mouseX, mouseY, tooltipFlag)
                : normal.onHoverTooltip(tooltipRenderer, poseStack, mouseX, mouseY, tooltipFlag);
    }

}
