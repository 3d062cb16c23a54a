// Stand-in for Minecraft 1.18.2: net.minecraft.client.multiplayer.ClientLevel (only what the mod uses).
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

public class ClientLevel extends Level {
    private final ClientPacketListener connection;
    private final List<Entity> entities = new ArrayList<>();

    public ClientLevel(ClientPacketListener connection, ResourceKey<Level> dimension, DimensionType dimensionType) {
        super(dimension, dimensionType, new net.minecraft.world.level.GameRules(), true);
        this.connection = connection;
    }

    public Iterable<Entity> m_104735_() {
        return this.entities;
    }

    // The players in the level; on the client every player is a client player.
    @Override
    public List<AbstractClientPlayer> m_6907_() {
        List<AbstractClientPlayer> players = new ArrayList<>();
        for (Player player : super.m_6907_()) {
            if (player instanceof AbstractClientPlayer clientPlayer) {
                players.add(clientPlayer);
            }
        }
        return players;
    }

}
