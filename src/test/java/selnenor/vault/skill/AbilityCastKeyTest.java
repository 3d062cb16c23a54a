/*
 * Drives the ability cast key end to end. Private ClientSide methods are called by reflection to
 * run client setup, close any screen and join a local player. The server player then gets a
 * one-family ability tree, learned through AbilityLevelMessage. The key is bound to J, and a press
 * is simulated before two END client ticks of InputEvents. Both tests share castWithTheKey, which
 * returns the id of the family that the client's ClientAbilityData tree shows as selected. Its
 * finally block unbinds the key, puts back the previous tree, resets skill points, refills mana
 * and leaves the local player.
 */
package selnenor.vault.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.KeyMapping;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.client.settings.KeyModifier;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import selnenor.vault.TestHost;
import selnenor.vault.client.data.ClientAbilityData;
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

/** The Ability Cast Key, registered in client setup and pressed in game, casts the selected ability. */
class AbilityCastKeyTest {

    /**
     * getDeclaredMethod also finds non-public methods and setAccessible lets them be invoked. The
     * null receiver means each named method must be static and take no arguments.
     */
    private static void clientSide(String name) throws ReflectiveOperationException {
        Method method = Class.forName("selnenor.vault.client.ClientSide").getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(null);
    }

    @Test
    void castKeyCastsTheSelectedAbility() throws ReflectiveOperationException {
        // The returned family id is ignored here; this test relies only on the cooldown assertion
        // inside castWithTheKey.
        castWithTheKey(true);
    }

    // With nothing selected the key casts the first learned ability, and the client (its HUD slot) is told it is selected.
    @Test
    void castKeyWithNothingSelectedTellsTheClientWhatItPicked() throws ReflectiveOperationException {
        // "cast_key" is expected even though no family was selected before the press, so the key's
        // own pick must reach the client tree.
        assertEquals("cast_key", castWithTheKey(false));
    }

    /** The family the client's tree has selected after the cast. */
    private String castWithTheKey(boolean selected) throws ReflectiveOperationException {
        // Setup runs first so that ModKeybinds.abilityCastKey exists for the assertNotNull below.
        clientSide("clientSetup");
        clientSide("closeScreen");
        clientSide("joinLocalPlayer");
        ServerPlayer player = TestHost.get().getPlayer();
        PlayerAbilitiesData data = PlayerAbilitiesData.get(player.m_183503_());
        PlayerVaultStatsData stats = PlayerVaultStatsData.get(player.m_183503_());
        // Saved before any change so finally can hand the player's original tree back.
        AbilityTree previous = data.getAbilities(player);
        KeyMapping key = ModKeybinds.abilityCastKey;
        assertNotNull(key);
        try {
            DashAbility dash = new DashAbility(0, 1, 1, 100, 10.0F, 1);
            dash.setId("cast_key_1");
            TieredSkill tiers = new TieredSkill(0, 1, 1, List.of(dash));
            tiers.setId("cast_key_tiers");
            SpecializedSkill family = new SpecializedSkill(0, 1, 1, List.of(tiers));
            family.setId("cast_key");
            AbilityTree tree = new AbilityTree();
            tree.add(family);
            data.setAbilities(player, tree);
            // Reset, then exactly one point, which the single learn message below spends on the
            // family's one tier.
            stats.resetSkillPoints(player);
            stats.addSkillPoints(player, 1);
            NetworkEvent.Context context = new NetworkEvent.Context(null, NetworkDirection.PLAY_TO_SERVER, player);
            AbilityLevelMessage.handle(new AbilityLevelMessage("cast_key", true), () -> context);
            if (selected) {
                // Only the selected variant picks the family on the server; the other leaves the
                // choice to the key press.
                data.selectAbility(player, "cast_key");
            }
            // Full mana so the cast cannot be refused for lack of it.
            Mana.set(player, ManaAction.PLAYER_ACTION, Mana.getMax(player));

            key.setKeyModifierAndCode(KeyModifier.NONE, InputConstants.Type.KEYSYM.m_84895_(GLFW.GLFW_KEY_J));
            KeyMapping.m_90854_();
            // The press uses key.getKey(), so it goes to the J binding just set rather than to any
            // earlier one.
            KeyMapping.m_90835_(key.getKey());
            InputEvents.onClientTick(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
            // The press is handled within these two END-phase ticks, and the state is checked only
            // after the second.
            InputEvents.onClientTick(new TickEvent.ClientTickEvent(TickEvent.Phase.END));

            // The ability of the server tree's selected family being on cooldown shows that the
            // client key press led to a cast on the server.
            assertTrue(AbilityTree.getAbility(data.getAbilities(player).getSelected()).isOnCooldown());
            SpecializedSkill shown = ClientAbilityData.getTree().getSelected();
            // Null when the client tree has no selected family, which makes the second test's
            // assertEquals fail.
            return shown == null ? null : shown.getId();
        } finally {
            // Rebinding to InputConstants.f_84822_ and rerunning m_90854_ clears the J binding so
            // later tests do not see it.
            key.setKeyModifierAndCode(KeyModifier.NONE, InputConstants.f_84822_);
            KeyMapping.m_90854_();
            data.setAbilities(player, previous);
            stats.resetSkillPoints(player);
            Mana.set(player, ManaAction.PLAYER_ACTION, Mana.getMax(player));
            clientSide("leaveLocalPlayer");
        }
    }
}
