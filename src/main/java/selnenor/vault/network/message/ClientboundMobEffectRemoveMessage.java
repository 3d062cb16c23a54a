/*
 * Tells tracking clients to remove an effect from a living entity. encode turns the effect into an
 * int with MobEffect.m_19459_ after the entity id, and decode maps it back with
 * MobEffect.m_19453_. On the game thread, handleClient removes the effect only when a level is
 * loaded, the effect is not null and the id names a LivingEntity on the client.
 */
package selnenor.vault.network.message;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * An effect removed from (or expired on) a living entity, sent to the clients tracking it.
 */
public class ClientboundMobEffectRemoveMessage {
    private final int entityId;
    /**
     * handleClient skips the removal when this is null.
     */
    private final MobEffect effect;

    public ClientboundMobEffectRemoveMessage(int entityId, MobEffect effect) {
        this.entityId = entityId;
        this.effect = effect;
    }

    /**
     * The effect travels as its numeric registry id.
     */
    public static void encode(ClientboundMobEffectRemoveMessage message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.entityId);
        buffer.m_130130_(MobEffect.m_19459_(message.effect));
    }

    public static ClientboundMobEffectRemoveMessage decode(FriendlyByteBuf buffer) {
        // The entity id is read before the effect number, matching the write order in encode.
        return new ClientboundMobEffectRemoveMessage(buffer.m_130242_(), MobEffect.m_19453_(buffer.m_130242_()));
    }

    public static void handle(ClientboundMobEffectRemoveMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(ClientboundMobEffectRemoveMessage message) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // All three checks guard the removal: a missing level, a null effect, or an id that is
        // absent or not a LivingEntity leaves the client unchanged.
        if (level != null && message.effect != null && level.m_6815_(message.entityId) instanceof LivingEntity living) {
            living.m_6234_(message.effect);
        }
    }
}
