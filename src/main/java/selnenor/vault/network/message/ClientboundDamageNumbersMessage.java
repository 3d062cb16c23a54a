/*
 * Sends a batch of damage number entries to the client's DamageParticleSystem. Each Entry encodes
 * and decodes itself, and the outer message frames the whole list with the paired m_178352_ and
 * m_178366_ calls. An entry either follows a target entity or sits at a fixed position, and plus
 * merges a further hit into an existing entry.
 */
package selnenor.vault.network.message;

import selnenor.vault.client.render.healthbar.DamageParticleSystem;
import selnenor.vault.entity.entity.VaultDamageNumberEntity;

import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

public class ClientboundDamageNumbersMessage {
	private final List<ClientboundDamageNumbersMessage.Entry> entries;


	public ClientboundDamageNumbersMessage(List<ClientboundDamageNumbersMessage.Entry> entries) {
		this.entries = entries;
	}

	public static void encode(ClientboundDamageNumbersMessage msg, FriendlyByteBuf buf) {
		// Each entry writes its own fields, and decode reads them back through Entry::decode.
		buf.m_178352_(msg.entries, (b, e) -> e.encode(b));
	}

	public static ClientboundDamageNumbersMessage decode(FriendlyByteBuf buf) {
		return new ClientboundDamageNumbersMessage(buf.m_178366_(ClientboundDamageNumbersMessage.Entry::decode));
	}

	public static void handle(ClientboundDamageNumbersMessage msg, Supplier<NetworkEvent.Context> ctx) {
		NetworkEvent.Context context = ctx.get();
		// The whole batch goes to DamageParticleSystem in one call on the main thread.
		context.enqueueWork(() -> DamageParticleSystem.receive(msg.entries));
		context.setPacketHandled(true);
	}

	public static enum Kind {
		OWN_HIT,
		OTHER_PLAYER_HIT,
		HEAL;
	}

	/**
	 * Each entry is one damage number for a target entity id; when wordPosition is non-null, it
	 * also carries a fixed position.
	 */
	public static record Entry(
			int targetEntityId,
			@Nullable Vec3 wordPosition,
			float damage,
			VaultDamageNumberEntity.DamageType damageType,
			ClientboundDamageNumbersMessage.Kind kind,
			int hits) {
		/**
		 * Sentinel value for {@link #targetEntityId} meaning the entry has no entity to follow.
		 */
		public static final int NO_TARGET_ENTITY = -1;

		private void encode(FriendlyByteBuf buf) {
			buf.m_130130_(this.targetEntityId);
			// A presence flag is written before the optional position, so decode knows whether
			// three doubles follow.
			buf.writeBoolean(this.wordPosition != null);
			if (this.wordPosition != null) {
				buf.writeDouble(this.wordPosition.f_82479_);
				buf.writeDouble(this.wordPosition.f_82480_);
				buf.writeDouble(this.wordPosition.f_82481_);
			}
			buf.writeFloat(this.damage);
			buf.m_130068_(this.damageType);
			buf.m_130068_(this.kind);
			buf.m_130130_(this.hits);
		}

		private static ClientboundDamageNumbersMessage.Entry decode(FriendlyByteBuf buf) {
			int targetEntityId = buf.m_130242_();
			// The position is read before the damage float, matching the order in encode.
			Vec3 wordPosition = buf.readBoolean()
					? new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble())
					: null;
			return new ClientboundDamageNumbersMessage.Entry(
					targetEntityId,
					wordPosition,
					buf.readFloat(),
					buf.m_130066_(VaultDamageNumberEntity.DamageType.class),
					buf.m_130066_(ClientboundDamageNumbersMessage.Kind.class),
					buf.m_130242_()
			);
		}

		/** True if this entry carries a fixed {@link #wordPosition()}. */
		public boolean isWordAtPosition() {
			return this.wordPosition != null;
		}

		/**
		 * Merges another hit into this entry: the damage is summed and the hit count goes up by
		 * one. For example, an entry of 5.0 damage with 1 hit plus 3.0 gives 8.0 damage with 2
		 * hits. The target, position, type and kind are kept.
		 */
		public ClientboundDamageNumbersMessage.Entry plus(float extraDamage) {
			return new ClientboundDamageNumbersMessage.Entry(
					this.targetEntityId,
					this.wordPosition,
					this.damage + extraDamage,
					this.damageType,
					this.kind,
					this.hits + 1
			);
		}
	}
}
