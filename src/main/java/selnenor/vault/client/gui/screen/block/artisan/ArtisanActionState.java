/*
 * The checked facts for one Artisan action against the shown gear: its focus and target, how much
 * focus and stash the player has, whether it can be used and why not, what it costs, and the
 * description lines. It is rebuilt on each refresh rather than updated in place.
 */
package selnenor.vault.client.gui.screen.block.artisan;

import selnenor.vault.gear.modification.GearModification;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Re-checked view of one action and its chosen line. */
record ArtisanActionState(
    String key,
    GearModification modification,
    ItemStack material,
    @Nullable String target,
    long count,
    long stashCount,
    boolean usable,
    @Nullable Component reason,
    boolean blockedByOperation,
    int potentialUse,
    boolean refillsPotential,
    int platingCost,
    int bronzeCost,
    boolean enoughPotential,
    boolean enoughPlating,
    boolean enoughBronze,
    List<Component> description
) {

    /** A blocked action previews no resulting gear. */
    boolean hasGearPreview() {
        // The flag is also set when no gear is shown, so an empty slot hides the preview too.
        return !this.blockedByOperation;
    }
}
