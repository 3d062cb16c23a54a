// Stand-in for Forge 1.18.2: net.minecraftforge.client.event.ClientPlayerNetworkEvent.
package net.minecraftforge.client.event;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraftforge.eventbus.api.Event;

import javax.annotation.Nullable;

public class ClientPlayerNetworkEvent extends Event {
    private final MultiPlayerGameMode controller;
    private final LocalPlayer player;
    private final Connection networkManager;

    ClientPlayerNetworkEvent(MultiPlayerGameMode controller, LocalPlayer player, Connection networkManager) {
        this.controller = controller;
        this.player = player;
        this.networkManager = networkManager;
    }

    @Nullable
    public MultiPlayerGameMode getController() {
        return this.controller;
    }

    @Nullable
    public LocalPlayer getPlayer() {
        return this.player;
    }

    @Nullable
    public Connection getNetworkManager() {
        return this.networkManager;
    }

    /**
     * Forge also defines a RespawnEvent subtype that carries the old and new player; this stub
     * offers only the login and logout events.
     */
    public static class LoggedInEvent extends ClientPlayerNetworkEvent {
        public LoggedInEvent(MultiPlayerGameMode controller, LocalPlayer player, Connection networkManager) {
            super(controller, player, networkManager);
        }
    }

    public static class LoggedOutEvent extends ClientPlayerNetworkEvent {
        public LoggedOutEvent(MultiPlayerGameMode controller, LocalPlayer player, Connection networkManager) {
            super(controller, player, networkManager);
        }
    }
}
