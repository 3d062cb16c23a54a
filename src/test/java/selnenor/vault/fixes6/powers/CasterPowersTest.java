package selnenor.vault.fixes6.powers;

import selnenor.vault.TestHost;
import selnenor.vault.client.data.ClientCasterGreedPowers;
import selnenor.vault.init.ModEffects;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.mana.Mana;
import selnenor.vault.mana.ManaAction;
import selnenor.vault.network.message.AbilityLevelMessage;
import selnenor.vault.network.message.GreedUnlockNodeMessage;
import selnenor.vault.network.message.ServerboundAbilityKeyMessage;
import selnenor.vault.network.message.ServerboundAbilitySelectMessage;
import selnenor.vault.util.calc.AbilityPowerHelper;
import selnenor.vault.world.data.PlayerGreedTreeData;
import selnenor.vault.world.data.PlayerVaultStatsData;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The greed power nodes a player buys work on his casts: Mastermind empowers every fourth, spent mana ignites Flashpoint. */
class CasterPowersTest {

    private final ServerPlayer player = TestHost.get().getPlayer();
    private final PlayerGreedTreeData greed = PlayerGreedTreeData.get(player.m_183503_());

    private static void ticks(int count) {
        for (int i = 0; i < count; i++) TestHost.get().tick();
    }

    private void buy(String... nodes) {
        greed.setGreedTier(player, 20);
        NetworkEvent.Context context = new NetworkEvent.Context(null, NetworkDirection.PLAY_TO_SERVER, player);
        for (String node : nodes) GreedUnlockNodeMessage.handle(new GreedUnlockNodeMessage(node), () -> context);
        ticks(10); // the snapshot is rebuilt, then the powers are synced (every 5 ticks)
        assertTrue(greed.getGreedTree(player).getLearnedNodes().containsAll(List.of(nodes)));
    }

    /** Casts the selected Fireball with the ability key. */
    private void cast() {
        ModNetwork.sendToServer(new ServerboundAbilityKeyMessage(ServerboundAbilityKeyMessage.Action.KEY_DOWN));
        ModNetwork.sendToServer(new ServerboundAbilityKeyMessage(ServerboundAbilityKeyMessage.Action.KEY_UP));
        ticks(1);
    }

    @BeforeEach
    void learnFireball() {
        PlayerVaultStatsData.get(player.m_183503_()).addSkillPoints(player, 1);
        ModNetwork.sendToServer(new AbilityLevelMessage("Fireball", true));
        ModNetwork.sendToServer(new ServerboundAbilitySelectMessage("Fireball"));
        Mana.set(player, ManaAction.PLAYER_ACTION, Mana.getMax(player));
    }

    @AfterEach
    void forget() {
        ticks(150);
        ModNetwork.sendToServer(new AbilityLevelMessage("Fireball", false));
        greed.replaceLearnedNodes(player, List.of());
        greed.setGreedTier(player, 0);
        ticks(5);
    }

    @Test
    void mastermindEmpowersTheFourthCastsAbilityPower() {
        buy("offensive_root", "off_t1_atk_ap", "off_t1_crit", "off_t2_flat_atk_ap", "mastermind");
        float power = AbilityPowerHelper.getAbilityPower(player);
        assertTrue(power > 0F);
        for (int i = 0; i < 3; i++) {
            cast();
            assertEquals(power, AbilityPowerHelper.getAbilityPower(player), 1e-4F);
            ticks(100);
        }
        float mana = Mana.get(player);
        cast(); // the fourth cast is free and empowered
        assertEquals(power * 1.25F, AbilityPowerHelper.getAbilityPower(player), 1e-4F);
        assertTrue(Mana.get(player) >= mana);
        ticks(41);
        assertEquals(power, AbilityPowerHelper.getAbilityPower(player), 1e-4F);
    }

    @Test
    void spentManaFillsFlashpointAndAFullMeterIgnitesTheNextSpell() {
        buy("flashpoint");
        cast();
        ticks(5);
        assertEquals(9, player.m_21124_(ModEffects.FLASHPOINT_CHARGE).m_19564_()); // 10 mana spent: 10% of the meter
        for (int i = 0; i < 10; i++) {
            assertFalse(player.m_21023_(ModEffects.FLASHPOINT));
            ticks(100);
            Mana.set(player, ManaAction.POSITIVE_GAME_MECHANIC, Mana.getMax(player));
            cast(); // casts 2 to 10 fill the meter, the 11th is ignited
        }
        assertTrue(player.m_21023_(ModEffects.FLASHPOINT));
        assertFalse(player.m_21023_(ModEffects.FLASHPOINT_CHARGE));
        long now = player.f_19853_.m_46467_();
        assertTrue(ClientCasterGreedPowers.lookOf(player).orElseThrow().isFlashpointIgnited(now + 115)); // the client sees it burn 6 s
        ticks(125);
        assertTrue(ClientCasterGreedPowers.lookOf(player).isEmpty()); // and sees it end
    }
}
