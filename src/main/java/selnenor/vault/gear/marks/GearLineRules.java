/*
 * Decides which single modifier lines artisan foci and imbuing may change, and recognizes etching
 * rolls and legendary unique effects. Each rule reads only the line's categories or attribute, not
 * the gear around it.
 */
package selnenor.vault.gear.marks;

import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.etching.EtchingMigration;
import selnenor.vault.gear.unique.UniqueEffects;

/**
 * The rules about individual gear <b>lines</b> — the modifiers, not the gear.
 */
public final class GearLineRules {

    private GearLineRules() {
    }

    /** Whether artisan foci may change this line. */
    public static boolean focusCanTouch(VaultGearModifier<?> line) {
        // A line is off-limits to foci if any of its categories forbids it or if it rolls on an
        // etching attribute.
        return line.hasNoCategoryMatching(VaultGearModifier.AffixCategory::cannotBeModifiedByArtisanFoci)
                && !isEtchingRoll(line);
    }

    /** Whether imbuing may change this line. */
    public static boolean imbueCanTouch(VaultGearModifier<?> line) {
        // Imbuing skips legendary, frozen, corrupted and legacy lines; unlike the focus rule,
        // etching rolls are not excluded here.
        return line.hasNoCategoryMatching(category ->
                category == VaultGearModifier.AffixCategory.LEGENDARY
                        || category == VaultGearModifier.AffixCategory.FROZEN
                        || category == VaultGearModifier.AffixCategory.CORRUPTED
                        || category == VaultGearModifier.AffixCategory.LEGACY
        );
    }

    /** A roll on an etching attribute. */
    public static boolean isEtchingRoll(VaultGearModifier<?> line) {
        return EtchingMigration.isEtchingAttribute(line.getAttribute());
    }

    /** A legendary line that is a unique effect. */
    public static boolean isLegendaryUniqueEffect(VaultGearModifier<?> line) {
        // Needs both the LEGENDARY category and UniqueEffects recognizing the line.
        return line.hasCategory(VaultGearModifier.AffixCategory.LEGENDARY)
                && UniqueEffects.isUniqueEffect(line);
    }
}
