/*
 * Keeps a per-player particle trail setting (colour, trail id, on/off) in server saved data and
 * mirrors the whole map to clients. Each change through setTrail, clearTrail or toggleTrail edits
 * a TrailEntry, flags the data as changed and broadcasts every entry to all connected players.
 * Logging in or changing dimension sends the full map to just that player. The static CLIENT
 * instance holds the client-side copy, and putAll adds to it. A colour of -1 means no trail was
 * ever set, so such an entry never reads as enabled.
 */
package selnenor.vault.world.data;

import selnenor.vault.config.customisation.TrailsConfig;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.PlayerParticleTrailMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nonnull;

import lombok.Getter;
import lombok.Setter;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PlayerParticleTrailData extends SavedData {

    protected static final String DATA_NAME = "the_vault_PlayerParticleTrails";
    /**
     * Client-side mirror that starts empty instead of being loaded from a save; putAll adds
     * entries to it.
     */
    public static PlayerParticleTrailData CLIENT = new PlayerParticleTrailData();

    private final Map<UUID, TrailEntry> entries = new HashMap<>();

    public static class TrailEntry {

        private static final String TRAIL_ID_KEY = "TrailId";
        /**
         * Tags without TrailId carry an integer type under this key, which load turns into a trail
         * id through TrailsConfig.legacyTrailId.
         */
        private static final String LEGACY_TYPE_KEY = "Type";

        @Setter
        private int colour;
        @Getter
        @Setter
        private String trailId;
        @Setter
        private boolean enabled;

        public TrailEntry() {
            // New entries get colour -1 and the first legacy trail id, so they stay disabled until
            // a real colour is set.
            this(-1, TrailsConfig.LEGACY_TRAIL_IDS.get(0), false);
        }

        public TrailEntry(int colour, String trailId, boolean enabled) {
            this.colour = colour;
            this.trailId = trailId;
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            // Both conditions must hold: an entry switched on but still at colour -1 counts as
            // off.
            return this.enabled && this.colour != -1;
        }

        public int getColour() {
            return colour;
        }

        /** The legacy trail type of this entry's trail id; ids outside the legacy set read as DUST. */
        public selnenor.vault.item.PlayerParticleTrailItem.TrailType getType() {
            return selnenor.vault.item.PlayerParticleTrailItem.TrailType.fromOrdinal(TrailsConfig.LEGACY_TRAIL_IDS.indexOf(this.trailId));
        }

        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("Colour", this.colour);
            tag.m_128359_(TRAIL_ID_KEY, this.trailId);
            tag.m_128379_("Enabled", this.enabled);
            return tag;
        }

        public static TrailEntry load(CompoundTag tag) {
            int colour = tag.m_128451_("Colour");
            // Prefers the string id and falls back to the integer type only when the TrailId key
            // is absent.
            String trailId = tag.m_128441_(TRAIL_ID_KEY)
                ? tag.m_128461_(TRAIL_ID_KEY)
                : TrailsConfig.legacyTrailId(tag.m_128451_(LEGACY_TYPE_KEY));
            boolean enabled = tag.m_128471_("Enabled");
            return new TrailEntry(colour, trailId, enabled);
        }

        public TrailEntry copy() {
            return new TrailEntry(this.colour, this.trailId, this.enabled);
        }

    }

    public void setTrail(UUID playerUUID, int colour, String trailId) {
        // Creates the entry on first use; its defaults are overwritten at once, so the entry ends
        // enabled with the given colour and id.
        TrailEntry entry = entries.computeIfAbsent(playerUUID, k -> new TrailEntry());
        entry.setColour(colour);
        entry.setTrailId(trailId);
        entry.setEnabled(true);
        this.m_77762_();
        this.syncToAll();
    }

    public void clearTrail(UUID playerUUID) {
        TrailEntry entry = entries.get(playerUUID);
        if (entry != null) {
            entry.setEnabled(false);
            this.m_77762_();
            this.syncToAll();
        }
    }

    public void toggleTrail(UUID playerUUID) {
        TrailEntry entry = entries.get(playerUUID);
        // Because colour is not -1 here, isEnabled equals the raw flag, so the negation flips it;
        // a player with no entry or no colour is left unchanged and nothing is sent.
        if (entry != null && entry.getColour() != -1) {
            entry.setEnabled(!entry.isEnabled());
            this.m_77762_();
            this.syncToAll();
        }
    }

    public Optional<TrailEntry> getTrail(UUID playerUUID) {
        TrailEntry entry = entries.get(playerUUID);
        // Disabled entries stay in the map, in saves and in sync messages, but callers see them
        // here as empty.
        if (entry != null && entry.isEnabled()) {
            return Optional.of(entry);
        }

        return Optional.empty();
    }

    public Map<UUID, TrailEntry> getAllEntries() {
        // Copies only the map; the TrailEntry objects are shared, so changing one through the
        // result changes the stored data without flagging or syncing it.
        return new HashMap<>(entries);
    }

    public void putAll(Map<UUID, TrailEntry> newEntries) {
        // Adds or replaces entries; UUIDs absent from newEntries keep their old entries.
        this.entries.putAll(newEntries);
    }

    private void syncToAll() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // With no running server nothing is broadcast, though the change is still kept.
        if (server != null) {
            ModNetwork.CHANNEL.send(PacketDistributor.ALL.noArg(), new PlayerParticleTrailMessage(this.entries));
        }
    }

    private void syncToPlayer(ServerPlayer player) {
        ModNetwork.CHANNEL.sendTo(new PlayerParticleTrailMessage(this.entries), player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player) {
            // Sends the full map to the joining player so that trails of players already online
            // can render.
            PlayerParticleTrailData.get(player.m_183503_()).syncToPlayer(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player) {
            PlayerParticleTrailData.get(player.m_183503_()).syncToPlayer(player);
        }
    }

    // Always reported dirty so the data is written on every save
    @Override
    public boolean m_77764_() {
        return true;
    }

    @Override
    @Nonnull
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        entries.forEach((uuid, entry) -> {
            CompoundTag entryTag = entry.save();
            // The UUID is stored inside each entry tag, and load reads it back from there as the
            // map key.
            entryTag.m_128362_("UUID", uuid);
            list.add(entryTag);
        });
        tag.m_128365_("Entries", list);
        return tag;
    }

    private static PlayerParticleTrailData load(CompoundTag tag) {
        PlayerParticleTrailData data = new PlayerParticleTrailData();
        // 10 = compound tag type
        ListTag list = tag.m_128437_("Entries", 10);

        for (int i = 0; i < list.size(); i++) {
            CompoundTag entryTag = list.m_128728_(i);
            UUID uuid = entryTag.m_128342_("UUID");
            TrailEntry entry = TrailEntry.load(entryTag);
            data.entries.put(uuid, entry);
        }

        return data;
    }

    public static PlayerParticleTrailData get(ServerLevel world) {
        // Looks the instance up by DATA_NAME through the level's server, using load when saved
        // data exists and the empty constructor otherwise.
        return world.m_142572_().m_129783_().m_8895_().m_164861_(PlayerParticleTrailData::load, PlayerParticleTrailData::new, DATA_NAME);
    }

}
