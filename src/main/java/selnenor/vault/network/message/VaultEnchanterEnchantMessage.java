/*
 * Client-to-server request holding an enchantment id and a level. encode writes the id and then
 * the level, and decode reads them back in that order. On the server's main thread the handler
 * hands both, unchanged, to the enchanter container the sender has open.
 */
package selnenor.vault.network.message;

import selnenor.vault.container.VaultEnchanterContainer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Buys an enchantment at the level chosen in the open vault enchanter for the item in it, paying
 * in emeralds.
 */
public class VaultEnchanterEnchantMessage {
    private final ResourceLocation enchantment;
    /**
     * Taken as sent and passed straight to enchant; no range check happens in this class.
     */
    private final int level;

    public VaultEnchanterEnchantMessage(ResourceLocation enchantment, int level) {
        this.enchantment = enchantment;
        this.level = level;
    }

    public static void encode(VaultEnchanterEnchantMessage message, FriendlyByteBuf buffer) {
        buffer.m_130085_(message.enchantment);
        buffer.m_130130_(message.level);
    }

    public static VaultEnchanterEnchantMessage decode(FriendlyByteBuf buffer) {
        return new VaultEnchanterEnchantMessage(buffer.m_130281_(), buffer.m_130242_());
    }

    public static void handle(VaultEnchanterEnchantMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            // A packet with no player behind it has no sender and is dropped.
            if (sender == null) {
                return;
            }
            // Acts only when the sender's open container is a VaultEnchanterContainer and m_6875_
            // is true for the sender; any other menu or a failed check drops the request with no
            // reply.
            if (sender.f_36096_ instanceof VaultEnchanterContainer enchanter && enchanter.m_6875_(sender)) {
                enchanter.enchant(sender, message.enchantment, message.level);
            }
        });
        context.setPacketHandled(true);
    }
}
