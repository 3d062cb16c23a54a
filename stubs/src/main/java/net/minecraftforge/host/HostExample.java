// Host example: stands in for the Forge launcher and a dedicated server. It loads the mod as Forge would (constructs the
// @Mod class, registers its @Mod.EventBusSubscriber classes, fires the registry and lifecycle events), starts a
// stand-in server with one level and one ordinary player with operator rights (on the client side, with that player's
// client and its game mode joined), and runs the commands typed on standard input (e.g. "/the_vault team list") as
// that player, printing their feedback and errors.
package net.minecraftforge.host;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fml.util.thread.EffectiveSide;
import net.minecraftforge.server.ServerLifecycleHooks;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class HostExample {
    /** The player the typed commands run as: a name and UUID of the host's own. */
    public static final GameProfile PLAYER = new GameProfile(UUID.fromString("6f1d2c3a-8b4e-4f5a-9c7d-0e1f2a3b4c5d"), "HostPlayer");
    public static final String MOD_CLASS = "selnenor.vault.VaultMod";

    private final MinecraftServer server;

    public HostExample() throws ClassNotFoundException {
        Class<?> modClass = Class.forName(MOD_CLASS);
        ModContainer mod = ModLoader.get().loadMod(modClass, "1.0", modClass.getPackageName());
        System.out.println("[Host] loaded mod " + mod.getModId());
        if (FMLEnvironment.dist == Dist.CLIENT) {
            // The client's resource load once the mods are loaded: it builds the block-entity and entity renderers.
            Minecraft minecraft = Minecraft.m_91087_();
            minecraft.m_167982_().m_173566_();
            minecraft.m_91290_().m_114406_(minecraft.m_91098_());
        }

        this.server = new MinecraftServer(FMLPaths.GAMEDIR.get().resolve("world"), true);
        this.server.claimThread();
        ServerLifecycleHooks.handleServerAboutToStart(this.server);
        ServerLifecycleHooks.handleServerStarting(this.server);
        ServerLifecycleHooks.handleServerStarted(this.server);

        // The server ticks before anyone joins, so the levels the mod starts on its tick (saved vaults) are there for
        // a player who left in one.
        this.tick();
        this.server.m_6846_().m_5749_(PLAYER);
        this.server.m_6846_().placeNewPlayer(PLAYER, this.server.m_129783_(), player -> {
            if (FMLEnvironment.dist == Dist.CLIENT) {
                // The client's side of the same player, as the client has once it joined, before the server logs him
                // in (so what the mod sends at login reaches it): its level (the dimension the login packet names,
                // the one the player is in) and its player.
                Minecraft minecraft = Minecraft.m_91087_();
                ClientPacketListener connection = new ClientPacketListener(minecraft, PLAYER);
                Level joined = player.m_183503_();
                minecraft.f_91073_ = new ClientLevel(connection, joined.m_46472_(), joined.m_6042_());
                minecraft.f_91074_ = new LocalPlayer(minecraft, minecraft.f_91073_, connection);
                // As the login packet does, the player joins the client's level, which ticks him with its other entities.
                minecraft.f_91073_.m_7967_(minecraft.f_91074_);
                minecraft.f_91072_ = new MultiPlayerGameMode(minecraft, connection);
                // As at login, the server tells the joined client its operator level and its inventory menu's contents.
                this.server.m_6846_().sendPlayerPermissionLevel(player);
                player.f_36095_.m_150429_();
            }
        });
        System.out.println("[Host] server started; " + PLAYER.getName() + " joined");
    }

    /** Runs one typed line as the player, then lets the server tick once. */
    public int run(String line) {
        CommandSourceStack source = this.getPlayer().m_20203_();
        int result = EffectiveSide.callAs(LogicalSide.SERVER, () -> this.server.m_129892_().m_82117_(source, line));
        this.tick();
        return result;
    }

    /** One server tick; the joined client ticks with it, as the game's client does. */
    public void tick() {
        EffectiveSide.runAs(LogicalSide.SERVER, () -> this.server.m_5705_(() -> false));
        if (FMLEnvironment.dist == Dist.CLIENT && Minecraft.m_91087_().f_91073_ != null) {
            EffectiveSide.runAs(LogicalSide.CLIENT, () -> Minecraft.m_91087_().m_91398_());
        }
    }

    public void stop() {
        ServerLifecycleHooks.handleServerStopping(this.server);
        this.server.m_7041_();
        ServerLifecycleHooks.handleServerStopped(this.server);
    }

    public MinecraftServer getServer() {
        return this.server;
    }

    /** The player as the player list has him (after a respawn, the new player who took the dead one's place). */
    public ServerPlayer getPlayer() {
        return this.server.m_6846_().m_11259_(PLAYER.getId());
    }

    public static void main(String[] args) throws Exception {
        HostExample host = new HostExample();
        System.out.println("[Host] type commands, e.g. /the_vault team list (end of input stops the server)");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (!line.isEmpty()) {
                System.out.println("> " + line);
                host.run(line);
            }
        }
        host.stop();
        System.out.println("[Host] server stopped");
    }
}
