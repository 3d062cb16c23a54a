/*
 * Checks that learnt abilities use their configured values, and that a melee swing's charge is
 * recorded before the swing uses it up. Both ability tests go through learnAndPress, which sends
 * the same client-to-server messages the ability screen and key would send; each test then ticks
 * the host and inspects the world. Each ability test's finally block waits out a cooldown and
 * forgets the ability, because the player is shared with every later test. The swing test spawns
 * its own zombie, attacks it and reads AttackScaleHelper.
 */
package selnenor.vault.skill;

import selnenor.vault.TestHost;
import selnenor.vault.entity.entity.VaultStormArrow;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.mana.Mana;
import selnenor.vault.mana.ManaAction;
import selnenor.vault.network.message.AbilityLevelMessage;
import selnenor.vault.network.message.ServerboundAbilityKeyMessage;
import selnenor.vault.network.message.ServerboundAbilitySelectMessage;
import selnenor.vault.util.damage.AttackScaleHelper;
import selnenor.vault.world.data.PlayerVaultStatsData;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A learnt ability keeps to its shipped settings; a melee swing's charge is read before it is spent. */
class AbilitySettingsAndSwingChargeTest {

    /**
     * The player is the single one TestHost keeps for all tests, so anything learnt here must be
     * forgotten before the test ends.
     */
    private final ServerPlayer player = TestHost.get().getPlayer();

    private static void ticks(int count) {
        for (int i = 0; i < count; i++) TestHost.get().tick();
    }

    /**
     * Grants one skill point so the level message can be paid for, learns the form, selects its
     * family, and fills mana so cost cannot stop the cast. It then taps the key down and up, and
     * one tick lets the server act on the cast.
     */
    private void learnAndPress(String form, String family) {
        PlayerVaultStatsData.get(player.m_183503_()).addSkillPoints(player, 1);
        ModNetwork.sendToServer(new AbilityLevelMessage(form, true));
        ModNetwork.sendToServer(new ServerboundAbilitySelectMessage(family));
        Mana.set(player, ManaAction.PLAYER_ACTION, Mana.getMax(player));
        ModNetwork.sendToServer(new ServerboundAbilityKeyMessage(ServerboundAbilityKeyMessage.Action.KEY_DOWN));
        ModNetwork.sendToServer(new ServerboundAbilityKeyMessage(ServerboundAbilityKeyMessage.Action.KEY_UP));
        ticks(1);
    }

    // Shard Blizzard's arrow carries the shipped frostbite chance (0.1), not 0.
    @Test
    void shardBlizzardArrowCarriesTheFrostbiteChance() {
        player.m_146922_(-90F);
        player.m_146926_(-60F);
        try {
            learnAndPress("Shard_Blizzard_Base", "Shard_Blizzard");
            // Only arrows owned by this player within 8 blocks are counted, so exactly one must
            // have come from the cast.
            List<VaultStormArrow> arrows = player.m_183503_().m_6443_(VaultStormArrow.class, new AABB(player.m_142538_()).m_82400_(8.0), arrow -> arrow.m_37282_() == player);
            assertEquals(1, arrows.size());
            assertEquals(0.1F, arrows.get(0).getFrostbiteChance(), 1e-6F);
        } finally {
            // Runs over every storm arrow within 64 blocks whoever owns it, a wider box than the
            // assertion used, so none are left for later tests.
            player.m_183503_().m_6443_(VaultStormArrow.class, new AABB(player.m_142538_()).m_82400_(64.0), arrow -> true).forEach(arrow -> arrow.m_146870_());
            player.m_146926_(0F);
            ticks(250); // the cooldown starts once the storm's time is up
            // Forgotten by the family id, although it was learnt by the form id.
            ModNetwork.sendToServer(new AbilityLevelMessage("Shard_Blizzard", false));
        }
    }

    // Rampage Berserker's cost climbs 0.5 a second from 2 but stops at the shipped 5 a second.
    @Test
    void rampageBerserkerCostStopsAtItsMaximum() {
        try {
            learnAndPress("Rampage_Berserker", "Rampage");
            for (int i = 0; i < 300; i++) { // 15 seconds on: 9.5 a second without the cap
                // Mana is refilled every tick so running dry cannot end the ability while its cost
                // climbs.
                Mana.set(player, ManaAction.PLAYER_ACTION, Mana.getMax(player));
                ticks(1);
            }
            float before = Mana.get(player);
            ticks(20);
            // The 20 ticks of regeneration are added back so only the ability's own cost over one
            // second remains; if mana fell 3 while regen gave 2, the cost read is 5.
            float spent = before - Mana.get(player) + 20 * Mana.getRegenPerTick(player);
            // The window of 4.5 to 5.5 accepts the capped 5 and rules out the uncapped 9.5.
            assertTrue(spent > 4.5F && spent < 5.5F, "one second cost " + spent);
        } finally {
            ModNetwork.sendToServer(new ServerboundAbilityKeyMessage(ServerboundAbilityKeyMessage.Action.KEY_DOWN));
            ModNetwork.sendToServer(new ServerboundAbilityKeyMessage(ServerboundAbilityKeyMessage.Action.KEY_UP));
            ticks(150);
            ModNetwork.sendToServer(new AbilityLevelMessage("Rampage", false));
        }
    }

    // A fully charged swing is remembered as full (1), not as the charge left once the swing has spent it.
    @Test
    void aFullyChargedSwingIsRememberedAsFull() {
        Zombie zombie = EntityType.f_20501_.m_20615_(player.m_183503_());
        zombie.m_6027_(player.m_20185_() + 1, player.m_20186_(), player.m_20189_());
        zombie.m_21557_(true);
        player.m_183503_().m_7967_(zombie);
        try {
            // Twenty ticks let the swing charge fill, which the next assertion checks before the
            // attack.
            ticks(20);
            assertEquals(1.0F, player.m_36403_(0.5F));
            player.m_5706_(zombie);
            // Read after the attack has spent the charge, so it must still report the full charge
            // held at the moment of the swing.
            assertEquals(1.0F, AttackScaleHelper.getLastAttackScale(player));
        } finally {
            zombie.m_146870_();
        }
    }
}
