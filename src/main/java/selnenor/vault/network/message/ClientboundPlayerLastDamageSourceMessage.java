package selnenor.vault.network.message;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * Tells a player's client which plain damage source last hurt it (poison ticks are reported as
 * magic), so the client's idea of the last damage matches the server's.
 */
public class ClientboundPlayerLastDamageSourceMessage {
    /**
     * The attacker-free sources the server can name; the message carries the message id only.
     */
    private static final DamageSource[] KNOWN_SOURCES = {
            DamageSource.f_19305_, DamageSource.f_19306_, DamageSource.f_19307_, DamageSource.f_19308_,
            DamageSource.f_19309_, DamageSource.f_19310_, DamageSource.f_19311_, DamageSource.f_19312_,
            DamageSource.f_19313_, DamageSource.f_19314_, DamageSource.f_19315_, DamageSource.f_19316_,
            DamageSource.f_19317_, DamageSource.f_19318_, DamageSource.f_19319_, DamageSource.f_19320_,
            DamageSource.f_19321_, DamageSource.f_19322_, DamageSource.f_19323_, DamageSource.f_19324_,
            DamageSource.f_19325_, DamageSource.f_146701_
    };

    private final DamageSource source;

    public ClientboundPlayerLastDamageSourceMessage(DamageSource source) {
        this.source = source;
    }

    public static void encode(ClientboundPlayerLastDamageSourceMessage message, FriendlyByteBuf buffer) {
        buffer.m_130070_(message.source.f_19326_);
    }

    /**
     * An id that names none of the known sources becomes a new plain source with that id.
     */
    public static ClientboundPlayerLastDamageSourceMessage decode(FriendlyByteBuf buffer) {
        String msgId = buffer.m_130277_();
        for (DamageSource known : KNOWN_SOURCES) {
            if (known.f_19326_.equals(msgId)) {
                return new ClientboundPlayerLastDamageSourceMessage(known);
            }
        }
        return new ClientboundPlayerLastDamageSourceMessage(new DamageSource(msgId));
    }

    public static void handle(ClientboundPlayerLastDamageSourceMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(ClientboundPlayerLastDamageSourceMessage message) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null) {
            player.f_20950_ = message.source;
            player.f_20951_ = player.f_19853_.m_46467_();
        }
    }
}
