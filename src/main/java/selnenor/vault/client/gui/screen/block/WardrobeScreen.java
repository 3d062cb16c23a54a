/*
 * Builds the wardrobe's two tabs and its Swap and Solid Render buttons when the screen is set up.
 * Every button sends the wardrobe's block position to the server. Which tab is showing is read
 * from the menu's type, a Hotbar menu meaning the hotbar tab. The background reuses
 * ToolViseScreen.drawPanel, so the grey panel and slot frames follow the menu's slots.
 */
package selnenor.vault.client.gui.screen.block;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.container.WardrobeContainer;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ServerboundWardrobeSwapMessage;
import selnenor.vault.network.message.ServerboundWardrobeTabMessage;
import selnenor.vault.network.message.ServerboundWardrobeToggleSolidRenderMessage;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.entity.player.Inventory;

/**
 * The wardrobe: its stored gear (or, on the other tab, its stored hotbar) over the player's inventory. Two tabs
 * switch between gear and hotbar, Swap trades the shown set with the player's own, and Solid Render switches how the
 * wardrobe draws its stored gear.
 */
public class WardrobeScreen extends AbstractContainerScreen<WardrobeContainer> {
    public WardrobeScreen(WardrobeContainer menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        BlockPos pos = this.f_97732_.getTilePos();
        // The view is fixed at setup time; switching tabs relies on the server to reopen the
        // screen with the other menu.
        boolean hotbar = this.f_97732_ instanceof WardrobeContainer.Hotbar;
        // The tabs sit 22 px above the window, 60 px wide. The second tab, at +62, leaves a 2 px
        // gap between them.
        Button gearTab = this.m_142416_(new Button(this.f_97735_, this.f_97736_ - 22, 60, 20, new TextComponent("Gear"),
                pressed -> ModNetwork.CHANNEL.sendToServer(new ServerboundWardrobeTabMessage(pos, ServerboundWardrobeTabMessage.Tab.GEAR))));
        // The tab for the view already showing is switched off, so only the other tab can be
        // clicked.
        gearTab.f_93623_ = hotbar;
        Button hotbarTab = this.m_142416_(new Button(this.f_97735_ + 62, this.f_97736_ - 22, 60, 20, new TextComponent("Hotbar"),
                pressed -> ModNetwork.CHANNEL.sendToServer(new ServerboundWardrobeTabMessage(pos, ServerboundWardrobeTabMessage.Tab.HOTBAR))));
        hotbarTab.f_93623_ = !hotbar;
        // The captured hotbar flag tells the server which set to swap, the gear or the hotbar.
        this.m_142416_(new Button(this.f_97735_ + 8, this.f_97736_ + 44, 60, 20, new TextComponent("Swap"),
                pressed -> ModNetwork.CHANNEL.sendToServer(new ServerboundWardrobeSwapMessage(pos, hotbar))));
        this.m_142416_(new Button(this.f_97735_ + 72, this.f_97736_ + 44, 96, 20, new TextComponent("Solid Render"),
                pressed -> ModNetwork.CHANNEL.sendToServer(new ServerboundWardrobeToggleSolidRenderMessage(pos))));
    }

    @Override
    protected void m_7286_(PoseStack poseStack, float partialTick, int mouseX, int mouseY) {
        // Slot frames are drawn from the menu's slots, so both tabs get correct frames without a
        // texture.
        ToolViseScreen.drawPanel(poseStack, this);
    }
}
