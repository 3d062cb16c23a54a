package selnenor.vault.network.message;

import io.netty.buffer.Unpooled;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * A one-off visual effect of some Type at a position, with extra bytes whose meaning depends on
 * the type (for COLORED_FIREWORK an int colour, 0xRRGGBB). The sender fills them through addData.
 */
public class EffectMessage {
    private final Type type;
    private final Vec3 pos;
    private final FriendlyByteBuf data;

    public EffectMessage(Type type, Vec3 pos) {
        this(type, pos, new FriendlyByteBuf(Unpooled.buffer()));
    }

    private EffectMessage(Type type, Vec3 pos, FriendlyByteBuf data) {
        this.type = type;
        this.pos = pos;
        this.data = data;
    }

    /**
     * Appends type-specific bytes after those already added and returns this message.
     */
    public EffectMessage addData(Consumer<FriendlyByteBuf> writer) {
        writer.accept(this.data);
        return this;
    }

    /**
     * Order: type, position, the length of the extra bytes, then the bytes themselves. The extra
     * bytes are copied without moving their reader index, so one message can be encoded for many
     * players.
     */
    public static void encode(EffectMessage message, FriendlyByteBuf buffer) {
        buffer.m_130068_(message.type);
        buffer.writeDouble(message.pos.f_82479_);
        buffer.writeDouble(message.pos.f_82480_);
        buffer.writeDouble(message.pos.f_82481_);
        int length = message.data.writerIndex() - message.data.readerIndex();
        buffer.m_130130_(length);
        buffer.writeBytes(message.data, message.data.readerIndex(), length);
    }

    public static EffectMessage decode(FriendlyByteBuf buffer) {
        Type type = buffer.m_130066_(Type.class);
        Vec3 pos = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        int length = buffer.m_130242_();
        FriendlyByteBuf data = new FriendlyByteBuf(Unpooled.buffer(length));
        buffer.readBytes(data, length);
        return new EffectMessage(type, pos, data);
    }

    public static void handle(EffectMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> play(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void play(EffectMessage message) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }
        switch (message.type) {
            case COLORED_FIREWORK -> {
                int rgb = message.data.readInt();
                Particle particle = Minecraft.m_91087_().f_91061_.m_107370_((ParticleOptions) ParticleTypes.f_123815_,
                        message.pos.f_82479_, message.pos.f_82480_, message.pos.f_82481_, 0.0D, 0.0D, 0.0D);
                if (particle != null) {
                    particle.m_107253_(((rgb >>> 16) & 0xFF) / 255.0F, ((rgb >>> 8) & 0xFF) / 255.0F, (rgb & 0xFF) / 255.0F);
                }
            }
        }
    }

    public enum Type {
        COLORED_FIREWORK
    }
}
