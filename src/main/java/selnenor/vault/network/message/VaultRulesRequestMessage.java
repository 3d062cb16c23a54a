/*
 * Lets a client ask the server for the current values of the mod's game rules. The request carries
 * no data, so encode writes nothing and decode just builds a new instance. On the server, the
 * queued handler reads the rules from the level keyed by Level.f_46428_. It packs them into a
 * VaultRulesResponseMessage and sends that only to the requesting player.
 */
package selnenor.vault.network.message;

import selnenor.vault.init.ModGameRules;
import selnenor.vault.init.ModNetwork;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class VaultRulesRequestMessage {

	public static void encode(VaultRulesRequestMessage message, FriendlyByteBuf buffer) {
	}

	public static VaultRulesRequestMessage decode(FriendlyByteBuf buffer) {
		return new VaultRulesRequestMessage();
	}

	public static void handle(VaultRulesRequestMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> {
			ServerPlayer player = context.getSender();
			// A missing sender, server or level ends the handler without a reply, so the client
			// receives nothing rather than default values.
			if (player == null) {
				return;
			}

			MinecraftServer server = player.m_20194_();
			if (server == null) {
				return;
			}

			Level world = server.m_129880_(Level.f_46428_);
			if (world == null) {
				return;
			}

			GameRules rules = world.m_46469_();
			// The arguments are positional, so their order must match the
			// VaultRulesResponseMessage constructor. For enum-valued rules, m_7912_ of the current
			// value is sent rather than the value itself.
			VaultRulesResponseMessage response = new VaultRulesResponseMessage(
					rules.m_46207_(ModGameRules.JOIN_REQUIRE_PARTY),
					rules.m_46215_(ModGameRules.VAULT_TIMER),
					rules.m_46207_(ModGameRules.ALLOW_WAYPOINTS),
					rules.m_46170_(ModGameRules.MODE).get().m_7912_(),
					rules.m_46170_(ModGameRules.LOOT).get().m_7912_(),
					rules.m_46170_(ModGameRules.EXPERIENCE).get().m_7912_(),
					rules.m_46170_(ModGameRules.CRYSTAL_MODE).get().m_7912_(),
					rules.m_46207_(ModGameRules.ALLOW_MENTOR_BREW),
					rules.m_46207_(ModGameRules.ALLOW_KNOWLEDGE_BREW),
					rules.m_46207_(ModGameRules.BOOST_PENALTY),
					rules.m_46215_(ModGameRules.LEVEL_LOCK),
					rules.m_46170_(ModGameRules.PARTY_EXP_SHARING).get().m_7912_(),
					rules.m_46170_(ModGameRules.CRYSTAL_RECIPE_SCALING).get().m_7912_(),
					rules.m_46170_(ModGameRules.SPECTATOR_MODE).get().m_7912_(),
					rules.m_46207_(ModGameRules.SPECTATOR_PARTY_ONLY),
					rules.m_46207_(ModGameRules.PARTY_MAP_SHARING),
					rules.m_46207_(ModGameRules.LOCKER),
					rules.m_46207_(ModGameRules.VAULT_DOLL_AI),
					rules.m_46207_(ModGameRules.PRELOAD_TEMPLATES),
					rules.m_46215_(ModGameRules.TEAM_MAX_SIZE),
					rules.m_46170_(ModGameRules.DEATH_RESTORE).get().m_7912_(),
					rules.m_46207_(ModGameRules.RESEARCH_LOCK),
					rules.m_46207_(ModGameRules.NO_RESEARCH_TEAM_PENALTY),
					rules.m_46207_(ModGameRules.LEVEL_SYNC_ENABLED),
					rules.m_46215_(ModGameRules.LEVEL_SYNC_PENALTY)
			);

			// The reply goes through PacketDistributor.PLAYER to the sender alone, not to other
			// players.
			ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), response);
		});

		context.setPacketHandled(true);
	}
}
