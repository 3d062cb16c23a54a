// Stand-in for Minecraft 1.18.2: net.minecraft.network.protocol.game.ClientboundSoundPacket (only what the mod uses).
package net.minecraft.network.protocol.game;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public class ClientboundSoundPacket implements Packet<ClientGamePacketListener> {
    private final SoundEvent sound;
    private final SoundSource source;
    private final double x;
    private final double y;
    private final double z;
    private final float volume;
    private final float pitch;

    public ClientboundSoundPacket(SoundEvent sound, SoundSource source, double x, double y, double z, float volume, float pitch) {
        this.sound = sound;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.volume = volume;
        this.pitch = pitch;
    }

    /**
     * The real packet writes the sound's registry id and its coordinates as ints scaled by eight,
     * where this stub writes its name and doubles.
     */
    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.m_130085_(this.sound.m_11660_());
        buf.m_130068_(this.source);
        buf.writeDouble(this.x);
        buf.writeDouble(this.y);
        buf.writeDouble(this.z);
        buf.writeFloat(this.volume);
        buf.writeFloat(this.pitch);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
    }
}
