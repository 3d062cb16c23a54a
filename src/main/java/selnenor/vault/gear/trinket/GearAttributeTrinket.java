package selnenor.vault.gear.trinket;

import selnenor.vault.gear.attribute.VaultGearAttributeInstance;

import java.util.List;

/**
 * A trinket effect that adds gear attributes to its wearer, counted like those of worn gear.
 */
public interface GearAttributeTrinket {
    List<VaultGearAttributeInstance<?>> getAttributes();
}
