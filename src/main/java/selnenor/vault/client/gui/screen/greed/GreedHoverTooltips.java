/*
 * Shows a tooltip for the hovered widget: item tooltip lines followed by the widget's own lines
 * when a stack was registered for its hit id this frame, otherwise only the widget's lines.
 * Callers must call beginFrame before registering stacks with showItem, then call render once the
 * hovered hit is known. Hits flagged left-of-cursor are measured first, so their box sits left of
 * the pointer instead of at the default spot.
 */
package selnenor.vault.client.gui.screen.greed;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.screen.options.ui.OptionsInput;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.ForgeHooksClient;

/** Tooltips for hovered widgets, with item tooltips for hits that registered a stack this frame. */
public final class GreedHoverTooltips {

    private static final int VANILLA_CURSOR_OFFSET = 12;
    private static final int LEFT_SIDE_CURSOR_GAP = 12;
    private static final int SCREEN_EDGE = 4;
    private final Map<String, ItemStack> stacksByHitId = new HashMap<>();

    /**
     * Clearing every frame means a stack only shows if showItem ran again this frame for that hit.
     */
    public void beginFrame() {
        stacksByHitId.clear();
    }

    public void showItem(String hitId, ItemStack stack) {
        // Empty stacks are not stored, so such hits fall back to the text-only tooltip.
        if (!stack.m_41619_()) {

            stacksByHitId.put(hitId, stack);
        }
    }

    public void render(Screen screen, OptionsInput input, PoseStack poseStack, int mouseX, int mouseY) {
        OptionsInput.Hit hovered = input.hovered();

        // Nothing is drawn while the mouse button is held.
        if (hovered == null || input.isMouseDown()) {

            return;
        }

        List<Component> extraLines = hovered.tooltip() == null ? List.of() : hovered.tooltip().get();
        ItemStack stack = stacksByHitId.get(hovered.id());

        if (stack != null) {

            // The item's lines come first and the hit's extra lines are appended after them.
            List<Component> lines = new ArrayList<>(screen.m_96555_(stack));
            lines.addAll(extraLines);
            Optional<TooltipComponent> image = stack.m_150921_();
            int[] anchor = anchor(screen, hovered, lines, image, stack, mouseX, mouseY);
            screen.renderTooltip(poseStack, lines, image, anchor[0], anchor[1], stack);
        } else if (!extraLines.isEmpty()) {

            // No item here, so the empty stack is passed only to measure the text lines.
            int[] anchor = anchor(screen, hovered, extraLines, Optional.empty(), ItemStack.f_41583_, mouseX, mouseY);
            screen.m_96597_(poseStack, extraLines, anchor[0], anchor[1]);
        }
    }

    private static int[] anchor(Screen screen, OptionsInput.Hit hovered, List<Component> lines,
            Optional<TooltipComponent> image, ItemStack stack, int mouseX, int mouseY) {
        if (!hovered.isTooltipLeftOfCursor()) {

            return new int[]{mouseX, mouseY};
        }

        Font font = Minecraft.m_91087_().f_91062_;
        // Forge's gathered components include any image component, so the measured width covers it
        // too.
        List<ClientTooltipComponent> components = ForgeHooksClient.gatherTooltipComponents(stack, lines, image, mouseX,
                screen.f_96543_, screen.f_96544_, font, font);
        int width = 0;
        for (ClientTooltipComponent component : components) {
            width = Math.max(width, component.m_142069_(font));
        }

        // Example: mouseX 200 and width 80 give boxX = max(4, 200 - 12 - 80) = 108, and anchor
        // returns x 96.
        int boxX = Math.max(SCREEN_EDGE, mouseX - LEFT_SIDE_CURSOR_GAP - width);
        int boxY = Math.max(Math.round(hovered.tooltipMinScreenY()), mouseY - VANILLA_CURSOR_OFFSET);

        // undo the offset the tooltip renderer applies so the box lands at boxX/boxY
        return new int[]{boxX - VANILLA_CURSOR_OFFSET, boxY + VANILLA_CURSOR_OFFSET};
    }
}
