/*
 * Holds the screen it was built for and passes each tooltip to that screen's own tooltip drawing.
 * Before each call it computes the x to anchor from: the mouse x as it is, or shifted left far
 * enough for the tooltip to sit on the mouse's left side. All three methods share this step and
 * differ only in how they wrap the lines.
 */
package selnenor.vault.client.gui.framework.render;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.render.spi.ITooltipRenderer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Draws element tooltips through the owning screen's own tooltip drawing. The game opens a
 * tooltip 12 pixels right of the mouse; LEFT moves it so it ends 12 pixels left of the mouse.
 */
public class ScreenTooltipRenderer implements ITooltipRenderer {

    /**
     * Gap the game leaves between the mouse and the tooltip; LEFT needs it twice, once for the
     * game's own offset and once for the gap on the left side.
     */
    private static final int MOUSE_GAP = 12;

    private final Screen screen;

    public ScreenTooltipRenderer(Screen screen) {
        this.screen = screen;
    }

    public static ITooltipRenderer create(Screen screen) {
        return new ScreenTooltipRenderer(screen);
    }

    /**
     * For LEFT, finds the widest line in the game font and moves the anchor back by that width
     * plus two gaps; for example, with mouseX 200 and a widest line of 60, it returns 200 - 60 -
     * 24 = 116, the game adds 12 and the text spans 128 to 188, ending 12 left of the mouse.
     */
    private static int anchorX(List<? extends Component> lines, int mouseX, TooltipDirection direction) {
        if (direction != TooltipDirection.LEFT) {
            return mouseX;
        }
        Font font = Minecraft.m_91087_().f_91062_;
        int width = 0;
        for (Component line : lines) {
            width = Math.max(width, font.m_92852_(line));
        }
        return mouseX - width - MOUSE_GAP * 2;
    }

    @Override
    public void renderTooltip(PoseStack poseStack, Component component, int mouseX, int mouseY, TooltipDirection direction) {
        // The single line is wrapped in a list only so anchorX can measure it.
        this.screen.m_96602_(poseStack, component, anchorX(List.of(component), mouseX, direction), mouseY);
    }

    @Override
    public void renderTooltip(PoseStack poseStack, List<Component> components, int mouseX, int mouseY, ItemStack itemStack, TooltipDirection direction) {
        this.screen.m_96597_(poseStack, components, anchorX(components, mouseX, direction), mouseY);
    }

    @Override
    public void renderComponentTooltip(PoseStack poseStack, List<? extends Component> components, int mouseX, int mouseY, TooltipDirection direction) {
        // Copied into a new list because the screen's method takes a List of Component, while this
        // parameter allows any Component subtype.
        this.screen.m_96597_(poseStack, new ArrayList<>(components), anchorX(components, mouseX, direction), mouseY);
    }

}
