/*
 * Player event that carries a greed flag for a crystal craft. Unlike the fields of the sibling
 * events, the flag stays mutable, so any holder of the event can change it with setGreed.
 */
package selnenor.vault.event.event;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class CraftCrystalEvent extends PlayerEvent {
    private boolean isGreed;

    /**
     * Defaults the greed flag to false.
     */
    public CraftCrystalEvent(Player player) {
        this(player, false);
    }

    public CraftCrystalEvent(Player player, boolean isGreed) {
        super(player);
        this.isGreed = isGreed;
    }

    public boolean isGreed() {
        return this.isGreed;
    }

    public void setGreed(boolean greed) {
        this.isGreed = greed;
    }
}
