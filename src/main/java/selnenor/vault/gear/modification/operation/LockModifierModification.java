/*
 * Implements the lock operation, which adds the FROZEN category to one affix line. canApply
 * refuses with "no_modifiers" when rerollableLineKeys is empty. doModification chooses the line
 * the material stack aims at if that line is still rerollable. Otherwise it picks a random key
 * from a pool, and for a player with the greed node's freeze that pool is narrowed to legendary
 * lines. aimsAtLine returns true for this operation.
 */
package selnenor.vault.gear.modification.operation;

import selnenor.vault.VaultMod;
import selnenor.vault.gear.VaultGearModifierHelper;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.marks.GearLineKeys;
import selnenor.vault.gear.modification.ArtisanLineTarget;
import selnenor.vault.gear.modification.GearModification;
import selnenor.vault.greed.GreedNodeHelper;
import selnenor.vault.init.ModItems;

import java.util.List;
import java.util.Optional;
import java.util.Random;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Freezes one affix (the aimed line, else one at random; a legendary one for a player with the greed
 * cryonic freeze) so that no later focus changes it.
 */
public class LockModifierModification extends GearModification {
    public LockModifierModification() {
        super(VaultMod.id("lock_modifier"));
    }

    @Override
    public ItemStack getDisplayStack() {
        return new ItemStack(ModItems.CRYONIC_FOCUS);
    }

    @Override
    public boolean aimsAtLine() {
        return true;
    }

    @Override
    public Result canApply(ItemStack stack, ItemStack materialStack, Player player, Random rand) {
        Result result = super.canApply(stack, materialStack, player, rand);
        if (result.success() && VaultGearModifierHelper.rerollableLineKeys(stack).isEmpty()) {
            return Result.makeActionError("no_modifiers");
        }
        return result;
    }

    @Override
    public Result doModification(ItemStack stack, ItemStack materialStack, Player player, Random rand) {
        VaultGearData data = VaultGearData.read(stack);
        List<String> keys = VaultGearModifierHelper.rerollableLineKeys(stack);
        // Repeats canApply's check. It also keeps the pool below non-empty for nextInt, since the
        // pool is either keys itself or a non-empty subset filtered from it.
        if (keys.isEmpty()) {
            return Result.makeActionError("no_modifiers");
        }
        String aimed = ArtisanLineTarget.lineOf(materialStack);
        // With the greed node's freeze, an unaimed focus always freezes a legendary affix where the gear has one.
        List<String> legendary = GreedNodeHelper.hasCryonicFocusFreeze(player) ? keys.stream()
                .filter(line -> GearLineKeys.find(data, line).filter(modifier -> modifier.hasCategory(VaultGearModifier.AffixCategory.LEGENDARY)).isPresent())
                .toList() : List.of();
        // An empty legendary list falls back to every rerollable key. That happens for a player
        // without the node or for gear with no legendary line.
        List<String> pool = legendary.isEmpty() ? keys : legendary;
        // An aim that names a key in the list wins over the legendary pool. With keys [a, b, c]
        // and legendary [c], an aim at b picks b, while an aim at a missing line always picks c.
        String key = keys.contains(aimed) ? aimed : pool.get(rand.nextInt(pool.size()));
        Optional<VaultGearModifier<?>> target = GearLineKeys.find(data, key);
        if (target.isEmpty()) {
            return Result.makeActionError("no_modifiers");
        }
        target.get().addCategory(VaultGearModifier.AffixCategory.FROZEN);
        data.write(stack);
        return Result.makeSuccess();
    }
}
