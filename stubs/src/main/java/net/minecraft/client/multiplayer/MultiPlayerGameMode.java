// Stand-in for Minecraft 1.18.2: net.minecraft.client.multiplayer.MultiPlayerGameMode (only what the mod uses; a slot
// click goes to the server's player as its packet would).
package net.minecraft.client.multiplayer;

import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.util.thread.EffectiveSide;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.level.GameType;
import net.minecraftforge.server.ServerLifecycleHooks;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private final ClientPacketListener connection;
    private GameType localPlayerMode = GameType.SURVIVAL;

    public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    // handleInventoryMouseClick: the click is made on the client's menu and sent to the server, where the player's open
    // menu with the same window id takes it and sends back what changed.
    public void m_171799_(int containerId, int slotId, int mouseButton, ClickType clickType, Player player) {
        if (player.f_36096_.f_38840_ == containerId) {
            EffectiveSide.runAs(LogicalSide.CLIENT, () -> player.f_36096_.m_150399_(slotId, mouseButton, clickType, player));
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            ServerPlayer sender = server == null ? null : server.m_6846_().m_11259_(player.m_142081_());
            if (sender != null && sender != player && sender.f_36096_.f_38840_ == containerId) {
                EffectiveSide.runAs(LogicalSide.SERVER, () -> {
                    sender.f_36096_.m_150399_(slotId, mouseButton, clickType, sender);
                    sender.f_36096_.m_38946_();
                });
            }
        }
    }

    public void m_105208_(int containerId, int buttonId) {
        if (this.minecraft.f_91074_ != null && this.minecraft.f_91074_.f_36096_.f_38840_ == containerId) {
            this.minecraft.f_91074_.f_36096_.m_6366_(this.minecraft.f_91074_, buttonId);
        }
    }

    public boolean m_105205_() {
        return this.localPlayerMode.m_46409_();
    }

    public boolean m_105288_() {
        return this.localPlayerMode.m_46409_();
    }

}
