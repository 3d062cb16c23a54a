/*
 * Handles a client's request to use its companion's temporal effect in the vault it is standing
 * in. The message has no payload: encode writes nothing and decode returns the shared INSTANCE.
 * handle runs a chain of checks on the server, and only if all pass does it call
 * CompanionItem.activateTemporalModifier. Two refusals speak to the player in the companion's
 * voice through sendPetMessage, while the rest return silently.
 */
package selnenor.vault.network.message;

import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.item.CompanionItem;
import selnenor.vault.world.data.ServerVaults;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public class ServerboundUseCompanionTemporalMessage {
	public static final ServerboundUseCompanionTemporalMessage INSTANCE = new ServerboundUseCompanionTemporalMessage();
	
	public static void encode(ServerboundUseCompanionTemporalMessage pkt, FriendlyByteBuf buf) {

	}
	
	public static ServerboundUseCompanionTemporalMessage decode(FriendlyByteBuf buf) {
		return INSTANCE;
	}
	
	public static void handle(ServerboundUseCompanionTemporalMessage pkt, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context ctx = contextSupplier.get();
		ctx.enqueueWork(() -> {
			ServerPlayer sender = ctx.getSender();
			if (sender == null) {
				return;
			}

			// Nothing happens unless the sender is in a vault and CompanionItem.getCompanion finds
			// a companion stack.
			ServerVaults.get(sender.f_19853_).ifPresent(vault -> {
				CompanionItem.getCompanion(sender).ifPresent(stack -> {
					// Ownership and remaining hearts are checked before any vault rules, and
					// failing either gives no reply. For example, a companion at 0 hearts does
					// nothing.
					if (!CompanionItem.isOwner(stack, sender)) {
						return;
					}

					if (CompanionItem.getCompanionHearts(stack) <= 0) {
						return;
					}

					// The vault id is read once and used later to check whether this companion has
					// already used its temporal in this vault.
					UUID vaultId = vault.get(Vault.ID);
					if (VaultUtils.hasNoCompanionModifier(vault)) {
						sendPetMessage(sender, stack, "Something is preventing me from entering this vault");
						return;
					}

					// Special vaults are refused only while shouldDisableCompanionRelics is false
					// for this vault.
					if (!VaultUtils.shouldDisableCompanionRelics(vault) && VaultUtils.isSpecialVault(vault)) {
						sendPetMessage(sender, stack, "I am too weak to modify this vault");
						return;
					}

					if (CompanionItem.hasUsedTemporalIn(stack, vaultId)) {
						return;
					}

					if (!CompanionItem.joinedCurrentVault(stack)) {
						return;
					}

					// Reached only after every guard above has passed, so activation is the last
					// step of the chain.
					CompanionItem.activateTemporalModifier(sender, stack, vault);
				});
			});
		});
		ctx.setPacketHandled(true);
	}

	private static void sendPetMessage(ServerPlayer player, ItemStack companion, String message) {
		String petName = CompanionItem.getPetName(companion);

		if (petName == null || petName.isEmpty()) {
			petName = "Companion";
		}

		player.m_6352_(new TextComponent("<" + petName + "> " + message), player.m_142081_());
	}
}
