package selnenor.vault.world.data;

import selnenor.vault.VaultMod;
import selnenor.vault.core.Version;
import selnenor.vault.core.data.DirtyDebug;
import selnenor.vault.core.data.sync.SyncMode;
import selnenor.vault.core.data.sync.context.ClientSyncContext;
import selnenor.vault.core.data.key.registry.KeyIndexResolver;
import selnenor.vault.core.data.sync.context.DiskSyncContext;
import selnenor.vault.core.data.sync.context.RegistryIndexSyncContext;
import selnenor.vault.core.data.sync.context.SyncContext;
import selnenor.vault.core.net.ArrayBitBuffer;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultSyncDebug;
import selnenor.vault.core.vault.stat.StatCollector;
import selnenor.vault.core.vault.stat.VaultSnapshot;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.greed.GreedNodeHelper;
import selnenor.vault.init.ModGameRules;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.VaultMessage;
import selnenor.vault.network.message.VaultPlayerStatsMessage;
import selnenor.vault.world.VaultPartyExpSharing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The vaults running on this server, saved with the world. Each vault runs in its own level
 * (a VirtualWorld, dimension "the_vault:vault_<id>"), made when the vault is added or, for saved
 * vaults, on the first tick after the server started. Every server tick (end phase) each vault is
 * ticked, synced to the players in its level (a full sync when they arrive, then the changes) and
 * ended once its level is marked for deletion, or once nobody is left in it after runners joined.
 */
@Mod.EventBusSubscriber
public class ServerVaults extends SavedData {
    private static final String DATA_NAME = "the_vault_vaults";
    private static final UUID SHARED_SYNC = new UUID(0L, 0L);

    private final Map<UUID, Vault> vaults = new LinkedHashMap<>();

    /**
     * Running state, not saved: the level of each started vault and the vault each player's
     * client holds.
     */
    private static final Map<UUID, VirtualWorld> WORLDS = new HashMap<>();
    private static final Map<UUID, UUID> SYNCED = new HashMap<>();

    public ServerVaults() {
    }

    public static ServerVaults load(CompoundTag nbt) {
        ServerVaults data = new ServerVaults();
        ListTag list = nbt.m_128437_("vaults", 10);

        for (int i = 0; i < list.size(); i++) {
            try {
                CompoundTag entry = list.m_128728_(i);
                ArrayBitBuffer buffer = ArrayBitBuffer.backing(entry.m_128467_("data"), 0);
                Version version = buffer.readEnum(Version.class);
                KeyIndexResolver<Version> keys = entry.m_128425_("keys", 9)
                        ? KeyIndexResolver.fromTag(Vault.FIELDS, version, entry.m_128437_("keys", 8))
                        : KeyIndexResolver.of(Vault.FIELDS, version);
                Vault vault = new Vault().read(buffer, new RegistryIndexSyncContext<>(version).with(Vault.FIELDS, keys));
                data.vaults.put(vault.get(Vault.ID), vault);
            } catch (Exception e) {
                VaultMod.LOGGER.error("Unable to read a saved vault, it is dropped", e);
            }
        }

        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag nbt) {
        ListTag list = new ListTag();

        for (Vault vault : this.vaults.values()) {
            Version version = vault.getOr(Vault.VERSION, Version.latest());
            KeyIndexResolver<Version> keys = KeyIndexResolver.of(Vault.FIELDS, version);
            ArrayBitBuffer buffer = ArrayBitBuffer.empty();
            buffer.writeEnum(version);
            vault.write(buffer, new RegistryIndexSyncContext<>(version).with(Vault.FIELDS, keys));
            CompoundTag entry = new CompoundTag();
            entry.m_128388_("data", buffer.toLongArray());
            // The field ids in index order, so the vault still reads after fields were added.
            entry.m_128365_("keys", keys.writeNbt());
            list.add(entry);
        }

        nbt.m_128365_("vaults", list);
        return nbt;
    }

