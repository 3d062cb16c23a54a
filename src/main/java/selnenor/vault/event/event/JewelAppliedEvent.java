/*
 * Player event that records which tool stack jewels were applied to and how many. Both values are
 * fixed at construction.
 */
package selnenor.vault.event.event;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class JewelAppliedEvent extends PlayerEvent {
    private final ItemStack tool;
    /**
     * Stored as given, with no range check, so a zero or negative count passes through unchanged.
     */
    private final int jewelCount;

    public JewelAppliedEvent(Player player, ItemStack tool, int jewelCount) {
        super(player);
        this.tool = tool;
        this.jewelCount = jewelCount;
    }

    public ItemStack getTool() {
        return this.tool;
    }

    public int getJewelCount() {
        return this.jewelCount;
    }
}
