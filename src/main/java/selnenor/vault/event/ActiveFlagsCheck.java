/*
 * Groups ActiveFlags checks into three static predicates for damage handling to call. They report
 * whether any listed special-attack flag is set, whether damage boosts are skipped, and whether
 * the current hit counts as a full swing.
 */
package selnenor.vault.event;

public class ActiveFlagsCheck {

    /**
     * Returns true as soon as one of the fifteen flags is set, checking them in order; when none
     * before it is set, the necromancy minion flag decides the result.
     */
    public static boolean isAnyFlagActiveLuckyHit() {
        if (ActiveFlags.IS_CHAINING_ATTACKING.isSet()) return true;
        if (ActiveFlags.IS_AOE_ATTACKING.isSet()) return true;
        if (ActiveFlags.IS_TOTEM_ATTACKING.isSet()) return true;
        if (ActiveFlags.IS_CHARMED_ATTACKING.isSet()) return true;
        if (ActiveFlags.IS_DOT_ATTACKING.isSet()) return true;
        if (ActiveFlags.IS_REFLECT_ATTACKING.isSet()) return true;
        if (ActiveFlags.IS_EFFECT_ATTACKING.isSet()) return true;
        if (ActiveFlags.IS_JAVELIN_ATTACKING.isSet()) return true;
        if (ActiveFlags.IS_FIRESHOT_ATTACKING.isSet()) return true;
        if (ActiveFlags.IS_SMITE_ATTACKING.isSet()) return true;
        if (ActiveFlags.IS_SMITE_BASE_ATTACKING.isSet()) return true;
        if (ActiveFlags.IS_GLACIAL_SHATTER_ATTACKING.isSet()) return true;
        if (ActiveFlags.IS_ARCANE_RAIL_ATTACKING.isSet()) return true;
        if (ActiveFlags.IS_SHOCKING_COLLISION.isSet()) return true;
        return ActiveFlags.IS_NECROMANCY_MINION_ATTACKING.isSet();
    }

    public static boolean skipsDamageBoosts() {
        return ActiveFlags.IS_OVERKILL_SPILLING.isSet()
            || ActiveFlags.IS_BOOSTED_COPY_ATTACKING.isSet()
            || ActiveFlags.IS_UNBOOSTED_EXTRA_ATTACKING.isSet();
    }

    /**
     * Whether the current hit's damage already went through the damage boosts (or must stay
     * without them), so boosts are not applied to it again.
     */
    public static boolean carriesBoostedDamage() {
        return skipsDamageBoosts();
    }

    /**
     * A hit counts as a full swing only when none of the smite base, fireshot or totem flags is
     * set; any other set flag leaves it true.
     */
    public static boolean checkIfFullSwingAttack() {
        return !ActiveFlags.IS_SMITE_BASE_ATTACKING.isSet() &&
            !ActiveFlags.IS_FIRESHOT_ATTACKING.isSet() &&
            !ActiveFlags.IS_TOTEM_ATTACKING.isSet();
    }
}
