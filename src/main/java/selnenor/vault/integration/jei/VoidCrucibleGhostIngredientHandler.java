/*
 * Lets JEI drag items onto the Void Crucible blacklist screen as ghost ingredients. getTargets
 * builds one 16x16 drop area for each free cell of a 6-by-9 grid, placed from the container's
 * offset. Each area's accept sends the dropped stack and that cell's index to the server in a
 * VoidCrucibleGhostSlotMessage. The blacklist is not edited on the client here. Non-item
 * ingredients, items without a registry name, and a container with no tile entity all give an
 * empty list.
 */
package selnenor.vault.integration.jei;

import selnenor.vault.client.gui.screen.void_stone.VoidCrucibleScreen;
import selnenor.vault.container.VoidCrucibleContainer;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.VoidCrucibleGhostSlotMessage;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.gui.handlers.IGhostIngredientHandler;

import net.minecraft.client.renderer.Rect2i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public class VoidCrucibleGhostIngredientHandler implements IGhostIngredientHandler<VoidCrucibleScreen.Blacklist>
{
    @NotNull
    @Override
    public <I> List<Target<I>> getTargets(VoidCrucibleScreen.@NotNull Blacklist screen, @NotNull I ingredient, boolean doStart)
    {
        final List<Target<I>> targets = new ArrayList<>();

        // Only ItemStack ingredients get targets; any other ingredient type falls through to the
        // empty list.
        if (ingredient instanceof final ItemStack ghostStack)
        {
            if (ghostStack.m_41720_().getRegistryName() == null)
                return targets;

            final VoidCrucibleContainer.Blacklist container = screen.m_6262_();
            if (container.getTileEntity() == null)
                return targets;

            // Grab the initial position of the blacklist area
            final int xOffset = container.getOffset().x;
            final int yOffset = container.getOffset().y;

            // Six rows of nine columns make 54 cells, numbered row by row: row 2, column 3 is
            // index 3 + 2 * 9 = 21.
            for (int row = 0; row < 6; ++row)
            {
                for (int col = 0; col < 9; ++col)
                {
                    // The current slot index
                    final int slotIndex = col + row * 9;

                    // Only add targets to slots past the current blacklist entries
                    final List<ResourceLocation> blacklist = container.getBlacklist();
                    // Entries fill the cells from index 0, so only indices at or past the list
                    // size are free. With 10 entries, cells 10 to 53 get targets, and a list of 54
                    // or more gives none.
                    final boolean slotFree = slotIndex >= blacklist.size();
                    if (slotFree)
                    {
                        // Cells are 18 pixels apart, so column 3 starts at xOffset + 54, while the
                        // drop area itself is only 16 pixels wide.
                        final int x = xOffset + col * 18;
                        final int y = yOffset + row * 18;
                        final int finalSlotIndex = slotIndex;

                        targets.add(new Target<>()
                        {
                            @NotNull
                            @Override
                            public Rect2i getArea()
                            {
                                // Adds the screen's left and top edges so the area is in screen
                                // coordinates; these edges are read each time the area is asked
                                // for.
                                return new Rect2i(screen.getGuiLeft() + x, screen.getGuiTop() + y, 16, 16);
                            }

                            @Override
                            public void accept(@NotNull I ingredient)
                            {
                                if (ingredient instanceof final ItemStack stack)
                                {
                                    // The ingredient that is actually dropped is checked again on
                                    // its own, since accept receives it separately from the one
                                    // getTargets was built for.
                                    if (stack.m_41720_().getRegistryName() == null)
                                        return;

                                    ModNetwork.CHANNEL.sendToServer(new VoidCrucibleGhostSlotMessage(stack, finalSlotIndex));
                                }
                            }
                        });
                    }
                }
            }
        }

        return targets;
    }

    /**
     * There is nothing to clean up, because each target holds only its fixed position and index.
     */
    @Override
    public void onComplete()
    {

    }
}
