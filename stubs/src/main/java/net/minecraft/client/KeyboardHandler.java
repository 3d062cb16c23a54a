// Stand-in for Minecraft 1.18.2: net.minecraft.client.KeyboardHandler (only what the mod uses).
package net.minecraft.client;

public class KeyboardHandler {
    /**
     * Holds the clipboard itself; Minecraft uses the system's.
     */
    private String clipboard = "";
    private boolean sendRepeatsToGui;

    public void m_90926_(boolean repeatEvents) {
        this.sendRepeatsToGui = repeatEvents;
    }

    public String m_90876_() {
        return this.clipboard;
    }

    public void m_90911_(String text) {
        this.clipboard = text == null ? "" : text;
    }
}