    private static Optional<ServerVaults> data() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? Optional.empty() : Optional.of(get(server));
    }

    public static ServerVaults get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(ServerVaults::load, ServerVaults::new, DATA_NAME);
    }

    public static ResourceKey<Level> dimensionOf(UUID vaultId) {
        return ResourceKey.m_135785_(Registry.f_122819_, VaultMod.id("vault_" + vaultId));
    }

    /**
     * The vault running in the level, if the level is a vault's.
     */
    public static Optional<Vault> get(Level level) {
        if (!(level instanceof VirtualWorld world)) {
            return Optional.empty();
        }

        synchronized (WORLDS) {
            for (Map.Entry<UUID, VirtualWorld> entry : WORLDS.entrySet()) {
                if (entry.getValue() == world) {
                    return get(entry.getKey());
                }
            }
        }

        return Optional.empty();
    }

    public static Optional<Vault> get(UUID vaultId) {
        return data().map(data -> data.vaults.get(vaultId));
    }

    public static List<Vault> getAll() {
        return data().map(data -> (List<Vault>) new ArrayList<>(data.vaults.values())).orElseGet(List::of);
    }

    public static Optional<VirtualWorld> getWorld(Vault vault) {
        synchronized (WORLDS) {
            return Optional.ofNullable(WORLDS.get(vault.get(Vault.ID)));
        }
    }

    public static boolean isInVault(Level level) {
        return get(level).isPresent();
    }

    /**
     * Adds a new vault, makes its level and starts it.
     */
    public static void add(Vault vault) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerVaults data = get(server);
        data.vaults.put(vault.get(Vault.ID), vault);
        data.m_77762_();
        start(server, vault);
        VaultSnapshots.onVaultStarted(vault);
    }

    private static VirtualWorld start(MinecraftServer server, Vault vault) {
        UUID id = vault.get(Vault.ID);
        ResourceKey<Level> dimension = dimensionOf(id);
        ServerLevel level = server.addLevel(new VirtualWorld(server, dimension));
        VirtualWorld world = level instanceof VirtualWorld virtual ? virtual : null;

        if (world == null) {
            throw new IllegalStateException("Dimension " + dimension.m_135782_() + " is taken by a level that is no vault's");
        }

        synchronized (WORLDS) {
            WORLDS.put(id, world);
        }

        vault.initServer(world);
        return world;
    }

    /**
     * Stops the vault, records how it ended, takes it off its players' clients, sends its
     * spectators back and drops its level.
     */
    private void end(MinecraftServer server, Vault vault, VirtualWorld world) {
        UUID id = vault.get(Vault.ID);
        vault.set(Vault.FINISHED);
        vault.releaseServer();
        VaultSnapshots.onVaultEnded(vault);
        // Each player who ran the vault is recorded with the experience its stats earned (with its greed bonus, as the
        // exit screen shows it; the player is paid it when claiming there), the party share follows the world's rule,
        // and the player is shown its exit screen.
        VaultSnapshot snapshot = VaultSnapshots.get(id);
        if (snapshot != null && snapshot.getEnd() != null && snapshot.getEnd().has(Vault.STATS)) {
            VaultPartyExpData partyExp = VaultPartyExpData.get(server);
            for (Map.Entry<UUID, StatCollector> entry : snapshot.getEnd().get(Vault.STATS).getMap().entrySet()) {
                ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
                float greedBonus = player == null ? 0.0F : GreedNodeHelper.getXpGainMultiplier(player);
                int xp = Math.round(entry.getValue().getExperience(snapshot.getEnd()) * (1.0F + greedBonus));
                partyExp.addPlayerXp(id, entry.getKey(), xp);
            }
            VaultPartyExpSharing sharing = server.m_129900_().m_46170_(ModGameRules.PARTY_EXP_SHARING).get();
            if (sharing != VaultPartyExpSharing.DISABLED) {
                partyExp.distributeXp(world, id, partyExp.getDistributionXP(id, sharing));
            }
            for (UUID runner : snapshot.getEnd().get(Vault.STATS).getMap().keySet()) {
                ServerPlayer player = server.m_6846_().m_11259_(runner);
                if (player != null) {
                    ModNetwork.sendTo(new VaultPlayerStatsMessage.S2C(snapshot), player);
                }
            }
        }

        for (Iterator<Map.Entry<UUID, UUID>> it = SYNCED.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<UUID, UUID> entry = it.next();

            if (entry.getValue().equals(id)) {
                ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());

                if (player != null) {
                    ModNetwork.sendTo(new VaultMessage.Unload(vault), player);
                }

                it.remove();
            }
        }

        VaultSpectatorData.get(server).removeAllSpectatorsFromVault(id);

        synchronized (WORLDS) {
            WORLDS.remove(id);
        }

        if (world != null) {
            server.removeLevel(world.m_46472_());
        }

        this.vaults.remove(id);
        this.m_77762_();
    }

    private void tick(MinecraftServer server) {
        Set<UUID> inVault = new HashSet<>();

        for (Vault vault : new ArrayList<>(this.vaults.values())) {
            UUID id = vault.get(Vault.ID);
            VirtualWorld world;

            synchronized (WORLDS) {
                world = WORLDS.get(id);
            }

            if (world == null) {
                world = start(server, vault);
            }

            // A vault ends once nobody is left in it after runners were in it (every runner who
            // joined has stats), or once it is finished and empty.
            boolean empty = vault.map(Vault.LISTENERS, listeners -> listeners.getAll().isEmpty(), true);
            boolean joined = vault.has(Vault.FINISHED) || vault.map(Vault.STATS, stats -> !stats.getMap().isEmpty(), false);

            if (world.isMarkedForDeletion() || empty && joined) {
                this.end(server, vault, world);
                continue;
            }

            vault.tickServer(world);
            int packets = 0;
            int fullSyncs = 0;
            long payloadBytes = 0L;

            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                if (player.f_19853_ != world) {
                    continue;
                }

                inVault.add(player.m_142081_());
                VaultMessage.Sync message = null;

                if (!id.equals(SYNCED.get(player.m_142081_()))) {
                    message = new VaultMessage.Sync(player, vault, SyncMode.FULL);
                    SYNCED.put(player.m_142081_(), id);
                    fullSyncs++;
                } else if (vault.isDirty(new ClientSyncContext(vault.get(Vault.VERSION), player.m_142081_()))) {
                    message = new VaultMessage.Sync(player, vault, SyncMode.DIFF_TREE);
                }

                if (message != null) {
                    ModNetwork.sendTo(message, player);
                    packets++;
                    payloadBytes += message.getPayloadByteSize();
                }
            }

            // What the admin's /the_vault vault debug syncLog asks to see of each vault's sync.
            if (VaultSyncDebug.isEnabled()) {
                SyncContext context = new ClientSyncContext(vault.get(Vault.VERSION), SHARED_SYNC);
                VaultSyncDebug.log(vault, server.m_129921_(), vault.map(Vault.LISTENERS, listeners -> listeners.getAll().size(), 0),
                        packets, fullSyncs, payloadBytes, DirtyDebug.findDirtyTreeReason(vault.get(Vault.CLOCK), context).orElse(null),
                        DirtyDebug.findDirtyTreeReason(vault, context).orElse(null));
            }

            if (vault.isDirty(new DiskSyncContext(vault.get(Vault.VERSION))) || vault.isDirty(new ClientSyncContext(vault.get(Vault.VERSION), SHARED_SYNC))) {
                this.m_77762_();
            }

            vault.resetDiff();
        }

        // Players who left their vault's level get the vault taken off their client.
        for (Iterator<Map.Entry<UUID, UUID>> it = SYNCED.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<UUID, UUID> entry = it.next();

            if (!inVault.contains(entry.getKey())) {
                ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
                Vault vault = this.vaults.get(entry.getValue());

                if (player != null && vault != null) {
                    ModNetwork.sendTo(new VaultMessage.Unload(vault), player);
                }

                it.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();

        if (server != null) {
            get(server).tick(server);
        }
    }

    /**
     * Unhooks every running vault; they are saved and start again with the next server.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        MinecraftServer server = event.getServer();

        for (Vault vault : get(server).vaults.values()) {
            vault.releaseServer();
        }

        synchronized (WORLDS) {
            WORLDS.clear();
        }

        SYNCED.clear();
    }
}
