package selnenor.vault.world.data;

import selnenor.vault.config.customisation.PatronAurasConfig;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ClientboundPatronAurasMessage;
import selnenor.vault.www.patreon.PatreonManager;
import selnenor.vault.www.patreon.PatreonTier;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Global store of which aura each player has picked to be shown to other players (a
 * persistent presence), and the live broadcast of the currently-visible aura per
 * player. Picks persist across restarts; visibility is re-checked against active
 * Patreon membership every so often and pushed to all clients whenever it changes.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PatronAuraData extends SavedData {

	private static final String DATA_NAME = "the_vault_PatronAuras";
	private static final String ENTRIES_KEY = "Entries";
	private static final String UUID_KEY = "UUID";
	private static final String TIER_KEY = "Tier";

	/** Membership is re-verified this often (server ticks). */
	private static final int RECHECK_TICKS = 100;

	/** What each player has chosen to display. Persisted. */
	private final Map<UUID, PatreonTier> picks = new HashMap<>();
	/** What is currently visible to other players (pick filtered by active membership). Broadcast; not persisted. */
	private final Map<UUID, PatreonTier> shown = new HashMap<>();

	/**
	 * Static and starts at 0, so the first END tick after startup decrements it to -1 and rechecks
	 * at once.
	 */
	private static int ticksUntilRecheck;

	public static PatronAuraData get(MinecraftServer server) {
		return server.m_129783_().m_8895_()
				.m_164861_(PatronAuraData::load, PatronAuraData::new, DATA_NAME);
	}

	/** Records a player's chosen aura (null = none) and re-evaluates its visibility. */
	public void pick(ServerPlayer player, @Nullable PatreonTier tier) {
		if (tier == null) {
			this.picks.remove(player.m_142081_());
		} else {
			this.picks.put(player.m_142081_(), tier);
		}
		// Only picks are persisted, so a pick change is the only change that needs saving.
		this.m_77762_();
		this.refresh(player);
	}

	/** Re-derives one player's visible aura from their pick and current membership, broadcasting only on change. */
	private void refresh(ServerPlayer player) {
		PatreonTier pick = this.picks.get(player.m_142081_());
		PatreonTier visible = null;
		// A pick stays hidden, but is kept, while the player lacks that active tier; a later
		// recheck can show it again.
		if (pick != null && PatreonManager.getInstance().hasActiveTier(player.m_142081_(), pick)) {
			visible = pick;
		}

		// Objects.equals treats null on both sides as equal, so a player with no pick and nothing
		// shown sends no message.
		if (Objects.equals(this.shown.get(player.m_142081_()), visible)) {
			return;
		}

		if (visible == null) {
			this.shown.remove(player.m_142081_());
		} else {
			this.shown.put(player.m_142081_(), visible);
		}
		// The whole shown map goes to every client each time, not just this player's change.
		ModNetwork.sendToAll(new ClientboundPatronAurasMessage(this.shown));
	}

	private void forget(UUID player) {
		if (this.shown.remove(player) != null) {
			ModNetwork.sendToAll(new ClientboundPatronAurasMessage(this.shown));
		}
	}

	private void recheckOnline(MinecraftServer server) {
		for (ServerPlayer player : server.m_6846_().m_11314_()) {
			if (this.picks.containsKey(player.m_142081_())) {
				this.refresh(player);
			}
		}
	}

	@SubscribeEvent
	public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		if (!(event.getPlayer() instanceof ServerPlayer player)) {
			return;
		}
		PatronAuraData data = get(player.m_20194_());
		// The joining player gets the full current map first, so the refresh after it only needs
		// to broadcast this player's own change.
		ModNetwork.sendTo(new ClientboundPatronAurasMessage(data.shown), player);
		data.refresh(player);
	}

	@SubscribeEvent
	public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		// The server can be null at logout, and there is then no data to update.
		if (!(event.getPlayer() instanceof ServerPlayer player) || player.m_20194_() == null) {
			return;
		}
		get(player.m_20194_()).forget(player.m_142081_());
	}

	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		// Counts END phases only, so with RECHECK_TICKS = 100 a recheck runs once every 100 server
		// ticks.
		if (event.phase != TickEvent.Phase.END || --ticksUntilRecheck > 0) {
			return;
		}
		ticksUntilRecheck = RECHECK_TICKS;
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		if (server != null) {
			get(server).recheckOnline(server);
		}
	}

	@Override
	@Nonnull
	public CompoundTag m_7176_(@Nonnull CompoundTag tag) {
		ListTag list = new ListTag();
		this.picks.forEach((uuid, tier) -> {
			CompoundTag entry = new CompoundTag();
			entry.m_128362_(UUID_KEY, uuid);
			entry.m_128359_(TIER_KEY, PatronAurasConfig.tierId(tier));
			list.add(entry);
		});
		tag.m_128365_(ENTRIES_KEY, list);
		return tag;
	}

	private static PatronAuraData load(CompoundTag tag) {
		PatronAuraData data = new PatronAuraData();
		// 10 = compound tag type
		ListTag list = tag.m_128437_(ENTRIES_KEY, 10);
		for (int i = 0; i < list.size(); i++) {
			CompoundTag entry = list.m_128728_(i);
			// Entries whose tier id no longer resolves, or that lack a UUID, are dropped and
			// vanish from the next save.
			PatreonTier tier = PatronAurasConfig.tierFromId(entry.m_128461_(TIER_KEY));
			if (tier != null && entry.m_128403_(UUID_KEY)) {
				data.picks.put(entry.m_128342_(UUID_KEY), tier);
			}
		}
		return data;
	}
}
