// Stand-in for Minecraft 1.18.2: net.minecraft.server.players.PlayerList (only what the mod uses).
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import javax.annotation.Nullable;
import java.io.File;
import java.io.IOException;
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
     * at its spawn and becomes known to the server; a player saved before comes back as saved, in his saved
     * dimension's level where the server has it.
     */
    public ServerPlayer placeNewPlayer(GameProfile profile, ServerLevel level) {
        return this.placeNewPlayer(profile, level, player -> {});
    }

    /** As above; the player's client connects (login packet) once he is in his level, before he is logged in. */
    public ServerPlayer placeNewPlayer(GameProfile profile, ServerLevel level, java.util.function.Consumer<ServerPlayer> connect) {
        CompoundTag saved = this.load(profile);
        ServerLevel savedLevel = saved == null ? null
                : this.server.m_129880_(ResourceKey.m_135785_(Registry.f_122819_, new ResourceLocation(saved.m_128461_("Dimension"))));
        level = savedLevel != null ? savedLevel : level;
        ServerPlayer player = new ServerPlayer(this.server, level, profile);
        if (saved != null) {
            player.m_20258_(saved);
        }
        this.server.m_129927_().m_10991_(profile);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.OnDatapackSyncEvent(this, player));
        this.players.add(player);
        this.playersByUUID.put(player.m_142081_(), player);
        level.m_7967_(player);
        player.m_143399_(player.f_36095_); // initInventoryMenu: the inventory menu (window 0) syncs with his client
        connect.accept(player);
        net.minecraftforge.event.ForgeEventFactory.firePlayerLoggedIn(player);
        return player;
    }

    /** The player's saved data (world/playerdata/<uuid>.dat), or null when he has none. */
    @Nullable
    private CompoundTag load(GameProfile profile) {
        File file = this.playerDataFile(profile.getId());
        try {
            return file.exists() ? NbtIo.m_128937_(file) : null;
        } catch (IOException e) {
            System.err.println("Failed to load player data for " + profile.getName() + ": " + e);
            return null;
        }
    }

    /** save: the player as the entity saves him, with his dimension */
    protected void m_6765_(ServerPlayer player) {
        CompoundTag tag = player.m_20240_(new CompoundTag());
        tag.m_128359_("Dimension", player.f_19853_.m_46472_().m_135782_().toString());
        File file = this.playerDataFile(player.m_142081_());
        try {
            file.getParentFile().mkdirs();
            NbtIo.m_128944_(tag, file);
        } catch (IOException e) {
            System.err.println("Failed to save player data for " + player.m_36316_().getName() + ": " + e);
        }
    }

    private File playerDataFile(UUID id) {
        return this.server.m_129843_(LevelResource.f_78182_).resolve("playerdata").resolve(id + ".dat").toFile();
    }

    /** remove: the player leaves; he is saved first */
    public void m_11286_(ServerPlayer player) {
        net.minecraftforge.event.ForgeEventFactory.firePlayerLoggedOut(player);
        this.m_6765_(player);
        player.m_142687_(net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        this.players.remove(player);
        this.playersByUUID.remove(player.m_142081_());
    }

    /**
     * respawn: the dead player leaves his level and a new player of his profile takes his place at the overworld's
     * spawn, restored from him; the joined client gets a level of that dimension, then PlayerRespawnEvent is fired.
     */
    public ServerPlayer m_11236_(ServerPlayer player, boolean keepEverything) {
        int place = this.players.indexOf(player);
        this.players.remove(player);
        player.m_142687_(net.minecraft.world.entity.Entity.RemovalReason.DISCARDED);
        ServerLevel level = this.server.m_129783_();
        ServerPlayer respawned = new ServerPlayer(this.server, level, player.m_36316_());
        respawned.m_9015_(player, keepEverything);
        level.m_7967_(respawned);
        this.players.add(place, respawned); // in the dead one's place: the joined client's messages come from him (NetworkRegistry)
        this.playersByUUID.put(respawned.m_142081_(), respawned);
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.m_91087_();
        if (net.minecraftforge.fml.loading.FMLEnvironment.dist == net.minecraftforge.api.distmarker.Dist.CLIENT
                && minecraft.f_91074_ != null && minecraft.f_91074_.m_142081_().equals(respawned.m_142081_()) && !minecraft.f_91073_.m_46472_().equals(level.m_46472_())) {
            minecraft.f_91073_ = new net.minecraft.client.multiplayer.ClientLevel(minecraft.f_91074_.f_108617_, level.m_46472_(), level.m_6042_());
            minecraft.f_91073_.m_7967_(minecraft.f_91074_);
        }
        respawned.m_143399_(respawned.f_36095_); // initInventoryMenu
        net.minecraftforge.event.ForgeEventFactory.firePlayerRespawnEvent(respawned, keepEverything);
        return respawned;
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

    /** sendPlayerPermissionLevel (named plainly): the entity event 24 + level, to the player's joined client */
    public void sendPlayerPermissionLevel(ServerPlayer player) {
        LocalPlayer client = Minecraft.m_91087_().f_91074_;
        if (client != null && client.m_142081_().equals(player.m_142081_())) {
            client.m_7822_((byte) (24 + this.server.m_129944_(player.m_36316_())));
        }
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
