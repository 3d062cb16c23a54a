// Stand-in for Minecraft 1.18.2: net.minecraft.stats.ServerStatsCounter (only what the mod uses).
package net.minecraft.stats;

import net.minecraft.server.MinecraftServer;

import java.io.File;

public class ServerStatsCounter extends StatsCounter {
    private final MinecraftServer server;
    private final File file;

    public ServerStatsCounter(MinecraftServer server, File file) {
        this.server = server;
        this.file = file;
    }
}
