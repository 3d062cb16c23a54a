// Stand-in for Minecraft 1.18.2: net.minecraft.client.sounds.ChannelAccess (only what the mod uses).
package net.minecraft.client.sounds;

public class ChannelAccess {
    public class ChannelHandle {
        boolean stopped;

        public void m_120472_() {
            this.stopped = true;
        }
    }

    ChannelHandle createHandle() {
        return new ChannelHandle();
    }
}
