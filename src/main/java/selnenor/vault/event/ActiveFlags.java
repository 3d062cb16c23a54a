package selnenor.vault.event;

/**
 * Marks which kind of special attack is being dealt right now, so damage handlers can tell a
 * plain hit from one dealt by an area, a reflection, an effect and so on, and so that an attack
 * does not set itself off again. A flag is set while its depth is above zero; pushes nest, and
 * each thread keeps its own depths.
 */
public enum ActiveFlags {
    IS_AOE_ATTACKING,
    IS_AP_ATTACKING,
    IS_ARCANE_RAIL_ATTACKING,
    IS_BOOSTED_COPY_ATTACKING,
    IS_BURNING_ATTACKING,
    IS_CHAINING_ATTACKING,
    IS_CHARMED_ATTACKING,
    IS_CLEAVE_ATTACKING,
    IS_DOT_ATTACKING,
    IS_EFFECT_ATTACKING,
    IS_ETCHING_ECHO_ATTACKING,
    IS_FAN_JAVELIN_HITTING,
    IS_FIRESHOT_ATTACKING,
    IS_GLACIAL_SHATTER_ATTACKING,
    IS_IMPLODE_ATTACKING,
    IS_IMPLODE_DRAINING_MANA,
    IS_JAVELIN_ATTACKING,
    IS_JAVELIN_CARRYING_ON_HITS,
    IS_LIGHTNING_ORB_ATTACKING,
    IS_NECROMANCY_MINION_ATTACKING,
    IS_OVERKILL_SPILLING,
    IS_POISON_CLOUD_ATTACKING,
    IS_POISON_NOVA_ATTACKING,
    IS_REFLECT_ATTACKING,
    IS_SHOCKING_COLLISION,
    IS_SMITE_ATTACKING,
    IS_SMITE_BASE_ATTACKING,
    IS_THORNS_REFLECTING,
    IS_TOTEM_ATTACKING,
    IS_UNBOOSTED_EXTRA_ATTACKING;

    private final ThreadLocal<int[]> depth = ThreadLocal.withInitial(() -> new int[1]);

    public boolean isSet() {
        return this.depth.get()[0] > 0;
    }

    public void push() {
        this.depth.get()[0]++;
    }

    /** Undoes one push; never goes below unset. */
    public void pop() {
        int[] depth = this.depth.get();
        depth[0] = Math.max(0, depth[0] - 1);
    }

    /** Runs the action only when none of the flags is set. */
    public static void runIfNoneSet(java.util.Collection<ActiveFlags> flags, Runnable action) {
        for (ActiveFlags flag : flags) {
            if (flag.isSet()) {
                return;
            }
        }
        action.run();
    }

    /** Runs the action with the flag set, unless it is set already, in which case nothing runs. */
    public void runIfNotSet(Runnable action) {
        if (this.isSet()) {
            return;
        }

        this.push();
        try {
            action.run();
        } finally {
            this.pop();
        }
    }
}
