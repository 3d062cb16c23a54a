/*
 * Decides whether a javelin hit applies the thrower's on-hit effects. hitCarryingOnHits wraps the
 * caller's hit and pushes an ActiveFlags flag for exactly the duration of that hit. carriesOnHits
 * is queried while the hit runs and reads those flags back. A Fan extra's flag always wins and
 * turns carrying off; otherwise a Spearhead chance roll or the Javelin Conduct talent turns it on.
 */
package selnenor.vault.gear.unique;

import selnenor.vault.event.ActiveFlags;
import selnenor.vault.init.ModGearAttributes;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.talent.type.JavelinConductTalent;
import selnenor.vault.util.Entropy;
import selnenor.vault.world.data.PlayerTalentsData;

import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class Spearhead {

    private Spearhead() {}

    /** Whether the attacker is a player with an unlocked Javelin Conduct talent. */
    public static boolean hasConductTalent(@Nullable Entity attacker) {
        // Only a server player with at least one unlocked Javelin Conduct talent qualifies; null
        // and non-player attackers are always false.
        return attacker instanceof ServerPlayer livingAttacker
                && PlayerTalentsData.get(livingAttacker.m_183503_())
                        .getTalents(livingAttacker)
                        .getAll(JavelinConductTalent.class, Skill::isUnlocked)
                        .size()
                        != 0;
    }

    /**
     * Runs a javelin hit and returns its result. A Fan extra runs under
     * {@link ActiveFlags#IS_FAN_JAVELIN_HITTING}; otherwise, if the thrower rolls the Spearhead
     * carry chance, the hit runs under {@link ActiveFlags#IS_JAVELIN_CARRYING_ON_HITS}.
     */
    public static boolean hitCarryingOnHits(@Nullable Entity thrower, boolean extraJavelinFromFan, BooleanSupplier javelinHit) {
        // Fan extras skip the Spearhead roll entirely.
        if (extraJavelinFromFan) return hitWithFlag(ActiveFlags.IS_FAN_JAVELIN_HITTING, javelinHit);

        if (thrower instanceof ServerPlayer player && rollsCarry(player)) {
            return hitWithFlag(ActiveFlags.IS_JAVELIN_CARRYING_ON_HITS, javelinHit);
        }

        // Without a Fan flag or a successful roll the hit runs unflagged, though carriesOnHits can
        // still return true through the Conduct talent.
        return javelinHit.getAsBoolean();
    }

    /**
     * Whether a Javelin's hits carry on hits: never for a Fan extra, otherwise when
     * {@link ActiveFlags#IS_JAVELIN_CARRYING_ON_HITS} is set (see {@link #hitCarryingOnHits}) or
     * the attacker has the Conduct talent.
     */
    public static boolean carriesOnHits(@Nullable Entity attacker) {
        // Checked first, so neither the carry flag nor the talent applies to a Fan extra.
        if (ActiveFlags.IS_FAN_JAVELIN_HITTING.isSet()) return false;

        return ActiveFlags.IS_JAVELIN_CARRYING_ON_HITS.isSet() || hasConductTalent(attacker);
    }

    private static boolean hitWithFlag(ActiveFlags flag, BooleanSupplier javelinHit) {
        flag.push();
        // The pop sits in finally, so an exception thrown by the hit cannot leave the flag set for
        // later, unrelated hits.
        try {
            return javelinHit.getAsBoolean();
        } finally {
            flag.pop();
        }
    }

    /** Rolls the strongest worn Spearhead chance; never carries without a positive roll. */
    private static boolean rollsCarry(ServerPlayer player) {
        float chance = StrongestCopy.of(player, ModGearAttributes.SPEARHEAD);
        // The zero check short-circuits, so Entropy is only consulted with a positive chance.
        return chance > 0.0F && Entropy.canExecute(
                player, Entropy.Stat.JAVELIN_CARRIES_ON_HITS, chance);
    }
}
