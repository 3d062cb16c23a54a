/*
 * Shows hunger either as a single drumstick chip from ModernVitals or as the vanilla drumstick row
 * borrowed from Forge's food element. The HUD_HUNGER_LOOK option picks the look and with it the
 * home spot, the width and whether the number option is offered. classicRow is package-visible and
 * AirBubblesPiece uses it to pick its own spot. For the classic look, render pins Forge's
 * right_height, translates the pose onto the piece origin and restores the counter afterwards.
 */
package selnenor.vault.client.hud.piece.modern;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.screen.options.entry.CycleEntry;
import selnenor.vault.client.gui.screen.options.entry.OptionBindings;
import selnenor.vault.client.gui.screen.options.entry.OptionEntry;
import selnenor.vault.client.hud.HudAnchor;
import selnenor.vault.client.hud.HudGroup;
import selnenor.vault.client.hud.HudPiece;
import selnenor.vault.client.hud.HudPieceContext;
import selnenor.vault.client.hud.HudSpot;
import selnenor.vault.client.render.hud.VaultHudPlayer;
import selnenor.vault.client.render.hud.modern.HudHungerLook;
import selnenor.vault.client.render.hud.modern.HudHungerNumber;
import selnenor.vault.client.render.hud.modern.ModernVitals;
import selnenor.vault.init.ModOptions;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.gui.ForgeIngameGui;

/** Hunger: a drumstick chip, or the vanilla row as the classic. */
final class HungerPiece implements HudPiece
{
    private static final Component TITLE = new TextComponent("Hunger");

    /**
     * The chip and the row use different anchors and offsets, so switching the look also moves the
     * home spot.
     */
    private static final HudSpot CHIP_HOME = HudSpot.aboveHotbar(HudAnchor.BOTTOM_LEFT, 94f, -30f);
    private static final HudSpot ROW_HOME = HudSpot.aboveHotbar(HudAnchor.BOTTOM_RIGHT, 91f, -30f);

    private static final int ROW_HEIGHT = 9;

    @Override public String id()
    {
        return "hunger";
    }

    @Override public Component title()
    {
        return TITLE;
    }

    @Override public HudGroup group()
    {
        return HudGroup.PLAYER;
    }

    static boolean classicRow()
    {
        return ModOptions.HUD_HUNGER_LOOK.getValue() == HudHungerLook.CLASSIC_ROW;
    }

    @Override public HudSpot homeSpot()
    {
        return classicRow() ? ROW_HOME : CHIP_HOME;
    }

    @Override public int width()
    {
        // The classic row is ten 8-pixel icons plus one, 81 pixels, the same width as the air
        // bubble row.
        if (classicRow())
            return 10 * 8 + 1;
        Player player = VaultHudPlayer.get();
        // With no player the chip is sized for a full 20-point food bar.
        int food = player == null ? 20 : player.m_36324_().m_38702_();
        return ModernVitals.foodChipWidth(food, ModOptions.HUD_HUNGER_NUMBER.getValue());
    }

    @Override public int height()
    {
        return ROW_HEIGHT;
    }

    @Override public boolean appliesNow()
    {
        Player player = VaultHudPlayer.get();
        // Hidden while riding a living entity.
        return ModernPieces.drawsSurvivalElements() && player != null
            && !(player.m_20202_() instanceof LivingEntity);
    }

    @Override public List<OptionEntry> lookOptions()
    {
        return List.of(
            OptionBindings.cycle(ModOptions.HUD_HUNGER_LOOK, ModernPieces.TAB, "", "Look", "",
                List.of(
                    CycleEntry.Choice.of(HudHungerLook.ONE_DRUMSTICK, "One drumstick"),
                    CycleEntry.Choice.of(HudHungerLook.CLASSIC_ROW, "Classic row"))),
            OptionBindings.cycle(ModOptions.HUD_HUNGER_NUMBER, ModernPieces.TAB, "", "Number", "", List.of(
                CycleEntry.Choice.of(HudHungerNumber.PERCENT, "Percent"),
                CycleEntry.Choice.of(HudHungerNumber.FOOD_POINTS, "Food points"),
                CycleEntry.Choice.of(HudHungerNumber.NONE, "None")))
                .shownWhen(() -> !classicRow()));
    }

    @Override public void render(HudPieceContext context)
    {
        Player player = VaultHudPlayer.get();
        // Both looks read the player's food data, so nothing is drawn without a player.
        if (player == null)
            return;
        if (!classicRow())
        {
            ModernVitals.drawFoodChip(context.poseStack(), player, 0, 0,
                ModOptions.HUD_HUNGER_NUMBER.getValue());
            return;
        }
        // Draw Forge's vanilla food row at the piece's spot, pinning right_height for the draw and
        // restoring it after.
        ForgeIngameGui gui = ModernPieces.gui();
        PoseStack poseStack = context.poseStack();
        int baseline = gui.right_height;
        // 39 is the hotbar's 29 plus 10, pinned so the row's top is at screenHeight - 39 whatever
        // earlier right-side elements had added.
        gui.right_height = 39;
        poseStack.m_85836_();
        // Moves the row start (centre + 91 - 81) to x 0 and its top to y 0. This is the same shift
        // AirBubblesPiece uses, so the two rows line up horizontally.
        poseStack.m_85837_(-(context.screenWidth() / 2 + 91 - 81), -(context.screenHeight() - 39), 0);
        ForgeIngameGui.FOOD_LEVEL_ELEMENT.render(gui, poseStack, context.partialTicks(), context.screenWidth(), context.screenHeight());
        poseStack.m_85849_();
        // Restored so later right-side elements stack from the height they would otherwise have
        // had.
        gui.right_height = baseline;
    }
}
