/*
 * Exposes a gear input container and a check that a player may still use its holder.
 */
package selnenor.vault.block.entity;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;

public interface ArtisanGearHolder {
    SimpleContainer getGearInput();

    boolean stillValid(Player player);
}
