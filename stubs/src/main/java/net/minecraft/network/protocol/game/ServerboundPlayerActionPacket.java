// Stand-in for Minecraft 1.18.2: net.minecraft.network.protocol.game.ServerboundPlayerActionPacket (only the block break actions the host's game mode handles).
package net.minecraft.network.protocol.game;

public class ServerboundPlayerActionPacket {

    public enum Action {
        START_DESTROY_BLOCK,
        ABORT_DESTROY_BLOCK
    }
}
