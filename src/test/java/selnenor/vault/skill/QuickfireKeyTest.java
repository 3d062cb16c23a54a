/*
 * Checks that pressing a group's quickfire key on the client makes that group the selected one on
 * the server and casts it. ClientSide helpers are called by reflection: before the test they set
 * up the client, close the screen and join the local player, and afterwards they leave. Two
 * one-dash groups are learned with two skill points and quick_a is selected. A key mapped to
 * quick_b is then pressed and handled by InputEvents.onClientTick. The finally block unmaps the
 * key and restores the tree, points, mana and local player.
 */
package selnenor.vault.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import selnenor.vault.TestHost;
import selnenor.vault.event.InputEvents;
import selnenor.vault.init.ModKeybinds;
import selnenor.vault.mana.Mana;
import selnenor.vault.mana.ManaAction;
import selnenor.vault.network.message.AbilityLevelMessage;
import selnenor.vault.skill.ability.effect.DashAbility;
import selnenor.vault.skill.base.SpecializedSkill;
import selnenor.vault.skill.base.TieredSkill;
import selnenor.vault.skill.tree.AbilityTree;
import selnenor.vault.world.data.PlayerAbilitiesData;
import selnenor.vault.world.data.PlayerVaultStatsData;

/** A group's quickfire key, pressed in game, makes that group the selected one on the server and casts it. */
class QuickfireKeyTest {

    /**
     * Calls a no-argument static method of ClientSide by name. setAccessible lets it reach
     * non-public methods, and any lookup or invocation failure surfaces as a
     * ReflectiveOperationException.
     */
    private static void clientSide(String name) throws ReflectiveOperationException {
        Method method = Class.forName("selnenor.vault.client.ClientSide").getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(null);
    }

    /**
     * Builds one learnable group: a single DashAbility under a TieredSkill under a
     * SpecializedSkill. The ids come from the argument, so quick_b gives quick_b_1, quick_b_tiers
     * and quick_b.
     */
    private static SpecializedSkill family(String id) {
        DashAbility dash = new DashAbility(0, 1, 1, 100, 10.0F, 1);
        dash.setId(id + "_1");
        TieredSkill tiers = new TieredSkill(0, 1, 1, List.of(dash));
        tiers.setId(id + "_tiers");
        SpecializedSkill family = new SpecializedSkill(0, 1, 1, List.of(tiers));
        family.setId(id);
        return family;
    }

    @Test
    void quickfireKeySelectsAndCastsItsGroup() throws ReflectiveOperationException {
        clientSide("clientSetup");
        clientSide("closeScreen");
        clientSide("joinLocalPlayer");
        ServerPlayer player = TestHost.get().getPlayer();
        PlayerAbilitiesData data = PlayerAbilitiesData.get(player.m_183503_());
        PlayerVaultStatsData stats = PlayerVaultStatsData.get(player.m_183503_());
        AbilityTree previous = data.getAbilities(player);
        try {
            AbilityTree tree = new AbilityTree();
            tree.add(family("quick_a"));
            tree.add(family("quick_b"));
            data.setAbilities(player, tree);
            stats.resetSkillPoints(player);
            stats.addSkillPoints(player, 2);
            NetworkEvent.Context context = new NetworkEvent.Context(null, NetworkDirection.PLAY_TO_SERVER, player);
            AbilityLevelMessage.handle(new AbilityLevelMessage("quick_a", true), () -> context);
            AbilityLevelMessage.handle(new AbilityLevelMessage("quick_b", true), () -> context);
            // quick_a starts selected, so a change of selection to quick_b can only come from the
            // key press.
            data.selectAbility(player, "quick_a");
            Mana.set(player, ManaAction.PLAYER_ACTION, Mana.getMax(player));

            KeyMapping key = new KeyMapping("key.the_vault.quickfire.quick_b", GLFW.GLFW_KEY_J, "key.categories.the_vault");
            // The mapping is put into abilityQuickfireKey before the press, so the client tick
            // finds it under the quick_b id.
            ModKeybinds.abilityQuickfireKey.put("quick_b", key);
            KeyMapping.m_90835_(key.getKey());
            InputEvents.onClientTick(new TickEvent.ClientTickEvent(TickEvent.Phase.END));

            assertEquals("quick_b", data.getAbilities(player).getSelected().getId());
            assertTrue(AbilityTree.getAbility(data.getAbilities(player).getSelected()).isOnCooldown());
            // quick_a staying off cooldown shows that the key cast only its own group, not the one
            // selected before.
            assertFalse(AbilityTree.getAbility(data.getAbilities(player).getForId("quick_a").orElseThrow()).isOnCooldown());
        } finally {
            ModKeybinds.abilityQuickfireKey.remove("quick_b");
            data.setAbilities(player, previous);
            stats.resetSkillPoints(player);
            Mana.set(player, ManaAction.PLAYER_ACTION, Mana.getMax(player));
            clientSide("leaveLocalPlayer");
        }
    }
}
