/*
 * Copies a vault boss's traits as one NBT compound from the server to the client, where readTraits
 * on the matching boss applies them. The entity id goes first, then the compound, and decode reads
 * them in that order. The client applies nothing when the compound is null, when no level is
 * loaded, or when the id does not resolve to a VaultBossEntity. Such a message is dropped, not
 * kept for later.
 */
package selnenor.vault.network.message;

import selnenor.vault.entity.boss.VaultBossEntity;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * The traits of a vault boss as NBT, which the client copy draws above it.
 */
public class ClientboundBossSyncTraitsMessage {
    private final int entityId;
    private final CompoundTag traits;

    public ClientboundBossSyncTraitsMessage(int entityId, CompoundTag traits) {
        this.entityId = entityId;
        this.traits = traits;
    }

    public static void encode(ClientboundBossSyncTraitsMessage message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.entityId);
        buffer.m_130079_(message.traits);
    }

    public static ClientboundBossSyncTraitsMessage decode(FriendlyByteBuf buffer) {
        return new ClientboundBossSyncTraitsMessage(buffer.m_130242_(), buffer.m_130260_());
    }

    public static void handle(ClientboundBossSyncTraitsMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(ClientboundBossSyncTraitsMessage message) {
        // A null compound from decode is dropped here, whereas the Greed trial end message
        // replaces it with an empty compound.
        if (message.traits != null && Minecraft.m_91087_().f_91073_ != null
                && Minecraft.m_91087_().f_91073_.m_6815_(message.entityId) instanceof VaultBossEntity boss) {
            boss.readTraits(message.traits);
        }
    }
}
