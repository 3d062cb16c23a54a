/*
 * Holds a player's soul shard count, stores it as one int tag, and pushes it to that player's
 * client.
 */
package selnenor.vault.core.vault.challenge.horderush;

import selnenor.vault.init.ModCapabilities;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.SyncHorderushShardsMessage;

import lombok.Getter;
import lombok.Setter;

import net.minecraft.nbt.IntTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

public class HorderushPlayerData {
    @Getter
    @Setter
    private int soulShards;

    public IntTag save()
    {
        return IntTag.m_128679_(soulShards);
    }

    public void load(IntTag tag)
    {
        this.soulShards = tag.m_7047_();
    }

    public static void syncToClient(ServerPlayer player)
    {
        // Sends nothing if the player lacks the capability; the message goes only to this player
        // and carries the count at the time of the call, so later changes need another call.
        player.getCapability(ModCapabilities.HORDERUSH_DATA).ifPresent(data ->
                ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                        new SyncHorderushShardsMessage(data.getSoulShards())));
    }

    public void consumeShards(int cost) {
        // No clamping: a cost of 5 on a balance of 3 leaves -2.
        this.soulShards -= cost;
    }

    public void addShards(int shards) {
        this.soulShards += shards;
    }
}
