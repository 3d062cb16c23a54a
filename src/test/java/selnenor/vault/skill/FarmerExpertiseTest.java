/*
 * Checks that either Farmer expertise grows a crop two blocks from a sneaking player within five
 * ticks, but not to full age. The test places the crop in the overworld and puts the player beside
 * it, then learns the expertise through the handler with a server-bound context. The finally block
 * undoes sneaking, the expertise, the points, the block and the position, in that order.
 */
package selnenor.vault.skill;

import selnenor.vault.TestHost;
import selnenor.vault.network.message.ExpertiseLevelMessage;
import selnenor.vault.world.data.PlayerVaultStatsData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** A learnt Farmer (or Farmer Twerker) grows a crop beside the sneaking player, once per its tick delay. */
class FarmerExpertiseTest {

    @ParameterizedTest
    @ValueSource(strings = {"Farmer", "Farmer_Twerker"})
    void aLearntFarmerGrowsACropBesideTheSneakingPlayer(String expertise) {
        ServerPlayer player = TestHost.get().getPlayer();
        ServerLevel home = TestHost.get().getServer().m_129783_();
        PlayerVaultStats stats = PlayerVaultStatsData.get(home).getVaultStats(player);
        // Kept so the finally block can restore the player's points after granting one to learn.
        int points = stats.getUnspentExpertisePoints();
        NetworkEvent.Context context = new NetworkEvent.Context(null, NetworkDirection.PLAY_TO_SERVER, player);
        // The crop sits two blocks along x from the spot the player is moved to.
        BlockPos crop = new BlockPos(822, 70, 820);
        player.m_8999_(home, 820.5, 70, 820.5, 0, 0);
        home.m_7731_(crop, Blocks.f_50092_.m_49966_(), 3);
        try {
            stats.setExpertisePoints(1);
            ExpertiseLevelMessage.handle(new ExpertiseLevelMessage(expertise, true), () -> context);
            player.m_20260_(true);
            // Five ticks give the expertise several chances to act while the player sneaks.
            for (int i = 0; i < 5; i++) {
                TestHost.get().tick();
            }
            int age = home.m_8055_(crop).m_61143_(CropBlock.f_52244_);
            assertTrue(age > 0, "the crop two blocks away grew");
            // Growing on every one of the five ticks could push the crop to 7, a vanilla crop's
            // top age, so below 7 shows the delay was kept.
            assertTrue(age < 7, "one growth pass per tick delay, not one every tick");
        } finally {
            player.m_20260_(false);
            ExpertiseLevelMessage.handle(new ExpertiseLevelMessage(expertise, false), () -> context);
            stats.setExpertisePoints(points);
            home.m_7731_(crop, Blocks.f_50016_.m_49966_(), 3);
            // The player goes back near the world origin, where the other tests expect him.
            player.m_8999_(home, 0.5, 70, 0.5, 0, 0);
        }
    }
}
