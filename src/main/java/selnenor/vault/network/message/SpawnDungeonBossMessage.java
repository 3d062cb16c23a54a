/*
 * Tells a client to add the string "dungeon_boss" to an entity's m_19880_ collection. The entity
 * id travels as one int. On receipt, the main-thread task looks the entity up in the client's
 * level and then adds the string.
 */
package selnenor.vault.network.message;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class SpawnDungeonBossMessage {
	private final int entityId;

	public SpawnDungeonBossMessage(int entityId) {
		this.entityId = entityId;
	}

	public static void encode(SpawnDungeonBossMessage message, FriendlyByteBuf buffer) {
		buffer.writeInt(message.entityId);
	}

	public static SpawnDungeonBossMessage decode(FriendlyByteBuf buffer) {
		return new SpawnDungeonBossMessage(buffer.readInt());
	}

	public static void handle(SpawnDungeonBossMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> SpawnDungeonBossMessage.update(message));
		context.setPacketHandled(true);
	}

	@OnlyIn(Dist.CLIENT)
	private static void update(SpawnDungeonBossMessage message) {
		Level world = Minecraft.m_91087_().f_91073_;

		if (world == null) {
			return;
		}

		// The lookup fails when this client has no such entity loaded; the message is then dropped
		// with no retry.
		Entity entity = world.m_6815_(message.entityId);

		if (entity == null) {
			return;
		}

		entity.m_19880_().add("dungeon_boss");
	}
}
