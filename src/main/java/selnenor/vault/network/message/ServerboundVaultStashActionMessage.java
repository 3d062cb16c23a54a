/*
 * Carries one stash action from the client to the server. encode and decode move the container id,
 * action, key and amount through the buffer in one fixed order. handle queues work that drops the
 * message when there is no sender, when the open menu is not a VaultStashContainer, or when that
 * menu's f_38840_ differs from containerId. Only a message that passes all three checks reaches
 * handleAction, which receives the player and the message's fields.
 */
package selnenor.vault.network.message;

import selnenor.vault.container.VaultStashContainer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.network.NetworkEvent;

public record ServerboundVaultStashActionMessage(int containerId, Action action, String key, int amount) {
	/**
	 * Limits the key both when it is written and when it is read, so the sending and receiving
	 * sides must use the same value.
	 */
	private static final int MAX_KEY_LENGTH = 256;

	public static void encode(ServerboundVaultStashActionMessage message, FriendlyByteBuf buffer) {
		buffer.m_130130_(message.containerId);
		buffer.m_130068_(message.action);
		buffer.m_130072_(message.key, MAX_KEY_LENGTH);
		buffer.m_130130_(message.amount);
	}

	public static ServerboundVaultStashActionMessage decode(FriendlyByteBuf buffer) {
		// Reads the fields in the same order that encode writes them, so a change to either method
		// must be mirrored in the other.
		return new ServerboundVaultStashActionMessage(buffer.m_130242_(), buffer.m_130066_(Action.class),
				buffer.m_130136_(MAX_KEY_LENGTH), buffer.m_130242_());
	}

	public static void handle(ServerboundVaultStashActionMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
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
			container.handleAction(player, message.action, message.key, message.amount);
		});
		context.setPacketHandled(true);
	}

	public enum Action {
		TAKE_TO_CURSOR,
		TAKE_TO_INVENTORY,
		PULL_ONE_INTO_SLOT,
		PUT_CURSOR,
		PUT_ONE_FROM_SLOT,
		PUT_STACK_FROM_SLOT,
		TOGGLE_LOCK,
		DEPOSIT_ALL,
		OPEN_LOG,
		PICK_MODEL_LOOK,
		PICK_PARTICLE_LOOK,
		SWITCH_SHOWN_STASH
	}
}
