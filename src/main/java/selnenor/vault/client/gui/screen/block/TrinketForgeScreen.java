/*
 * Shows the trinket forge recipe screen by passing the container, inventory, title and the value
 * 173 to ForgeRecipeContainerScreen. It supplies that base class a crafting selector built from
 * the client's discovered trinket data through the inherited makeCraftingSelector.
 */
package selnenor.vault.client.gui.screen.block;

import selnenor.vault.block.entity.TrinketForgeTileEntity;
import selnenor.vault.client.data.ClientDiscoveredEntriesData;
import selnenor.vault.client.gui.framework.element.CraftingSelectorElement;
import selnenor.vault.client.gui.screen.block.base.ForgeRecipeContainerScreen;
import selnenor.vault.container.TrinketForgeContainer;

import javax.annotation.Nonnull;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class TrinketForgeScreen extends ForgeRecipeContainerScreen<TrinketForgeTileEntity, TrinketForgeContainer> {

    public TrinketForgeScreen(TrinketForgeContainer container, Inventory inventory, Component title) {
        super(container, inventory, title, 173);
    }

    @Nonnull
    @Override
    protected CraftingSelectorElement<?> createCraftingSelector() {
        return makeCraftingSelector(ClientDiscoveredEntriesData.Trinkets.getObserverTrinkets());
    }

}
