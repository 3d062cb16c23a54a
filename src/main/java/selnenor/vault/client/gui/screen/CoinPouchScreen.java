/*
 * Builds the coin pouch container screen from framework elements: a window background, the slot
 * grid and two labels, each placed by a layout callback relative to the GUI rectangle. The
 * constructor sets the GUI size before adding any element, so each layout reads the 176 by 166
 * rectangle. The render override wraps the superclass pass between two extra calls on the same
 * pose.
 */
package selnenor.vault.client.gui.screen;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.ScreenRenderers;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.LabelElement;
import selnenor.vault.client.gui.framework.element.NineSliceElement;
import selnenor.vault.client.gui.framework.element.SlotsElement;
import selnenor.vault.client.gui.framework.render.ScreenTooltipRenderer;
import selnenor.vault.client.gui.framework.screen.AbstractElementContainerScreen;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.text.LabelTextStyle;
import selnenor.vault.container.inventory.CoinPouchContainer;
import selnenor.vault.init.ModItems;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.world.entity.player.Inventory;

public class CoinPouchScreen extends AbstractElementContainerScreen<CoinPouchContainer> {
    public CoinPouchScreen(CoinPouchContainer container, Inventory playerInventory, Component title) {
        // Elements are registered in this order: background, slots, inventory label, pouch label.
        super(container, playerInventory, title, ScreenRenderers.getImmediate(), ScreenTooltipRenderer::create);

        // Resize GUI
        this.setGuiSize(Spatials.size(176, 166));

        // Render rectangular window
        this.addElement(
                new NineSliceElement(this.getGuiSpatial(), ScreenTextures.DEFAULT_WINDOW_BACKGROUND)
                        .layout((screen, gui, parent, world) -> world
                                .translateXY(gui)
                                .size(Spatials.copy(gui))));

        // Render coin pouch slots
        this.addElement(
                new SlotsElement(this)
                        .layout((screen, gui, parent, world) -> world.positionXY(gui)));

        // Render player inventory label
        MutableComponent inventoryName = playerInventory.m_5446_().m_6881_();
        // The inventory label and the pouch label receive the same style value, so the two titles
        // render alike.
        inventoryName.m_130948_(Style.f_131099_.m_178520_(0xFF3F3F3F));

        // Position (8, 72) is relative to the GUI corner because the layout translates it by gui,
        // so on the 176 by 166 window the label sits 72 pixels below the top edge.
        this.addElement(
                new LabelElement(Spatials.positionXY(8, 72), inventoryName, LabelTextStyle.defaultStyle())
                        .layout((screen, gui, parent, world) -> world.translateXY(gui)));

        // Render coin pouch label
        MutableComponent pouchName = new TranslatableComponent(ModItems.COIN_POUCH.m_5524_()).m_130940_(ChatFormatting.DARK_GRAY);
        // This call comes after the DARK_GRAY formatting and passes the same style value as the
        // inventory label.
        pouchName.m_130948_(Style.f_131099_.m_178520_(0xFF3F3F3F));

        // The layout adds the GUI corner to (8, 7), so the label follows the window when it moves.
        this.addElement(
                new LabelElement(Spatials.positionXY(8, 7), pouchName, LabelTextStyle.defaultStyle())
                        .layout((screen, gui, parent, world) -> world.translateXY(gui)));
    }

    @Override
    public void m_6305_(PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        // These three calls run in a fixed order each frame: m_7333_ on the pose first, then the
        // superclass pass with every argument, then m_7025_ with only the mouse position. Moving
        // one changes which output ends up on top.
        this.m_7333_(poseStack);
        super.m_6305_(poseStack, mouseX, mouseY, partialTick);
        this.m_7025_(poseStack, mouseX, mouseY);
    }

    /**
     * Passes straight through to the superclass with the same arguments.
     */
    @Override
    protected void m_7286_(PoseStack poseStack, float partialTick, int mouseX, int mouseY) {
        super.m_7286_(poseStack, partialTick, mouseX, mouseY);
    }
}
