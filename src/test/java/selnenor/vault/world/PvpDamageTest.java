/*
 * Checks the PvP damage rules on real hits between two joined players. A hit from another player
 * is cut by the configured reduction. The part of the reduced hit above a cap, taken as a share of
 * the defender's max health, is then multiplied by the overflow multiplier. A hit the defender
 * deals to themselves is left whole. Expected values are computed from ModConfigs.PVP_DAMAGE
 * rather than written as constants.
 */
package selnenor.vault.world;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.command.HostPlayers;
import selnenor.vault.config.PvpDamageConfig;
import selnenor.vault.init.ModConfigs;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Player-versus-player hits: reduced by the configured share, and the part above the per-hit cap scaled down. */
class PvpDamageTest {

    @Test
    void playerHitsAreReducedAndCapped() {
        TestHost.get();
        ServerPlayer attacker = HostPlayers.join("Attacker");
        ServerPlayer defender = HostPlayers.join("Defender");
        try {
            PvpDamageConfig config = ModConfigs.PVP_DAMAGE;
            float max = defender.m_21233_();

            // An 8-point hit is expected to stay under the cap, so only the reduction applies.
            defender.m_6469_(DamageSource.m_19344_(attacker), 8.0F);
            float small = 8.0F * (1.0F - config.damageReduction);
            assertEquals(max - small, defender.m_21223_(), 1.0E-4F);

            // Health is restored and the field below cleared before each further hit, so each hit
            // starts from the same state.
            defender.m_21153_(max);
            defender.f_19802_ = 0;
            defender.m_6469_(DamageSource.m_19344_(attacker), 40.0F);
            float reduced = 40.0F * (1.0F - config.damageReduction);
            float cap = max * config.maxDamagePerHitPercent;
            // Example with made-up settings: max 20, reduction 0.5, cap share 0.5, multiplier 0.5;
            // reduced is 20 and cap is 10, so the loss is 10 + (20 - 10) * 0.5 = 15.
            assertEquals(max - (cap + (reduced - cap) * config.overflowDamageMultiplier), defender.m_21223_(), 1.0E-4F);

            // A hit the player deals to themselves keeps its full amount.
            defender.m_21153_(max);
            defender.f_19802_ = 0;
            defender.m_6469_(DamageSource.m_19344_(defender), 5.0F);
            assertEquals(max - 5.0F, defender.m_21223_(), 1.0E-4F);
        } finally {
            HostPlayers.leave(attacker);
            HostPlayers.leave(defender);
        }
    }
}
