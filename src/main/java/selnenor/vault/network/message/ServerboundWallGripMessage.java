/*
 * Relays the wall-climbing trinket's grab state from client to server as a single Kind value. The
 * server acts only when the sender exists and WallClimbingTrinket.isWornAndUsable passes for that
 * player. GRAB_ARMED goes to armGrab, and every other kind takes the gripping branch.
 */
package selnenor.vault.network.message;

import selnenor.vault.gear.trinket.effects.WallClimbingTrinket;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** C2S for the {@link WallClimbingTrinket}: GRAB_ARMED arms a grab, GRIPPED is sent while the
 *  player holds onto a wall. */
public class ServerboundWallGripMessage {

	private final Kind kind;

	public ServerboundWallGripMessage(Kind kind) {
		this.kind = kind;
	}

	public static void encode(ServerboundWallGripMessage message, FriendlyByteBuf buffer) {
		buffer.m_130068_(message.kind);
	}

	public static ServerboundWallGripMessage decode(FriendlyByteBuf buffer) {
		return new ServerboundWallGripMessage(buffer.m_130066_(Kind.class));
	}

	public static void handle(ServerboundWallGripMessage message,
							  Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> {
			ServerPlayer player = context.getSender();
			// The trinket is checked again on the server, so a message from a player without a
			// usable trinket does nothing.
			if (player == null || !WallClimbingTrinket.isWornAndUsable(player)) {
				return;
			}
			// Kind has only two constants, so the else branch always handles GRIPPED.
			if (message.kind == Kind.GRAB_ARMED) {
				WallClimbingTrinket.armGrab(player);
			} else {
				// While gripping: reset fall distance and stop elytra flight.
				player.m_183634_();
				if (player.m_21255_()) {
					player.m_36321_();
				}
			}
		});
		context.setPacketHandled(true);
	}

	public enum Kind {
		GRAB_ARMED, GRIPPED
	}
}
