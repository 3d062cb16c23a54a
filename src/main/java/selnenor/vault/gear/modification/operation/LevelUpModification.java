/*
 * Gear modification that UniqueLevelUp.apply runs after payment has been taken. It checks the gear
 * rules for LEVEL_UP again and then hands off to UniqueLevelUp.levelUp with the player's current
 * target level. The material stack and rand are ignored, because levelUp seeds its own random from
 * the target level.
 */
package selnenor.vault.gear.modification.operation;

import selnenor.vault.VaultMod;
import selnenor.vault.gear.marks.GearAction;
import selnenor.vault.gear.marks.GearRules;
import selnenor.vault.gear.modification.GearModification;
import selnenor.vault.gear.modification.UniqueLevelUp;

import java.util.Random;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Raises a piece of gear to the player's target level, re-rolling its modifiers at that level.
 * Uses no crafting resources of its own.
 */
public class LevelUpModification extends GearModification
{
    public LevelUpModification()
    {
        super(VaultMod.id("level_up"));
    }

    @Override
    public ItemStack getDisplayStack()
    {
        return UniqueLevelUp.shardStack();
    }

    /**
     * Returns false because UniqueLevelUp.apply has already charged shards and scrap before this
     * runs.
     */
    @Override
    public boolean costsCraftingResources()
    {
        return false;
    }

    @Override
    public Result doModification(ItemStack stack, ItemStack materialStack, Player player, Random rand)
    {
        // Checked again here because doModification can be reached without going through
        // UniqueLevelUp.check.
        if (!GearRules.allows(GearAction.LEVEL_UP, stack))
        {
            return Result.errorUnmodifiable();
        }

        // levelUp returns false when there is no tier config or when the target is not above the
        // current level; both cases are reported as unmodifiable.
        return UniqueLevelUp.levelUp(stack, UniqueLevelUp.targetLevel(player))
                ? Result.makeSuccess()
                : Result.errorUnmodifiable();
    }
}
