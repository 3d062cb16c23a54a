// Stand-in for Curios: top.theillusivec4.curios.client.gui.CuriosScreen (the mixin target: the fields and method its mixin reaches; draws nothing).
package top.theillusivec4.curios.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import top.theillusivec4.curios.common.inventory.container.CuriosContainer;

public class CuriosScreen extends AbstractContainerScreen<CuriosContainer> {
    static final ResourceLocation CURIO_INVENTORY = new ResourceLocation("curios", "textures/gui/inventory.png");
    private static final ResourceLocation CREATIVE_INVENTORY_TABS = new ResourceLocation("textures/gui/container/creative_inventory/tabs.png");
    private static float currentScroll;
    public boolean hasScrollBar;

    public CuriosScreen(CuriosContainer menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
    }

    /** Places the render toggle buttons beside the visible curio slots; this stand-in has none. */
    public void updateRenderButtons() {
    }

    @Override
    protected void m_7286_(PoseStack poseStack, float partialTicks, int mouseX, int mouseY) {
    }
}
