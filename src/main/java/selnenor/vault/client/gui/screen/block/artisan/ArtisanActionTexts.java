/*
 * Builds the heading text for each Artisan action. Line-aiming actions are named after the aimed
 * line, read from the gear's vault data. Other actions use a fixed title table and fall back to
 * the focus item's display name.
 */
package selnenor.vault.client.gui.screen.block.artisan;

import selnenor.vault.gear.attribute.VaultGearModifier;
import selnenor.vault.gear.attribute.ability.AbilityLevelAttribute;
import selnenor.vault.gear.data.GearDataCache;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.marks.GearLineKeys;
import selnenor.vault.gear.modification.GearModification;
import selnenor.vault.init.ModGearModifications;

import java.util.Map;
import java.util.Optional;

import net.minecraft.world.item.ItemStack;

/** Titles for the Artisan actions. */
final class ArtisanActionTexts {

    /** Title of a line-aiming action before a line is picked. */
    private static final String AIM_TITLE = "Reroll a line you pick";
    private static final String AIMED_TITLE_PREFIX = "Reroll ";

    /**
     * Map.ofEntries rejects duplicate keys when the class loads, so each modification can appear
     * only once here.
     */
    private static final Map<GearModification, String> TITLES = Map.ofEntries(
            Map.entry(ModGearModifications.REFORGE_ALL_MODIFIERS,   "Reroll every affix"),
            Map.entry(ModGearModifications.REFORGE_PREFIXES,        "Reroll the prefixes"),
            Map.entry(ModGearModifications.REFORGE_SUFFIXES,        "Reroll the suffixes"),
            Map.entry(ModGearModifications.REFORGE_ALL_IMPLICITS,   "Reroll the implicits"),
            Map.entry(ModGearModifications.REFORGE_BASE_ATTRIBUTES, "Gamble for Unbreakable"),
            Map.entry(ModGearModifications.ADD_MODIFIER,            "Add an affix"),
            Map.entry(ModGearModifications.REMOVE_MODIFIER,          "Remove an affix"),
            Map.entry(ModGearModifications.IMPROVE_MODIFIER,         "Improve an affix"),
            Map.entry(ModGearModifications.IMPROVE_RARITY,           "Raise the rarity"),
            Map.entry(ModGearModifications.LEGENDARY_AFFIX,          "Make an affix Legendary"),
            Map.entry(ModGearModifications.MIDAS_TOUCH,              "Make a unique affix Legendary"),
            Map.entry(ModGearModifications.LOCK_MODIFIER,            "Freeze an affix"),
            Map.entry(ModGearModifications.RESET_POTENTIAL,          "Refill the potential"),
            Map.entry(ModGearModifications.REFORGE_ALL_ADD_TAG,      "Add a chosen affix")
    );

    private ArtisanActionTexts() {
    }

    static String title(ArtisanActionState state, ItemStack gear) {
        if (state.modification().aimsAtLine()) {
            // For example, if the target finds a line whose modifier name is "Attack Damage", the
            // title becomes "Reroll Attack Damage". With no target, or when no line matches, it
            // falls back to the generic aim title.
            return aimedLineName(state, gear).map(name -> AIMED_TITLE_PREFIX + name).orElse(AIM_TITLE);
        }
        // Modifications missing from the table are titled by their material stack's display name.
        return TITLES.getOrDefault(state.modification(), state.material().m_41786_().getString());
    }

    /** The aimed line's display name; ability level lines are named after their ability. */
    private static Optional<String> aimedLineName(ArtisanActionState state, ItemStack gear) {
        // Returns early when there is no target, the slot is empty, or the stack has no vault gear
        // data, so the data is never read in those cases.
        if (state.target() == null || gear.m_41619_() || !VaultGearData.hasData(gear)) {
            return Optional.empty();
        }
        return GearLineKeys.find(GearDataCache.readVaultGear(gear), state.target()).map(ArtisanActionTexts::lineName);
    }

    private static String lineName(VaultGearModifier<?> line) {
        if (line.getValue() instanceof AbilityLevelAttribute abilityLevel) {
            // Ability level lines carry the ability in their value, so they read as, for example,
            // "<ability name> Level" instead of the generic modifier name.
            return AbilityLevelAttribute.targetNameOf(abilityLevel.getAbility()) + " Level";
        }
        return line.getAttribute().getReader().getModifierName();
    }
}
