/*
 * Sends a request from the client to set a guest's access to the open stash. The container id,
 * guest UUID and StashCrateAccess value travel in a fixed order, and decode reads them back in
 * that order. On the server the change runs as queued work. It reaches setGuestAccess only when a
 * sender exists and its open menu is a VaultStashContainer whose f_38840_ equals containerId.
 */
package selnenor.vault.network.message;

import selnenor.vault.container.VaultStashContainer;
import selnenor.vault.stash.StashCrateAccess;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.network.NetworkEvent;

public record ServerboundVaultStashShareMessage(int containerId, UUID guestId, StashCrateAccess access) {
	public static void encode(ServerboundVaultStashShareMessage message, FriendlyByteBuf buffer) {
		buffer.m_130130_(message.containerId);
		buffer.m_130077_(message.guestId);
		buffer.m_130068_(message.access);
	}

	public static ServerboundVaultStashShareMessage decode(FriendlyByteBuf buffer) {
		return new ServerboundVaultStashShareMessage(buffer.m_130242_(), buffer.m_130259_(),
				buffer.m_130066_(StashCrateAccess.class));
	}

	public static void handle(ServerboundVaultStashShareMessage message,
							  Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> {
			ServerPlayer player = context.getSender();
			if (player == null) {
				return;
			}
			AbstractContainerMenu menu = player.f_36096_;
			if (!(menu instanceof VaultStashContainer container)) {
				return;
			}
			if (container.f_38840_ != message.containerId) {
				return;
			}
			container.setGuestAccess(player, message.guestId, message.access);
		});
		// The packet is marked handled at once, while the queued work runs later on the server
		// thread.
		context.setPacketHandled(true);
	}
}
