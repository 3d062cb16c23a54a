/*
 * Shows whose spirit the extractor holds and the items that spirit carries, read once from the
 * menu's tile entity each time the screen is set up. The items are copied into the screen's own
 * list, and the background draws them in a grid from that list. The single button sends the tile's
 * position in a SpiritExtractorMessage. It can be clicked only while a spirit is held.
 */
package selnenor.vault.client.gui.screen.block;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.block.entity.SpiritExtractorTileEntity;
import selnenor.vault.container.SpiritExtractorContainer;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.SpiritExtractorMessage;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * The spirit extractor: whose spirit it holds and the items the spirit carries, with a button that asks the server to
 * recover them. Laid out from the extractor when opened, and again when the server says it changed.
 */
public class SpiritExtractorScreen extends AbstractContainerScreen<SpiritExtractorContainer> {
    /**
     * Stays empty until setup fills it, so the label method never reads a null.
     */
    private Component owner = TextComponent.f_131282_;
    /**
     * This list is cleared and refilled on each setup, so a rebuild never shows an item twice.
     */
    private final List<ItemStack> items = new ArrayList<>();

    public SpiritExtractorScreen(SpiritExtractorContainer menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        SpiritExtractorTileEntity tile = this.f_97732_.getTile();
        // A spirit counts as held only with a tile and a present profile. The get() on the next
        // line relies on this check having passed.
        boolean held = tile != null && tile.getGameProfile().isPresent();
        this.owner = new TextComponent(held ? "Spirit of " + tile.getGameProfile().get().getName() : "No spirit");
        this.items.clear();
        if (held) {
            this.items.addAll(tile.getItems());
        }
        // Anchored 28 px above the window's bottom edge, spanning the width less 8 px on each
        // side.
        Button recover = this.m_142416_(new Button(this.f_97735_ + 8, this.f_97736_ + this.f_97727_ - 28, this.f_97726_ - 16, 20,
                new TextComponent("Recover items"), pressed -> ModNetwork.CHANNEL.sendToServer(new SpiritExtractorMessage(this.f_97732_.getTilePos()))));
        recover.f_93623_ = held;
    }

    @Override
    protected void m_7286_(PoseStack poseStack, float partialTick, int mouseX, int mouseY) {
        m_93172_(poseStack, this.f_97735_, this.f_97736_, this.f_97735_ + this.f_97726_, this.f_97736_ + this.f_97727_, 0xFFC6C6C6);
        for (int i = 0; i < this.items.size(); i++) {
            // Nine items per row in 18 px cells, starting at (8, 30). For example, item 10 falls
            // in column 1, row 1, at left + 26, top + 48.
            int x = this.f_97735_ + 8 + (i % 9) * 18;
            int y = this.f_97736_ + 30 + (i / 9) * 18;
            this.f_96542_.m_115203_(this.items.get(i), x, y);
            this.f_96542_.m_115169_(this.f_96547_, this.items.get(i), x, y);
        }
    }

    @Override
    protected void m_7027_(PoseStack poseStack, int mouseX, int mouseY) {
        this.f_96547_.m_92889_(poseStack, this.f_96539_, (float) this.f_97728_, (float) this.f_97729_, 4210752);
        // The owner line is drawn at a fixed 18 px down, under the title, in the same colour.
        this.f_96547_.m_92889_(poseStack, this.owner, (float) this.f_97728_, 18.0F, 4210752);
    }
}
