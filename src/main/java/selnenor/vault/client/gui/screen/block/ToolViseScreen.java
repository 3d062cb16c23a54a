package selnenor.vault.client.gui.screen.block;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.container.ToolViseContainerMenu;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/**
 * The retired tool vise: what it still holds, in a row over the player's inventory, to be taken out.
 */
public class ToolViseScreen extends AbstractContainerScreen<ToolViseContainerMenu> {
    public ToolViseScreen(ToolViseContainerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void m_7286_(PoseStack poseStack, float partialTick, int mouseX, int mouseY) {
        drawPanel(poseStack, this);
    }

    /** A plain grey panel with a frame behind each of the menu's slots (also the wardrobe's background). */
    static void drawPanel(PoseStack poseStack, AbstractContainerScreen<?> screen) {
        int left = screen.getGuiLeft();
        int top = screen.getGuiTop();
        m_93172_(poseStack, left, top, left + screen.getXSize(), top + screen.getYSize(), 0xFFC6C6C6);
        for (Slot slot : screen.m_6262_().f_38839_) {
            m_93172_(poseStack, left + slot.f_40220_ - 1, top + slot.f_40221_ - 1, left + slot.f_40220_ + 17, top + slot.f_40221_ + 17, 0xFF8B8B8B);
        }
    }
}
