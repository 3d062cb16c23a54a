// Stand-in for Minecraft 1.18.2: net.minecraft.client.server.IntegratedServer (only what the mod uses).
package net.minecraft.client.server;

import net.minecraft.server.MinecraftServer;

public abstract class IntegratedServer extends MinecraftServer {
    private boolean publishedLan;

    public IntegratedServer(java.nio.file.Path worldDir) {
        super(worldDir, false);
    }

}
