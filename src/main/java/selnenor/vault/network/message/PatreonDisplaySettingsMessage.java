/*
 * Syncs a player's display settings in both directions with one shared wire format: S2C hands
 * received settings to the client data, and C2S stores what a client sends under that sender's
 * UUID. Both encoders write the settings as a single tag, and both decoders rebuild them with
 * PatreonDisplay.fromNbt.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.data.ClientPatreonDisplayData;
import selnenor.vault.world.data.PlayerPatreonDisplayData;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class PatreonDisplaySettingsMessage {
	public static class S2C {
		public final PlayerPatreonDisplayData.PatreonDisplay display;

		public S2C(PlayerPatreonDisplayData.PatreonDisplay display) {
			this.display = display;
		}

		public static void encode(S2C message, FriendlyByteBuf buffer) {
			// A null display is replaced by PatreonDisplay(null, false, false) before serializing,
			// so a tag is always written and decode always has one to read.
			buffer.m_130079_(Objects.requireNonNullElseGet(message.display,
					() -> new PlayerPatreonDisplayData.PatreonDisplay(null, false, false)).serializeNBT());
		}

		public static S2C decode(FriendlyByteBuf buffer) {
			return new S2C(PlayerPatreonDisplayData.PatreonDisplay.fromNbt(buffer.m_130260_()));
		}

		public static void handle(S2C message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> ClientPatreonDisplayData.receiveData(message));
			context.setPacketHandled(true);
		}
	}

	public static class C2S {
		protected final PlayerPatreonDisplayData.PatreonDisplay display;

		public C2S(PlayerPatreonDisplayData.PatreonDisplay display) {
			this.display = display;
		}

		public static void encode(C2S message, FriendlyByteBuf buffer) {
			// Same null fallback as the S2C encoder, so both directions produce the same layout.
			buffer.m_130079_(Objects.requireNonNullElseGet(message.display,
					() -> new PlayerPatreonDisplayData.PatreonDisplay(null, false, false)).serializeNBT());
		}

		public static C2S decode(FriendlyByteBuf buffer) {
			return new C2S(PlayerPatreonDisplayData.PatreonDisplay.fromNbt(buffer.m_130260_()));
		}

		public static void handle(C2S message, Supplier<NetworkEvent.Context> contextSupplier) {
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> {
				if (context.getSender() == null) {
					return;
				}
				PlayerPatreonDisplayData.PatreonDisplay display = message.display;
				// The owner comes from the connection's sender, not from the message, so a client
				// can only change the entry keyed by its own UUID.
				PlayerPatreonDisplayData.get(context.getSender().m_183503_()).setDisplaySettings(context.getSender().m_142081_(), display);
			});
			context.setPacketHandled(true);
		}
	}
}
