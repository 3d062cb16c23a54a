/*
 * Declares read access to a vault gear item's data on top of ReadOnlyGearData: its item level,
 * rarity, state and repair slot counts, plus its modifiers looked up by id, listed by affix type
 * or iterated across all affixes, and a stream of every attribute instance.
 */
package selnenor.vault.gear.data;

import selnenor.vault.gear.VaultGearRarity;
import selnenor.vault.gear.VaultGearState;
import selnenor.vault.gear.attribute.VaultGearAttributeInstance;
import selnenor.vault.gear.attribute.VaultGearModifier;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

public interface ReadOnlyVaultGearData extends ReadOnlyGearData {
    int getItemLevel();

    VaultGearRarity getRarity();

    VaultGearState getState();

    int getRepairSlots();

    int getUsedRepairSlots();

    /**
     * Checks if an item contains a modifier with the specified id.
     *
     * @param id modifier id
     * @return Returns true if the item contains a modifier with that id
     */
    boolean hasModifier(ResourceLocation id);

    List<VaultGearModifier<?>> getModifiers(VaultGearModifier.AffixType type);

    Iterable<VaultGearModifier<?>> getAllModifierAffixes();

    Stream<? extends VaultGearAttributeInstance<?>> getAllAttributes();
}
