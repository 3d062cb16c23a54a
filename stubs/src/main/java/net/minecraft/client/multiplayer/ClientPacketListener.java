// Stand-in for Minecraft 1.18.2: net.minecraft.client.multiplayer.ClientPacketListener (only what the mod uses).
package net.minecraft.client.multiplayer;

import com.google.common.collect.Maps;
import com.mojang.authlib.GameProfile;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;

public class ClientPacketListener {
    private final Minecraft minecraft;
    private final GameProfile localGameProfile;
    private final Map<UUID, PlayerInfo> playerInfoMap = Maps.newHashMap();
    private final Connection connection = new Connection(PacketFlow.CLIENTBOUND);

    public ClientPacketListener(Minecraft minecraft, GameProfile localGameProfile) {
        this.minecraft = minecraft;
        this.localGameProfile = localGameProfile;
    }

    public Collection<PlayerInfo> m_105142_() {
        return this.playerInfoMap.values();
    }

    @Nullable
    public PlayerInfo m_104949_(UUID uuid) {
        return this.playerInfoMap.get(uuid);
    }

    public Connection m_6198_() {
        return this.connection;
    }

    public GameProfile m_105144_() {
        return this.localGameProfile;
    }
}
