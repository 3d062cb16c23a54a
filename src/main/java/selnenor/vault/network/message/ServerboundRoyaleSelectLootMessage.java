/*
 * Lets a player pick one of the loot options offered by the open RoyaleDraftContainer, sending
 * only the option's index. On the server, the index is resolved through the container. The
 * sender's vault is then found from f_19853_, and the chosen loot is stored as that player's
 * rewards on the vault's VaultRoyaleObjective entries.
 */
package selnenor.vault.network.message;

import selnenor.vault.container.RoyaleDraftContainer;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.core.vault.objective.VaultRoyaleObjective;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class ServerboundRoyaleSelectLootMessage {
    private final int lootOptionIndex;

    public ServerboundRoyaleSelectLootMessage(int lootOptionIndex) {
        this.lootOptionIndex = lootOptionIndex;
    }

    public static void encode(ServerboundRoyaleSelectLootMessage message, FriendlyByteBuf buffer) {
        // The index is written with m_130130_ and read with m_130242_; the two must stay paired.
        buffer.m_130130_(message.lootOptionIndex);
    }

    public static ServerboundRoyaleSelectLootMessage decode(FriendlyByteBuf buffer) {
        return new ServerboundRoyaleSelectLootMessage(buffer.m_130242_());
    }

    public static void handle(ServerboundRoyaleSelectLootMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context ctx = contextSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sender = ctx.getSender();
            if (sender == null)
                return;
            // Nothing happens unless the sender's f_36096_ is a RoyaleDraftContainer. The pattern
            // binding also supplies the container used for the option lookup.
            if (!(sender.f_36096_ instanceof RoyaleDraftContainer container))
                return;

            // Each lookup is optional. If getLootOption yields nothing for the index, or
            // VaultUtils finds no vault for the sender's level, the handler ends without any
            // change.
            container.getLootOption(message.lootOptionIndex)
                    .ifPresent(chosenLoot -> VaultUtils.getVault(sender.f_19853_)
                            .ifPresent(vault -> vault.get(Vault.OBJECTIVES)
                                    .forEach(VaultRoyaleObjective.class, royale -> {
                                        // Rewards are keyed by the sender's m_142081_, so a second
                                        // pick by the same player calls setPlayerRewards again
                                        // under the same key.
                                        royale.setPlayerRewards(sender.m_142081_(), chosenLoot);
                                        return true;
                                    })));
        });
        ctx.setPacketHandled(true);
    }
}
