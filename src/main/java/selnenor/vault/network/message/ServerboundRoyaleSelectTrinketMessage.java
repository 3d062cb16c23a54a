/*
 * Grants a trinket the player picked in the royale draft. The client sends the trinket's
 * ResourceLocation and an entity id. The server accepts the pick only when the sender's open menu
 * is a RoyaleDraftContainer whose blue or red trinket list contains that location. It then builds
 * a base trinket, sets its uses, tags it with the current vault's ID and places it into a Curios
 * slot.
 */
package selnenor.vault.network.message;

import selnenor.vault.container.RoyaleDraftContainer;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.gear.trinket.TrinketEffectRegistry;
import selnenor.vault.integration.IntegrationCurios;
import selnenor.vault.item.gear.TrinketItem;
import selnenor.vault.item.gear.VaultUsesHelper;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public class ServerboundRoyaleSelectTrinketMessage { private final ResourceLocation trinket;
    private final int entityId;

    /**
     * The Integer argument is unboxed into the int field, so passing null throws
     * NullPointerException.
     */
    public ServerboundRoyaleSelectTrinketMessage(ResourceLocation trinket, Integer entityId) {
        this.trinket = trinket;
        this.entityId = entityId;
    }

    /**
     * The location is written first, then a fixed four-byte int; decode reads them back in the
     * same order.
     */
    public static void encode(ServerboundRoyaleSelectTrinketMessage message, FriendlyByteBuf buffer) {
        buffer.m_130085_(message.trinket);
        buffer.writeInt(message.entityId);
    }

    public static ServerboundRoyaleSelectTrinketMessage decode(FriendlyByteBuf buffer) {
        ResourceLocation trinket = buffer.m_130281_();
        int entityId = buffer.readInt();
        return new ServerboundRoyaleSelectTrinketMessage(trinket, entityId);
    }

    public static void handle(ServerboundRoyaleSelectTrinketMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context ctx = contextSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer sender = ctx.getSender();
            // The list check limits the pick to trinkets this container offered; any other
            // location is ignored.
            if (sender != null && sender.f_36096_ instanceof RoyaleDraftContainer container
                    && (container.getBlueTrinkets().contains(message.trinket) || container.getRedTrinkets().contains(message.trinket))) {
                ItemStack stack = TrinketItem.createBaseTrinket(TrinketEffectRegistry.getEffect(message.trinket));
                // Every trinket granted this way starts with 2 uses.
                VaultUsesHelper.setUses(stack, 2);
                // Outside a vault no used-vault entry is added, but the trinket is still equipped.
                VaultUtils.getVault(sender.f_19853_).ifPresent(vault -> {
                    VaultUsesHelper.addUsedVault(stack, vault.get(Vault.ID));
                });
                TrinketItem.getSlotIdentifier(stack).ifPresent(identifier -> {
                    // The stack goes into slot index 0 of the identified slot type. If
                    // getSlotIdentifier yields nothing, the stack is not placed anywhere.
                    IntegrationCurios.setCurioItemStack(sender, stack, identifier, 0);
                });
            }

        });
        ctx.setPacketHandled(true);
    }
}
