/*
 * Checks that learning Stoneskin through the talent-level message raises the player's armour by
 * one and lowers a zombie's hit, and that regretting it restores the old armour. The configured
 * talent tree is copied in, and a baseline armour and hit are measured. The test then sets one
 * skill point, sends the learn message and ticks. The finally block regrets the talent, restores
 * the original points and refills health, so later tests start from the same state.
 */
package selnenor.vault.skill;

import selnenor.vault.TestHost;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.network.message.TalentLevelMessage;
import selnenor.vault.skill.tree.TalentTree;
import selnenor.vault.world.data.PlayerTalentsData;
import selnenor.vault.world.data.PlayerVaultStatsData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A learnt Stoneskin raises the player's armour, so a zombie's hit takes less; regretting it takes that back. */
class TalentArmourTest {

    @Test
    void stoneskinArmoursThePlayerUntilRegretted() {
        ServerPlayer player = TestHost.get().getPlayer();
        PlayerVaultStats stats = PlayerVaultStatsData.get(player.m_183503_()).getVaultStats(player);
        int points = stats.getUnspentSkillPoints();
        // A server-bound context carrying the host player, reused for both the learn and the
        // regret message.
        NetworkEvent.Context context = new NetworkEvent.Context(null, NetworkDirection.PLAY_TO_SERVER, player);
        // A copy of the configured tree is installed, so learning here works on that copy.
        PlayerTalentsData.get(player.m_183503_()).setTalents(player, (TalentTree) ModConfigs.TALENTS.get().orElseThrow().copy());
        TestHost.get().tick(); // the shipped talents, their armour rebuilt, whatever tree an earlier test left
        int armour = player.m_21230_();
        float plainHit = zombieHit(player);
        try {
            // One point is set before learning; the original count, saved above, is restored in
            // the finally block.
            stats.setSkillPoints(1);
            TalentLevelMessage.handle(new TalentLevelMessage("Stoneskin", true), () -> context);
            TestHost.get().tick(); // the snapshot is rebuilt on the next tick
            assertEquals(armour + 1, player.m_21230_());
            assertTrue(zombieHit(player) < plainHit, "the hit takes less");
        } finally {
            TalentLevelMessage.handle(new TalentLevelMessage("Stoneskin", false), () -> context);
            TestHost.get().tick();
            stats.setSkillPoints(points);
            // Each zombieHit call leaves the player hurt, so health is set back to its maximum.
            player.m_21153_(player.m_21233_());
        }
        assertEquals(armour, player.m_21230_(), "regretting takes the armour back");
    }

    /**
     * Returns the health lost to one 10-point zombie hit, always starting from 20 health so calls
     * are comparable. For example, if armour cuts the hit to 8, health drops to 12 and 8 is
     * returned.
     */
    private static float zombieHit(ServerPlayer player) {
        player.m_21153_(20.0F);
        player.f_19802_ = 0;
        // The zombie is created but not added to the level; it only serves as the damage source.
        player.m_6469_(DamageSource.m_19370_(EntityType.f_20501_.m_20615_(player.m_183503_())), 10.0F);
        return 20.0F - player.m_21223_();
    }
}
