// Stand-in for Minecraft 1.18.2: net.minecraft.client.multiplayer.ClientPacketListener (only what the mod uses).
package net.minecraft.client.multiplayer;

import com.google.common.collect.Maps;
import com.mojang.authlib.GameProfile;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundTakeItemEntityPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.server.ServerLifecycleHooks;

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
        this.updatePlayerInfos();
        return this.playerInfoMap.values();
    }

    @Nullable
    public PlayerInfo m_104949_(UUID uuid) {
        this.updatePlayerInfos();
        return this.playerInfoMap.get(uuid);
    }

    // The server's player-info messages keep this list: who is online and in which game mode. The server runs in
    // this process, so the list is brought up to date from its player list when read.
    private void updatePlayerInfos() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }
        Map<UUID, ServerPlayer> online = new LinkedHashMap<>();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            online.put(player.m_142081_(), player);
        }
        this.playerInfoMap.keySet().retainAll(online.keySet());
        online.forEach((id, player) -> this.playerInfoMap.computeIfAbsent(id, key -> new PlayerInfo(player.m_36316_()))
                .m_105317_(player.f_8941_.m_9290_()));
    }

    /**
     * handleTakeItemEntity: the server says an entity was picked up. An item entity's stack shrinks by the amount taken
     * and the entity goes once it is empty; an experience orb stays (the server removes it); anything else goes at once.
     * The pickup sound and the particle flying to the taker do nothing here.
     */
    public void m_7046_(ClientboundTakeItemEntityPacket packet) {
        Entity entity = this.minecraft.f_91073_.m_6815_(packet.m_133526_());
        LivingEntity livingEntity = (LivingEntity) this.minecraft.f_91073_.m_6815_(packet.m_133527_());
        if (livingEntity == null) {
            livingEntity = this.minecraft.f_91074_;
        }
        if (entity != null) {
            if (entity instanceof ItemEntity) {
                ItemEntity itemEntity = (ItemEntity) entity;
                ItemStack itemStack = itemEntity.m_32055_();
                itemStack.m_41774_(packet.m_133528_());
                if (itemStack.m_41619_()) {
                    entity.m_146870_();
                }
            } else if (!(entity instanceof ExperienceOrb)) {
                entity.m_146870_();
            }
        }
    }

    public Connection m_6198_() {
        return this.connection;
    }

    public GameProfile m_105144_() {
        return this.localGameProfile;
    }
}
