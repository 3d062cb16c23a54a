package selnenor.vault.network.message;

import selnenor.vault.block.entity.AlchemyArchiveTileEntity;
import selnenor.vault.item.bottle.PotionEffect;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * The player double-clicked one of an alchemy archive's offers: the server checks the archive is
 * still in reach and lets it hand over that effect.
 */
public class AlchemyArchiveDiscoverEffectMessage {
    private final BlockPos tilePos;
    private final PotionEffect effect;

    public AlchemyArchiveDiscoverEffectMessage(BlockPos tilePos, PotionEffect effect) {
        this.tilePos = tilePos;
        this.effect = effect;
    }

    public static void encode(AlchemyArchiveDiscoverEffectMessage message, FriendlyByteBuf buffer) {
        buffer.m_130064_(message.tilePos);
        buffer.m_130070_(message.effect.getId());
    }

    public static AlchemyArchiveDiscoverEffectMessage decode(FriendlyByteBuf buffer) {
        return new AlchemyArchiveDiscoverEffectMessage(buffer.m_130135_(), PotionEffect.byId(buffer.m_130277_()).orElse(null));
    }

    public static void handle(AlchemyArchiveDiscoverEffectMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender == null) {
                return;
            }
            // An effect id this side does not know decodes as null and is ignored.
            if (message.effect != null && sender.f_19853_.m_7702_(message.tilePos) instanceof AlchemyArchiveTileEntity archive
                    && archive.stillValid(sender)) {
                archive.discover(sender, message.effect);
            }
        });
        context.setPacketHandled(true);
    }
}
