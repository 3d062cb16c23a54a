package selnenor.vault.network.message;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * An effect added to or changed on a living entity, sent to the clients tracking it so they can
 * draw effect-dependent looks on mobs as well as on players.
 */
public class ClientboundMobEffectUpdateMessage {
    private final int entityId;
    private final MobEffectInstance effect;

    public ClientboundMobEffectUpdateMessage(int entityId, MobEffectInstance effect) {
        this.entityId = entityId;
        this.effect = effect;
    }

    /**
     * The effect travels as its saved NBT, which keeps id, amplifier, duration and flags.
     */
    public static void encode(ClientboundMobEffectUpdateMessage message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.entityId);
        buffer.m_130079_(message.effect.m_19555_(new CompoundTag()));
    }

    public static ClientboundMobEffectUpdateMessage decode(FriendlyByteBuf buffer) {
        int entityId = buffer.m_130242_();
        CompoundTag tag = buffer.m_130260_();
        return new ClientboundMobEffectUpdateMessage(entityId, tag == null ? null : MobEffectInstance.m_19560_(tag));
    }

    public static void handle(ClientboundMobEffectUpdateMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(ClientboundMobEffectUpdateMessage message) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // An effect the client does not know decodes as null and is skipped.
        if (level != null && message.effect != null && level.m_6815_(message.entityId) instanceof LivingEntity living) {
            living.m_147215_(message.effect, null);
        }
    }
}
