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
        m_93172_(poseStack, this.f_97735_, this.f_97736_, this.f_97735_ + this.f_97726_, this.f_97736_ + this.f_97727_, 0xFFC6C6C6);
        for (Slot slot : this.f_97732_.f_38839_) {
            int x = this.f_97735_ + slot.f_40220_;
            int y = this.f_97736_ + slot.f_40221_;
            m_93172_(poseStack, x - 1, y - 1, x + 17, y + 17, 0xFF8B8B8B);
        }
    }
}
