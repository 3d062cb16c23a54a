package selnenor.vault.event.event;

import selnenor.vault.gear.crafting.recipe.VaultForgeRecipe;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * Posted after a player crafts at one of the forges; carries the recipe crafted.
 */
public class ForgeGearEvent extends PlayerEvent {
    private final VaultForgeRecipe recipe;

    public ForgeGearEvent(Player player, VaultForgeRecipe recipe) {
        super(player);
        this.recipe = recipe;
    }

    public VaultForgeRecipe getRecipe() {
        return this.recipe;
    }
}
