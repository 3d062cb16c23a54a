// Stand-in for Minecraft 1.18.2: net.minecraft.client.multiplayer.ClientLevel (only what the mod uses).
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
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

}
