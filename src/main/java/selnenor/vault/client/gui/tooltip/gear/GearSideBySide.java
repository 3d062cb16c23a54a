/*
 * After every tooltip render, while the compare key is held, draws the worn piece's tooltip beside
 * the hovered one. It finds the worn piece through GearCompare, measures that tooltip's width from
 * its gathered components, and places it to the right of the hovered box or else to its left. If
 * neither side fits, nothing is drawn. A static flag stops the nested render from triggering the
 * handler again.
 */
package selnenor.vault.client.gui.tooltip.gear;

import selnenor.vault.core.event.ClientEvents;
import selnenor.vault.core.event.client.TooltipRenderEvent;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.ForgeHooksClient;

/**
 * Holding the compare key shows the tooltip of the piece you're wearing beside the hovered tooltip,
 * at the same top line - to its right, or to its left when the right side doesn't fit on screen.
 */
@OnlyIn(Dist.CLIENT)
public final class GearSideBySide {

    /** Gap between the hovered tooltip and the worn piece's tooltip. */
    private static final int BOX_SPACING = 12;
    /** Vanilla draws a tooltip this far right of and above the given mouse position. */
    private static final int VANILLA_CURSOR_OFFSET = 12;
    /**
     * Minimum margin kept between the worn piece's box and the screen's edge.
     */
    private static final int SCREEN_EDGE = 4;

    /** Re-entrancy guard: drawing the worn piece through the same screen fires this handler again. */
    private static boolean drawingWornPiece;

    private GearSideBySide() {
    }

    /** Draws the worn piece after each tooltip has been rendered. */
    public static void register() {
        ClientEvents.TOOLTIP_RENDER.register(GearSideBySide.class, data -> {
            if (data instanceof TooltipRenderEvent.Post drawnTooltip) {
                drawWornPieceNextTo(drawnTooltip);
            }
        });
    }

    private static void drawWornPieceNextTo(TooltipRenderEvent.Post drawnTooltip) {
        // The flag is checked first, so the nested render fired below returns immediately.
        if (drawingWornPiece || !GearCompare.isCompareKeyHeld()) {
            return;
        }

        Minecraft client = Minecraft.m_91087_();
        Screen screen = client.f_91080_;
        Player player = client.f_91074_;
        if (screen == null || player == null) {
            return;
        }

        // Empty when the hovered item is not gear, is the worn stack itself, or the worn piece is
        // not comparable.
        Optional<ItemStack> wornPiece = GearCompare.wornPieceFor(drawnTooltip.getItemStack(), player);
        if (wornPiece.isEmpty()) {
            return;
        }

        ItemStack worn = wornPiece.get();
        List<Component> lines = screen.m_96555_(worn);
        Optional<TooltipComponent> image = worn.m_150921_();
        Font font = drawnTooltip.getFont();

        // The hovered tooltip's x stands in for the mouse x when gathering components, so wrapping
        // is measured from near where the box will be drawn.
        int width = widthOf(worn, lines, image, drawnTooltip.getX(), screen, font);
        OptionalInt boxX = besideX(drawnTooltip, width, screen.f_96543_);
        if (boxX.isEmpty()) {
            return;
        }

        // The finally block resets the flag even if rendering throws, so later tooltips are not
        // silently skipped.
        drawingWornPiece = true;
        try {
            // The cursor offset is subtracted from x and added to y because vanilla shifts a
            // tooltip right and up by that amount. This puts the box's left edge at boxX and its
            // top in line with the hovered tooltip.
            screen.renderTooltip(drawnTooltip.getPoseStack(), lines, image,
                    boxX.getAsInt() - VANILLA_CURSOR_OFFSET,
                    drawnTooltip.getY() + VANILLA_CURSOR_OFFSET, worn);
        } finally {
            drawingWornPiece = false;
        }
    }

    /** Left x of the worn piece's box: right of the hovered tooltip, else left of it, else empty. */
    private static OptionalInt besideX(TooltipRenderEvent.Post drawnTooltip, int width, int screenWidth) {
        // Example: hovered x 100, width 150 and a 120-wide box give rightX 262, which fits on a
        // 400-wide screen (262+120+4=386). On a 380-wide screen, leftX is 100-12-120=-32, below
        // the margin, so the result is empty.
        int hoveredRight = drawnTooltip.getX() + drawnTooltip.getWidth();
        int rightX = hoveredRight + BOX_SPACING;
        if (rightX + width + SCREEN_EDGE <= screenWidth) {
            return OptionalInt.of(rightX);
        }

        int leftX = drawnTooltip.getX() - BOX_SPACING - width;
        return leftX >= SCREEN_EDGE ? OptionalInt.of(leftX) : OptionalInt.empty();
    }

    /** The worn piece's tooltip width, measured over its gathered tooltip components. */
    private static int widthOf(ItemStack worn, List<Component> lines, Optional<TooltipComponent> image,
            int mouseX, Screen screen, Font font) {
        List<ClientTooltipComponent> components = ForgeHooksClient.gatherTooltipComponents(
                worn, lines, image, mouseX, screen.f_96543_, screen.f_96544_, font, font);

        // With no components the width stays 0; otherwise it is the widest component.
        int width = 0;
        for (ClientTooltipComponent component : components) {
            width = Math.max(width, component.m_142069_(font));
        }

        return width;
    }

}
