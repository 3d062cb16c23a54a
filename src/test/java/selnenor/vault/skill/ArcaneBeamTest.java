/*
 * Checks that both Arcane forms, Arcane_Base and Arcane_Rail, damage a zombie four blocks ahead
 * along the player's view. The test first sets greed tier 2 and learns four greed nodes by
 * command, the same setup the Fireball tests use for flat ability power. It then learns the form,
 * selects the Arcane family, and holds the key for ten ticks before release. The finally block
 * removes the zombie and waits out the cooldown before forgetting the ability and resetting greed.
 */
package selnenor.vault.skill;

import selnenor.vault.TestHost;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.mana.Mana;
import selnenor.vault.mana.ManaAction;
import selnenor.vault.network.message.AbilityLevelMessage;
import selnenor.vault.network.message.ServerboundAbilityKeyMessage;
import selnenor.vault.network.message.ServerboundAbilitySelectMessage;
import selnenor.vault.world.data.PlayerVaultStatsData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** A learnt Arcane beam (held or rail) cast through open air hurts the zombie it is aimed at. */
class ArcaneBeamTest {

    private static void ticks(int count) {
        for (int i = 0; i < count; i++) TestHost.get().tick();
    }

    @ParameterizedTest
    @ValueSource(strings = {"Arcane_Base", "Arcane_Rail"})
    void aLearntArcaneBeamHurtsTheZombieItIsCastAt(String form) {
        ServerPlayer player = TestHost.get().getPlayer();
        TestHost.run("/the_vault greed set_tier @s 2");
        // The same four nodes, in the same order, that the Fireball tests learn before casting.
        for (String node : new String[]{"offensive_root", "off_t1_atk_ap", "off_t1_crit", "off_t2_flat_atk_ap"})
            TestHost.run("/the_vault greed tree learn @s " + node);
        Zombie zombie = EntityType.f_20501_.m_20615_(player.m_183503_());
        zombie.m_6027_(player.m_20185_() + 4, player.m_20186_(), player.m_20189_());
        zombie.m_21557_(true);
        player.m_183503_().m_7967_(zombie);
        player.m_146922_(-90F); // looking along +X, level
        player.m_146926_(0F);
        try {
            PlayerVaultStatsData.get(player.m_183503_()).addSkillPoints(player, 1);
            ModNetwork.sendToServer(new AbilityLevelMessage(form, true));
            ModNetwork.sendToServer(new ServerboundAbilitySelectMessage("Arcane"));
            Mana.set(player, ManaAction.PLAYER_ACTION, Mana.getMax(player));
            ModNetwork.sendToServer(new ServerboundAbilityKeyMessage(ServerboundAbilityKeyMessage.Action.KEY_DOWN));
            // The key is held ten ticks before release, not tapped as in other tests, so a held
            // beam has time to fire.
            ticks(10);
            ModNetwork.sendToServer(new ServerboundAbilityKeyMessage(ServerboundAbilityKeyMessage.Action.KEY_UP));
            ticks(5);
            // Any health below maximum passes, so the check is that the beam hit at all, not how
            // hard.
            assertTrue(zombie.m_21223_() < zombie.m_21233_(), "the beam hurt the zombie 4 blocks ahead");
        } finally {
            zombie.m_146870_();
            ticks(100); // the cast's cooldown, which runs while the ability is learnt
            // Forgotten by the family id "Arcane", while it was learnt by the parametrised form
            // id.
            ModNetwork.sendToServer(new AbilityLevelMessage("Arcane", false));
            TestHost.run("/the_vault greed tree reset @s");
            // Tier goes back to 0 after the tree reset, undoing the setup in reverse order.
            TestHost.run("/the_vault greed set_tier @s 0");
        }
    }
}
