// Stand-in for Minecraft 1.18.2: net.minecraft.network.chat.ChatType (only what the mod uses).
package net.minecraft.network.chat;

public enum ChatType {
    CHAT((byte) 0, false),
    SYSTEM((byte) 1, true),
    GAME_INFO((byte) 2, true);

    private final byte index;
    private final boolean interrupt;

    ChatType(byte index, boolean interrupt) {
        this.index = index;
        this.interrupt = interrupt;
    }

}
