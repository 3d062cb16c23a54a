/*
 * Builds a fixed, ordered catalogue of Artisan Station crafts, each pairing a focus item with a
 * gear modification and a button group, and offers lookups over it. The static initializer fills
 * BUTTONS in display order, then builds FACETED on its own and appends it to form ALL, so the
 * faceted craft is reachable by lookup but never among the plain buttons. An Action turns a chosen
 * target string into the material to ask for: faceted crafts write the tag onto the focus, line
 * crafts go through ArtisanLineTarget, and all others ignore it. acceptsTarget is the matching
 * check for whether a target string suits that craft.
 */
package selnenor.vault.gear.modification;

import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModGearModifications;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.modification.ReforgeTagModificationFocus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class ArtisanActions {

    /** The Artisan Station button layout, in display order. */
    public enum Group {
        REROLL("Reroll"),
        KEEP("Keep"),
        ADD_AND_REMOVE("Add and remove"),
        IMPROVE("Improve"),
        CRAFT("Craft Affixes");

        private final String displayName;

        Group(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    /**
     * One craft. {@code group} says where its button sits; {@link #isFaceted()} means it goes
     * through {@link selnenor.vault.item.modification.ReforgeTagModificationFocus}.
     */
    public record Action(String id, Item focus, GearModification modification, Group group) {

        /**
         * Only the CRAFT group counts as faceted, so moving an action into or out of that group
         * changes how both material and acceptsTarget treat its target.
         */
        public boolean isFaceted() {
            return this.group == Group.CRAFT;
        }

        /**
         * The material to ask for, steered at the {@code target} the player picked. A faceted focus carries that
         * tag in its NBT; a line focus carries it as {@link ArtisanLineTarget}; any other focus is left plain.
         */
        public ItemStack material(String target) {
            ItemStack material = this.material();
            // An empty target always yields the plain focus, even for faceted or line crafts,
            // although acceptsTarget refuses an empty target for both of those kinds.
            if (target.isEmpty()) {
                return material;
            }
            // Faceted is checked before the line case, so a CRAFT action whose modification also
            // aims at a line still gets a tag, never a line key.
            if (this.isFaceted()) {
                // The tag is written onto the new stack from material(), so no stack shared with
                // other callers is changed.
                ReforgeTagModificationFocus.setModifierTag(material, target);
                return material;
            }
            if (this.aimsAtLine()) {
                return ArtisanLineTarget.aimedAt(material, target);
            }
            return material;
        }

        /**
         * Can this craft be steered at {@code target}? A faceted focus needs a known tag; a line focus needs a
         * non-empty key of bounded length; any other craft takes no target.
         */
        public boolean acceptsTarget(String target) {
            if (this.isFaceted()) {
                // The target must name a group tag in the loaded tag config; an unknown key makes
                // getGroupTag return null and the target is refused.
                return ModConfigs.VAULT_GEAR_TAG_CONFIG.getGroupTag(target) != null;
            }
            if (this.aimsAtLine()) {
                // Example: a key of 128 characters passes and one of 129 fails, the bound being
                // ArtisanLineTarget.MAX_KEY_LENGTH.
                return !target.isEmpty() && target.length() <= ArtisanLineTarget.MAX_KEY_LENGTH;
            }
            // Crafts that take no target accept only the empty string.
            return target.isEmpty();
        }

        /** The plain material, nothing aimed at it. */
        public ItemStack material() {
            // A new one-item stack on every call, so callers may change it without affecting other
            // callers.
            return new ItemStack(this.focus);
        }

        /** Whether this craft is steered at a single line rather than a whole slot. */
        public boolean aimsAtLine() {
            return this.modification.aimsAtLine();
        }

    }

    /**
     * BUTTONS never holds the faceted action; ALL is BUTTONS followed by FACETED, and both lists
     * are read-only.
     */
    private static final List<Action> BUTTONS;
    private static final Action FACETED;
    private static final List<Action> ALL;

    static {
        // List.of makes the list immutable; its order is the on-screen order, grouped by Group.
        BUTTONS = List.of(
                action(ModItems.WILD_FOCUS,                   ModGearModifications.REFORGE_ALL_MODIFIERS, Group.REROLL),
                action(ModItems.CHAOTIC_FOCUS,                ModGearModifications.REFORGE_RANDOM_TIER,   Group.REROLL),
                action(ModItems.WAXING_FOCUS,                 ModGearModifications.REFORGE_PREFIXES,      Group.REROLL),
                action(ModItems.WANING_FOCUS,                 ModGearModifications.REFORGE_SUFFIXES,      Group.REROLL),
                action(ModItems.FUNDAMENTAL_FOCUS,            ModGearModifications.REFORGE_ALL_IMPLICITS, Group.REROLL),
                action(ModItems.RESILIENT_FOCUS,              ModGearModifications.REFORGE_BASE_ATTRIBUTES, Group.REROLL),

                action(ModItems.CRYONIC_FOCUS,                ModGearModifications.LOCK_MODIFIER,         Group.KEEP),
                action(ModItems.OPPORTUNISTIC_FOCUS,          ModGearModifications.RESET_POTENTIAL,       Group.KEEP),

                action(ModItems.AMPLIFYING_FOCUS,             ModGearModifications.ADD_MODIFIER,          Group.ADD_AND_REMOVE),
                action(ModItems.NULLIFYING_FOCUS,             ModGearModifications.REMOVE_MODIFIER,       Group.ADD_AND_REMOVE),

                action(ModItems.EMPOWERED_CHAOTIC_FOCUS,      ModGearModifications.IMPROVE_MODIFIER,      Group.IMPROVE),
                action(ModItems.PYRETIC_FOCUS,                ModGearModifications.IMPROVE_RARITY,        Group.IMPROVE),
                action(ModItems.LEGENDARY_FOCUS,              ModGearModifications.LEGENDARY_AFFIX,       Group.IMPROVE),
                action(ModItems.GREEDY_STAR,                  ModGearModifications.MIDAS_TOUCH,           Group.IMPROVE)
        );

        FACETED = action(ModItems.FACETED_FOCUS, ModGearModifications.REFORGE_ALL_ADD_TAG, Group.CRAFT);

        // Copying BUTTONS, appending FACETED and wrapping the result keeps ALL read-only with the
        // faceted action last.
        List<Action> all = new ArrayList<>(BUTTONS);
        all.add(FACETED);
        ALL = Collections.unmodifiableList(all);
    }

    /**
     * The action id comes from the focus item's registry name, so every focus must be registered
     * before this class initializes; requireNonNull otherwise fails class initialization.
     */
    private static Action action(Item focus, GearModification modification, Group group) {
        return new Action(
                Objects.requireNonNull(focus.getRegistryName()).m_135815_(),
                focus, modification, group);
    }

    private ArtisanActions() {
    }

    /** The plain buttons, in display order. */
    public static List<Action> buttons() {
        return BUTTONS;
    }

    /** The Faceted Focus, whose button takes a tag and builds its own material. */
    public static Action faceted() {
        return FACETED;
    }

    public static List<Action> all() {
        return ALL;
    }

    /**
     * Compares by identity and returns the first match in ALL order, so if two actions shared a
     * modification the earlier button would win.
     */
    public static Optional<Action> byModification(GearModification modification) {
        return ALL.stream().filter(action -> action.modification() == modification).findFirst();
    }

    /**
     * A linear scan over ALL; since ids derive from focus registry names, two actions on the same
     * focus would share an id and only the first would be found.
     */
    public static Optional<Action> byId(String id) {
        return ALL.stream().filter(action -> action.id().equals(id)).findFirst();
    }
}
