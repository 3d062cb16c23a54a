/*
 * Declares one method through which an implementer supplies its VaultGearRarity.
 */
package selnenor.vault.item.gear;

import selnenor.vault.gear.VaultGearRarity;

public interface IStaticRarity {
    VaultGearRarity getStaticRarity();
}
