package selnenor.vault.command;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import selnenor.vault.TestHost;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Other players for the shared host: they join its one level, type commands and leave again. */
public final class HostPlayers {

    private HostPlayers() {
    }

    public static ServerPlayer join(String name) {
        MinecraftServer server = TestHost.get().getServer();
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("test-player:" + name).getBytes(StandardCharsets.UTF_8)), name);
        return server.m_6846_().placeNewPlayer(profile, server.m_129783_());
    }

    public static void leave(ServerPlayer player) {
        TestHost.get().getServer().m_6846_().m_11286_(player);
    }

    /** Runs one command line as the given player (no tick follows) and returns what was printed. */
    public static String run(ServerPlayer player, String line) {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            TestHost.get().getServer().m_129892_().m_82117_(player.m_20203_(), line);
        } finally {
            System.setOut(out);
        }
        return captured.toString(StandardCharsets.UTF_8);
    }

    /** Runs one command line as the host's player with operator rights taken away. */
    public static String runWithoutOp(String line) {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            TestHost.get().getServer().m_129892_().m_82117_(TestHost.get().getPlayer().m_20203_().m_81325_(0), line);
        } finally {
            System.setOut(out);
        }
        return captured.toString(StandardCharsets.UTF_8);
    }
}
