/*
 * Checks that a cooldown started by a cast on the server is copied into the client's
 * ClientAbilityData tree after one host tick. The test installs a one-family Dash tree, learns it
 * for a skill point, fills mana, and sends key down then key up. send passes each message to its
 * server handler with a PLAY_TO_SERVER context. The finally block puts back the previous tree,
 * resets skill points and refills mana.
 */
package selnenor.vault.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.client.data.ClientAbilityData;
import selnenor.vault.mana.Mana;
import selnenor.vault.mana.ManaAction;
import selnenor.vault.network.message.AbilityLevelMessage;
import selnenor.vault.network.message.ServerboundAbilityKeyMessage;
import selnenor.vault.skill.ability.effect.DashAbility;
import selnenor.vault.skill.ability.effect.spi.core.Ability;
import selnenor.vault.skill.base.SpecializedSkill;
import selnenor.vault.skill.base.TieredSkill;
import selnenor.vault.skill.tree.AbilityTree;
import selnenor.vault.world.data.PlayerAbilitiesData;
import selnenor.vault.world.data.PlayerVaultStatsData;

/** A cast puts the ability on cooldown on the server; the client's HUD copy hears it on the next tick. */
class AbilityCooldownSyncTest {

    private static void send(ServerPlayer player, Object message) {
        NetworkEvent.Context context = new NetworkEvent.Context(null, NetworkDirection.PLAY_TO_SERVER, player);
        // Only two message types are sent. Anything that is not an AbilityLevelMessage is cast to
        // ServerboundAbilityKeyMessage, so any other type would throw ClassCastException.
        if (message instanceof AbilityLevelMessage level) {
            AbilityLevelMessage.handle(level, () -> context);
        } else {
            ServerboundAbilityKeyMessage.handle((ServerboundAbilityKeyMessage) message, () -> context);
        }
    }

    @Test
    void castCooldownReachesTheClient() {
        ServerPlayer player = TestHost.get().getPlayer();
        PlayerAbilitiesData data = PlayerAbilitiesData.get(player.m_183503_());
        PlayerVaultStatsData stats = PlayerVaultStatsData.get(player.m_183503_());
        AbilityTree previous = data.getAbilities(player);
        try {
            DashAbility dash = new DashAbility(0, 1, 1, 100, 10.0F, 1);
            dash.setId("sync_dash_1");
            TieredSkill tiers = new TieredSkill(0, 1, 1, List.of(dash));
            tiers.setId("sync_dash_tiers");
            SpecializedSkill family = new SpecializedSkill(0, 1, 1, List.of(tiers));
            family.setId("sync_dash");
            AbilityTree tree = new AbilityTree();
            tree.add(family);
            data.setAbilities(player, tree);
            stats.resetSkillPoints(player);
            // One point exactly, spent by the learn message that follows.
            stats.addSkillPoints(player, 1);
            send(player, new AbilityLevelMessage("sync_dash", true));
            // Mana is filled after learning so the cast below is not refused for lack of it.
            Mana.set(player, ManaAction.PLAYER_ACTION, Mana.getMax(player));

            send(player, new ServerboundAbilityKeyMessage(ServerboundAbilityKeyMessage.Action.KEY_DOWN));
            send(player, new ServerboundAbilityKeyMessage(ServerboundAbilityKeyMessage.Action.KEY_UP));
            // dash is the same instance held in the server tree, so its own cooldown shows the
            // server-side state.
            assertTrue(dash.isOnCooldown());
            // The client copy is checked only after this host tick, which is when the sync reaches
            // it.
            TestHost.get().tick();

            Ability shown = AbilityTree.getAbility(ClientAbilityData.getTree().getForId("sync_dash").orElseThrow());
            // Being a different object shows the client keeps its own copy, so the cooldown match
            // below comes from a sync and not from a shared reference.
            assertNotSame(dash, shown);
            assertTrue(shown.isOnCooldown());
            // Equal remaining ticks show the client copy carries the server's cooldown as of this
            // tick, not merely a flag.
            assertEquals(dash.getCooldown().orElseThrow().getRemainingTicks(), shown.getCooldown().orElseThrow().getRemainingTicks());
        } finally {
            // Puts back the tree saved before the test, even when an assertion failed.
            data.setAbilities(player, previous);
            stats.resetSkillPoints(player);
            Mana.set(player, ManaAction.PLAYER_ACTION, Mana.getMax(player));
        }
    }
}
