// Stand-in for Minecraft 1.18.2: net.minecraft.client.gui.screens.inventory.ContainerScreen (the game's screen for its
// generic 9xN chest menus; drawing does nothing).
package net.minecraft.client.gui.screens.inventory;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;

public class ContainerScreen extends AbstractContainerScreen<ChestMenu> implements MenuAccess<ChestMenu> {

    public ContainerScreen(ChestMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.f_97727_ = 114 + menu.m_39265_() * 18;
        this.f_97731_ = this.f_97727_ - 94;
    }

    @Override
    protected void m_7286_(PoseStack poseStack, float partialTick, int mouseX, int mouseY) {
    }
}
