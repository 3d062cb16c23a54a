/*
 * Checks that a cast made while GreedTreeMechanics reports a primed Mastermind cast puts the
 * ability on cooldown without spending mana, and that the cast uses up the prime. The test swaps
 * in a one-ability tree and learns it with a single skill point through AbilityLevelMessage. It
 * then fills mana, primes from a potion, and sends key down and key up through the same handlers
 * the network calls. The finally block puts back the player's previous tree, resets skill points
 * and refills mana.
 */
package selnenor.vault.skill;

import selnenor.vault.TestHost;
import selnenor.vault.greed.tree.GreedTreeMechanics;
import selnenor.vault.mana.Mana;
import selnenor.vault.mana.ManaAction;
import selnenor.vault.network.message.AbilityLevelMessage;
import selnenor.vault.network.message.ServerboundAbilityKeyMessage;
import selnenor.vault.skill.ability.effect.DashAbility;
import selnenor.vault.skill.base.SpecializedSkill;
import selnenor.vault.skill.base.TieredSkill;
import selnenor.vault.skill.tree.AbilityTree;
import selnenor.vault.world.data.PlayerAbilitiesData;
import selnenor.vault.world.data.PlayerVaultStatsData;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Jobs 26/44: a cast that Mastermind shows as ready (here primed by a spellbrew) is free and uses the prime up. */
class MastermindFreeCastTest {

    /**
     * Runs a message's server handler directly, with a context whose sender is the player, so
     * nothing goes over the network. Any message that is not an AbilityLevelMessage is cast to
     * ServerboundAbilityKeyMessage.
     */
    private static void send(ServerPlayer player, Object message) {
        NetworkEvent.Context context = new NetworkEvent.Context(null, NetworkDirection.PLAY_TO_SERVER, player);
        if (message instanceof AbilityLevelMessage level) {
            AbilityLevelMessage.handle(level, () -> context);
        } else {
            ServerboundAbilityKeyMessage.handle((ServerboundAbilityKeyMessage) message, () -> context);
        }
    }

    @Test
    void aPrimedCastCostsNoMana() {
        ServerPlayer player = TestHost.get().getPlayer();
        PlayerAbilitiesData data = PlayerAbilitiesData.get(player.m_183503_());
        PlayerVaultStatsData stats = PlayerVaultStatsData.get(player.m_183503_());
        AbilityTree previous = data.getAbilities(player);
        try {
            DashAbility dash = new DashAbility(0, 1, 1, 100, 10.0F, 1);
            dash.setId("primed_bolt_1");
            TieredSkill tiers = new TieredSkill(0, 1, 1, List.of(dash));
            tiers.setId("primed_bolt_tiers");
            // The dash sits in a TieredSkill inside a SpecializedSkill, and the level message
            // below names only the outer id primed_bolt.
            SpecializedSkill family = new SpecializedSkill(0, 1, 1, List.of(tiers));
            family.setId("primed_bolt");
            AbilityTree tree = new AbilityTree();
            tree.add(family);
            data.setAbilities(player, tree);
            stats.resetSkillPoints(player);
            stats.addSkillPoints(player, 1);
            send(player, new AbilityLevelMessage("primed_bolt", true));
            // Mana is filled after learning, so any cost of the cast would show as a drop from
            // before.
            Mana.set(player, ManaAction.PLAYER_ACTION, Mana.getMax(player));
            float before = Mana.get(player);

            GreedTreeMechanics.primeFromPotion(player, 0.5F);
            assertTrue(GreedTreeMechanics.isMastermindCastReady(player));
            send(player, new ServerboundAbilityKeyMessage(ServerboundAbilityKeyMessage.Action.KEY_DOWN));
            send(player, new ServerboundAbilityKeyMessage(ServerboundAbilityKeyMessage.Action.KEY_UP));

            // The cooldown proves the cast went through, so unchanged mana means the cast was free
            // rather than skipped.
            assertTrue(dash.isOnCooldown());
            assertEquals(before, Mana.get(player), 0.001F);
            assertFalse(GreedTreeMechanics.isMastermindCastReady(player));
        } finally {
            data.setAbilities(player, previous);
            stats.resetSkillPoints(player);
            Mana.set(player, ManaAction.PLAYER_ACTION, Mana.getMax(player));
        }
    }
}
