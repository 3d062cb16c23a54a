/*
 * Puts a player particle trail coloured 0x123456 in the shared player's main hand and uses it in
 * the air through the server game mode, the path a player's use takes. The trail data stored for
 * the level must then hold that colour under the player's UUID, and the hand must hold the shared
 * empty stack. finally clears the trail record and restores the held stack, so the shared player
 * is left as before.
 */
package selnenor.vault.host;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import selnenor.vault.TestHost;
import selnenor.vault.init.ModItems;
import selnenor.vault.item.PlayerParticleTrailItem;
import selnenor.vault.world.data.PlayerParticleTrailData;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The game's item uses as the player makes them: in the air through the game mode. */
class ItemUseTest {

    @Test
    void trailUsedInTheAirIsAppliedAndLeavesTheHand() {
        ServerPlayer player = TestHost.get().getPlayer();
        // Saved so that finally can put it back whether or not the use succeeds.
        ItemStack before = player.m_21205_();
        ItemStack trail = new ItemStack(ModItems.PLAYER_PARTICLE_TRAIL);
        PlayerParticleTrailItem.setColour(trail, 0x123456);
        player.m_21008_(InteractionHand.MAIN_HAND, trail);
        PlayerParticleTrailData data = PlayerParticleTrailData.get(player.m_183503_());
        try {
            assertTrue(player.f_8941_.m_6261_(player, player.m_183503_(), trail, InteractionHand.MAIN_HAND).m_19077_());
            assertEquals(0x123456, data.getTrail(player.m_142081_()).orElseThrow().getColour());
            // assertSame requires the empty-stack singleton itself, not just some stack with
            // nothing in it.
            assertSame(ItemStack.f_41583_, player.m_21205_());
        } finally {
            data.clearTrail(player.m_142081_());
            player.m_21008_(InteractionHand.MAIN_HAND, before);
        }
    }
}
