/*
 * Checks two greed power nodes on Fireball casts. Mastermind makes every fourth cast free and
 * raises ability power by a quarter. Flashpoint fills from mana spent, and a full meter ignites
 * the next spell for half again the damage. Before each test Fireball is learnt and selected.
 * After each test the cooldown is waited out, Fireball is forgotten and greed nodes and tier are
 * cleared. Nodes are bought by calling the unlock message handler directly, and each cast is a key
 * tap followed by one tick.
 */
package selnenor.vault.skill;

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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The greed power nodes a player buys work on his casts: Mastermind empowers every fourth, spent mana ignites Flashpoint. */
class CasterPowersTest {

    private final ServerPlayer player = TestHost.get().getPlayer();
    /**
     * Fetched once per test instance from the shared player's level and used by both buy and
     * forget.
     */
    private final PlayerGreedTreeData greed = PlayerGreedTreeData.get(player.m_183503_());

    private static void ticks(int count) {
        for (int i = 0; i < count; i++) TestHost.get().tick();
    }

    /**
     * Raises the greed tier to 20 before unlocking each node in the given order through the
     * handler. The closing assertion makes a purchase that did not take fail here, not in a later
     * check.
     */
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
        // Clearing nodes and dropping the tier undoes buy, and the five ticks match the sync
        // interval noted in buy.
        greed.replaceLearnedNodes(player, List.of());
        greed.setGreedTier(player, 0);
        ticks(5);
    }

    @Test
    void mastermindEmpowersTheFourthCastsAbilityPower() {
        buy("offensive_root", "off_t1_atk_ap", "off_t1_crit", "off_t2_flat_atk_ap", "mastermind");
        float power = AbilityPowerHelper.getAbilityPower(player);
        assertTrue(power > 0F);
        // The first three casts, 100 ticks apart, must leave ability power as it was.
        for (int i = 0; i < 3; i++) {
            cast();
            assertEquals(power, AbilityPowerHelper.getAbilityPower(player), 1e-4F);
            // 100 ticks between casts, the same wait the other Fireball tests use for the
            // cooldown.
            ticks(100);
        }
        float mana = Mana.get(player);
        cast(); // the fourth cast is free and empowered
        // A quarter more; for example, a power of 8 must read 10 right after the fourth cast.
        assertEquals(power * 1.25F, AbilityPowerHelper.getAbilityPower(player), 1e-4F);
        // Compared with >= because the free cast spends nothing while regeneration may still add
        // some.
        assertTrue(Mana.get(player) >= mana);
        ticks(41);
        // After 41 ticks the boost must be gone, bounding how long the empowerment lasts.
        assertEquals(power, AbilityPowerHelper.getAbilityPower(player), 1e-4F);
    }

    /** Heals the zombie 4 blocks ahead, casts the Fireball at it and gives the damage the blast dealt. */
    private float blast(Zombie zombie) {
        // Health is reset each time so every blast's damage is read against full health.
        zombie.m_21153_(zombie.m_21233_());
        zombie.m_6027_(player.m_20185_() + 4, player.m_20186_(), player.m_20189_());
        // Mana is refilled before every cast so a lack of mana cannot stop any of the eleven
        // casts.
        Mana.set(player, ManaAction.POSITIVE_GAME_MECHANIC, Mana.getMax(player));
        cast();
        // Fifteen ticks give the fireball time to reach the zombie four blocks away.
        ticks(15);
        return zombie.m_21233_() - zombie.m_21223_();
    }

    @Test
    void spentManaFillsFlashpointAndAFullMeterIgnitesTheNextSpell() {
        buy("offensive_root", "off_t1_atk_ap", "off_t1_crit", "off_t2_flat_atk_ap", "flashpoint");
        Zombie zombie = EntityType.f_20501_.m_20615_(player.m_183503_());
        zombie.m_21557_(true);
        player.m_183503_().m_7967_(zombie);
        player.m_146922_(-90F); // looking along +X, level
        player.m_146926_(0F);
        float plain = blast(zombie);
        assertTrue(plain > 0F);
        assertEquals(9, player.m_21124_(ModEffects.FLASHPOINT_CHARGE).m_19564_()); // 10 mana spent: 10% of the meter
        // Each of casts 2 to 10 must deal exactly the first cast's damage, so a partly filled
        // meter adds nothing.
        for (int i = 2; i <= 10; i++) { // casts 2 to 10 fill the meter
            ticks(85);
            assertEquals(plain, blast(zombie), 1e-3F);
        }
        ticks(85);
        // For example, a plain blast of 6 must become 9 once ignited, and the charge effect must
        // be used up.
        assertEquals(plain * 1.5F, blast(zombie), 1e-3F); // the 11th is ignited: +50% damage
        assertTrue(player.m_21023_(ModEffects.FLASHPOINT));
        assertFalse(player.m_21023_(ModEffects.FLASHPOINT_CHARGE));
        // The world time is read so the client view can be asked about a moment 100 ticks ahead,
        // inside the 120 ticks of 6 s.
        long now = player.f_19853_.m_46467_();
        assertTrue(ClientCasterGreedPowers.lookOf(player).orElseThrow().isFlashpointIgnited(now + 100)); // the client sees it burn 6 s
        ticks(110);
        // After 110 more ticks the client data for this player must be gone entirely.
        assertTrue(ClientCasterGreedPowers.lookOf(player).isEmpty()); // and sees it end
        zombie.m_146870_();
    }
}
