package selnenor.vault.world;

import selnenor.vault.TestHost;
import selnenor.vault.command.HostPlayers;
import selnenor.vault.core.vault.challenge.horderush.HorderushPlayerData;
import selnenor.vault.init.ModCapabilities;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 50 (cmd-net-world): players carry their horde-rush soul shards (and every living entity its scale) as
 * capabilities; shards go with the player to the body they respawn in after a death, and only then.
 */
class PlayerCapabilitiesTest {

    static int shards(ServerPlayer player) {
        return player.getCapability(ModCapabilities.HORDERUSH_DATA).map(HorderushPlayerData::getSoulShards).orElse(-1);
    }

    @Test
    void soulShardsFollowARespawnAfterDeathOnly() {
        ServerPlayer player = TestHost.get().getPlayer();
        Zombie zombie = EntityType.f_20501_.m_20615_(player.m_183503_());
        assertTrue(zombie.getCapability(ModCapabilities.ENTITY_SCALE).isPresent(), "living entities get a scale");
        assertFalse(zombie.getCapability(ModCapabilities.HORDERUSH_DATA).isPresent(), "only players hold shards");

        ServerPlayer respawned = HostPlayers.join("Respawned");
        ServerPlayer returned = HostPlayers.join("ReturnedFromEnd");
        int before = shards(player);
        try {
            player.getCapability(ModCapabilities.HORDERUSH_DATA).ifPresent(data -> data.addShards(7));
            // As in the game, the dead original is removed, so its capabilities are invalid during the clone.
            player.invalidateCaps();
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(respawned, player, true));
            player.reviveCaps();
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(returned, player, false));

            assertEquals(before + 7, shards(respawned));
            assertEquals(0, shards(returned));
            // The new body holds its own copy.
            respawned.getCapability(ModCapabilities.HORDERUSH_DATA).ifPresent(data -> data.consumeShards(2));
            assertEquals(before + 7, shards(player));
        } finally {
            player.reviveCaps();
            player.getCapability(ModCapabilities.HORDERUSH_DATA).ifPresent(data -> data.setSoulShards(before));
            HostPlayers.leave(respawned);
            HostPlayers.leave(returned);
        }
    }
}
