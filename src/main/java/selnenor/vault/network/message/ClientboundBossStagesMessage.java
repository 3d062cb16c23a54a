/*
 * Gives a vault boss on the client its current stage and its stage count. The entity id and both
 * numbers are written with m_130130_ and read back with m_130242_ in the same order. On the game
 * thread the client looks up the id in its level. It applies the values only when it finds a
 * VaultBossEntity, so an id that is not loaded, or that belongs to another kind of entity, is
 * ignored.
 */
package selnenor.vault.network.message;

import selnenor.vault.entity.boss.VaultBossEntity;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * The fight stage a vault boss is in and how many stages it has, for its boss bar.
 */
public class ClientboundBossStagesMessage {
    private final int entityId;
    private final int stage;
    private final int totalStages;

    public ClientboundBossStagesMessage(int entityId, int stage, int totalStages) {
        this.entityId = entityId;
        this.stage = stage;
        this.totalStages = totalStages;
    }

    public static void encode(ClientboundBossStagesMessage message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.entityId);
        buffer.m_130130_(message.stage);
        buffer.m_130130_(message.totalStages);
    }

    public static ClientboundBossStagesMessage decode(FriendlyByteBuf buffer) {
        // Left-to-right argument evaluation reads entityId, stage and totalStages in the order
        // encode wrote them.
        return new ClientboundBossStagesMessage(buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_());
    }

    public static void handle(ClientboundBossStagesMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> handleClient(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(ClientboundBossStagesMessage message) {
        // The instanceof pattern both checks and binds. A null lookup or any entity that is not a
        // boss fails it, so setStages runs only on a boss.
        if (Minecraft.m_91087_().f_91073_ != null && Minecraft.m_91087_().f_91073_.m_6815_(message.entityId) instanceof VaultBossEntity boss) {
            boss.setStages(message.stage, message.totalStages);
        }
    }
}
