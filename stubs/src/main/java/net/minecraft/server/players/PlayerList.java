// Stand-in for Minecraft 1.18.2: net.minecraft.server.players.PlayerList (only what the mod uses).
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import javax.annotation.Nullable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();
    private final Set<UUID> ops = new HashSet<>();
    private final int maxPlayers;

    public PlayerList(MinecraftServer server, int maxPlayers) {
        this.server = server;
        this.maxPlayers = maxPlayers;
    }

    /**
     * Host entry point (the host's placeNewPlayer without a network connection): a player joins the given level
     * at its spawn and becomes known to the server.
     */
    public ServerPlayer placeNewPlayer(GameProfile profile, ServerLevel level) {
        ServerPlayer player = new ServerPlayer(this.server, level, profile);
        this.server.m_129927_().m_10991_(profile);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.OnDatapackSyncEvent(this, player));
        this.players.add(player);
        this.playersByUUID.put(player.m_142081_(), player);
        level.m_7967_(player);
        net.minecraftforge.event.ForgeEventFactory.firePlayerLoggedIn(player);
        return player;
    }

    /** remove */
    public void m_11286_(ServerPlayer player) {
        net.minecraftforge.event.ForgeEventFactory.firePlayerLoggedOut(player);
        player.m_142687_(net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        this.players.remove(player);
        this.playersByUUID.remove(player.m_142081_());
    }

    /** getPlayers */
    public List<ServerPlayer> m_11314_() {
        return this.players;
    }

    /** getPlayer(UUID) */
    @Nullable
    public ServerPlayer m_11259_(UUID id) {
        return this.playersByUUID.get(id);
    }

    /** getPlayerByName */
    @Nullable
    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer player : this.players) {
            if (player.m_36316_().getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    /** op */
    public void m_5749_(GameProfile profile) {
        this.ops.add(profile.getId());
    }

    /** isOp */
    public boolean m_11303_(GameProfile profile) {
        return this.ops.contains(profile.getId());
    }

    /** broadcastMessage */
    public void m_11264_(Component message, ChatType type, UUID sender) {
        System.out.println("[broadcast] " + message.getString());
        for (ServerPlayer player : this.players) {
            player.m_6352_(message, sender);
        }
    }

    public List<ServerPlayer> snapshot() {
        return Collections.unmodifiableList(new ArrayList<>(this.players));
    }
}
