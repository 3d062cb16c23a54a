/*
 * Checks that a Dash cooldown counts down twice as fast under the Quickening effect. The test
 * learns and selects Dash over ModNetwork, casts it with key down and up, and reads the remaining
 * ticks. It then applies the effect, ticks ten times and compares.
 */
package selnenor.vault.skill;

import selnenor.vault.TestHost;
import selnenor.vault.init.ModEffects;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.mana.Mana;
import selnenor.vault.mana.ManaAction;
import selnenor.vault.network.message.AbilityLevelMessage;
import selnenor.vault.network.message.ServerboundAbilityKeyMessage;
import selnenor.vault.network.message.ServerboundAbilitySelectMessage;
import selnenor.vault.skill.ability.effect.spi.core.Ability;
import selnenor.vault.skill.tree.AbilityTree;
import selnenor.vault.world.data.PlayerAbilitiesData;
import selnenor.vault.world.data.PlayerVaultStatsData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** With Quickening, a Dash's cooldown runs out in half the ticks. */
class QuickeningTest {

    @Test
    void quickeningHalvesTheCooldownsRun() {
        ServerPlayer player = TestHost.get().getPlayer();
        PlayerVaultStatsData.get(player.m_183503_()).addSkillPoints(player, 1);
        ModNetwork.sendToServer(new AbilityLevelMessage("Dash", true));
        try {
            ModNetwork.sendToServer(new ServerboundAbilitySelectMessage("Dash"));
            Mana.set(player, ManaAction.PLAYER_ACTION, Mana.getMax(player));
            ModNetwork.sendToServer(new ServerboundAbilityKeyMessage(ServerboundAbilityKeyMessage.Action.KEY_DOWN));
            ModNetwork.sendToServer(new ServerboundAbilityKeyMessage(ServerboundAbilityKeyMessage.Action.KEY_UP));
            // The cooldown is read from the Dash in the player's server-side tree, looked up by id
            // after the cast.
            Ability dash = AbilityTree.getAbility(PlayerAbilitiesData.get(player.m_183503_()).getAbilities(player).getForId("Dash").orElseThrow());
            int left = dash.getCooldown().orElseThrow().getRemainingTicks();
            player.m_7292_(new MobEffectInstance(ModEffects.QUICKENING, 1000));
            for (int i = 0; i < 10; i++) TestHost.get().tick();
            // Ten ticks at double speed take twenty off the remaining cooldown, for example from
            // 100 left down to 80.
            assertEquals(left - 20, dash.getCooldown().orElseThrow().getRemainingTicks());
        } finally {
            // Removing the effect and unlearning Dash in finally keeps both out of later tests.
            player.m_21195_(ModEffects.QUICKENING);
            ModNetwork.sendToServer(new AbilityLevelMessage("Dash", false));
        }
    }
}
