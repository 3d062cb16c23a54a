// Stand-in for Forge 1.18.2: net.minecraftforge.network.NetworkRegistry.
package net.minecraftforge.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.server.ServerLifecycleHooks;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class NetworkRegistry {
    public static final String ACCEPTVANILLA = "ALLOWVANILLA";
    public static final String ABSENT = "ABSENT";

    private static final Map<ResourceLocation, SimpleChannel> CHANNELS = new LinkedHashMap<>();
    private static Supplier<ServerPlayer> localSender;

    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
                                                 Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        // Both ends of the stand-in host run the same code, so the handshake compares this version with itself;
        // a channel refusing it would refuse every connection.
        String version = networkProtocolVersion.get();
        if (!clientAcceptedVersions.test(version) || !serverAcceptedVersions.test(version)) {
            System.err.println("[Network] channel " + name + " does not accept its own protocol version " + version);
        }
        synchronized (CHANNELS) {
            if (CHANNELS.containsKey(name)) {
                throw new IllegalArgumentException("Network channel " + name + " already registered.");
            }
            // The new channel keeps only its name, so the version supplier and both predicates are
            // used for the check above and then dropped, whereas Forge keeps them for the
            // connection handshake.
            SimpleChannel channel = new SimpleChannel(name);
            CHANNELS.put(name, channel);
            return channel;
        }
    }

    public static SimpleChannel getChannel(ResourceLocation name) {
        synchronized (CHANNELS) {
            return CHANNELS.get(name);
        }
    }

    // The server-side player that client-to-server messages come from (host side; default: the first player online).
    public static void setLocalSender(Supplier<ServerPlayer> sender) {
        localSender = sender;
    }

    public static ServerPlayer getLocalSender() {
        if (localSender != null) {
            return localSender.get();
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return null;
        }
        List<ServerPlayer> players = server.m_6846_().m_11314_();
        return players.isEmpty() ? null : players.get(0);
    }
}
