/*
 * Implements the chaotic reforge. It picks one rerollable line key, the aimed one if listed and
 * otherwise a random one, looks up its modifier and rolls a new modifier from the same identifier
 * at the gear's item level. The new modifier takes the old one's categories and its place in
 * whichever explicit list holds it, and then the data is written. canApply is not overridden, so
 * an empty gear is caught only here, with "no_modifiers".
 */
package selnenor.vault.gear.modification.operation;

import selnenor.vault.VaultMod;
import selnenor.vault.config.gear.VaultGearTierConfig;
import selnenor.vault.gear.VaultGearModifierHelper;
import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.marks.GearLineKeys;
import selnenor.vault.gear.modification.ArtisanLineTarget;
import selnenor.vault.gear.modification.GearModification;
import selnenor.vault.init.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Rolls one unlocked affix again (the aimed line, else one at random), at any tier its level
 * allows.
 */
public class ReforgeRandomTierModification extends GearModification {
    public ReforgeRandomTierModification() {
        super(VaultMod.id("reforge_random_tier"));
    }

    @Override
    public ItemStack getDisplayStack() {
        return new ItemStack(ModItems.CHAOTIC_FOCUS);
    }

    @Override
    public boolean aimsAtLine() {
        return true;
    }

    @Override
    public Result doModification(ItemStack stack, ItemStack materialStack, Player player, Random rand) {
        VaultGearData data = VaultGearData.read(stack);
        Optional<VaultGearTierConfig> config = VaultGearTierConfig.getConfig(stack);
        if (config.isEmpty()) {
            return Result.errorInternal();
        }
        List<String> keys = VaultGearModifierHelper.rerollableLineKeys(stack);
        if (keys.isEmpty()) {
            return Result.makeActionError("no_modifiers");
        }
        String aimed = ArtisanLineTarget.lineOf(materialStack);
        // An aim at a line that is not in keys is ignored, and the random pick gives every key the
        // same chance.
        String key = keys.contains(aimed) ? aimed : keys.get(rand.nextInt(keys.size()));
        Optional<VaultGearModifier<?>> target = GearLineKeys.find(data, key);
        // A modifier without an identifier is refused because that identifier is the only input
        // naming what generateModifier should roll.
        if (target.isEmpty() || target.get().getModifierIdentifier() == null) {
            return Result.makeActionError("no_modifiers");
        }
        VaultGearModifier<?> rolled = config.get().generateModifier(target.get().getModifierIdentifier(), data.getItemLevel(), rand);
        if (rolled == null) {
            return Result.makeActionError("no_modifiers");
        }
        for (VaultGearModifier.AffixType type : VaultGearModifier.AffixType.explicits()) {
            List<VaultGearModifier<?>> list = new ArrayList<>(data.getModifiers(type));
            // indexOf compares with equals, so the target is found in whichever list holds it. A
            // type whose list lacks it gives -1 and is left unchanged.
            int index = list.indexOf(target.get());
            if (index >= 0) {
                // Marks such as FROZEN or LEGENDARY move to the new roll, so the line keeps them
                // even though its value and tier are rolled again.
                target.get().getCategories().forEach(rolled::addCategory);
                list.set(index, rolled);
                data.setModifiers(type, list);
            }
        }
        data.write(stack);
        return Result.makeSuccess();
    }
}
