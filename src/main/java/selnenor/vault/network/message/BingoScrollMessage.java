package selnenor.vault.network.message;

import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.objective.ScavengerBingoObjective;
import selnenor.vault.world.data.ServerVaults;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * The player scrolled while holding the bingo key: the server moves the highlighted bingo line of
 * the scavenger bingo objectives in the sender's vault, as the client already did for feedback.
 */
public class BingoScrollMessage {
    private final double delta;

    public BingoScrollMessage(double delta) {
        this.delta = delta;
    }

    public static void encode(BingoScrollMessage message, FriendlyByteBuf buffer) {
        buffer.writeDouble(message.delta);
    }

    public static BingoScrollMessage decode(FriendlyByteBuf buffer) {
        return new BingoScrollMessage(buffer.readDouble());
    }

    public static void handle(BingoScrollMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender == null) {
                return;
            }
            ServerVaults.get(sender.f_19853_).ifPresent(vault -> {
                for (ScavengerBingoObjective objective : vault.get(Vault.OBJECTIVES).getAll(ScavengerBingoObjective.class)) {
                    objective.onScroll(sender, message.delta);
                }
            });
        });
        context.setPacketHandled(true);
    }
}
