/*
 * Turns the vanilla air bubble row into a movable HUD piece. In play, render borrows Forge's air
 * element, temporarily overriding the shared right_height counter and translating the pose so the
 * row lands at the piece origin. In the editor, when no air is being lost, it paints a row of
 * sample bubbles instead. The home spot sits 10 pixels higher when HungerPiece draws the classic
 * food row, which takes the -30 spot directly below.
 */
package selnenor.vault.client.hud.piece.modern;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.hud.HudAnchor;
import selnenor.vault.client.hud.HudGroup;
import selnenor.vault.client.hud.HudPiece;
import selnenor.vault.client.hud.HudPieceContext;
import selnenor.vault.client.hud.HudSpot;
import selnenor.vault.client.render.hud.VaultHudPlayer;
import selnenor.vault.client.render.hud.modern.ModernHud;

import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.gui.ForgeIngameGui;

/**
 * The air bubbles, drawn by Forge's {@code AIR_LEVEL_ELEMENT}. Only shown while underwater or out
 * of breath; the spot depends on whether hunger is drawn as a chip or as the classic row.
 */
final class AirBubblesPiece implements HudPiece
{
    private static final Component TITLE = new TextComponent("Air Bubbles");

    /** Spot used while hunger is drawn as a chip. */
    private static final HudSpot BESIDE_CHIP = HudSpot.aboveHotbar(HudAnchor.BOTTOM_RIGHT, 91f, -40f);
    /** Spot above the classic hunger row. */
    private static final HudSpot ABOVE_ROW = HudSpot.aboveHotbar(HudAnchor.BOTTOM_RIGHT, 91f, -50f);

    private static final int ROW_HEIGHT = 9;
    /** Sample bubbles drawn while editing. */
    private static final int SAMPLE_BUBBLES = 7;
    /** Step between bubbles in a row. */
    private static final int BUBBLE_STEP = 8;

    @Override public String id()
    {
        return "air_bubbles";
    }

    @Override public Component title()
    {
        return TITLE;
    }

    @Override public HudGroup group()
    {
        return HudGroup.PLAYER;
    }

    @Override public String description()
    {
        return "Only underwater.";
    }

    @Override public HudSpot homeSpot()
    {
        return HungerPiece.classicRow() ? ABOVE_ROW : BESIDE_CHIP;
    }

    @Override public int width()
    {
        // The width is 81 pixels, a vanilla ten-icon row (10 × 8 + 1), so the piece covers the
        // strip the air element draws into.
        return 81;
    }

    @Override public int height()
    {
        return ROW_HEIGHT;
    }

    @Override public boolean appliesNow()
    {
        Player player = VaultHudPlayer.get();
        // Needs the survival elements and a player, then either the fluid-tag check or an air
        // supply below its maximum, so the row stays up while air refills after leaving the fluid.
        return ModernPieces.drawsSurvivalElements() && player != null
            && (player.m_204029_(FluidTags.f_13131_) || player.m_20146_() < player.m_6062_());
    }

    @Override public String conditionLabel()
    {
        return "underwater";
    }

    @Override public void render(HudPieceContext context)
    {
        PoseStack poseStack = context.poseStack();
        // With nothing to draw in play, the method stops here, and only the editor gets the sample
        // row.
        if (!appliesNow())
        {
            if (context.editing())
                drawSample(poseStack);
            return;
        }
        ForgeIngameGui gui = ModernPieces.gui();
        // Forge places the air row by right_height and raises it afterwards; pin it for this draw
        // and restore it after.
        int baseline = gui.right_height;
        // 39 is the hotbar's 29 plus 10, so the row's top is at screenHeight - 39 before
        // translation, whatever earlier right-side elements had added.
        gui.right_height = 10 + 29;
        poseStack.m_85836_();
        // Moves the row start (screen centre + 91 - 81) to x 0 and its top (screenHeight - 39) to
        // y 0. For example, on a 400-wide screen x 210 maps to 0.
        poseStack.m_85837_(-(context.screenWidth() / 2 + 91 - 81), -(context.screenHeight() - 39), 0);
        ForgeIngameGui.AIR_LEVEL_ELEMENT.render(gui, poseStack, context.partialTicks(), context.screenWidth(), context.screenHeight());
        poseStack.m_85849_();
        // The counter is restored after the pop, so later right-side elements stack from the
        // height they would otherwise have had.
        gui.right_height = baseline;
    }

    /** A full row of held breath for the editor, so its spot isn't empty space while adjusting. */
    private static void drawSample(PoseStack poseStack)
    {
        // Sets blend, the textured shader, a white tint and the icon sheet itself, because this
        // path draws without the Forge element.
        RenderSystem.m_69478_();
        RenderSystem.m_157427_(GameRenderer::m_172817_);
        ModernHud.whiteShaderColour();
        RenderSystem.m_157456_(0, GuiComponent.f_93098_);
        for (int bubble = 0; bubble < SAMPLE_BUBBLES; bubble++)
            GuiComponent.m_93133_(poseStack,
                81 - ROW_HEIGHT - bubble * BUBBLE_STEP, 0,
                16, 18, ROW_HEIGHT, ROW_HEIGHT, 256, 256);
    }
}
