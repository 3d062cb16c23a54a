/*
 * Asks the server to apply one artisan-station modification, named by a ResourceLocation, with an
 * optional target string. The queued handler checks that the sender has a
 * VaultArtisanStationContainer open and that the registry knows the id. It then takes one of three
 * paths: LEVEL_UP goes to applyLevelUp, and SEAL_GEAR goes to applySeal. Any other modification
 * must map to an ArtisanActions action that accepts the target before applyAction runs. A sound
 * plays at the station's position only when the chosen apply call returns true.
 */
package selnenor.vault.network.message;

import selnenor.vault.container.VaultArtisanStationContainer;
import selnenor.vault.gear.modification.ArtisanActions;
import selnenor.vault.gear.modification.GearModification;
import selnenor.vault.gear.modification.GearModificationRegistry;
import selnenor.vault.init.ModGearModifications;
import selnenor.vault.init.ModSounds;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkEvent;

public record VaultArtisanRequestModificationMessage(ResourceLocation modification, String target) {
	public VaultArtisanRequestModificationMessage(ResourceLocation modification) {
		// Leaves the target empty, which is the only target the LEVEL_UP and SEAL_GEAR paths
		// accept.
		this(modification, "");
	}

	public static void encode(VaultArtisanRequestModificationMessage message, FriendlyByteBuf buffer) {
		buffer.m_130085_(message.modification);
		buffer.m_130070_(message.target);
	}

	public static VaultArtisanRequestModificationMessage decode(FriendlyByteBuf buffer) {
		return new VaultArtisanRequestModificationMessage(buffer.m_130281_(), buffer.m_130277_());
	}

	public static void handle(VaultArtisanRequestModificationMessage message,
			Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> {
			ServerPlayer player = context.getSender();
			if (player == null) {
				return;
			}

			AbstractContainerMenu container = player.f_36096_;
			if (!(container instanceof VaultArtisanStationContainer)) {
				return;
			}

			// An id the registry does not know ends the handler with no reply and no change.
			GearModification option = GearModificationRegistry.getModification(message.modification);
			if (option == null) {
				return;
			}

			if (option == ModGearModifications.LEVEL_UP) {
				// Level Up is a station-native command, not an action/addition.
				if (!message.target.isEmpty()) {
					return;
				}
				if (((VaultArtisanStationContainer) container).applyLevelUp(player)) {
					Level level = player.m_183503_();
					level.m_5594_(
							null, ((VaultArtisanStationContainer) container).getTilePos(),
							SoundEvents.f_12275_, SoundSource.BLOCKS, 0.5f, 1.0f
					);
				}
				return;
			}

			if (option == ModGearModifications.SEAL_GEAR) {
				if (!message.target.isEmpty()) {
					return;
				}
				if (((VaultArtisanStationContainer) container).applySeal(player)) {
					Level level = player.m_183503_();
					// The pitch is drawn from the level's random source and falls between 0.9 and
					// just under 1.0.
					level.m_5594_(
							null, ((VaultArtisanStationContainer) container).getTilePos(),
							ModSounds.ARTISAN_SMITHING, SoundSource.BLOCKS, 0.2f, level.f_46441_.nextFloat() * 0.1f + 0.9f
					);
				}
				return;
			}

			// A modification with no mapped action, or a target that the action rejects, stops
			// here before the container is touched.
			Optional<ArtisanActions.Action> action = ArtisanActions.byModification(option);
			if (action.isEmpty() || !action.get().acceptsTarget(message.target)) {
				return;
			}

			if (((VaultArtisanStationContainer) container).applyAction(player, action.get(), message.target)) {
				Level level = player.m_183503_();
				level.m_5594_(
						null, ((VaultArtisanStationContainer) container).getTilePos(),
						ModSounds.ARTISAN_SMITHING, SoundSource.BLOCKS, 0.2f, level.f_46441_.nextFloat() * 0.1f + 0.9f
				);
			}
		});
		context.setPacketHandled(true);
	}
}
